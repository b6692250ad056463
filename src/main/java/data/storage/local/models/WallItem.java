/*
 * Stores one wall item as a Realm row keyed by id, with a favourite flag;
 * WallItemDao.queryFavorited() selects the rows where that flag is true.
 */
package data.storage.local.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * An item shown on the wall (Realm class "WallItem").
 */
public class WallItem extends RealmObject {
    @PrimaryKey
    private String id;
    private boolean favorite;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }
}
