package ru.cyvezo.transport.api.models.favorite;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

/**
 * A favourite card of the user: number, optional alias and colour index. A Java bean, because Kotlin
 * callers use both the property form (item.number) and the getter form (item.getNumber()).
 */
public final class FavoriteCardItem {
    @SerializedName("number")
    private final String number;
    @SerializedName("name")
    private final String name;
    @SerializedName("color")
    private final Integer color;

    public FavoriteCardItem(String number, String name, Integer color) {
        this.number = number;
        this.name = name;
        this.color = color;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public Integer getColor() {
        return color;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FavoriteCardItem)) return false;
        FavoriteCardItem that = (FavoriteCardItem) o;
        return Objects.equals(number, that.number) && Objects.equals(name, that.name) && Objects.equals(color, that.color);
    }

    @Override
    public int hashCode() {
        return Objects.hash(number, name, color);
    }

    @Override
    public String toString() {
        return "FavoriteCardItem(number=" + number + ", name=" + name + ", color=" + color + ")";
    }
}
