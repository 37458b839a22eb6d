/*
 * Builds address-book URLs from the account, user and number ids held by
 * DefaultHttpServerLoginProvider and sends asynchronous GETs through HttpFactory. The list request
 * passes this instance along with the caller's delegate. notifySuccess parses a reply and records
 * the first entry's id_addressbook in a static field and through UserInfoManager. getIdAddressBook
 * reads that static field first and falls back to the stored value. The context is shared
 * statically, so the fallback and the persist step need a constructor call beforehand.
 */
package com.norrario.framework.daos.provider;

import android.content.Context;

import com.norrario.framework.http.HttpFactory;
import com.norrario.framework.http.NotifiedHttpRequest;
import com.norrario.framework.utils.StringUtils;
import com.norrario.framework.wsl.model.UserInfoManager;
import com.github.droidfu.http.BetterHttpResponse;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DefaultHttpServerAddressBookProvider implements AddressBookProvider, NotifiedHttpRequest {
    /**
     * Static, so every instance shares the latest non-null context. It is weak, so this class does
     * not keep the context alive.
     */
    protected static WeakReference<Context> mContextRef;
    public static String mIdAddressBook= null;

    public DefaultHttpServerAddressBookProvider(Context context){
        // A null context leaves any earlier reference in place.
        if (context!=null){
            mContextRef=new WeakReference<Context>(context);
        }

    }

    @Override
    public void getAddressBooksSinceId(String id, boolean force, NotifiedHttpRequest delegate) {
        String baseUrl = "https://voicemail.example/asapi/acc/{0}/usr/{1}/fyn/{2}/adb";
        // String.replace swaps each literal placeholder, so no URL encoding is applied to the ids.
        baseUrl = baseUrl.replace("{0}", DefaultHttpServerLoginProvider.getIdAccount());
        baseUrl = baseUrl.replace("{1}", DefaultHttpServerLoginProvider.getUserId());
        baseUrl = baseUrl.replace("{2}", DefaultHttpServerLoginProvider.getIdNorrarioNumber());

        Map <String, Object> parameters = new HashMap<String, Object>();
        parameters.put("id_addressbook", id);
        // Asks for a page of 20 address books, starting from the given id.
        parameters.put("items", "20");

        HttpFactory.doAsyncGet(baseUrl, parameters, 60, this, delegate);
    }

    @Override
    public void getAddressBookInfo(String id, boolean force, NotifiedHttpRequest delegate) {
        String baseUrl = "https://voicemail.example/asapi/acc/{0}/usr/{1}/fyn/{2}/adb/{3}";
        baseUrl = baseUrl.replace("{0}", DefaultHttpServerLoginProvider.getIdAccount());
        baseUrl = baseUrl.replace("{1}", DefaultHttpServerLoginProvider.getUserId());
        baseUrl = baseUrl.replace("{2}", DefaultHttpServerLoginProvider.getIdNorrarioNumber());
        baseUrl = baseUrl.replace("{3}", id);

        Map <String, Object> parameters = new HashMap<String, Object>();

        // Unlike the list request, this sends no paging parameters and forwards force to
        // HttpFactory.
        HttpFactory.doAsyncGet(baseUrl, parameters, force, 30, delegate);
    }

    @Override
    public void notifySuccess(BetterHttpResponse data, int requestId) {
        // The response is either an object wrapping "array" or a bare array of address books
        JSONArray jsonArray = null;
        try {
            JSONTokener tokener = new JSONTokener(data.getResponseBodyAsString());
            Object jsonObject = tokener.nextValue();
            if (jsonObject instanceof JSONObject) {
                jsonArray = ((JSONObject)jsonObject).getJSONArray("array");
            } else if (jsonObject instanceof JSONArray) {
                jsonArray = (JSONArray)jsonObject;
            }

            // Only the first element's id is kept. An empty array throws JSONException, which is
            // caught, so the stored id stays unchanged. optString gives an empty string when the
            // key is absent.
            JSONObject idObj = jsonArray.getJSONObject(0);
            String idForSetting = idObj.optString("id_addressbook");

            setIdAddressBook(idForSetting);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void notifyError(BetterHttpResponse data, int requestId) {
    }

    @Override
    public void notifyErrorConnecting(Exception ex, int requestId) {
    }

    @Override
    public void notifyNoConnection(int requestId) {
    }


    /**
     * The static cache is set before persisting, so the id stays readable in this process even if
     * UserInfoManager throws, for example when the context has been collected.
     */
    private static void setIdAddressBook(String id){
        mIdAddressBook = id;
        try {
            UserInfoManager.setIdAddressBook(id, mContextRef.get());
        }catch (Exception e){

        }
    }

    public static String getIdAddressBook(){
        String retVal= "";

        try{
            // A non-empty cached id wins. Otherwise the persisted id is read, and any exception
            // leaves the result as an empty string.
            if (!StringUtils.isNullOrEmpty(mIdAddressBook)){
                retVal=     mIdAddressBook;
            }else{
                retVal = UserInfoManager.getSharedInstance().retrieveIdAddressBook(mContextRef.get());
            }
        }catch (Exception e){

        }

        return retVal;
    }
}
