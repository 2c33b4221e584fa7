/*
 * Stand-in for the FileDownloader fork's secure-link hook (DownloadLaunchRunnable.ISecurityLinkBuilder
 * and DownloadLaunchRunnable.setSecurityLinkBuilder, absent from the served 1.7.7). It hands on to the
 * served library as its connection creator: each URL goes through the builder before the library's
 * own URL connection opens it.
 */
package com.liulishuo.filedownloader.download;

import com.liulishuo.filedownloader.connection.FileDownloadConnection;
import com.liulishuo.filedownloader.connection.FileDownloadUrlConnection;
import com.liulishuo.filedownloader.exception.SecurityLinkDownloadHttpException;
import com.liulishuo.filedownloader.util.FileDownloadHelper;

import java.io.IOException;

public class SecurityLinkCreator implements FileDownloadHelper.ConnectionCreator {

    public interface ISecurityLinkBuilder {
        String linkBuilder(String url) throws SecurityLinkDownloadHttpException;
    }

    private static volatile ISecurityLinkBuilder securityLinkBuilder;

    public static void setSecurityLinkBuilder(ISecurityLinkBuilder builder) {
        securityLinkBuilder = builder;
    }

    private final FileDownloadHelper.ConnectionCreator connectionCreator = new FileDownloadUrlConnection.Creator();

    @Override
    public FileDownloadConnection create(String url) throws IOException {
        ISecurityLinkBuilder builder = securityLinkBuilder;
        return connectionCreator.create(builder == null ? url : builder.linkBuilder(url));
    }
}
