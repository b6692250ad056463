/*
 * Holds one cart line as a Realm row: the article's id as primary key and how many of it are in
 * the cart, so each article appears at most once.
 */
package data.realm.core.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * An article in the shop's cart (Realm class "CartItem").
 */
public class CartItem extends RealmObject {
    @PrimaryKey
    private String id;
    private int quantity;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }
}
