/*
 * STAND-IN, not the real library. OneSignal 3.x (com.onesignal:OneSignal) cannot be had here: it
 * is pre-AndroidX and its version ranges cannot be resolved. This file carries the real 3.x names
 * with only the members the project needs; it receives and sends nothing.
 */
package com.onesignal;

/** How a notification was opened: by a tap on it, or on one of its action buttons. */
public class OSNotificationAction {
    public enum ActionType {
        Opened,
        ActionTaken
    }

    public ActionType type;
    /** The id of the action button tapped, or null when the notification itself was tapped. */
    public String actionID;
}
