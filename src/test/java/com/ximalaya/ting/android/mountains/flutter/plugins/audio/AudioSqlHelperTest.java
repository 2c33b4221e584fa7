package com.ximalaya.ting.android.mountains.flutter.plugins.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ximalaya.ting.android.mountains.service.ServiceManager;
import com.ximalaya.ting.android.mountains.service.account.IAccountService;
import com.ximalaya.ting.android.mountains.service.account.model.Account;

import localserver.AppStateRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioSqlHelperTest {

    @Rule
    public final AppStateRule appState = new AppStateRule();

    private static void signIn(long uid) {
        IAccountService<Account> account = ServiceManager.getInstance().getService("account");
        account.updateAccount(new Account(uid));
    }

    private static AudioRecordEntry draft(String audioPath, String title) {
        return new AudioRecordEntry(audioPath, "1", title, null, "7", "intro", 0, "1500", null, null, null,
                audioPath + ".m4a", "2", null, "[]");
    }

    @Test
    public void draftsAreKeptPerSignedInUser() {
        signIn(42);
        AudioSqlHelper.create().insert(draft("/a.pcm", "first"));
        AudioSqlHelper.create().insert(draft("/b.pcm", "second"));
        int first = AudioSqlHelper.create().queryByColumn("audioPath", "/a.pcm").id;

        AudioRecordEntry changed = draft("/a.pcm", "renamed");
        changed.id = first;
        changed.uploadFlag = 2;
        AudioSqlHelper.create().update(changed);
        AudioRecordEntry read = AudioSqlHelper.create().query(first);
        assertEquals("renamed", read.title);
        assertEquals(2, read.uploadFlag);
        assertEquals("/a.pcm.m4a", read.m4aPath);

        signIn(43);
        assertTrue(AudioSqlHelper.create().queryAll().isEmpty());
        assertNull("another user's draft", AudioSqlHelper.create().query(first));
        AudioSqlHelper.create().insert(draft("/c.pcm", "theirs"));
        AudioSqlHelper.create().deleteAll();
        assertTrue(AudioSqlHelper.create().queryAll().isEmpty());

        signIn(42);
        assertEquals(2, AudioSqlHelper.create().queryAll().size());
        AudioSqlHelper.create().delete(first);
        assertEquals("/b.pcm", AudioSqlHelper.create().queryAll().get(0).audioPath);
        assertEquals(1, AudioSqlHelper.create().queryAll().size());
    }
}
