/*
 * Sends files and form fields to a URL as one multipart POST and reports the parsed result.
 * RequestValues builds the multipart body on top of the base request builder. The async path hands
 * it to the remote repository with a callback that parses the response into the requested class,
 * tells the injected HTTP error handler when there is one, and then calls onSuccess or onError.
 * The sync path posts the same body and returns the wrapped response.
 */
package com.ximalaya.ting.android.clean.remote.usecase;

import com.ximalaya.ting.android.clean.exception.ConvertClzException;
import com.ximalaya.ting.android.clean.local.CacheRepository;
import com.ximalaya.ting.android.clean.remote.Injection;
import com.ximalaya.ting.android.clean.remote.RemoteRepository;
import com.ximalaya.ting.android.data.http.impl.IError;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class UploadFileTask extends BaseHttpTask<UploadFileTask.RequestValues> {

    public UploadFileTask(RemoteRepository remoteRepository, CacheRepository cacheRepository) {
        super(remoteRepository, cacheRepository);
    }

    @Override
    protected void executeUseCase(UploadFileTask.RequestValues requestValues) {
        Request.Builder builder = requestValues.getRealReqBuilder();
        remote(requestValues, builder);
    }

    private void remote(final UploadFileTask.RequestValues requestValues, final Request.Builder builder) {
        final Class finalClazzRes = requestValues.getResultClz();
        mRemoteRepository.postTask(builder, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A transport failure reports the fixed code 604 to the error handler, if one is
                // injected, before the IOException goes to the use-case callback.
                IError onHttpErrorHandler = Injection.getHttpErrorHandler();
                if (onHttpErrorHandler != null) {
                    onHttpErrorHandler.handleError(604, "本地系统异常", null);
                }
                getUseCaseCallback().onError(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseValueDefault responseValueDefault = new ResponseValueDefault(response);
                // Only a 200 status with a body is parsed; any other status, or a missing body,
                // goes straight to onError with the status in the message, and the error handler
                // is not told.
                if (responseValueDefault.getRawData() != null && responseValueDefault.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    // onSuccess runs after the try block, so only a ConvertClzException from
                    // parsing reaches onError, and onSuccess runs only when parsing finished.
                    boolean isSuccess = false;
                    IError onHttpErrorHandler = Injection.getHttpErrorHandler();
                    try {
                        Object clzBody = responseValueDefault.clzBody(finalClazzRes);
                        isSuccess = true;
                        if (onHttpErrorHandler != null) {
                            // The handler sees each parsed 200 response, with an empty message and
                            // the parsed object.
                            onHttpErrorHandler.handleError(responseValueDefault.getStatusCode(), "", clzBody);
                        }
                    } catch (ConvertClzException e) {
                        if (onHttpErrorHandler != null) {
                            // On a parse failure the handler gets the raw data carried by the
                            // exception instead.
                            onHttpErrorHandler.handleError(responseValueDefault.getStatusCode(), "", e.getRawData());
                        }
                        getUseCaseCallback().onError(e);
                    }
                    if (isSuccess) {
                        getUseCaseCallback().onSuccess(responseValueDefault);
                    }
                } else {
                    getUseCaseCallback().onError(new IOException("upload failed with status " + responseValueDefault.getStatusCode()));
                }
            }
        });
    }

    @Override
    protected ResponseValueDefault executeSyncUseCase(UploadFileTask.RequestValues requestValues) throws IOException {
        Request.Builder builder = requestValues.getRealReqBuilder();
        return remoteSync(requestValues, builder);
    }

    private ResponseValueDefault remoteSync(final UploadFileTask.RequestValues requestValues, final Request.Builder builder) throws IOException {
        final Class finalClazzRes = requestValues.getResultClz();
        Response response = mRemoteRepository.postSyncTask(builder);
        // Stays null when the repository returns no response, and that null is what the caller
        // gets.
        ResponseValueDefault responseValueDefault = null;
        if(response != null){
            responseValueDefault = new ResponseValueDefault(response);
            // The parsed object is not returned; callers receive the wrapper.
            responseValueDefault.clzBody(finalClazzRes);
        }
        return responseValueDefault;
    }

    /**
     * Carries the files, the extra text fields and the one content type used for every file part.
     */
    public static class RequestValues extends RequestValuesDefault{
        Map<String, File> mFiles;
        Map<String, String> mParams;/*传的参数*/
        /**
         * Kept only by the two-argument constructor; the other two constructors replace it with
         * the value passed in.
         */
        String mContentType = "application/octet-stream";

        public RequestValues(String uri, String contentType, Map<String, File> files) {
            super(uri);
            mFiles = files;
            mContentType = contentType;
        }

        public RequestValues(String uri, String contentType, Map<String, File> files, Map<String, String> params) {
            super(uri);
            mFiles = files;
            mParams = params;
            mContentType = contentType;
        }

        public RequestValues(String uri, Map<String, File> files) {
            super(uri);
            mFiles = files;
        }

        @Override
        public void commonParams() {
            // do nothing
        }

        @Override
        public Request.Builder getRealReqBuilder() {
            // Text fields go in before files, each group in its map's iteration order. For params
            // {a=1} and files {f=/tmp/x.png} the parts carry form-data; name="a" and form-data;
            // name="f"; filename="x.png", the file part typed with mContentType and the text part
            // with no media type.
            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.setType(MultipartBody.FORM); // 设置表单上传的类型
            if (mParams != null && !mParams.isEmpty()) {
                for (String key : mParams.keySet()) {
                    builder.addPart(Headers.of("Content-Disposition", "form-data; name=\"" + key + "\""), RequestBody.create(null, mParams.get(key)));
                }
            }
            if (mFiles != null && !mFiles.isEmpty()) {// 如果有文件
                for (String key : mFiles.keySet()) {
                    builder.addPart(Headers.of("Content-Disposition", "form-data; name=\"" + key + "\"; filename=\"" + mFiles.get(key).getName() + "\""),
                            RequestBody.create(MediaType.parse(mContentType), mFiles.get(key)));
                }
            }
            // The multipart body becomes the POST body of the builder the base class makes for the
            // uri.
            return super.getRealReqBuilder().post(builder.build());
        }

    }


}
