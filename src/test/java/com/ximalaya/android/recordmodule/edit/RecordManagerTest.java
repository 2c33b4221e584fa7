/*
 * Checks that an incoming call stops the edit page's recording. The fake microphone feeds a tone
 * at amplitude 12000 until the PCM file passes 4096 bytes, and then the Telephony shadow reports a
 * ringing call. After the looper delivers that state, the file's length must stay the same across
 * 300 ms. tearDown releases both recorder singletons when they exist.
 */
package com.ximalaya.android.recordmodule.edit;

import static com.ximalaya.android.recordmodule.RecordTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.ximalaya.android.recordmodule.RecordTestSupport;
import com.ximalaya.android.recordmodule.RecorderManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RecordManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        if (RecordManager.getInstance() != null) {
            RecordManager.getInstance().release();
        }
        if (RecorderManager.peekInstance() != null) {
            RecorderManager.peekInstance().release();
        }
    }

    @Test
    public void incomingCallStopsTheEditPageRecording() throws Exception {
        RecordTestSupport.useMicrophone(12000);
        RecordManager rm = RecordManager.create(app, false);
        File pcm = new File(rm.getOrCreatePcmPath());
        rm.startRecording();
        await("recorded data", () -> pcm.length() > 4096);

        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        long stopped = pcm.length();
        Thread.sleep(300);
        assertEquals(stopped, pcm.length());
    }
}
