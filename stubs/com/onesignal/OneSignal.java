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
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OneSignal {

    /** How a notification that arrives while the app is in the foreground is shown. */
    public enum OSInFocusDisplayOption {
        None,
        InAppAlert,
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
     * the opened handler set by init(); without a handler, the app's launcher activity is started,
     * as a tapped notification would do.
     *
     * @param data the notification's payloads, the opened one first. Each is a JSON object in
     *     OneSignal's format: {"title": "...", "alert": "the body", "custom": {"i": "notification
     *     id", "a": {additional data}, "u": "launch URL"}}; "custom" may also be the same object
     *     as JSON text.
     * @param fromAlert true when opened from the in-app alert (the app was in the foreground)
     * @param notificationId the notification's id, used when the payload has none
     */
    public static void handleNotificationOpen(Context context, JSONArray data, boolean fromAlert, String notificationId) {
        NotificationOpenedHandler handler;
        synchronized (OneSignal.class) {
            handler = notificationOpenedHandler;
        }
        if (handler == null) {
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launch != null) {
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launch);
            }
            return;
        }
        handler.notificationOpened(openResult(data, fromAlert, notificationId));
    }

    private static OSNotificationOpenResult openResult(JSONArray data, boolean fromAlert, String notificationId) {
        OSNotificationPayload payload = new OSNotificationPayload();
        JSONObject first = data != null ? data.optJSONObject(0) : null;
        if (first != null) {
            payload.rawPayload = first.toString();
            payload.title = first.has("title") ? first.optString("title") : null;
            payload.body = first.has("alert") ? first.optString("alert") : null;
            JSONObject custom = first.optJSONObject("custom");
            if (custom == null && first.has("custom")) {
                try {
                    custom = new JSONObject(first.optString("custom"));
                } catch (JSONException ignored) {
                    custom = null;
                }
            }
            if (custom != null) {
                payload.notificationID = custom.has("i") ? custom.optString("i") : null;
                payload.additionalData = custom.optJSONObject("a");
                payload.launchURL = custom.has("u") ? custom.optString("u") : null;
            }
        }
        if (payload.notificationID == null) {
            payload.notificationID = notificationId;
        }

        OSNotification notification = new OSNotification();
        notification.isAppInFocus = fromAlert;
        notification.shown = true;
        notification.payload = payload;

        OSNotificationAction action = new OSNotificationAction();
        action.type = OSNotificationAction.ActionType.Opened;

        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.notification = notification;
        result.action = action;
        return result;
    }
}
