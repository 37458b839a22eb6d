/*
 * Declares operations on a user's activities and voicemail. Every method returns void, so results
 * come back only through the NotifiedHttpRequest delegate passed in.
 */
package com.norrario.framework.daos.provider;

import com.norrario.framework.http.NotifiedHttpRequest;

import java.util.ArrayList;

public interface ActivityProvider {
    public void doDeleteActivityWithIdActivity(String idActivity,
            NotifiedHttpRequest delegate);

    public void doUpdateActivityWithNew(String bNew, String idActivity,
            NotifiedHttpRequest delegate);

    /**
     * Batch form of doUpdateActivityWithNew: one bNew value paired with a list of activity ids.
     */
    public void doMasiveUpdateActivityWithNew(String bNew,
            ArrayList<String> activitiesArray, NotifiedHttpRequest delegate);

    public void getUrlVoiceMessageFileWithIdActivity(String idActivity,
            NotifiedHttpRequest delegate);

    public void deleteAllVoicemails(NotifiedHttpRequest delegate);

}
