/*
 * Stand-in for the FileDownloader fork's exception: a secure link could not be built for a URL.
 * Thrown from SecurityLinkCreator.ISecurityLinkBuilder.linkBuilder; the download then fails.
 */
package com.liulishuo.filedownloader.exception;

import java.io.IOException;

public class SecurityLinkDownloadHttpException extends IOException {

    public SecurityLinkDownloadHttpException(String message) {
        super(message);
    }
}
