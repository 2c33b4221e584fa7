/*
 * Requests "guess you like" albums for the story machine from a fixed gateway URL through the
 * SDK's generic GET request. It adds device_type to the caller's parameter map, parses the
 * response body as a list of Album, and wraps that list in a GussLikeAlbumList for the callback.
 */
package com.ximalaya.android.platform.opensdk;

import com.google.gson.reflect.TypeToken;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.httputil.BaseResponse;
import com.ximalaya.ting.android.opensdk.model.album.Album;
import com.ximalaya.ting.android.opensdk.model.album.GussLikeAlbumList;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

public class ServiceTools {

    public static void getAlbumsStoryMachineGuessLike(Map<String, String> map, IDataCallBack<GussLikeAlbumList> callback) {
        String url = "http://api.ximalaya.com/openapi-gateway-app/albums/story_machine_guess_like";
        // Writes into the map the caller passed in, so the caller's map is changed and must accept
        // puts.
        map.put("device_type", "2");
        CommonRequest.baseGetRequest(url, map, callback, new CommonRequest.IRequestCallBack<GussLikeAlbumList>() {
            @Override
            public GussLikeAlbumList success(String responseBody) {
                // The anonymous TypeToken subclass keeps the generic List<Album> type, so the body
                // is parsed into albums rather than raw maps.
                Type typeToken = new TypeToken<List<Album>>() {}.getType();
                List<Album> recommendAlbumlist = null;
                try {
                    recommendAlbumlist = (List<Album>) BaseResponse.getResponseBodyStringToObject(typeToken, responseBody);
                } catch (Exception e) {
                    // If parsing fails, the wrapper is still returned, with a null album list.
                    e.printStackTrace();
                }
                GussLikeAlbumList gussLikeAlbumList = new GussLikeAlbumList();
                gussLikeAlbumList.setAlbumList(recommendAlbumlist);
                return gussLikeAlbumList;
            }
        });
    }
}
