/*
 * Holds the upload library's settings, assembled through the nested Builder: block sizes,
 * timeouts, retry count, storage of resumable-upload progress, and pluggable token, location and
 * header hooks. build() copies every builder field into a new Configuration. Where the builder
 * left a value null, it fills in the shared FileRecorder, a key generator derived from the file
 * path, and DefaultNeedFileUrlStrategy. Several fields remain public and non-final, so they can
 * change after build, and the HTTP client can be swapped later through setOkhttpClient.
 */
package com.ximalaya.ting.android.upload.storage;

import com.ximalaya.ting.android.upload.collect.ILocationFetcher;
import com.ximalaya.ting.android.upload.common.BaseNeedFileUrlStrategy;
import com.ximalaya.ting.android.upload.common.DefaultNeedFileUrlStrategy;
import com.ximalaya.ting.android.upload.http.ITokenFetcher;
import com.ximalaya.ting.android.upload.http.ProxyConfiguration;
import com.ximalaya.ting.android.upload.http.UploadClient;
import com.ximalaya.ting.android.upload.storage.persistent.FileRecorder;

import java.io.File;

import okhttp3.OkHttpClient;

public final class Configuration {

    /**
     * 是否采用https协议
     */
    public boolean mIsUseHttps;
    /**
     * 分块上传时，每块的大小
     */
    public int mBlockSize;

    /**
     * Defaults to 1 << 22 = 4,194,304 bytes unless Builder.bigBlockSize changes it.
     */
    public int mBigBlockSize;

    /**
     * Set through Builder.putThreshhold; defaults to 1 << 22 = 4,194,304.
     */
    public final int mPutThreshold;
    /**
     * 连接超时，默认10秒
     */
    public final int mConnectTimeout;
    /**
     * 写数据超时时间，默认60秒
     */
    public final int mResponseTimeout;
    /**
     * 断点上传时的进度保存接口实现类，若为空，则使用FileRecorder进行文件保存
     */
    public final IRecorder mRecorder;
    /**
     * 断点上传时的进度信息保存key
     */
    public final IKeyGenerator mKeyGenerator;
    /**
     * 使用代理服务器
     */
    public final ProxyConfiguration mProxyConfiguration;
    /**
     * 默认失败重试的最大次数
     */
    public final int mRetryMaxTime;

    /**
     * Stays null when the builder received no OkHttpClient, until setOkhttpClient is called.
     */
    public UploadClient mUploadClient;

    public UploadClient.IHeaderAdder mHeaderAdder;

    public ITokenFetcher mTokenFetcher;

    public ILocationFetcher mLocationFetcher;

    public String mUploadHost;

    public BaseNeedFileUrlStrategy mNeedFileUrlStrategy;

    private Configuration(Builder builder) {

        mIsUseHttps = builder.mIsUseHttps;
        mBlockSize = builder.mBlockSize;
        mBigBlockSize = builder.mBigBlockSize;
        mPutThreshold = builder.mPutThreshold;
        mConnectTimeout = builder.mConnectTimeout;
        mResponseTimeout = builder.mResponseTimeout;
        // A null recorder falls back to the process-wide FileRecorder singleton, so every
        // configuration built without one shares a single record directory.
        mRecorder = builder.mRecorder != null ? builder.mRecorder : FileRecorder.getSingleInstance();
        mKeyGenerator = getKeyGen(builder.mKeyGenerator);
        mRetryMaxTime = builder.mRetryMaxTime;
        mProxyConfiguration = builder.proxy;

        // Without a builder client no UploadClient is created here.
        if (builder.mOkHttpClient != null)
            mUploadClient = new UploadClient(builder.mOkHttpClient);

        mHeaderAdder = builder.mHeaderAdder;
        mTokenFetcher = builder.mTokenFetcher;
        mLocationFetcher = builder.mLocationFetcher;
        mUploadHost = builder.mUploadHost;
        if (builder.mNeedFileUrlStrategy == null) {
            mNeedFileUrlStrategy = new DefaultNeedFileUrlStrategy();
        } else {
            mNeedFileUrlStrategy = builder.mNeedFileUrlStrategy;
        }
    }

    /**
     * Wraps the given client in a new UploadClient, replacing any wrapper made at build time.
     */
    public void setOkhttpClient(OkHttpClient okHttpClient) {
        mUploadClient = new UploadClient(okHttpClient);
    }

    /**
     * Default key: the given key, then "_._", then the reversed absolute path. Example: key "k"
     * for file "/x/a.mp3" gives "k_._3pm.a/x/".
     */
    private IKeyGenerator getKeyGen(IKeyGenerator keyGenerator) {
        if (keyGenerator == null) {
            return new IKeyGenerator() {
                @Override
                public String gen(String key, File file) {
                    String fileName = file.getAbsolutePath();
                    return key + "_._" + new StringBuffer(fileName).reverse();
                }
            };
        } else {
            return keyGenerator;
        }
    }

    public static class Builder {

        /**
         * A null here means the default is used at build time, not that the feature is off.
         */
        private IRecorder mRecorder = null;
        private IKeyGenerator mKeyGenerator = null;
        private ProxyConfiguration proxy = null;

        private boolean mIsUseHttps = false;
        /**
         * 1 << 20 = 1,048,576 bytes.
         */
        private int mBlockSize = (1 << 20); //1M
        private int mBigBlockSize = (1 << 22); //4M
        private int mPutThreshold = (1 << 22); //4M
        private int mConnectTimeout = 10;
        private int mResponseTimeout = 60;
        private int mRetryMaxTime = 2; // 默认重试两次

        private OkHttpClient mOkHttpClient;

        private ITokenFetcher mTokenFetcher;

        private UploadClient.IHeaderAdder mHeaderAdder;

        private ILocationFetcher mLocationFetcher;

        private String mUploadHost;

        private BaseNeedFileUrlStrategy mNeedFileUrlStrategy;

        public Builder recorder(IRecorder recorder) {
            this.mRecorder = recorder;
            return this;
        }

        /**
         * Sets both together; passing null for either restores that one's default at build.
         */
        public Builder recorder(IRecorder recorder, IKeyGenerator keyGen) {
            this.mRecorder = recorder;
            this.mKeyGenerator = keyGen;
            return this;
        }

        public Builder proxy(ProxyConfiguration proxy) {
            this.proxy = proxy;
            return this;
        }

        public Builder blockSize(int blockSize) {
            this.mBlockSize = blockSize;
            return this;
        }

        public Builder bigBlockSize(int blockSize) {
            this.mBigBlockSize = blockSize;
            return this;
        }

        public Builder putThreshhold(int putThreshhold) {
            this.mPutThreshold = putThreshhold;
            return this;
        }

        public Builder connectTimeout(int connectTimeout) {
            this.mConnectTimeout = connectTimeout;
            return this;
        }

        public Builder responseTimeout(int responseTimeout) {
            this.mResponseTimeout = responseTimeout;
            return this;
        }

        public Builder retryMax(int retryMax) {
            this.mRetryMaxTime = retryMax;
            return this;
        }

        public Builder useHttps(boolean isUse) {
            this.mIsUseHttps = isUse;
            return this;
        }

        public Builder okHttpClient(OkHttpClient okHttpClient) {
            mOkHttpClient = okHttpClient;
            return this;
        }

        public Builder tokenFetcher(ITokenFetcher iTokenFetcher) {
            mTokenFetcher = iTokenFetcher;
            return this;
        }

        public Builder locationFetcher(ILocationFetcher iLocationFetcher) {
            mLocationFetcher = iLocationFetcher;
            return this;
        }

        public Builder headerAdder(UploadClient.IHeaderAdder iHeaderAdder) {
            mHeaderAdder = iHeaderAdder;
            return this;
        }

        public Builder uploadHost(String uploadHost) {
            mUploadHost = uploadHost;
            return this;
        }

        /**
         * Null leaves DefaultNeedFileUrlStrategy in place at build.
         */
        public Builder mNeedFileUrlStrategy(BaseNeedFileUrlStrategy strategy) {
            mNeedFileUrlStrategy = strategy;
            return this;
        }

        /**
         * Each call makes a new Configuration, and the builder keeps its values. A builder
         * OkHttpClient therefore gets a fresh UploadClient wrapper on every build.
         */
        public Configuration build() {
            return new Configuration(this);
        }
    }
}
