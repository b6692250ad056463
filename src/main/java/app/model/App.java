package app.model;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

/**
 * An establishment's app in the platform's catalogue (Realm class "App"). The *Search fields hold the
 * text the search matches, normalised (lower case, no accents).
 */
public class App extends RealmObject {
    @PrimaryKey
    private long id;
    private boolean active;
    /** Found only by its code, not by its name, city or keywords. */
    private boolean codeOnly;
    /** Announced but not installable yet: it only gets an information dialog. */
    private boolean placeholder;
    /** When the app was last opened (epoch milliseconds); 0 when never. */
    private long historyTime;
    /** Its rank in the search results, lower first. */
    private int sticky;
    private String name;
    private String code;
    private String city;
    private String country;
    private String zipcode;
    private String nameSearch;
    private String citySearch;
    private String keywordsSearch;
    private Double latitude;
    private Double longitude;
    @Required
    private String imageUrl = "";
    /** The addresses of the app's content, given to installApp. */
    private RealmList<String> urls = new RealmList<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isCodeOnly() {
        return codeOnly;
    }

    public void setCodeOnly(boolean codeOnly) {
        this.codeOnly = codeOnly;
    }

    public boolean isPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(boolean placeholder) {
        this.placeholder = placeholder;
    }

    public long getHistoryTime() {
        return historyTime;
    }

    public void setHistoryTime(long historyTime) {
        this.historyTime = historyTime;
    }

    public int getSticky() {
        return sticky;
    }

    public void setSticky(int sticky) {
        this.sticky = sticky;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getZipcode() {
        return zipcode;
    }

    public void setZipcode(String zipcode) {
        this.zipcode = zipcode;
    }

    public String getNameSearch() {
        return nameSearch;
    }

    public void setNameSearch(String nameSearch) {
        this.nameSearch = nameSearch;
    }

    public String getCitySearch() {
        return citySearch;
    }

    public void setCitySearch(String citySearch) {
        this.citySearch = citySearch;
    }

    public String getKeywordsSearch() {
        return keywordsSearch;
    }

    public void setKeywordsSearch(String keywordsSearch) {
        this.keywordsSearch = keywordsSearch;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public RealmList<String> getUrls() {
        return urls;
    }

    public void setUrls(RealmList<String> urls) {
        this.urls = urls;
    }
}
