/*
 * Release flag DTransferConstants copies at initialization; set beforehand, default false.
 */
package com.ximalaya.ting.android.opensdk.constants;

public class OpensdkEnvironment
{
    public static boolean isRelease;
}
