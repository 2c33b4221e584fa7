/*
 * Exercises the open-platform request layer under Robolectric against the local server. setUp
 * registers the app through startPlatform, and each query passes an Answer callback whose result
 * the test waits on for up to ten seconds. Sign-in runs the authorize page over HTTP, exchanges
 * the code through simpleLogin and stores the tokens in AccessTokenManager. The token tests then
 * zero every server-side token record, so the next user call has to go through the
 * ITokenStateChange hook set on the shared CommonRequest instance.
 */
package com.ximalaya.ting.android.opensdk.datatrasfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.ximalaya.ting.android.opensdk.OpenSdkTestSupport;
import com.ximalaya.ting.android.opensdk.OpenSdkTestSupport.Answer;
import com.ximalaya.ting.android.opensdk.auth.model.XmlyAuthInfo;
import com.ximalaya.ting.android.opensdk.constants.DTransferConstants;
import com.ximalaya.ting.android.opensdk.model.album.AlbumList;
import com.ximalaya.ting.android.opensdk.model.album.SearchAlbumList;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.model.track.TrackList;
import com.ximalaya.ting.android.opensdk.model.user.XmBaseUserInfo;
import com.ximalaya.ting.android.mountains.MainApplication;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import android.net.Uri;

import localserver.AppStateRule;
import localserver.LocalServerRule;

@RunWith(RobolectricTestRunner.class)
public class CommonRequestTest {
    @Rule
    public AppStateRule appState = new AppStateRule();
    @Rule
    public LocalServerRule serverRule = new LocalServerRule();

    @Before
    public void setUp() {
        // The CommonRequest instance is shared across tests, so a hook installed by one token test
        // is dropped here before another test can trigger it.
        CommonRequest.getInstanse().setITokenStateChange(null);
        OpenSdkTestSupport.startPlatform(serverRule.server);
    }

    /**
     * Pairs a flat key, value list into a map: params("a", "1", "b", "2") gives {a=1, b=2}. It
     * needs an even number of arguments.
     */
    private static Map<String, String> params(String... kv) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put(kv[i], kv[i + 1]);
        }
        return map;
    }

    @Test
    public void queriesReturnModelsBuiltFromTheAnswer() throws Exception {
        Answer<AlbumList> albums = new Answer<>();
        CommonRequest.getAlbumList(params("category_id", "1", "calc_dimension", "1"), albums);
        AlbumList albumList = albums.get();
        assertEquals(2, albumList.getTotalCount());
        assertEquals("The Long Road", albumList.getAlbums().get(0).getAlbumTitle());

        Answer<TrackList> tracks = new Answer<>();
        // The album id comes from the parsed album answer, so this query only succeeds if that
        // model was built correctly.
        CommonRequest.getTracks(params("album_id", String.valueOf(albumList.getAlbums().get(0).getId()), "count", "2"), tracks);
        TrackList trackList = tracks.get();
        assertEquals(2, trackList.getTotalPage());
        Track track = trackList.getTracks().get(0);
        assertEquals(1001, track.getAlbum().getAlbumId());
        assertEquals("track", track.getKind());
        // The download URL must end with a path built from the track's own dataId, for example
        // "/download/track-42.m4a" for dataId 42.
        assertTrue(track.getDownloadUrl().endsWith("/download/track-" + track.getDataId() + ".m4a"));

        Answer<SearchAlbumList> search = new Answer<>();
        CommonRequest.getSearchedAlbums(params("q", "summer"), search);
        assertEquals(1003, search.get().getAlbums().get(0).getId());
    }

    @Test
    public void serverErrorsReachOnError() throws Exception {
        Answer<TrackList> unknownAlbum = new Answer<>();
        CommonRequest.getTracks(params("album_id", "999"), unknownAlbum);
        // error() returns the "error <code>: <message>" text instead of throwing, so the same text
        // also serves as the failure message of the assertion.
        assertTrue(unknownAlbum.error(), unknownAlbum.error().startsWith("error 404"));

        // Re-initialising with a secret other than the one the server issued makes the server
        // reject the request's signature with code 102.
        CommonRequest.getInstanse().init(MainApplication.getInstance(), "not-the-secret");
        Answer<AlbumList> badSignature = new Answer<>();
        CommonRequest.getAlbumList(params("category_id", "1"), badSignature);
        assertTrue(badSignature.error(), badSignature.error().startsWith("error 102"));
    }

    /** Signs the test user in at the HTTP level: page, code, code exchanged through simpleLogin. */
    private void signIn() throws Exception {
        // Uses the key and secret the platform was started with, and the redirect URI that
        // startPlatform saved, so the server accepts both the page and the code exchange.
        XmlyAuthInfo info = new XmlyAuthInfo(MainApplication.getInstance(), CommonRequest.getInstanse().getAppKey(),
                CommonRequest.getInstanse().getAppSecret(), "http://qf.example/authorize/callback");
        String url = DTransferConstants.BASE_OAUTH2_URL + "/authorize?client_id=" + info.getAppKey() + "&redirect_uri="
                + Uri.encode(info.getRedirectUri()) + "&state=s";
        // Following "Allow" returns the grant's Location header, which carries the one-time code
        // as its "code" query parameter.
        String redirect = OpenSdkTestSupport.answerAuthorizePage(url, true);
        HashMap<String, String> exchange = new HashMap<>();
        exchange.put("sso_code", Uri.parse(redirect).getQueryParameter("code"));
        exchange.put("redirect_uri", info.getRedirectUri());
        exchange.put("client_id", info.getAppKey());
        Answer<String> token = new Answer<>();
        CommonRequest.simpleLogin(exchange, token);
        // expires_in is in seconds and becomes an absolute time in milliseconds: 7200 gives now +
        // 7,200,000.
        JsonObject json = new com.google.gson.Gson().fromJson(token.get(), JsonObject.class);
        AccessTokenManager.getInstanse().setAccessTokenAndUid(json.get("access_token").getAsString(),
                json.get("refresh_token").getAsString(), System.currentTimeMillis() + json.get("expires_in").getAsLong() * 1000,
                json.get("uid").getAsString());
    }

    @SuppressWarnings("unchecked")
    private void expireTokensOnServer() {
        // Sets element 1 of every token record the server keeps to zero; the tests rely on this to
        // make the stored access token count as expired.
        for (long[] token : ((Map<String, long[]>) serverRule.server.state.get("open:tokens")).values()) {
            token[1] = 0;
        }
    }

    @Test
    public void anExpiredTokenIsRefreshedAndTheCallGoesOn() throws Exception {
        signIn();
        expireTokensOnServer();
        AtomicInteger refreshes = new AtomicInteger();
        CommonRequest.getInstanse().setITokenStateChange(new CommonRequest.ITokenStateChange() {
            @Override
            public void tokenLosted() {
            }

            @Override
            public boolean getTokenByRefreshSync() {
                // The test expects exactly one call, so a second refresh attempt for the same
                // request would fail the assertion below.
                refreshes.incrementAndGet();
                try {
                    // Refreshes directly at the token endpoint with the stored refresh token, then
                    // stores the new pair with a two-hour lifetime so the retried call is
                    // accepted.
                    JsonObject json = OpenSdkTestSupport.refresh(DTransferConstants.ACCESS_TOKEN_URL, AccessTokenManager.getInstanse().getRefreshToken());
                    AccessTokenManager.getInstanse().setAccessTokenAndUid(json.get("access_token").getAsString(),
                            json.get("refresh_token").getAsString(), System.currentTimeMillis() + 7200_000, json.get("uid").getAsString());
                    return true;
                } catch (Exception e) {
                    // Returning false reports to CommonRequest that no new token could be
                    // obtained.
                    return false;
                }
            }

            @Override
            public boolean getTokenByRefreshAsync() {
                return false;
            }
        });
        Answer<XmBaseUserInfo> user = new Answer<>();
        CommonRequest.getBaseUserInfo(new HashMap<>(), user);
        // The nickname can only come from the call retried after the refresh, since the first
        // attempt was made with the expired token.
        assertEquals("test-listener", user.get().getNickname());
        assertEquals(1, refreshes.get());
    }

    @Test
    public void aTokenThatCannotBeRefreshedIsReportedLost() throws Exception {
        signIn();
        expireTokensOnServer();
        AtomicInteger lost = new AtomicInteger();
        CommonRequest.getInstanse().setITokenStateChange(new CommonRequest.ITokenStateChange() {
            @Override
            public void tokenLosted() {
                lost.incrementAndGet();
            }

            @Override
            public boolean getTokenByRefreshSync() {
                // Both refresh paths fail, so the call cannot recover: it must end in error 206
                // and report the lost token exactly once.
                return false;
            }

            @Override
            public boolean getTokenByRefreshAsync() {
                return false;
            }
        });
        Answer<XmBaseUserInfo> user = new Answer<>();
        CommonRequest.getBaseUserInfo(new HashMap<>(), user);
        assertTrue(user.error(), user.error().startsWith("error 206"));
        assertEquals(1, lost.get());
    }
}
