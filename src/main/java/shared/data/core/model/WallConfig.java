package shared.data.core.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * One section of the home wall's configuration (Realm class "WallConfig").
 */
public class WallConfig extends RealmObject {
    @PrimaryKey
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
