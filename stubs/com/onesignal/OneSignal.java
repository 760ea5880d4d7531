// Stand-in for the OneSignal push SDK, which delivers only through Firebase Cloud
// Messaging, Google Play services and OneSignal's server. It keeps the client side:
// the tags sent, the handlers set and the push prompt; a caller that plays the push
// service hands it notifications with receive() and opens them with open().
package com.onesignal;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OneSignal {

    public interface OSNotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenedResult result);
    }

    public interface OSNotificationWillShowInForegroundHandler {
        void notificationWillShowInForeground(OSNotificationReceivedEvent event);
    }

    static final Map<String, String> tags = new HashMap<>();
    static final List<OSNotification> shown = new ArrayList<>();
    static boolean prompted;
    static OSNotificationOpenedHandler openedHandler;
    static OSNotificationWillShowInForegroundHandler foregroundHandler;

    public static void sendTag(String key, String value) {
        tags.put(key, value);
    }

    public static void setNotificationOpenedHandler(OSNotificationOpenedHandler handler) {
        openedHandler = handler;
    }

    public static void setNotificationWillShowInForegroundHandler(OSNotificationWillShowInForegroundHandler handler) {
        foregroundHandler = handler;
    }

    public static void promptForPushNotifications() {
        prompted = true;
    }

    public static void clearOneSignalNotifications() {
        shown.clear();
    }

    /** The push service delivers a notification while the app is in front. */
    public static OSNotification receive(String title, JSONObject data) {
        OSNotification notification = new OSNotification(title, data);
        OSNotificationReceivedEvent event = new OSNotificationReceivedEvent(notification);
        if (foregroundHandler != null) foregroundHandler.notificationWillShowInForeground(event);
        else event.complete(notification);
        return notification;
    }

    /** The user opens a notification. */
    public static void open(OSNotification notification) {
        if (openedHandler != null) openedHandler.notificationOpened(new OSNotificationOpenedResult(notification));
    }

    public static Map<String, String> getTags() {
        return tags;
    }

    public static List<OSNotification> getShownNotifications() {
        return shown;
    }

    public static boolean wasPrompted() {
        return prompted;
    }

    public static boolean hasHandlers() {
        return openedHandler != null && foregroundHandler != null;
    }
}
