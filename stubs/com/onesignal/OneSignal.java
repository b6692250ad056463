/*
 * STAND-IN, not the real library. OneSignal 3.x (com.onesignal:OneSignal) cannot be had here: it
 * is pre-AndroidX and its version ranges cannot be resolved. This file carries the real 3.x names
 * (startInit and its Builder, OSInFocusDisplayOption, NotificationOpenedHandler,
 * handleNotificationOpen) with only the members the project needs, written for this project.
 *
 * It registers with no push service and sends nothing anywhere. init() keeps the opened handler,
 * and handleNotificationOpen(..) hands an opened notification, given as its JSON payload, to it:
 * that is how a test (or a developer) delivers a push notification to the app.
 */
package com.onesignal;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OneSignal {

    /** How a notification that arrives while the app is in the foreground is shown. */
    public enum OSInFocusDisplayOption {
        Notification
    }

    /** Called when the user opens a notification. */
    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    /** The settings given to startInit(..), applied by init(). */
    public static class Builder {
        private NotificationOpenedHandler openedHandler;

        private Builder() {
        }

        /** Accepted and ignored: the stand-in receives no notifications, so shows none. */
        public Builder inFocusDisplaying(OSInFocusDisplayOption displayOption) {
            return this;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            this.openedHandler = handler;
            return this;
        }

        /** Accepted and ignored: the stand-in holds no push subscription. */
        public Builder unsubscribeWhenNotificationsAreDisabled(boolean set) {
            return this;
        }

        /** From now on opened notifications go to the opened handler (the last init() wins). */
        public void init() {
            synchronized (OneSignal.class) {
                notificationOpenedHandler = openedHandler;
            }
        }
    }

    private static NotificationOpenedHandler notificationOpenedHandler;

    private OneSignal() {
    }

    /** The context is not needed: the stand-in registers with no push service. */
    public static Builder startInit(Context context) {
        return new Builder();
    }

    /**
     * An opened notification: builds the OSNotificationOpenResult from the payload and hands it to
     * the opened handler set by init() (none before init(): then nothing happens).
     *
     * @param data the notification's payloads, the opened one first. Each is a JSON object in
     *     OneSignal's format: {"title": "...", "alert": "the body", "custom": {"i": "notification
     *     id", "a": {additional data}, "u": "launch URL"}}; "custom" may also be the same object
     *     as JSON text. Only "a" is read here (payload.additionalData).
     * @param fromAlert true when opened from the in-app alert (unused here)
     * @param notificationId the notification's id (unused here)
     */
    public static void handleNotificationOpen(Context context, JSONArray data, boolean fromAlert, String notificationId) {
        NotificationOpenedHandler handler;
        synchronized (OneSignal.class) {
            handler = notificationOpenedHandler;
        }
        if (handler != null) handler.notificationOpened(openResult(data));
    }

    private static OSNotificationOpenResult openResult(JSONArray data) {
        OSNotificationPayload payload = new OSNotificationPayload();
        JSONObject first = data != null ? data.optJSONObject(0) : null;
        if (first != null) {
            JSONObject custom = first.optJSONObject("custom");
            if (custom == null && first.has("custom")) {
                try {
                    custom = new JSONObject(first.optString("custom"));
                } catch (JSONException ignored) {
                    custom = null;
                }
            }
            if (custom != null) {
                payload.additionalData = custom.optJSONObject("a");
            }
        }

        OSNotification notification = new OSNotification();
        notification.payload = payload;

        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.notification = notification;
        return result;
    }
}
