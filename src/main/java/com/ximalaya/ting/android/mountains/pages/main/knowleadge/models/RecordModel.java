/*
 * Carries learning-record data between Android components as a Parcelable: two counts plus a list
 * of per-course StudyRecordsBean entries. Each level writes its fields into a Parcel in a fixed
 * order, and its Parcel constructor reads them back in that same order. The static CREATOR objects
 * let the framework rebuild single instances and arrays. The outer list is written with writeList,
 * so each entry is rebuilt through StudyRecordsBean's own CREATOR.
 */
package com.ximalaya.ting.android.mountains.pages.main.knowleadge.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class RecordModel implements Parcelable {

    private int doneStudyNum;
    private int studyingNum;
    private List<StudyRecordsBean> studyRecords;

    public int getDoneStudyNum() {
        return doneStudyNum;
    }

    public void setDoneStudyNum(int doneStudyNum) {
        this.doneStudyNum = doneStudyNum;
    }

    public int getStudyingNum() {
        return studyingNum;
    }

    public void setStudyingNum(int studyingNum) {
        this.studyingNum = studyingNum;
    }

    public List<StudyRecordsBean> getStudyRecords() {
        return studyRecords;
    }

    public void setStudyRecords(List<StudyRecordsBean> studyRecords) {
        this.studyRecords = studyRecords;
    }

    public RecordModel() {
    }

    /**
     * One course entry in the record list: plain mutable fields with getters and setters, parceled
     * field by field.
     */
    public static class StudyRecordsBean implements Parcelable{

        private int status;
        private String year;
        private String date;
        private int courseId;
        private String title;
        private int uid;
        private String coverPath;
        private int courseNum;
        private int progressRate;
        private boolean hasNew;
        private boolean hasDone;
        private String lastStudyTime;

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public String getYear() {
            return year;
        }

        public void setYear(String year) {
            this.year = year;
        }

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public int getCourseId() {
            return courseId;
        }

        public void setCourseId(int courseId) {
            this.courseId = courseId;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public int getUid() {
            return uid;
        }

        public void setUid(int uid) {
            this.uid = uid;
        }

        public String getCoverPath() {
            return coverPath;
        }

        public void setCoverPath(String coverPath) {
            this.coverPath = coverPath;
        }

        public int getCourseNum() {
            return courseNum;
        }

        public void setCourseNum(int courseNum) {
            this.courseNum = courseNum;
        }

        public int getProgressRate() {
            return progressRate;
        }

        public void setProgressRate(int progressRate) {
            this.progressRate = progressRate;
        }

        public boolean isHasNew() {
            return hasNew;
        }

        public void setHasNew(boolean hasNew) {
            this.hasNew = hasNew;
        }

        public boolean isHasDone() {
            return hasDone;
        }

        public void setHasDone(boolean hasDone) {
            this.hasDone = hasDone;
        }

        public String getLastStudyTime() {
            return lastStudyTime;
        }

        public void setLastStudyTime(String lastStudyTime) {
            this.lastStudyTime = lastStudyTime;
        }

        /**
         * Returns 0 because no field holds a file descriptor.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        // status, year and date are not parceled
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order here must exactly match the read order in the Parcel constructor
            // below; inserting, removing or reordering one write shifts every later read onto the
            // wrong value.
            dest.writeInt(this.courseId);
            dest.writeString(this.title);
            dest.writeInt(this.uid);
            dest.writeString(this.coverPath);
            dest.writeInt(this.courseNum);
            dest.writeInt(this.progressRate);
            // Each boolean goes out as one byte, 1 for true and 0 for false; the reader maps any
            // non-zero byte back to true.
            dest.writeByte(this.hasNew ? (byte) 1 : (byte) 0);
            dest.writeByte(this.hasDone ? (byte) 1 : (byte) 0);
            dest.writeString(this.lastStudyTime);
        }

        public StudyRecordsBean() {
        }

        /**
         * Fields that writeToParcel does not write keep their defaults here, so after unparceling
         * status is 0 and year and date are null.
         */
        protected StudyRecordsBean(Parcel in) {
            this.courseId = in.readInt();
            this.title = in.readString();
            this.uid = in.readInt();
            this.coverPath = in.readString();
            this.courseNum = in.readInt();
            this.progressRate = in.readInt();
            this.hasNew = in.readByte() != 0;
            this.hasDone = in.readByte() != 0;
            this.lastStudyTime = in.readString();
        }

        /**
         * Parcel uses this to rebuild entries, including when the outer RecordModel reads its list
         * back.
         */
        public static final Creator<StudyRecordsBean> CREATOR = new Creator<StudyRecordsBean>() {
            @Override
            public StudyRecordsBean createFromParcel(Parcel source) {
                return new StudyRecordsBean(source);
            }

            @Override
            public StudyRecordsBean[] newArray(int size) {
                return new StudyRecordsBean[size];
            }
        };
    }

    /**
     * As with the entry class, no file descriptors are written, so no content flags are set.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The two counts go first and the list last; the Parcel constructor relies on this order.
        dest.writeInt(this.doneStudyNum);
        dest.writeInt(this.studyingNum);
        // writeList writes each entry as a tagged Parcelable value together with its class name; a
        // null list is written as a length of -1.
        dest.writeList(this.studyRecords);
    }

    protected RecordModel(Parcel in) {
        this.doneStudyNum = in.readInt();
        this.studyingNum = in.readInt();
        // The list is created before readList fills it, so the field is never null after
        // unparceling; a list written as null comes back empty.
        this.studyRecords = new ArrayList<StudyRecordsBean>();
        // The class loader is needed to resolve the class name stored for each entry and to find
        // its CREATOR.
        in.readList(this.studyRecords, StudyRecordsBean.class.getClassLoader());
    }

    public static final Creator<RecordModel> CREATOR = new Creator<RecordModel>() {
        @Override
        public RecordModel createFromParcel(Parcel source) {
            return new RecordModel(source);
        }

        @Override
        public RecordModel[] newArray(int size) {
            return new RecordModel[size];
        }
    };
}
