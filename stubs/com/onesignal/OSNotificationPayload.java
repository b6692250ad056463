/*
 * STAND-IN, not the real library. OneSignal 3.x (com.onesignal:OneSignal) cannot be had here: it
 * is pre-AndroidX and its version ranges cannot be resolved. This file carries the real 3.x names
 * with only the members the project needs; it receives and sends nothing.
 */
package com.onesignal;

import org.json.JSONObject;

/** What a push notification carried. */
public class OSNotificationPayload {
    /** The custom key/value data sent with the notification, or null. */
    public JSONObject additionalData;
}
