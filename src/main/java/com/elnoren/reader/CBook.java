/*
 * Describes a book to open and carries it between components as a Parcelable. writeToParcel and
 * the Parcel constructor must keep the same order: id, path, title, then the format's enum name.
 * Reordering one side without the other would put values into the wrong fields.
 */
package com.elnoren.reader;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A book handed to the reader. Reading records and marks are keyed by its id; a book opened from
 * a file has no id, so the path stands in for it.
 */
public class CBook implements Parcelable {
    /**
     * Raw id, possibly null; callers see it through getId.
     */
    private String id;
    private String path;
    private String title;
    private BookFormat format;

    public CBook() {
    }

    protected CBook(Parcel in) {
        id = in.readString();
        path = in.readString();
        title = in.readString();
        String name = in.readString();
        // A null name means no format. valueOf throws on a name that BookFormat no longer has.
        format = name == null ? null : BookFormat.valueOf(name);
    }

    public static final Creator<CBook> CREATOR = new Creator<CBook>() {
        @Override
        public CBook createFromParcel(Parcel in) {
            return new CBook(in);
        }

        @Override
        public CBook[] newArray(int size) {
            return new CBook[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(path);
        dest.writeString(title);
        // Writes the enum name, not the ordinal, so reordering BookFormat constants does not
        // change what a parcel decodes to.
        dest.writeString(format == null ? null : format.name());
    }

    public String getId() {
        // Falls back to the path when no id was set. For example, id null and path books/a.epub
        // gives books/a.epub as the key.
        return id == null ? path : id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public BookFormat getFormat() {
        return format;
    }

    public void setFormat(BookFormat format) {
        this.format = format;
    }
}
