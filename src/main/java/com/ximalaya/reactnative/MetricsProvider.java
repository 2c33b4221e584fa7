package com.ximalaya.reactnative;

/**
 * The host app's own measurements, which the container reports.
 */
public interface MetricsProvider {
    double getAvgLoadTime();

    double getAvgDownloadTime();
}
