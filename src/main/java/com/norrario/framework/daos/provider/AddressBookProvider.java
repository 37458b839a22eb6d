/*
 * Declares address book lookups that report through a NotifiedHttpRequest delegate. Each method
 * also carries a retry flag.
 */
package com.norrario.framework.daos.provider;

import com.norrario.framework.http.NotifiedHttpRequest;

public interface AddressBookProvider {
    public void getAddressBookInfo(String idAddressBook, boolean retry,
            NotifiedHttpRequest delegate);

    public void getAddressBooksSinceId(String idAddressBook, boolean retry,
            NotifiedHttpRequest delegate);

}
