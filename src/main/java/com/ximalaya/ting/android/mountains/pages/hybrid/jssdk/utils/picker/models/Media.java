/*
 * Carries one media-store row from PickerActivity back to the caller through an Intent. The Parcel
 * constructor reads the fields in exactly the order writeToParcel writes them: path, name, size,
 * id, mediaType.
 */
package com.ximalaya.ting.android.mountains.pages.hybrid.jssdk.utils.picker.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A picked image or video of the media store (mediaType 3 = video, as MediaStore.Files).
 */
public class Media implements Parcelable {
    public String path;
    public String name;
    public long size;
    public long id;
    public int mediaType;

    public Media(String path, String name, long size, long id, int mediaType) {
        this.path = path;
        this.name = name;
        this.size = size;
        this.id = id;
        this.mediaType = mediaType;
    }

    /**
     * Must mirror writeToParcel field for field, because reordering either side would mix up
     * fields of the same type, such as size and id.
     */
    protected Media(Parcel in) {
        path = in.readString();
        name = in.readString();
        size = in.readLong();
        id = in.readLong();
        mediaType = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(name);
        dest.writeLong(size);
        dest.writeLong(id);
        dest.writeInt(mediaType);
    }

    @Override
    public int describeContents() {
        // Zero because no field is a file descriptor.
        return 0;
    }

    /**
     * Parcelable requires this static CREATOR; it is what rebuilds the list read back from
     * "select_result".
     */
    public static final Creator<Media> CREATOR = new Creator<Media>() {
        @Override
        public Media createFromParcel(Parcel in) {
            return new Media(in);
        }

        @Override
        public Media[] newArray(int size) {
            return new Media[size];
        }
    };
}
