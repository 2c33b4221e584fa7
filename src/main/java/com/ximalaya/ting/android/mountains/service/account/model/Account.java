/*
 * Holds one user's profile: id, name, avatar, grade scores, play count, personal details and
 * verification state. It can be filled from a JSON string, from a uid alone, or from every value
 * at once. The JSON constructor and toJsonString use the same key names as the fields, so JSON
 * written by toJsonString can be read back by the string constructor. equals and hashCode cover
 * the same fourteen fields, so two instances are equal only when every value matches, and they
 * stay consistent as keys in hash-based collections.
 */
package com.ximalaya.ting.android.mountains.service.account.model;

import android.text.TextUtils;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

public class Account {
    private long uid;
    private String nickname;
    private String logoPic;
    private int anchorGrade;
    private int gradeScore;
    private long playCount;
    private int thisGradeScore;
    private int nextGradeScore;
    private int gender;
    /**
     * Kept exactly as received; no date format is checked or parsed anywhere in this class.
     */
    private String birthday;
    private String province;
    private String personDescribe;
    private boolean verified;
    private int verifyType;

    /**
     * Each key is read with an opt getter, so a missing or mistyped key leaves 0, false or, for
     * strings, an empty string instead of throwing. Only malformed JSON throws. In that case the
     * trace is printed and nothing has been assigned yet, so the object keeps Java defaults: uid
     * 0, null strings and false.
     */
    public Account(String jsonStr) {
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            this.uid = jsonObject.optLong("uid");
            this.nickname = jsonObject.optString("nickname");
            this.logoPic = jsonObject.optString("logoPic");
            this.anchorGrade = jsonObject.optInt("anchorGrade");
            this.gradeScore = jsonObject.optInt("gradeScore");
            this.playCount = jsonObject.optLong("playCount");
            this.thisGradeScore = jsonObject.optInt("thisGradeScore");
            this.nextGradeScore = jsonObject.optInt("nextGradeScore");
            this.gender = jsonObject.optInt("gender");
            this.birthday = jsonObject.optString("birthday");
            this.province = jsonObject.optString("province");
            this.personDescribe = jsonObject.optString("personDescribe");
            this.verified = jsonObject.optBoolean("verified");
            this.verifyType = jsonObject.optInt("verifyType");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every other field keeps its default: null strings, zero numbers and false.
     */
    public Account(long uid) {
        this.uid = uid;
    }

    /**
     * Arguments are positional, and playCount comes after birthday, so callers must follow this
     * order, not the field order. playCount arrives as an int and widens into the long field, so
     * larger counts can only come from setPlayCount or the JSON constructor.
     */
    public Account(long uid, String nickname, String logoPic, int anchorGrade, int gradeScore, int thisGradeScore, int nextGradeScore,
                   int gender, String birthday, int playCount, String province, String personDescribe, boolean verified, int verifyType) {
        this.uid = uid;
        this.nickname = nickname;
        this.logoPic = logoPic;
        this.anchorGrade = anchorGrade;
        this.gradeScore = gradeScore;
        this.playCount = playCount;
        this.thisGradeScore = thisGradeScore;
        this.nextGradeScore = nextGradeScore;
        this.gender = gender;
        this.birthday = birthday;
        this.province = province;
        this.personDescribe = personDescribe;
        this.verified = verified;
        this.verifyType = verifyType;
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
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

    public long getPlayCount() {
        return playCount;
    }

    public void setPlayCount(long playCount) {
        this.playCount = playCount;
    }

    public void setAnchorGrade(int anchorGrade) {
        this.anchorGrade = anchorGrade;
    }

    public int getGradeScore() {
        return gradeScore;
    }

    public void setGradeScore(int gradeScore) {
        this.gradeScore = gradeScore;
    }

    public int getThisGradeScore() {
        return thisGradeScore;
    }

    public void setThisGradeScore(int thisGradeScore) {
        this.thisGradeScore = thisGradeScore;
    }

    public int getNextGradeScore() {
        return nextGradeScore;
    }

    public void setNextGradeScore(int nextGradeScore) {
        this.nextGradeScore = nextGradeScore;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getPersonDescribe() {
        return personDescribe;
    }

    public void setPersonDescribe(String personDescribe) {
        this.personDescribe = personDescribe;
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

    /**
     * Lists every field on its own indented line for reading; the output is plain text, not JSON.
     */
    @Override
    public String toString() {
        return "Account info:"
                + "\n   uid : " + uid
                + "\n   nickname : " + nickname
                + "\n   logoPic : " + logoPic
                + "\n   playCount : " + playCount
                + "\n   anchorGrade : " + anchorGrade
                + "\n   gradeScore : " + gradeScore
                + "\n   thisGradeScore : " + thisGradeScore
                + "\n   nextGradeScore : " + nextGradeScore
                + "\n   gender : " + gender
                + "\n   birthday : " + birthday
                + "\n   province : " + province
                + "\n   verified : " + verified
                + "\n   verifyType : " + verifyType
                + "\n   personDescribe : " + personDescribe;
    }

    /**
     * Gson reflects over the fields, so the JSON keys are the field names, which are the same keys
     * the string constructor reads. Under Gson's default settings null fields are left out, so the
     * string constructor reads them back as empty strings.
     */
    public String toJsonString() {
        Gson gson = new Gson();
        return gson.toJson(this, Account.class);
    }

    /**
     * Compares all fourteen fields. Strings go through TextUtils.equals, which treats two nulls as
     * equal, so a null nickname matches another null nickname but not an empty one.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (this == obj) {
            return true;
        }

        if (!(obj instanceof Account)) {
            return false;
        }

        Account other = (Account) obj;
        return this.uid == other.uid
                && TextUtils.equals(this.nickname, other.nickname)
                && TextUtils.equals(this.logoPic, other.logoPic)
                && this.anchorGrade == other.anchorGrade
                && this.gradeScore == other.gradeScore
                && this.playCount == other.playCount
                && this.thisGradeScore == other.thisGradeScore
                && this.nextGradeScore == other.nextGradeScore
                && this.gender == other.gender
                && TextUtils.equals(this.birthday, other.birthday)
                && TextUtils.equals(this.province, other.province)
                && TextUtils.equals(this.personDescribe, other.personDescribe)
                && this.verified == other.verified
                && this.verifyType == other.verifyType;
    }

    /**
     * Hashes exactly the fields that equals compares, boxing the primitives into the array, so
     * equal objects always give equal hashes. Any field added to one method must be added to the
     * other.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{uid, nickname, logoPic, anchorGrade, gradeScore, playCount,
                thisGradeScore, nextGradeScore, gender, birthday, province, personDescribe, verified, verifyType});
    }
}
