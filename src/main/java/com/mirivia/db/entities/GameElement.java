package com.mirivia.db.entities;

import io.realm.RealmObject;

/**
 * An element of a memory game: one pair of cards (Realm class "GameElement").
 */
public class GameElement extends RealmObject {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
