/*
 * Stores one agenda event as a Realm row keyed by its id, with its title and its start and end
 * times as java.util.Date values.
 */
package data.realm.core.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import java.util.Date;

/**
 * An event of the agenda (Realm class "Event").
 */
public class Event extends RealmObject {
    /**
     * Primary key, so at most one Event exists per id.
     */
    @PrimaryKey
    private String id;
    private String title;
    private Date dateStart;
    /** When it ends; null when open-ended. */
    private Date dateEnd;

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

    public Date getDateStart() {
        return dateStart;
    }

    public void setDateStart(Date dateStart) {
        this.dateStart = dateStart;
    }

    public Date getDateEnd() {
        return dateEnd;
    }

    public void setDateEnd(Date dateEnd) {
        this.dateEnd = dateEnd;
    }
}
