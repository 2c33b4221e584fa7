/*
 * Holds pinyin fields for subclasses; the strings start empty and the flag starts true.
 */
package com.ximalaya.ting.android.mountains.utils.player;

public class BasePinYinData {
    public String pinyinContent = "";
    public String simplePinyin = "";
    public String indexTag = "";
    public boolean isNeedToPinyin = true;
}
