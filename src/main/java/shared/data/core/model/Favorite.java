package shared.data.core.model;

import com.mirivia.db.entities.Sheet;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A sheet (or one of its rows) or a category that a user marked as favourite (Realm class "Favorite").
 */
public class Favorite extends RealmObject {
    @PrimaryKey
    private String id;
    /** TYPE_SHEET or TYPE_CATEGORY. */
    private String type;
    private Sheet sheet;
    /** The favourite row of the sheet; null for the whole sheet. */
    private String rowId;
    private String sheetOccurrenceId;
    private Category category;
    private String userId;
    private long appId;
    /** Its place in the user's list. */
    private int position;

    public static final String TYPE_SHEET = "sheet";
    public static final String TYPE_CATEGORY = "category";

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Sheet getSheet() {
        return sheet;
    }

    public void setSheet(Sheet sheet) {
        this.sheet = sheet;
    }

    public String getRowId() {
        return rowId;
    }

    public void setRowId(String rowId) {
        this.rowId = rowId;
    }

    public String getSheetOccurrenceId() {
        return sheetOccurrenceId;
    }

    public void setSheetOccurrenceId(String sheetOccurrenceId) {
        this.sheetOccurrenceId = sheetOccurrenceId;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getAppId() {
        return appId;
    }

    public void setAppId(long appId) {
        this.appId = appId;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
