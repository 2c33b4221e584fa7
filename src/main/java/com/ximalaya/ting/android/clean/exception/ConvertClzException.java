/*
 * An IOException that keeps the raw data string it was built with, returned by getRawData.
 */
package com.ximalaya.ting.android.clean.exception;

import java.io.IOException;

public class ConvertClzException extends IOException{

    private String rawData = "";

    public ConvertClzException(String data) {
        this.rawData = data;
    }

    public String getRawData() {
        return rawData;
    }
}
