package com.ximalaya.ting.android.hybridview.view;

import android.content.Context;

import java.lang.reflect.Field;

/**
 * Reads declare-styleable arrays and indexes of the host's R class by name, as the library has no
 * R of its own at build time.
 */
public class Styleable {

    public static int[] getResourceDeclareStyleableIntArray(Context context, String name) {
        try {
            Field field = Class.forName(context.getPackageName() + ".R$styleable").getField(name);
            return (int[]) field.get(null);
        } catch (Exception e) {
            return null;
        }
    }

    public static int getStyleableFieldId(Context context, String name) {
        try {
            Field field = Class.forName(context.getPackageName() + ".R$styleable").getField(name);
            return (Integer) field.get(null);
        } catch (Exception e) {
            return 0;
        }
    }
}
