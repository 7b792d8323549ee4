/*
 * Holds one linked-device record, filled from JSON through the @SerializedName names, and compares
 * two records by value across all six fields.
 */
package ru.cyvezo.transport.api.models.app;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

/**
 * A device linked to the user's account. platform 1 is iOS, anything else Android; access is the
 * time of the last access. A Java bean, because Kotlin callers use both item.id and item.getId().
 */
public final class AppItem {
    @SerializedName("id")
    private final int id;
    @SerializedName("platform")
    private final int platform;
    @SerializedName("vendor")
    private final String vendor;
    @SerializedName("model")
    private final String model;
    @SerializedName("version")
    private final String version;
    @SerializedName("access")
    private final String access;

    /**
     * Values are stored as given, with no null or range checks, so vendor, model, version and
     * access may be null.
     */
    public AppItem(int id, int platform, String vendor, String model, String version, String access) {
        this.id = id;
        this.platform = platform;
        this.vendor = vendor;
        this.model = model;
        this.version = version;
        this.access = access;
    }

    public int getId() {
        return id;
    }

    public int getPlatform() {
        return platform;
    }

    public String getVendor() {
        return vendor;
    }

    public String getModel() {
        return model;
    }

    public String getVersion() {
        return version;
    }

    public String getAccess() {
        return access;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // A null argument fails this test and gives false; because the class is final, no subclass
        // can make equality one-sided.
        if (!(o instanceof AppItem)) return false;
        AppItem that = (AppItem) o;
        // Objects.equals treats two null strings as equal, so records missing the same text fields
        // still match.
        return id == that.id && platform == that.platform && Objects.equals(vendor, that.vendor)
                && Objects.equals(model, that.model) && Objects.equals(version, that.version)
                && Objects.equals(access, that.access);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields equals compares, so equal records always share a hash code;
        // null fields are accepted.
        return Objects.hash(id, platform, vendor, model, version, access);
    }
}
