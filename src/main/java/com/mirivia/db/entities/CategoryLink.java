package com.mirivia.db.entities;

import io.realm.RealmObject;

/**
 * Links a sheet to a category it is listed in (Realm class "CategoryLink").
 */
public class CategoryLink extends RealmObject {
    private String categoryId;

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }
}
