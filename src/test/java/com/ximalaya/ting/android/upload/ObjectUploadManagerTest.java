/*
 * Drives the block uploader against the local server using a block size of 1024 bytes and a random
 * 5000-byte file, so one whole upload is five blocks: four full blocks and one of 904 bytes. Each
 * upload installs a cancellation signal, starts the object and idles the main looper until the
 * listener writes "finish" or an error into outcome. The blocks helper counts mkblk requests in
 * the server log, and the signals use that count to decide when to cancel. The manager is a
 * singleton, so setUp swaps in the test configuration and tearDown restores the app's
 * configuration and removes the listener.
 */
package com.ximalaya.ting.android.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ximalaya.ting.android.mountains.MainApplication;
import com.ximalaya.ting.android.upload.listener.IObjectUploadListener;
import com.ximalaya.ting.android.upload.model.IToUploadObject;
import com.ximalaya.ting.android.upload.model.ToUploadObject;
import com.ximalaya.ting.android.upload.model.UploadItem;
import com.ximalaya.ting.android.upload.storage.Configuration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

import localserver.LocalServer;
import localserver.LocalServerRule;
import localserver.MainLooper;
import okhttp3.OkHttpClient;

/** The block uploader against the local server: resuming a stopped upload, and refused blocks. */
@RunWith(RobolectricTestRunner.class)
public class ObjectUploadManagerTest {
    @Rule
    public final LocalServerRule local = new LocalServerRule();

    private ObjectUploadManager manager;
    /**
     * Holds the result of the latest upload: "finish", or "error <code> <message>".
     */
    private final StringBuilder outcome = new StringBuilder();
    private final IObjectUploadListener listener = new IObjectUploadListener() {
        @Override
        public void onUploadStart(IToUploadObject object) {
        }

        @Override
        public void onUploadProgress(IToUploadObject object, int percent) {
        }

        @Override
        public void onItemUploadFinish(IToUploadObject object, UploadItem item) {
        }

        @Override
        public void onUploadFinish(IToUploadObject object) {
            outcome.append("finish");
        }

        @Override
        public void onUploadError(IToUploadObject object, int code, String message) {
            outcome.append("error ").append(code).append(' ').append(message);
        }
    };
    private File file;
    private byte[] data;
    private Configuration appConfiguration;

    @Before
    public void setUp() throws Exception {
        manager = ObjectUploadManager.getSingleInstance(MainApplication.getInstance());
        appConfiguration = ObjectUploadManager.getConfiguration();
        // With 1024-byte blocks the 5000-byte file needs ceil(5000 / 1024) = 5 blocks.
        manager.setConfiguration(new Configuration.Builder().okHttpClient(new OkHttpClient()).blockSize(1024).build());
        manager.addUploadListener(listener);
        file = new File(MainApplication.getInstance().getFilesDir(), "take" + System.nanoTime() + ".m4a");
        data = new byte[5000];
        // A fixed seed gives the same bytes on every run; they are compared byte for byte with the
        // copy the server assembles.
        new Random(7).nextBytes(data);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    @After
    public void tearDown() {
        manager.removeUploadListener(listener);
        manager.setConfiguration(appConfiguration);
    }

    private ToUploadObject upload(IUpCancellationSignal signal) throws InterruptedException {
        // Cleared first, because the wait below ends as soon as any text is present.
        outcome.setLength(0);
        ToUploadObject object = new ToUploadObject();
        object.addUploadItem(new UploadItem(file.getPath(), "audio", "audioId"));
        manager.setUpCancellationSignal(signal);
        manager.onUploadStart(object);
        manager.upload(object);
        MainLooper.idleUntil(() -> outcome.length() > 0);
        return object;
    }

    private long blocks() {
        // Holds the log's lock while streaming, because the server may record requests on other
        // threads during the count.
        synchronized (local.server.log) {
            return local.server.log.stream().filter(r -> r.path.startsWith("/clamper-server/mkblk/")).count();
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, byte[]> serverFiles() {
        return (Map<String, byte[]>) local.server.state.get("upload.files");
    }

    @Test
    public void stoppedUploadResumesFromTheRecordedBlocks() throws Exception {
        // Cancels once two blocks have reached the server; the resumed upload then sends only the
        // remaining three, which gives 5 in total.
        upload(() -> blocks() >= 2);
        assertEquals("error -2 cancelled by user", outcome.toString());
        assertEquals(2, blocks());

        ToUploadObject object = upload(() -> false);
        assertEquals("finish", outcome.toString());
        assertEquals(5, blocks());
        assertTrue(Arrays.equals(data, serverFiles().get(String.valueOf(object.getUploadItems().get(0).getUploadId()))));
        // The uploaded size includes the two blocks sent before the stop, which shows that the
        // recorded blocks were taken over.
        assertEquals(5000, object.getHadUploadedSize());
    }

    @Test
    public void refusedBlockReportsTheErrorAndTheNextTryStartsOver() throws Exception {
        upload(() -> blocks() >= 1);
        // the server forgets the upload's token
        ((Map<?, ?>) local.server.state.get("upload.tokens")).clear();
        upload(() -> false);
        assertEquals("error 401 invalid token", outcome.toString());
        // One block from the stopped try plus the single refused block.
        assertEquals(2, blocks());

        upload(() -> false);
        assertEquals("finish", outcome.toString());
        // After the refusal the upload starts over and sends all five blocks again: 2 + 5 = 7, and
        // the server still holds only one file.
        assertEquals(7, blocks());
        assertEquals(1, serverFiles().size());
    }
}
