/*
 * Holds one news item (id, text, link) and carries it between components as a Parcelable. The
 * Parcel constructor reads the fields back in exactly the order writeToParcel wrote them.
 */
package com.ximalaya.ting.android.mountains.pages.main.workbench.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One notice of the workbench news ticker: its text, and the page that a tap opens.
 */
public class WorkBenchNews implements Parcelable {
    private long id;
    private String content;
    private String linkUrl;

    public long getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order id, content, linkUrl must stay the same as in the Parcel constructor, or each
        // field reads another's bytes.
        dest.writeLong(this.id);
        dest.writeString(this.content);
        dest.writeString(this.linkUrl);
    }

    protected WorkBenchNews(Parcel in) {
        this.id = in.readLong();
        this.content = in.readString();
        this.linkUrl = in.readString();
    }

    /**
     * Android looks up this static field to rebuild items and arrays from a Parcel.
     */
    public static final Creator<WorkBenchNews> CREATOR = new Creator<WorkBenchNews>() {
        @Override
        public WorkBenchNews createFromParcel(Parcel source) {
            return new WorkBenchNews(source);
        }

        @Override
        public WorkBenchNews[] newArray(int size) {
            return new WorkBenchNews[size];
        }
    };
}
