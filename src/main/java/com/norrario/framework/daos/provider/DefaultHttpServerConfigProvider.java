package com.norrario.framework.daos.provider;

import com.norrario.framework.http.HttpFactory;
import com.norrario.framework.http.NotifiedHttpRequest;

public class DefaultHttpServerConfigProvider {

    /***
     * Retrieve app config
     * @param delegate receives the result of the request
     */
    public static void getConfigFile(NotifiedHttpRequest delegate) {
        String baseUrl = "https://voicemail.example/app/config_android.json";

        // Sent without query parameters; the delegate receives the response directly.
        HttpFactory.doAsyncGet(baseUrl, null, 70, delegate);
    }
}
