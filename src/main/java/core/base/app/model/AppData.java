package core.base.app.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The downloaded content of an app (Realm class "AppData"). With no row, the start empties the cache
 * folder.
 */
public class AppData extends RealmObject {
    @PrimaryKey
    private long appId;

    public long getAppId() {
        return appId;
    }

    public void setAppId(long appId) {
        this.appId = appId;
    }
}
