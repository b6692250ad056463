/*
 * Realm row for one address of a sheet, held in Sheet.addresses. It keeps the free-text address
 * beside its parsed street, zipcode, city and optional coordinates.
 */
package com.mirivia.db.entities;

import io.realm.RealmObject;

/**
 * An address of a sheet (Realm class "SheetAddress").
 */
public class SheetAddress extends RealmObject {
    private String name;
    /** The address as the content gives it, on one or more lines; may be null. */
    private String address;
    /**
     * AddressUtils.formatAddress joins these as "street, zipcode city", skipping blank parts.
     */
    private String street;
    private String zipcode;
    private String city;
    /**
     * Boxed so a missing coordinate stays null; AddressUtils.toLatLng returns null unless both
     * latitude and longitude are set.
     */
    private Double latitude;
    private Double longitude;

    /** address, its lines joined with ", " when singleLine. */
    public String getAddress(boolean singleLine) {
        String address = getAddress();
        // Trims, then swaps each run of line breaks and the spaces around it for ", ": "a \n\n b"
        // becomes "a, b", and a null address stays null.
        return address != null && singleLine ? address.trim().replaceAll("\\s*\\n\\s*", ", ") : address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getZipcode() {
        return zipcode;
    }

    public void setZipcode(String zipcode) {
        this.zipcode = zipcode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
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
}
