/*
 * Holds the relative path of the locally stored JavaScript code.
 */
package com.ximalaya.ting.android.hybridview.constant;

public class Constant {

    // js代码本地路径
    public static final String PATH_JSCODE = "ya/ya.js";
}
