package com.mirivia.db.entities;

import io.realm.RealmObject;

/**
 * A row (item) of a sheet (Realm class "SheetRow").
 */
public class SheetRow extends RealmObject {
    private String id;
    private String title;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
