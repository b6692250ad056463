package shared.data.core.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import java.util.Date;

/**
 * A category of the app's content (Realm class "Category"). Categories form a tree through parentId.
 */
public class Category extends RealmObject {
    @PrimaryKey
    private String id;
    /** The parent's id; ROOT_ID for a top-level category. */
    private String parentId;
    private String name;
    /** The name, normalised for search (lower case, no accents). */
    private String nameSearch;
    /** Its order among its siblings. */
    private int position;
    /** Published: a category that is not enabled is not shown. */
    private boolean enabled;
    /** For the wall's inside and outside categories: that side is open. */
    private boolean active;
    /** INSIDE or OUTSIDE for the two categories the wall switches between, else 0. */
    private int insideOutside;
    /** SOURCE_EXTERNAL for a category imported from an external source. */
    private String source;
    /** Shown only while a user is signed in. */
    private boolean userConnectionRequired;
    /** The cached data fetched for this category. */
    private String data;
    /** When data expires. */
    private Date dataExpiredDate;
    /** Shown only from this date, when set. */
    private Date restrictedDateStart;
    /** Shown only until this date, when set. */
    private Date restrictedDateEnd;
    private String mapProvider;
    private boolean mapShowRoute = true;
    private String gpxColor;
    private boolean mapOpenDirectly;
    /** Its category at Hades, for a category fed by Hades. */
    private String hadesCatId;
    private Date dataHadesExpiredDate;
    private boolean hadesIsEvents;

    public static final String ROOT_ID = "0";
    public static final int INSIDE = 1;
    public static final int OUTSIDE = 2;
    public static final String SOURCE_EXTERNAL = "external";
    /** Sheet filters (SheetFilter): every sheet, or only the sheets with dates. */
    public static final String FILTER_ALL = "all";
    public static final String FILTER_EVENTS = "events";

    public static String defaultFilter() {
        return FILTER_ALL;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNameSearch() {
        return nameSearch;
    }

    public void setNameSearch(String nameSearch) {
        this.nameSearch = nameSearch;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getInsideOutside() {
        return insideOutside;
    }

    public void setInsideOutside(int insideOutside) {
        this.insideOutside = insideOutside;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public boolean isUserConnectionRequired() {
        return userConnectionRequired;
    }

    public void setUserConnectionRequired(boolean userConnectionRequired) {
        this.userConnectionRequired = userConnectionRequired;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public Date getDataExpiredDate() {
        return dataExpiredDate;
    }

    public void setDataExpiredDate(Date dataExpiredDate) {
        this.dataExpiredDate = dataExpiredDate;
    }

    public Date getRestrictedDateStart() {
        return restrictedDateStart;
    }

    public void setRestrictedDateStart(Date restrictedDateStart) {
        this.restrictedDateStart = restrictedDateStart;
    }

    public Date getRestrictedDateEnd() {
        return restrictedDateEnd;
    }

    public void setRestrictedDateEnd(Date restrictedDateEnd) {
        this.restrictedDateEnd = restrictedDateEnd;
    }

    public String getMapProvider() {
        return mapProvider;
    }

    public void setMapProvider(String mapProvider) {
        this.mapProvider = mapProvider;
    }

    public boolean isMapShowRoute() {
        return mapShowRoute;
    }

    public void setMapShowRoute(boolean mapShowRoute) {
        this.mapShowRoute = mapShowRoute;
    }

    public String getGpxColor() {
        return gpxColor;
    }

    public void setGpxColor(String gpxColor) {
        this.gpxColor = gpxColor;
    }

    public boolean isMapOpenDirectly() {
        return mapOpenDirectly;
    }

    public void setMapOpenDirectly(boolean mapOpenDirectly) {
        this.mapOpenDirectly = mapOpenDirectly;
    }

    public String getHadesCatId() {
        return hadesCatId;
    }

    public void setHadesCatId(String hadesCatId) {
        this.hadesCatId = hadesCatId;
    }

    public Date getDataHadesExpiredDate() {
        return dataHadesExpiredDate;
    }

    public void setDataHadesExpiredDate(Date dataHadesExpiredDate) {
        this.dataHadesExpiredDate = dataHadesExpiredDate;
    }

    public boolean isHadesIsEvents() {
        return hadesIsEvents;
    }

    public void setHadesIsEvents(boolean hadesIsEvents) {
        this.hadesIsEvents = hadesIsEvents;
    }
}
