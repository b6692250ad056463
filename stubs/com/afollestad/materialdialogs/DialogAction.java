/*
 * STAND-IN, not the real library. material-dialogs 0.9.x (com.afollestad.material-dialogs)
 * cannot be had here: it is pre-AndroidX and its support-library dependencies are not served.
 * This file carries the real library's names with only the members the project calls, written
 * for this project on the platform's AlertDialog.
 */
package com.afollestad.materialdialogs;

import android.content.DialogInterface;

/** The three buttons of a {@link MaterialDialog}. */
public enum DialogAction {
    POSITIVE,
    NEUTRAL,
    NEGATIVE;

    /** The platform's button constant for this action (DialogInterface.BUTTON_*). */
    int platformButton() {
        switch (this) {
            case POSITIVE:
                return DialogInterface.BUTTON_POSITIVE;
            case NEUTRAL:
                return DialogInterface.BUTTON_NEUTRAL;
            default:
                return DialogInterface.BUTTON_NEGATIVE;
        }
    }
}
