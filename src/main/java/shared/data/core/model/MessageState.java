/*
 * Realm model keyed by a required string id that keeps a single seen flag for that id. Realm needs
 * the empty constructor to build instances, and the other one sets both fields in one call.
 */
package shared.data.core.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

/**
 * Whether the message with this id was seen (Realm class "MessageState").
 */
public class MessageState extends RealmObject {
    @PrimaryKey
    @Required
    private String id;
    private boolean seen;

    public MessageState() {
    }

    public MessageState(String id, boolean seen) {
        this.id = id;
        this.seen = seen;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isSeen() {
        return seen;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }
}
