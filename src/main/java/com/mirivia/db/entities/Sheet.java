/*
 * Realm model of one content page, stored under its primary key id. It holds scalar fields for
 * text, kind and display options; lists of embedded rows, addresses, contacts, files, sections,
 * occurrences and game elements; and the game's progress fields. ContentImport fills it from
 * content JSON whose keys are these field names, creating or updating the row with the same id,
 * and a full import deletes sheets whose id the answer lacks. A field rename therefore changes
 * both the Realm schema and the JSON key it is read from. Changes to a managed Sheet must happen
 * inside a Realm write transaction.
 */
package com.mirivia.db.entities;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

/**
 * A page of the app's content (Realm class "Sheet"): its kind (a SheetKind value), its parts, its dates
 * (occurrences) and, for a game sheet, the game and the player's progress.
 */
public class Sheet extends RealmObject {
    /**
     * Unique per sheet; with an empty or absent "sheets" list, a full import has no id to keep and
     * so deletes every stored sheet.
     */
    @PrimaryKey
    private String id;
    /** Its kind: a SheetKind value. */
    private long type;
    private String title;
    /** Its title and keywords, normalised for search (lower case, no accents). */
    private String searchText;
    /**
     * Raw text. For a FORMATTED sheet, HtmlHelper's formatter turns each "\r\n" or "\n" into
     * "<br>", so "a\r\nb" becomes "a<br>b", while HtmlUtils.prepare only trims surrounding
     * whitespace.
     */
    private String body;
    private String imageUrl;
    /** Category.SOURCE_EXTERNAL for a sheet imported from an external source. */
    private String source;
    /** Shown in the wall's focus carousel. */
    private boolean focus;
    private boolean editable;
    /** The categories it is listed in. */
    private RealmList<CategoryLink> categories = new RealmList<>();
    /**
     * Each list starts empty, so an unmanaged Sheet built with new has no null list until a setter
     * replaces one; a managed Sheet's lists come from Realm instead.
     */
    private RealmList<SheetRow> rows = new RealmList<>();
    /**
     * AddressUtils.formatAddress and toLatLng each read one entry of this list.
     */
    private RealmList<SheetAddress> addresses = new RealmList<>();
    private RealmList<SheetWebsite> websites = new RealmList<>();
    private RealmList<SheetFile> files = new RealmList<>();
    private RealmList<SheetMail> mails = new RealmList<>();
    private RealmList<SheetPhone> phones = new RealmList<>();
    private RealmList<TechSheetSection> sections = new RealmList<>();
    private RealmList<SheetOccurrence> occurrences = new RealmList<>();
    /**
     * Indexed, which speeds Realm equality queries on this flag.
     */
    @Index
    private boolean hiddenFromAgenda;
    private String buttonMapProvider;
    private String buttonGpxColor;
    private String mapPinColor;
    private boolean addressesHidden;
    private String buttonActionLinkId;
    /** A game's introduction. */
    private String introduction;
    /** A memory game's elements, one pair of cards each. */
    private RealmList<GameElement> elements = new RealmList<>();
    /** The game's score: the moves so far, or the result once finished. */
    private int score;
    private boolean finished;
    /** The saved picture of the board; "" for none. */
    @Required
    private String progressImagePath = "";
    /** The board's picture is saved. */
    private boolean snapshotEnabled;
    /** The saved picture is kept as it is. */
    private boolean snapshotLocked;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Compare with SheetKind.value: a GAME sheet holds 3, so SheetKind.GAME.value == getType()
     * picks it out.
     */
    public long getType() {
        return type;
    }

    public void setType(long type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSearchText() {
        return searchText;
    }

    /**
     * Nothing in this class recomputes it when setTitle changes the title.
     */
    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public boolean isFocus() {
        return focus;
    }

    public void setFocus(boolean focus) {
        this.focus = focus;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * Links to categories by id string only; a CategoryLink holds no object reference.
     */
    public RealmList<CategoryLink> getCategories() {
        return categories;
    }

    public void setCategories(RealmList<CategoryLink> categories) {
        this.categories = categories;
    }

    public RealmList<SheetRow> getRows() {
        return rows;
    }

    public void setRows(RealmList<SheetRow> rows) {
        this.rows = rows;
    }

    public RealmList<SheetAddress> getAddresses() {
        return addresses;
    }

    public void setAddresses(RealmList<SheetAddress> addresses) {
        this.addresses = addresses;
    }

    public RealmList<SheetWebsite> getWebsites() {
        return websites;
    }

    public void setWebsites(RealmList<SheetWebsite> websites) {
        this.websites = websites;
    }

    public RealmList<SheetFile> getFiles() {
        return files;
    }

    public void setFiles(RealmList<SheetFile> files) {
        this.files = files;
    }

    public RealmList<SheetMail> getMails() {
        return mails;
    }

    public void setMails(RealmList<SheetMail> mails) {
        this.mails = mails;
    }

    public RealmList<SheetPhone> getPhones() {
        return phones;
    }

    public void setPhones(RealmList<SheetPhone> phones) {
        this.phones = phones;
    }

    public RealmList<TechSheetSection> getSections() {
        return sections;
    }

    public void setSections(RealmList<TechSheetSection> sections) {
        this.sections = sections;
    }

    /**
     * The sheet's dates; each entry holds a required start and end Date, with times of day kept
     * apart as strings.
     */
    public RealmList<SheetOccurrence> getOccurrences() {
        return occurrences;
    }

    public void setOccurrences(RealmList<SheetOccurrence> occurrences) {
        this.occurrences = occurrences;
    }

    public boolean isHiddenFromAgenda() {
        return hiddenFromAgenda;
    }

    public void setHiddenFromAgenda(boolean hiddenFromAgenda) {
        this.hiddenFromAgenda = hiddenFromAgenda;
    }

    public String getButtonMapProvider() {
        return buttonMapProvider;
    }

    public void setButtonMapProvider(String buttonMapProvider) {
        this.buttonMapProvider = buttonMapProvider;
    }

    public String getButtonGpxColor() {
        return buttonGpxColor;
    }

    public void setButtonGpxColor(String buttonGpxColor) {
        this.buttonGpxColor = buttonGpxColor;
    }

    public String getMapPinColor() {
        return mapPinColor;
    }

    public void setMapPinColor(String mapPinColor) {
        this.mapPinColor = mapPinColor;
    }

    public boolean isAddressesHidden() {
        return addressesHidden;
    }

    public void setAddressesHidden(boolean addressesHidden) {
        this.addressesHidden = addressesHidden;
    }

    public String getButtonActionLinkId() {
        return buttonActionLinkId;
    }

    public void setButtonActionLinkId(String buttonActionLinkId) {
        this.buttonActionLinkId = buttonActionLinkId;
    }

    public String getIntroduction() {
        return introduction;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public RealmList<GameElement> getElements() {
        return elements;
    }

    public void setElements(RealmList<GameElement> elements) {
        this.elements = elements;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public String getProgressImagePath() {
        return progressImagePath;
    }

    /**
     * Passing null on a managed Sheet fails, because Realm rejects null in a required column.
     */
    public void setProgressImagePath(String progressImagePath) {
        this.progressImagePath = progressImagePath;
    }

    public boolean isSnapshotEnabled() {
        return snapshotEnabled;
    }

    public void setSnapshotEnabled(boolean snapshotEnabled) {
        this.snapshotEnabled = snapshotEnabled;
    }

    public boolean isSnapshotLocked() {
        return snapshotLocked;
    }

    public void setSnapshotLocked(boolean snapshotLocked) {
        this.snapshotLocked = snapshotLocked;
    }
}
