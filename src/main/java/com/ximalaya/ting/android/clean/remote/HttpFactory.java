/*
 * Builds request values for GET, form POST, string POST and multipart upload calls, then runs them
 * through the shared use-case handler. The async methods report through a Callback, and the sync
 * methods return the response value. Every method follows the same path: wrap the URL and body in
 * the task's RequestValues, merge the common params creator's headers into the caller's headers,
 * attach the merged headers as pairs, and pass the values with a newly provided task from
 * Injection to UseCaseHandler. Injection must already hold a CommonParamsCreator, because each
 * method calls headers() on it without a null check. The only instance state is the
 * withCommonParams flag, which is copied onto GET and POST request values but not onto uploads.
 */
package com.ximalaya.ting.android.clean.remote;

import android.util.Pair;

import com.ximalaya.ting.android.clean.UseCase;
import com.ximalaya.ting.android.clean.remote.usecase.BaseHttpTask;
import com.ximalaya.ting.android.clean.remote.usecase.GetTask;
import com.ximalaya.ting.android.clean.remote.usecase.PostFormTask;
import com.ximalaya.ting.android.clean.remote.usecase.PostStringTask;
import com.ximalaya.ting.android.clean.remote.usecase.UploadFileTask;
import com.ximalaya.ting.android.data.http.CacheType;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class HttpFactory {
    /**
     * Defaults to true, so a factory made with the no-argument constructor asks for common params
     * on every GET and POST request it builds.
     */
    private boolean withCommonParams = true;

    /**
     * Passing false turns off common params for every GET and POST call made through this
     * instance; the flag is never changed after construction.
     */
    public HttpFactory(boolean withCommonParams){
        this.withCommonParams = withCommonParams;
    }
    public HttpFactory(){

    }

    /**
     * Returns at once and reports the outcome through callback, which may be null to ignore the
     * result. A null responseValueType falls back to String.class before the request values are
     * built.
     */
    public void getTask(String url, Class<?> responseValueType, CacheType cacheType,Map<String, String> headers, final Callback callback){
        GetTask.RequestValues requestValues = new GetTask.RequestValues(url, responseValueType == null ? String.class : responseValueType);
        requestValues.setCacheType(cacheType);
        // Returns whatever was stored by Injection.setCommonParamsCreator; if nothing was stored,
        // calling headers() on it throws NullPointerException.
        Map<String, String> commonHeaders = Injection.provideParamsCreator().headers();
        if (commonHeaders!= null&&commonHeaders.size()>0){
            // A map is created only when there are common headers to add; with no common headers,
            // a null headers argument stays null and the attach loop below is skipped.
            if (headers == null){
                headers = new HashMap<>();
            }
            // Caller headers win, because a common header is copied only when its key is absent.
            // For example, common {A=1, B=2} merged into caller {B=9} gives {B=9, A=1}, and two
            // header pairs are attached below. The caller's own map is written into, so a map
            // passed here must be mutable.
            for (Map.Entry<String, String> entry : commonHeaders.entrySet()) {
                if (!headers.containsKey(entry.getKey())){
                    headers.put(entry.getKey(),entry.getValue());
                }
            }
        }

        // Each entry of the merged map becomes one header pair on the request values.
        if (headers != null&&headers.size()>0){
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                requestValues.addHeader(new Pair<>(entry.getKey(), entry.getValue()));
            }
        }

        // Copies this factory's flag onto the request values, so every request from one factory
        // carries the same setting.
        requestValues.withCommonParams(withCommonParams);
        // A new GetTask is obtained from Injection for each call. Only onSuccess and onError are
        // forwarded to the caller's callback; the two in-thread hooks do nothing.
        Injection.provideUseCaseHandler().execute(Injection.provideGetTask(), requestValues, new UseCase.UseCaseCallback<BaseHttpTask.ResponseValueDefault>() {

            @Override
            public void onSuccess(BaseHttpTask.ResponseValueDefault response) {
                if (callback != null){
                    callback.onSuccess(response);
                }
            }

            @Override
            public void onError(Exception e) {
                if (callback != null){
                    callback.onError(e);
                }
            }

            @Override
            public void onErrorInThread(Exception e) {
                
            }

            @Override
            public void onSucessInThread(BaseHttpTask.ResponseValueDefault response) {

            }
        });
    }

    /**
     * Blocking GET that returns the task's response value directly. Unlike the other sync methods,
     * it catches an IOException, prints the stack trace and returns null, so callers have to check
     * for null instead of catching.
     */
    public BaseHttpTask.ResponseValueDefault getSyncTask(String url, Class<?> responseValueType, CacheType cacheType,Map<String, String> headers){

        try {
            GetTask.RequestValues requestValues = new GetTask.RequestValues(url, responseValueType == null ? String.class : responseValueType);
            requestValues.setCacheType(cacheType);
            Map<String, String> commonHeaders = Injection.provideParamsCreator().headers();
            if (commonHeaders!= null&&commonHeaders.size()>0){
                if (headers == null){
                    headers = new HashMap<>();
                }
                for (Map.Entry<String, String> entry : commonHeaders.entrySet()) {
                    if (!headers.containsKey(entry.getKey())){
                        headers.put(entry.getKey(),entry.getValue());
                    }
                }
            }

            if (headers != null&&headers.size()>0){
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    requestValues.addHeader(new Pair<>(entry.getKey(), entry.getValue()));
                }
            }

            requestValues.withCommonParams(withCommonParams);
            return Injection.provideUseCaseHandler().executeSync(Injection.provideGetTask(),requestValues);

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Asynchronous upload. url, contentType, fileList and paramsInfo go straight into the task's
     * request values. The result is reported to the callback the same way as in getTask.
     */
    public void uploadFileTask(String url,String contentType, Map<String, File> fileList,Map<String, String> headers,  Map<String,String> paramsInfo,final Callback callback){

        // url, contentType, fileList and paramsInfo are passed unchanged to the request values;
        // headers are then merged exactly as in getTask.
        UploadFileTask.RequestValues requestValues = new UploadFileTask.RequestValues(url,contentType, fileList,paramsInfo);
        
        Map<String, String> commonHeaders = Injection.provideParamsCreator().headers();
        if (commonHeaders!= null&&commonHeaders.size()>0){
            if (headers == null){
                headers = new HashMap<>();
            }
            for (Map.Entry<String, String> entry : commonHeaders.entrySet()) {
                if (!headers.containsKey(entry.getKey())){
                    headers.put(entry.getKey(),entry.getValue());
                }
            }
        }

        if (headers != null&&headers.size()>0){
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                requestValues.addHeader(new Pair<>(entry.getKey(), entry.getValue()));
            }
        }

        

        // Unlike the GET and POST methods, nothing here copies withCommonParams onto the request
        // values before a new UploadFileTask runs them.
        Injection.provideUseCaseHandler().execute(Injection.provideUploadFileTask(), requestValues, new UseCase.UseCaseCallback<BaseHttpTask.ResponseValueDefault>() {

            @Override
            public void onSuccess(BaseHttpTask.ResponseValueDefault response) {
                if (callback != null){
                    callback.onSuccess(response);
                }
            }

            @Override
            public void onError(Exception e) {

                if (callback != null){
                    callback.onError(e);
                }

            }

            @Override
            public void onErrorInThread(Exception e) {
                
            }

            @Override
            public void onSucessInThread(BaseHttpTask.ResponseValueDefault response) {

            }
        });
    }
    
    /**
     * Blocking upload. An IOException from the handler reaches the caller instead of being turned
     * into null as in getSyncTask.
     */
    public BaseHttpTask.ResponseValueDefault uploadFileSycnTask(String url,String contentType, Map<String, File> fileList,Map<String, String> headers,  Map<String,String> paramsInfo) throws IOException {
        
        UploadFileTask.RequestValues requestValues = new UploadFileTask.RequestValues(url,contentType, fileList,paramsInfo);
        
        Map<String, String> commonHeaders = Injection.provideParamsCreator().headers();
        if (commonHeaders!= null&&commonHeaders.size()>0){
            if (headers == null){
                headers = new HashMap<>();
            }
            for (Map.Entry<String, String> entry : commonHeaders.entrySet()) {
                if (!headers.containsKey(entry.getKey())){
                    headers.put(entry.getKey(),entry.getValue());
                }
            }
        }

        if (headers != null&&headers.size()>0){
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                requestValues.addHeader(new Pair<>(entry.getKey(), entry.getValue()));
            }
        }

        

        return Injection.provideUseCaseHandler().executeSync(Injection.provideUploadFileTask(), requestValues);
        
    }

    /**
     * Asynchronous form POST. requestParam goes into PostFormTask.RequestValues unchanged, and the
     * header merge, flag copy and callback forwarding match getTask.
     */
    public void postFormTask(String url,Map<String, Object> requestParam, Class<?> responseValueType, CacheType cacheType,Map<String, String> headers, final Callback callback){

        PostFormTask.RequestValues requestValues = new PostFormTask.RequestValues(url, requestParam, responseValueType == null ? String.class : responseValueType);
        requestValues.setCacheType(cacheType);
        Map<String, String> commonHeaders = Injection.provideParamsCreator().headers();
        if (commonHeaders!= null&&commonHeaders.size()>0){
            if (headers == null){
                headers = new HashMap<>();
            }
            for (Map.Entry<String, String> entry : commonHeaders.entrySet()) {
                if (!headers.containsKey(entry.getKey())){
                    headers.put(entry.getKey(),entry.getValue());
                }
            }
        }

        if (headers != null&&headers.size()>0){
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                requestValues.addHeader(new Pair<>(entry.getKey(), entry.getValue()));
            }
        }

         
        requestValues.withCommonParams(withCommonParams);
        // A new PostFormTask is provided for each call; only onSuccess and onError reach the
        // caller's callback.
        Injection.provideUseCaseHandler().execute(Injection.providePostFormTask(), requestValues, new UseCase.UseCaseCallback<BaseHttpTask.ResponseValueDefault>() {

            @Override
            public void onSuccess(BaseHttpTask.ResponseValueDefault response) {
                if (callback != null){
                    callback.onSuccess(response);
                }
            }

            @Override
            public void onError(Exception e) {

                if (callback != null){
                    callback.onError(e);
                }

            }

            @Override
            public void onErrorInThread(Exception e) {

            }

            @Override
            public void onSucessInThread(BaseHttpTask.ResponseValueDefault response) {

            }
        });


    }

    /**
     * Blocking form POST with the same header merge and flag as postFormTask; an IOException is
     * not caught here.
     */
    public BaseHttpTask.ResponseValueDefault postFormSyncTask(String url,Map<String, Object> requestParam, Class<?> responseValueType, CacheType cacheType,Map<String, String> headers) throws IOException {

        PostFormTask.RequestValues requestValues = new PostFormTask.RequestValues(url, requestParam, responseValueType == null ? String.class : responseValueType);
        requestValues.setCacheType(cacheType);
        Map<String, String> commonHeaders = Injection.provideParamsCreator().headers();
        if (commonHeaders!= null&&commonHeaders.size()>0){
            if (headers == null){
                headers = new HashMap<>();
            }
            for (Map.Entry<String, String> entry : commonHeaders.entrySet()) {
                if (!headers.containsKey(entry.getKey())){
                    headers.put(entry.getKey(),entry.getValue());
                }
            }
        }

        if (headers != null&&headers.size()>0){
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                requestValues.addHeader(new Pair<>(entry.getKey(), entry.getValue()));
            }
        }
        
        requestValues.withCommonParams(withCommonParams);
        return Injection.provideUseCaseHandler().executeSync(Injection.providePostFormTask(), requestValues);


    }

    /**
     * Asynchronous POST whose body is the single string requestParam, given to
     * PostStringTask.RequestValues together with the response type, defaulting to String.class.
     */
    public void postStringTask(String url,String requestParam, Class<?> responseValueType, CacheType cacheType,Map<String, String> headers, final Callback callback){
        PostStringTask.RequestValues requestValues = new PostStringTask.RequestValues(url, requestParam, responseValueType == null ? String.class : responseValueType);
        requestValues.setCacheType(cacheType);
        Map<String, String> commonHeaders = Injection.provideParamsCreator().headers();
        if (commonHeaders!= null&&commonHeaders.size()>0){
            if (headers == null){
                headers = new HashMap<>();
            }
            for (Map.Entry<String, String> entry : commonHeaders.entrySet()) {
                if (!headers.containsKey(entry.getKey())){
                    headers.put(entry.getKey(),entry.getValue());
                }
            }
        }

        if (headers != null&&headers.size()>0){
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                requestValues.addHeader(new Pair<>(entry.getKey(), entry.getValue()));
            }
        }
        
        requestValues.withCommonParams(withCommonParams);
        Injection.provideUseCaseHandler().execute(Injection.providePostStringTask(), requestValues, new UseCase.UseCaseCallback<BaseHttpTask.ResponseValueDefault>() {

            @Override
            public void onSuccess(BaseHttpTask.ResponseValueDefault response) {
                if (callback != null){
                    callback.onSuccess(response);
                }
            }

            @Override
            public void onError(Exception e) {

                if (callback != null){
                    callback.onError(e);
                }

            }

            @Override
            public void onErrorInThread(Exception e) {
                
            }

            @Override
            public void onSucessInThread(BaseHttpTask.ResponseValueDefault response) {

            }
        });


    }

    /**
     * Blocking counterpart of postStringTask. It returns the response value and lets an
     * IOException reach the caller.
     */
    public BaseHttpTask.ResponseValueDefault postStringSyncTask(String url,String requestParam, Class<?> responseValueType, CacheType cacheType,Map<String, String> headers) throws IOException {

        PostStringTask.RequestValues requestValues = new PostStringTask.RequestValues(url, requestParam, responseValueType == null ? String.class : responseValueType);
        requestValues.setCacheType(cacheType);
        Map<String, String> commonHeaders = Injection.provideParamsCreator().headers();
        if (commonHeaders!= null&&commonHeaders.size()>0){
            if (headers == null){
                headers = new HashMap<>();
            }
            for (Map.Entry<String, String> entry : commonHeaders.entrySet()) {
                if (!headers.containsKey(entry.getKey())){
                    headers.put(entry.getKey(),entry.getValue());
                }
            }
        }

        if (headers != null&&headers.size()>0){
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                requestValues.addHeader(new Pair<>(entry.getKey(), entry.getValue()));
            }
        }

        requestValues.withCommonParams(withCommonParams);
        return Injection.provideUseCaseHandler().executeSync(Injection.providePostStringTask(), requestValues);

    }



    /**
     * Receives only the final outcome of the asynchronous methods; each method skips the call when
     * the callback is null.
     */
    public interface Callback{
        void onSuccess(BaseHttpTask.ResponseValueDefault responseValue);
        void onError(Exception e);
    }
}
