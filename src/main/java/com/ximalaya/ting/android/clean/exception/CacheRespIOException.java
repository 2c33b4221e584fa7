/*
 * An IOException subtype that adds nothing; only its type sets it apart.
 */
package com.ximalaya.ting.android.clean.exception;

import java.io.IOException;

public class CacheRespIOException extends IOException {
}
