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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CompManagerTest {

    private Object[] load(String compId, String page) {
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
        assertEquals(ComponentLoader.STATE_DIRECT, loaded[2]);
        String fileUrl = ((CompPage) loaded[1]).getInstaledlFileUrl();
        File page = new File(Uri.parse(fileUrl).getPath());
        assertTrue(StreamUtils.copyStreamToString(new java.io.FileInputStream(page)).contains("index component"));
        assertEquals("1.0.0", manager.queryComp("index").getVersion());
        assertTrue(manager.isActive("index"));
    }
}
