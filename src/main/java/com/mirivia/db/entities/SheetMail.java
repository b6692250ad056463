/*
 * Realm row for one email entry of a sheet, held in Sheet.mails: a title and a value, both
 * nullable strings filled from content JSON by field name.
 */
package com.mirivia.db.entities;

import io.realm.RealmObject;

/**
 * An email address of a sheet (Realm class "SheetMail").
 */
public class SheetMail extends RealmObject {
    private String title;
    private String value;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
