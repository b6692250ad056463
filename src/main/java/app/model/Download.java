package app.model;

import io.realm.RealmObject;
import io.realm.annotations.Required;

/**
 * One file that a sheet, category, message, ad or the app needs (Realm class "Download"): its owner
 * (type and typeId), its name in the type's folder, its url, and where it was saved.
 */
public class Download extends RealmObject {
    /** One of the xxxType() codes below. */
    private int type;
    /** The owner's id (sheet, category, message, ad). */
    private String typeId;
    /** The file's name in the type's folder. */
    private String name;
    private String url;
    /** The saved file; "" until it is downloaded. */
    @Required
    private String path = "";
    /** The time of the content update that last named this file. */
    private long historyTime;
    private boolean downloaded;
    /** To be fetched by DownloadHelper.downloadAll. */
    private boolean pending;

    public static int categoryType() {
        return 1;
    }

    public static int logoType() {
        return 2;
    }

    public static int previewsType() {
        return 3;
    }

    public static int photosType() {
        return 4;
    }

    public static int filesType() {
        return 5;
    }

    public static int gamesType() {
        return 6;
    }

    public static int gamesHiType() {
        return 7;
    }

    public static int actionButtonFilesType() {
        return 8;
    }

    public static int messageType() {
        return 9;
    }

    public static int adType() {
        return 10;
    }

    public static int adFullscreenType() {
        return 11;
    }

    public static int gpxType() {
        return 12;
    }

    public static int imagesType() {
        return 13;
    }

    /**
     * Points the record at a new file. The path is reset, since the callers have deleted the old
     * file (or there was none).
     */
    public void update(int type, String typeId, String name, String url, boolean downloaded, boolean pending) {
        setType(type);
        setTypeId(typeId);
        setName(name);
        setUrl(url);
        setDownloaded(downloaded);
        setPending(pending);
        setPath("");
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTypeId() {
        return typeId;
    }

    public void setTypeId(String typeId) {
        this.typeId = typeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getHistoryTime() {
        return historyTime;
    }

    public void setHistoryTime(long historyTime) {
        this.historyTime = historyTime;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public boolean isPending() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }
}
