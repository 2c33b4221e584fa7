/*
 * Checks the hybrid view's component manager: installing the preset component and serving its page
 * from files, opening it through a component link, errors for unknown ids and pages, and a new
 * version that replaces the installed one and then answers matching web requests. Each test calls
 * HybridEnv.init first. load runs ComponentLoader.load and keeps the component, page and state
 * from the last callback. The tests read that array right after load returns, which covers only
 * callbacks made before it returns.
 */
package com.ximalaya.ting.android.hybridview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import org.robolectric.RuntimeEnvironment;

import com.ximalaya.ting.android.hybridview.compmanager.CompManager;
import com.ximalaya.ting.android.hybridview.component.CompPage;
import com.ximalaya.ting.android.hybridview.component.Component;
import com.ximalaya.ting.android.hybridview.component.ComponentLoader;
import com.ximalaya.ting.android.hybridview.component.utils.StreamUtils;
import com.ximalaya.ting.android.hybridview.resource.ResourceParser;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CompManagerTest {

    private Object[] load(String compId, String page) {
        // Slot 0 holds the Component, slot 1 the CompPage, slot 2 the state as an Integer.
        final Object[] result = new Object[3];
        new ComponentLoader().load(compId, page, new ComponentLoader.LoadingStateCallback() {
            @Override
            public void onCallback(Component comp, CompPage compPage, int type, int percentage, long currentLength, long totalLength) {
                result[0] = comp;
                result[1] = compPage;
                result[2] = type;
            }
        });
        return result;
    }

    @Test
    public void presetComponentIsInstalledAndItsPageServedFromFiles() throws Exception {
        HybridEnv.init(RuntimeEnvironment.getApplication());
        CompManager manager = CompManager.getInstance();
        assertNotNull(manager.queryPresetComp("index"));

        Object[] loaded = load("index", "index");
        // The preset component is already installed, so the page is handed over directly.
        assertEquals(ComponentLoader.STATE_DIRECT, loaded[2]);
        // The page's file URL is turned into a path, so the installed HTML can be read from disk.
        String fileUrl = ((CompPage) loaded[1]).getInstaledlFileUrl();
        File page = new File(Uri.parse(fileUrl).getPath());
        assertTrue(StreamUtils.copyStreamToString(new java.io.FileInputStream(page)).contains("index component"));
        // The preset installs as version 1.0.0 and is active.
        assertEquals("1.0.0", manager.queryComp("index").getVersion());
        assertTrue(manager.isActive("index"));
    }

    @Test
    public void componentLinkLoadsThePresetPageFile() {
        HybridEnv.init(RuntimeEnvironment.getApplication());
        TestContainer container = TestContainer.open();
        // The iting link names the component and page in its query.
        container.hybridView.loadUrl("iting://component.xm?compId=index&compPage=index", null);

        String loaded = shadowOf(container.hybridView.getWebView()).getLastLoadedUrl();
        // The web view loads the installed file under index/1.0.0 and keeps the link's query on
        // it.
        assertTrue(loaded, loaded.startsWith("file://") && loaded.endsWith("/index/1.0.0/index.html?compId=index&compPage=index"));
        assertEquals("index", container.hybridView.getComp().getID());
    }

    @Test
    public void unknownComponentOrPageIsAnError() {
        HybridEnv.init(RuntimeEnvironment.getApplication());
        // An unknown id gives STATE_NOT_FOUND; a known id with an unknown page gives
        // STATE_PAGE_NOT_FOUND and no page.
        assertEquals(ComponentLoader.STATE_NOT_FOUND, load("nothing", "index")[2]);
        Object[] loaded = load("index", "nopage");
        assertEquals(ComponentLoader.STATE_PAGE_NOT_FOUND, loaded[2]);
        assertNull(loaded[1]);
    }

    /**
     * Writes a temporary zip with one entry, name holding content.
     */
    private File zip(String name, String content) throws Exception {
        File file = File.createTempFile("comp", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry(name));
            out.write(content.getBytes("UTF-8"));
        }
        return file;
    }

    /**
     * Parses one component "shop" whose page main is at a/main.html and whose resources answer
     * URLs under the matchRule prefix.
     */
    private Component comp(String version) {
        return com.ximalaya.ting.android.hybridview.compmanager.utils.CompUtils.parseToComponentList(
                "[{id:'shop',version:'" + version + "',pages:[{name:'main',path:'a/main.html'}],"
                        + "config:{compResource:{matchRule:'http://shop.example/h5/'}}}]").get(0);
    }

    @Test
    public void newVersionReplacesTheOldAndAnswersMatchingRequests() throws Exception {
        HybridEnv.init(RuntimeEnvironment.getApplication());
        CompManager manager = CompManager.getInstance();
        // Version 1 and then version 2 are installed from zips whose a/main.html differ, so the
        // served text shows which one is live.
        assertTrue(manager.assemblerComponent(zip("a/main.html", "v1"), comp("1")));
        assertTrue(manager.assemblerComponent(zip("a/main.html", "v2"), comp("2")));

        Component installed = manager.queryComp("shop");
        assertEquals("2", installed.getVersion());
        // The install's parent directory holds one entry, so version 1's files are gone.
        assertEquals(1, new File(installed.getInstallPath()).getParentFile().list().length);

        // A URL under the matchRule maps its rest, a/main.html, to the installed file, and the
        // query ?x=1 does not stop the match.
        WebResourceResponse response = ResourceParser.getWebResourceResponse(null, "http://shop.example/h5/a/main.html?x=1");
        assertEquals("v2", StreamUtils.copyStreamToString(response.getData()));
        assertEquals("text/html", response.getMimeType());
        // A path the zip lacks gives null, and so does a host outside the matchRule.
        assertNull(ResourceParser.getWebResourceResponse(null, "http://shop.example/h5/a/none.html"));
        assertNull(ResourceParser.getWebResourceResponse(null, "http://other.example/h5/a/main.html"));
    }
}
