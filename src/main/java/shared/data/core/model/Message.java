package shared.data.core.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;
import java.util.Date;

/**
 * A message the app sent to its users (Realm class "Message"). Whether it was read is kept in
 * MessageState too, by id, so that it outlives the message's replacement by a content update.
 */
public class Message extends RealmObject {
    @PrimaryKey
    @Required
    private String id;
    /** "normal", or the kind of a log message. */
    private String type;
    @Required
    private String logType = "";
    private String title;
    private String message;
    private Date date;
    private String imageUri;
    @Required
    private String imageUriHi = "";
    @Required
    private String buttonLinkId = "";
    private boolean read;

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

    public String getLogType() {
        return logType;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getImageUri() {
        return imageUri;
    }

    public void setImageUri(String imageUri) {
        this.imageUri = imageUri;
    }

    public String getImageUriHi() {
        return imageUriHi;
    }

    public void setImageUriHi(String imageUriHi) {
        this.imageUriHi = imageUriHi;
    }

    public String getButtonLinkId() {
        return buttonLinkId;
    }

    public void setButtonLinkId(String buttonLinkId) {
        this.buttonLinkId = buttonLinkId;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
}
