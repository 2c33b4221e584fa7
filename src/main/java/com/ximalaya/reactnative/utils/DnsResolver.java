/*
 * Each lookup runs InetAddress.getAllByName on a pool thread, while the caller waits at most
 * timeoutMillis for the answer.
 */
package com.ximalaya.reactnative.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;

/**
 * System lookups that give up after the timeout instead of the system's own.
 */
public class DnsResolver implements Dns {
    /**
     * Static, so all resolvers share one cached pool, which starts a fresh thread whenever none is
     * idle.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private final int timeoutMillis;

    public DnsResolver(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public List<InetAddress> lookup(final String hostname) throws UnknownHostException {
        Future<List<InetAddress>> future = executor.submit(() -> Arrays.asList(InetAddress.getAllByName(hostname)));
        try {
            return future.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            // A timeout, an interruption and a lookup error all end here: the task is cancelled
            // and the failure is rethrown as UnknownHostException, the checked type Dns.lookup
            // declares, with the original as its cause.
            future.cancel(true);
            UnknownHostException unknown = new UnknownHostException("lookup of " + hostname + " failed");
            unknown.initCause(e);
            throw unknown;
        }
    }
}
