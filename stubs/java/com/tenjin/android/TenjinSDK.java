// Stand-in for the Tenjin SDK (com.tenjin.android.TenjinSDK), an install-attribution service that
// is not served: nothing is sent anywhere. One instance keeps, for the process, the key it was
// given and every call it was told (in `told`). A session counts as first when it is the install's
// first connect; with no attribution server, the deep link given to connect stands for the
// clicked Tenjin link that getDeeplink reports.
package com.tenjin.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TenjinSDK {
    private static TenjinSDK instance;

    public final String apiKey;
    /** Every call it was told, oldest first, e.g. "eventWithName(open)". */
    public final List<String> told = Collections.synchronizedList(new ArrayList<String>());
    private Context context;
    private String deeplink;
    private boolean firstSession;

    private TenjinSDK(String apiKey) {
        this.apiKey = apiKey;
    }

    public static synchronized TenjinSDK getInstance(Context context, String apiKey) {
        if (instance == null)
            instance = new TenjinSDK(apiKey);
        instance.context = context.getApplicationContext();
        return instance;
    }

    public void connect() {
        connect(null);
    }

    public synchronized void connect(String deeplink) {
        told.add(deeplink == null ? "connect()" : "connect(" + deeplink + ")");
        SharedPreferences prefs = context.getSharedPreferences("tenjin", Context.MODE_PRIVATE);
        firstSession = !prefs.getBoolean("connected", false);
        prefs.edit().putBoolean("connected", true).commit();
        this.deeplink = deeplink;
    }

    public void getDeeplink(Callback callback) {
        told.add("getDeeplink");
        Map<String, String> data = new HashMap<String, String>();
        String link;
        boolean first;
        synchronized (this) {
            link = deeplink;
            first = firstSession;
        }
        if (link != null)
            data.put("deferred_deeplink_url", link);
        callback.onSuccess(link != null, first, data);
    }

    public void eventWithName(String name) {
        told.add("eventWithName(" + name + ")");
    }

    public void eventWithNameAndValue(String name, String value) {
        told.add("eventWithNameAndValue(" + name + ", " + value + ")");
    }

    public void transaction(String productId, String currencyCode, int quantity, double unitPrice) {
        told.add("transaction(" + productId + ", " + currencyCode + ", " + quantity + ", " + unitPrice + ")");
    }
}
