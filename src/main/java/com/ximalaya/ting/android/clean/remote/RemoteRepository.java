/*
 * Holds one OkHttpClient shared by all HTTP tasks and runs prepared OkHttp requests on it, either
 * enqueued with a callback or executed on the calling thread. getInstance builds the client once
 * under a class lock, with 30-second connect and read timeouts, a custom hostname verifier and the
 * given non-null interceptors. The context and interceptor arguments matter only on that first
 * call; later calls return the existing instance unchanged. The GET and POST methods delegate in
 * the same way, because the HTTP method and body come from the Request.Builder the caller
 * prepared.
 */
package com.ximalaya.ting.android.clean.remote;

import android.content.Context;

import androidx.core.util.Preconditions;

import com.ximalaya.ting.android.clean.data.IDataSource;
import com.ximalaya.ting.android.data.http.impl.verify.DNSProxyCompatHostnameVerifier;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;

import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.tls.OkHostnameVerifier;

public class RemoteRepository implements IDataSource {
    /**
     * Built around OkHttp's standard hostname verifier and installed on the shared client.
     */
    private static final HostnameVerifier OK_HOSTNAME_VERIFIER = new DNSProxyCompatHostnameVerifier(
            OkHostnameVerifier.INSTANCE);
    /**
     * volatile lets the unlocked first null check in getInstance see a fully constructed instance.
     */
    private static volatile RemoteRepository instance;
    private static OkHttpClient sBaseClient;
    private RealRemoteRepository mRealRepository;
    private Context mContext;

    private RemoteRepository(Context context) {
        Preconditions.checkNotNull(context, "init RemoteRepository should not be null");
        // Keeps the application context instead of the passed one, so the singleton does not hold
        // a shorter-lived context such as an Activity.
        this.mContext = context.getApplicationContext();
    }

    public static RemoteRepository getInstance(Context context, List<Interceptor> interceptorList) {
        if (instance == null) {
            synchronized (RemoteRepository.class) {
                if (instance == null) {
                    OkHttpClient.Builder sBaseClientBuilder = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS)
                            .readTimeout(30, TimeUnit.SECONDS)
                            .hostnameVerifier(OK_HOSTNAME_VERIFIER);

                    if (interceptorList != null) {
                        for (Interceptor interceptor : interceptorList) {
                            // Null entries in the list are skipped instead of being passed to the
                            // builder.
                            if (interceptor != null) {
                                sBaseClientBuilder.addInterceptor(interceptor);
                            }
                        }
                    }

                    sBaseClient = sBaseClientBuilder.build();
                    // Published after the client, so no other thread sees an instance without one.
                    instance = new RemoteRepository(context);
                }
            }
        }
        return instance;
    }

    public Context getContext() {
        return mContext;
    }

    public void getTask(Request.Builder builder, Callback callback) {
        realRepository().remoteTask(builder, callback);
    }

    public Response getSyncTask(Request.Builder builder) throws IOException {
        return realRepository().remoteSyncTask(builder);
    }

    public void postTask(Request.Builder builder, Callback callback) {
        realRepository().remoteTask(builder, callback);
    }

    public Response postSyncTask(Request.Builder builder) throws IOException {
        return realRepository().remoteSyncTask(builder);
    }

    /**
     * Created on first use and reused afterwards. It reads the static sBaseClient, so it works
     * only after getInstance has built the client.
     */
    protected RealRemoteRepository realRepository() {
        if (mRealRepository == null) {
            mRealRepository = new RealRemoteRepository();
        }
        return mRealRepository;
    }

    protected class RealRemoteRepository {

        public void remoteTask(Request.Builder builder, Callback callback) {
            // enqueue returns immediately, and OkHttp calls the callback on its own dispatcher
            // threads.
            sBaseClient.newCall(builder.build()).enqueue(callback);
        }

        public Response remoteSyncTask(Request.Builder builder) throws IOException {
            // execute blocks the calling thread until a response arrives or a timeout expires; the
            // caller owns the returned Response and must close it.
            return sBaseClient.newCall(builder.build()).execute();
        }
    }
}
