/*
 * Stores one installed app's settings as a single Realm row keyed by appId, so each app has at
 * most one. Fields marked @Required start non-null, and the style fields take their starting
 * values from the static defaults. A new object therefore already reads "grid" for categories,
 * "dark" for the toolbar and "month" for the agenda. The alias getters add no state: each calls
 * the matching plain getter, so both names return the same value.
 */
package data.realm.core.model;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

/**
 * The settings of one installed app (Realm class "AppPreferences"), written by its content update.
 * Some values are read under a second name; each such getter says which field it reads.
 */
public class AppPreferences extends RealmObject {
    /** The app (licence) these preferences belong to. */
    @PrimaryKey
    private long appId;
    /** The app's place among the installed apps; above 0 once installed. */
    private long position;
    /** How many times the app was opened. */
    private int openedCount;
    private String appName;
    private String establishmentName;
    private String phoneNumber;
    @Required
    private String imageUrl = "";
    /** The app's main colour, as #RRGGBB. */
    private String primaryColor;
    /** The language of the content. */
    private String lang;
    /** The languages the content exists in. */
    private RealmList<String> languages = new RealmList<>();
    /** The user whose favourites are shown. */
    private String userId;
    /** The server time of the content, in seconds; 0 asks for a full update. */
    private long lastUpdateTimeInSeconds;
    /**
     * Starts as defaultCategoriesStyle(), that is CATEGORIES_STYLE_GRID, so the value is non-null
     * even before a content update writes it.
     */
    @Required
    private String categoriesStyle = defaultCategoriesStyle();
    /** The toolbar's style: TOOLBAR_STYLE_LIGHT or TOOLBAR_STYLE_DARK. */
    @Required
    private String headerStyle = defaultHeaderStyle();
    private boolean widgetAgendaActive;
    /**
     * Required like the style fields, and starts as "month" until the content sets another
     * grouping.
     */
    @Required
    private String agendaGroup = "month";
    /** The user must sign in. */
    private boolean userConnectionRequired;
    /**
     * Starts as an empty list rather than null, as languages does, so iterating it on a new object
     * needs no null check.
     */
    private RealmList<String> userConnectionDomains = new RealmList<>();
    private String hadesComId;
    /**
     * Each feature switch is a primitive boolean, so it reads false until something sets it to
     * true.
     */
    private boolean searchEnabled;
    private boolean cartEnabled;
    private boolean callEnabled;
    private boolean qrCodeEnabled;
    private boolean surveyEnabled;
    private boolean favoritesEnabled;
    private boolean focusSheetsEnabled;
    private boolean messagesEnabled;

    /**
     * The two toolbar styles headerStyle takes; defaultHeaderStyle() picks the dark one.
     */
    public static final String TOOLBAR_STYLE_LIGHT = "light";
    public static final String TOOLBAR_STYLE_DARK = "dark";
    public static final String CATEGORIES_STYLE_GRID = "grid";

    /**
     * Also the field initialiser for categoriesStyle, so a caller asking for the default and a
     * freshly built object agree.
     */
    public static String defaultCategoriesStyle() {
        return CATEGORIES_STYLE_GRID;
    }

    /**
     * Plays the same part for headerStyle: its initial value and the default callers can ask for.
     */
    public static String defaultHeaderStyle() {
        return TOOLBAR_STYLE_DARK;
    }

    /** appId. */
    public long getLicenseId() {
        // Calls getAppId() rather than reading the field. On an object managed by Realm, values
        // come from Realm's overriding accessors and the Java field itself is not filled, so
        // reading it directly would give 0.
        return getAppId();
    }

    /** appId. */
    public long getId() {
        return getAppId();
    }

    /** lastUpdateTimeInSeconds. */
    public long getUpdateTimeInSeconds() {
        return getLastUpdateTimeInSeconds();
    }

    /** headerStyle. */
    public String getToolbarStyle() {
        return getHeaderStyle();
    }

    /** categoriesStyle. */
    public String getCategoryStyle() {
        return getCategoriesStyle();
    }

    /** userConnectionRequired. */
    public boolean isLoginRequired() {
        return getUserConnectionRequired();
    }

    /**
     * appId is the primary key. Realm lets it be set only before the object is stored, and
     * changing it on a stored object throws.
     */
    public long getAppId() {
        return appId;
    }

    public void setAppId(long appId) {
        this.appId = appId;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public int getOpenedCount() {
        return openedCount;
    }

    public void setOpenedCount(int openedCount) {
        this.openedCount = openedCount;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getEstablishmentName() {
        return establishmentName;
    }

    public void setEstablishmentName(String establishmentName) {
        this.establishmentName = establishmentName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getPrimaryColor() {
        return primaryColor;
    }

    public void setPrimaryColor(String primaryColor) {
        this.primaryColor = primaryColor;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    /**
     * Returns the list itself, so adding to the result changes the stored languages; once the
     * object is managed, that must happen inside a write transaction.
     */
    public RealmList<String> getLanguages() {
        return languages;
    }

    public void setLanguages(RealmList<String> languages) {
        this.languages = languages;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getLastUpdateTimeInSeconds() {
        return lastUpdateTimeInSeconds;
    }

    public void setLastUpdateTimeInSeconds(long lastUpdateTimeInSeconds) {
        this.lastUpdateTimeInSeconds = lastUpdateTimeInSeconds;
    }

    public String getCategoriesStyle() {
        return categoriesStyle;
    }

    public void setCategoriesStyle(String categoriesStyle) {
        this.categoriesStyle = categoriesStyle;
    }

    public String getHeaderStyle() {
        return headerStyle;
    }

    public void setHeaderStyle(String headerStyle) {
        this.headerStyle = headerStyle;
    }

    public boolean isWidgetAgendaActive() {
        return widgetAgendaActive;
    }

    public void setWidgetAgendaActive(boolean widgetAgendaActive) {
        this.widgetAgendaActive = widgetAgendaActive;
    }

    public String getAgendaGroup() {
        return agendaGroup;
    }

    public void setAgendaGroup(String agendaGroup) {
        this.agendaGroup = agendaGroup;
    }

    /**
     * Named with get rather than is; isLoginRequired() reads this same value.
     */
    public boolean getUserConnectionRequired() {
        return userConnectionRequired;
    }

    public void setUserConnectionRequired(boolean userConnectionRequired) {
        this.userConnectionRequired = userConnectionRequired;
    }

    public RealmList<String> getUserConnectionDomains() {
        return userConnectionDomains;
    }

    public void setUserConnectionDomains(RealmList<String> userConnectionDomains) {
        this.userConnectionDomains = userConnectionDomains;
    }

    public String getHadesComId() {
        return hadesComId;
    }

    public void setHadesComId(String hadesComId) {
        this.hadesComId = hadesComId;
    }

    public boolean isSearchEnabled() {
        return searchEnabled;
    }

    public void setSearchEnabled(boolean searchEnabled) {
        this.searchEnabled = searchEnabled;
    }

    public boolean isCartEnabled() {
        return cartEnabled;
    }

    public void setCartEnabled(boolean cartEnabled) {
        this.cartEnabled = cartEnabled;
    }

    public boolean isCallEnabled() {
        return callEnabled;
    }

    public void setCallEnabled(boolean callEnabled) {
        this.callEnabled = callEnabled;
    }

    public boolean isQrCodeEnabled() {
        return qrCodeEnabled;
    }

    public void setQrCodeEnabled(boolean qrCodeEnabled) {
        this.qrCodeEnabled = qrCodeEnabled;
    }

    public boolean isSurveyEnabled() {
        return surveyEnabled;
    }

    public void setSurveyEnabled(boolean surveyEnabled) {
        this.surveyEnabled = surveyEnabled;
    }

    public boolean isFavoritesEnabled() {
        return favoritesEnabled;
    }

    public void setFavoritesEnabled(boolean favoritesEnabled) {
        this.favoritesEnabled = favoritesEnabled;
    }

    public boolean isFocusSheetsEnabled() {
        return focusSheetsEnabled;
    }

    public void setFocusSheetsEnabled(boolean focusSheetsEnabled) {
        this.focusSheetsEnabled = focusSheetsEnabled;
    }

    public boolean isMessagesEnabled() {
        return messagesEnabled;
    }

    public void setMessagesEnabled(boolean messagesEnabled) {
        this.messagesEnabled = messagesEnabled;
    }
}
