/*
 * Describes one workbench module entry as a Parcelable bean: display name, icon, code, link and
 * several flags and numbers. The presenter finds an entry by moduleCode and opens its linkUrl.
 * Instances are also rebuilt inside WorkBenchData's Parcel constructor through CREATOR, so
 * writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.ximalaya.ting.android.mountains.pages.main.workbench.models;

import android.os.Parcel;
import android.os.Parcelable;

public class WorkBenchModule implements Parcelable {
    /**
     * Although its name suggests a type code, this is a boolean, and its getter is getUrlType
     * rather than isUrlType.
     */
    private boolean urlType;
    private boolean enable;
    private boolean showFlag;
    /**
     * Stored and parceled only; nothing shown here sorts modules by it.
     */
    private int sort;
    private String moduleName;
    /**
     * The key that the presenter's toModuleDetail(String) compares against with TextUtils.equals.
     */
    private String moduleCode;
    private String moduleIcon;
    private int type;
    /**
     * Passed to the view's goPage when this module is opened.
     */
    private String linkUrl;

    public WorkBenchModule(boolean urlType, boolean enable, boolean showFlag, int sort, String moduleName, String moduleCode, String moduleIcon, int type, String linkUrl) {
        this.urlType = urlType;
        this.enable = enable;
        this.showFlag = showFlag;
        this.sort = sort;
        this.moduleName = moduleName;
        this.moduleCode = moduleCode;
        this.moduleIcon = moduleIcon;
        this.type = type;
        this.linkUrl = linkUrl;
    }

    public boolean getUrlType() {
        return urlType;
    }

    public void setUrlType(boolean urlType) {
        this.urlType = urlType;
    }

    public boolean getEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isShowFlag() {
        return showFlag;
    }

    public void setShowFlag(boolean showFlag) {
        this.showFlag = showFlag;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public String getModuleCode() {
        return moduleCode;
    }

    public void setModuleCode(String moduleCode) {
        this.moduleCode = moduleCode;
    }

    public String getModuleIcon() {
        return moduleIcon;
    }

    public void setModuleIcon(String moduleIcon) {
        this.moduleIcon = moduleIcon;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The three booleans go first, one byte each, then sort, the three strings, type and
        // linkUrl; the Parcel constructor must read them in this same order.
        dest.writeByte(this.urlType ? (byte) 1 : (byte) 0);
        dest.writeByte(this.enable ? (byte) 1 : (byte) 0);
        dest.writeByte(this.showFlag ? (byte) 1 : (byte) 0);
        dest.writeInt(this.sort);
        dest.writeString(this.moduleName);
        dest.writeString(this.moduleCode);
        dest.writeString(this.moduleIcon);
        dest.writeInt(this.type);
        dest.writeString(this.linkUrl);
    }

    protected WorkBenchModule(Parcel in) {
        // A byte is read back as true when it is non-zero, the reverse of the 1 or 0 written for
        // each boolean.
        this.urlType = in.readByte() != 0;
        this.enable = in.readByte() != 0;
        this.showFlag = in.readByte() != 0;
        this.sort = in.readInt();
        this.moduleName = in.readString();
        this.moduleCode = in.readString();
        this.moduleIcon = in.readString();
        this.type = in.readInt();
        this.linkUrl = in.readString();
    }

    /**
     * WorkBenchData's createTypedArrayList uses this CREATOR to rebuild each module in its list.
     */
    public static final Creator<WorkBenchModule> CREATOR = new Creator<WorkBenchModule>() {
        @Override
        public WorkBenchModule createFromParcel(Parcel source) {
            return new WorkBenchModule(source);
        }

        @Override
        public WorkBenchModule[] newArray(int size) {
            return new WorkBenchModule[size];
        }
    };
}
