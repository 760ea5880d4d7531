// Stand-in for the OneSignal push SDK (see OneSignal.java): a notification arriving
// while the app is in front; complete() shows it.
package com.onesignal;

public class OSNotificationReceivedEvent {
    private final OSNotification notification;

    public OSNotificationReceivedEvent(OSNotification notification) {
        this.notification = notification;
    }

    public OSNotification getNotification() {
        return notification;
    }

    public void complete(OSNotification notification) {
        if (notification != null) OneSignal.shown.add(notification);
    }
}
