/*
 * Realm row for one date or period of a sheet, held in Sheet.occurrences. It holds a required id,
 * required start and end dates, and optional start and end times as strings.
 */
package com.mirivia.db.entities;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.Required;
import java.util.Date;

/**
 * A date (or period) of a sheet (Realm class "SheetOccurrence").
 */
public class SheetOccurrence extends RealmObject {
    /**
     * Required but not a primary key, so Realm neither enforces uniqueness nor merges rows sharing
     * an id.
     */
    @Required
    private String id;
    /**
     * Indexed, like dateEnd, to speed queries on dates; required, so setting null on a managed row
     * fails.
     */
    @Index
    @Required
    private Date dateStart;
    @Index
    @Required
    private Date dateEnd;
    private String timeStart;
    private String timeEnd;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public String getTimeStart() {
        return timeStart;
    }

    public void setTimeStart(String timeStart) {
        this.timeStart = timeStart;
    }

    public String getTimeEnd() {
        return timeEnd;
    }

    public void setTimeEnd(String timeEnd) {
        this.timeEnd = timeEnd;
    }
}
