/*
 * Realm row for one file attached to a sheet, held in Sheet.files: its shown text, its url and two
 * flags, read from content JSON by field name.
 */
package com.mirivia.db.entities;

import io.realm.RealmObject;

/**
 * A file attached to a sheet (Realm class "SheetFile").
 */
public class SheetFile extends RealmObject {
    /** The text shown. */
    private String value;
    /**
     * Kept apart from value, so the shown text and the link may differ.
     */
    private String url;
    private boolean editable;
    private boolean open;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }
}
