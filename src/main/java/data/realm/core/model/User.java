package data.realm.core.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The user signed in to the app (Realm class "User"); none while nobody is signed in.
 */
public class User extends RealmObject {
    @PrimaryKey
    private String id;
    private String name;
    private String email;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
