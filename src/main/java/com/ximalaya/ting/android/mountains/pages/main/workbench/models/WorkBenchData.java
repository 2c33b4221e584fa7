/*
 * Holds the workbench summary as a Parcelable bean: counts, identity, display fields, the module
 * and news lists, and grade and verification values. The constructor sets eight fields, and the
 * other six stay at 0 or false until their setters run or a Parcel is read. writeToParcel and the
 * Parcel constructor must handle the fields in the same order and with the same types, because a
 * Parcel has no field names. The nested lists are written and rebuilt through the CREATORs of
 * WorkBenchModule and WorkBenchNews.
 */
package com.ximalaya.ting.android.mountains.pages.main.workbench.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class WorkBenchData implements Parcelable {
    private int fansCount;
    private int subCount;
    private long uid;
    private List<WorkBenchModule> modules;
    /**
     * The presenter shows this value through updatePlayCount.
     */
    private int totalPalyCntNum;
    private String nickname;
    private List<WorkBenchNews> news;
    private String logoPic;
    /**
     * Passed to the view together with verifyType to choose the level image.
     */
    private int anchorGrade;
    private int creditScore;
    /**
     * Gives the first value of the unread-message indicator after a load; the presenter's separate
     * hasNew request then overwrites it.
     */
    private boolean hasMessage;
    private boolean verified;
    private int verifyType;
    private int userGrade;

    /**
     * anchorGrade, creditScore, hasMessage, verified, verifyType and userGrade are not parameters
     * here and stay at their defaults.
     */
    public WorkBenchData(int fansCount, int subCount, long uid, List<WorkBenchModule> modules, int totalPalyCntNum, String nickname, List<WorkBenchNews> news, String logoPic) {
        this.fansCount = fansCount;
        this.subCount = subCount;
        this.uid = uid;
        this.modules = modules;
        this.totalPalyCntNum = totalPalyCntNum;
        this.nickname = nickname;
        this.news = news;
        this.logoPic = logoPic;
    }

    public int getFansCount() {
        return fansCount;
    }

    public void setFansCount(int fansCount) {
        this.fansCount = fansCount;
    }

    public int getSubCount() {
        return subCount;
    }

    public void setSubCount(int subCount) {
        this.subCount = subCount;
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public List<WorkBenchModule> getModules() {
        return modules;
    }

    public void setModules(List<WorkBenchModule> modules) {
        this.modules = modules;
    }

    public int getTotalPalyCntNum() {
        return totalPalyCntNum;
    }

    public void setTotalPalyCntNum(int totalPalyCntNum) {
        this.totalPalyCntNum = totalPalyCntNum;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public List<WorkBenchNews> getNews() {
        return news;
    }

    public void setNews(List<WorkBenchNews> news) {
        this.news = news;
    }

    public String getLogoPic() {
        return logoPic;
    }

    public void setLogoPic(String logoPic) {
        this.logoPic = logoPic;
    }

    public int getAnchorGrade() {
        return anchorGrade;
    }

    public void setAnchorGrade(int anchorGrade) {
        this.anchorGrade = anchorGrade;
    }

    public int getCreditScore() {
        return creditScore;
    }

    public void setCreditScore(int creditScore) {
        this.creditScore = creditScore;
    }

    public boolean isHasMessage() {
        return hasMessage;
    }

    public void setHasMessage(boolean hasMessage) {
        this.hasMessage = hasMessage;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public int getVerifyType() {
        return verifyType;
    }

    public void setVerifyType(int verifyType) {
        this.verifyType = verifyType;
    }

    public int getUserGrade() {
        return userGrade;
    }

    public void setUserGrade(int userGrade) {
        this.userGrade = userGrade;
    }

    @Override
    public int describeContents() {
        // Returns 0 because none of the fields is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor one for one; adding
        // a field means adding it at the same position in both.
        dest.writeInt(this.fansCount);
        dest.writeInt(this.subCount);
        dest.writeLong(this.uid);
        // writeTypedList writes -1 for a null list, and createTypedArrayList then reads back null,
        // so a null list stays null after the round trip.
        dest.writeTypedList(this.modules);
        dest.writeInt(this.totalPalyCntNum);
        dest.writeString(this.nickname);
        dest.writeTypedList(this.news);
        dest.writeString(this.logoPic);
        dest.writeInt(this.anchorGrade);
        dest.writeInt(this.creditScore);
        // Parcel has no plain boolean writer used here, so each boolean is written as one byte, 1
        // or 0, and read back as true for any non-zero byte.
        dest.writeByte(this.hasMessage ? (byte) 1 : (byte) 0);
        dest.writeByte(this.verified ? (byte) 1 : (byte) 0);
        dest.writeInt(this.verifyType);
        dest.writeInt(this.userGrade);
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them; for example, uid is read
     * with readLong because it was written as a long.
     */
    protected WorkBenchData(Parcel in) {
        this.fansCount = in.readInt();
        this.subCount = in.readInt();
        this.uid = in.readLong();
        this.modules = in.createTypedArrayList(WorkBenchModule.CREATOR);
        this.totalPalyCntNum = in.readInt();
        this.nickname = in.readString();
        this.news = in.createTypedArrayList(WorkBenchNews.CREATOR);
        this.logoPic = in.readString();
        this.anchorGrade = in.readInt();
        this.creditScore = in.readInt();
        this.hasMessage = in.readByte() != 0;
        this.verified = in.readByte() != 0;
        this.verifyType = in.readInt();
        this.userGrade = in.readInt();
    }

    /**
     * Android's Parcelable machinery requires this static CREATOR to rebuild instances and to
     * allocate typed arrays of them.
     */
    public static final Creator<WorkBenchData> CREATOR = new Creator<WorkBenchData>() {
        @Override
        public WorkBenchData createFromParcel(Parcel source) {
            return new WorkBenchData(source);
        }

        @Override
        public WorkBenchData[] newArray(int size) {
            return new WorkBenchData[size];
        }
    };
}
