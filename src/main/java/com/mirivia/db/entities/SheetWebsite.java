package com.mirivia.db.entities;

import io.realm.RealmObject;

/**
 * A website of a sheet (Realm class "SheetWebsite").
 */
public class SheetWebsite extends RealmObject {
    private String title;
    /** The text shown; the url when blank. */
    private String value;
    private String url;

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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
