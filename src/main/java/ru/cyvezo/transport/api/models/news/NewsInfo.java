package ru.cyvezo.transport.api.models.news;

import com.google.gson.annotations.SerializedName;

/**
 * A news item. The list answer leaves description null; the item answer fills it. read is local
 * state the list marks when the item is opened (setRead), so this is a mutable Java bean.
 */
public final class NewsInfo {
    @SerializedName("id")
    private int id;
    @SerializedName("title")
    private String title;
    @SerializedName("description")
    private String description;
    @SerializedName("created")
    private String created;
    @SerializedName("pinned")
    private boolean pinned;
    @SerializedName("read")
    private boolean read;
    @SerializedName("category")
    private String category;

    public NewsInfo(int id, String title, String description, String created, boolean pinned, boolean read, String category) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.created = created;
        this.pinned = pinned;
        this.read = read;
        this.category = category;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getCreated() {
        return created;
    }

    public boolean getPinned() {
        return pinned;
    }

    public boolean getRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public String getCategory() {
        return category;
    }
}
