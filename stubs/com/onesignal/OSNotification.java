// Stand-in for the OneSignal push SDK (see OneSignal.java): a notification.
package com.onesignal;

import org.json.JSONObject;

public class OSNotification {
    private final String title;
    private final JSONObject additionalData;

    public OSNotification(String title, JSONObject additionalData) {
        this.title = title;
        this.additionalData = additionalData;
    }

    public String getTitle() {
        return title;
    }

    public JSONObject getAdditionalData() {
        return additionalData;
    }
}
