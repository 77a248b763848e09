/*
 * Requests the store list for the app's key and signature from the store data URL;
 * StoreListCallback receives this object and so can reach mListener.
 */
package com.norralin.naturelib;

import android.content.Context;

import com.norralin.http.HttpClient;

import java.util.HashMap;
import java.util.Map;

public final class ShituStoreDatas extends AppSignature {

    OnGetStoreDataListener mListener;

    public ShituStoreDatas(Context context) {
        super(context);
    }

    public final void addOnGetSHTStoreDataListener(OnGetStoreDataListener listener) {
        // Only one listener is kept; a later call replaces the earlier one.
        this.mListener = listener;
    }

    public final void fetchDatas() {
        if (mKey != null) {
            HttpClient client = new HttpClient();
            Map<String, String> params = new HashMap<>(3);
            params.put("key", mKey);
            params.put("signature", mSignature);
            params.put("machinetype", "1");
            HttpClient.post(URLS.fetchStoreDataUrl(), new StoreListCallback(this), params);
        }
    }
}
