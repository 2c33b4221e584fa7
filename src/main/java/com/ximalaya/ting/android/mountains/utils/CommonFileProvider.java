/*
 * Subclasses AndroidX FileProvider unchanged, giving the app its own provider class.
 */
package com.ximalaya.ting.android.mountains.utils;

import androidx.core.content.FileProvider;

public class CommonFileProvider extends FileProvider {
}
