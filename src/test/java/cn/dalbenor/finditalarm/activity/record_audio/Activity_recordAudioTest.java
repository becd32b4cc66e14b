/*
 * Runs one audio recording through the app's screens: the tag list opens the recording screen, a
 * click starts recording, and the saved tag's Alert=True message stops it. The test then checks
 * the WAV file left in PathHelper's recorded-audio folder, opens the audio list from the recording
 * screen, waits for it to load, and opens playback from the row. ShadowAudioRecord is given a
 * source that feeds the recorder, and ShadowMediaPlayer is given media info for the file so
 * playback can start.
 */
package cn.dalbenor.finditalarm.activity.record_audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import cn.dalbenor.finditalarm.AppStart;
import cn.dalbenor.finditalarm.MainService;
import cn.dalbenor.finditalarm.R;
import cn.dalbenor.finditalarm.activity.Activity_tagList;
import cn.dalbenor.finditalarm.data.DeviceInfo;
import cn.dalbenor.finditalarm.db.DBTable_MyTags;
import cn.dalbenor.lib.PathHelper;
import cn.dalbenor.lib.bluetooth.BTTestHelper;
import cn.dalbenor.lib.bluetooth.BTAccess;

/**
 * Recorded from the screen's button, stopped by a saved tag's button, the WAV is renamed with its
 * date and length; the list shows it and its row plays it.
 */
@RunWith(RobolectricTestRunner.class)
public class Activity_recordAudioTest
{
    /**
     * The only saved tag; its message is what stops the recording.
     */
    static final String MAC = "AA:BB:CC:00:00:19";
    ServiceController<MainService> _service;

    @Before
    public void setUp()
    {
        DBTable_MyTags.insert(new DeviceInfo(MAC, "Keys", true));
        BTTestHelper.setUp(RuntimeEnvironment.getApplication(), 3000);
        _service = AppStart.startMainService();
        // The microphone gives a full buffer every 20 ms.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Each read blocks 20 ms and reports the whole requested size, so the recorder
                // keeps receiving full buffers.
                try { Thread.sleep(20); } catch (InterruptedException e) { }
                return size;
            }
        });
    }

    @After
    public void tearDown()
    {
        _service.destroy();
        BTTestHelper.tearDown();
    }

    @Test
    public void recordListAndPlay() throws Exception
    {
        Activity_tagList list = AppStart.launch().get();
        list.findViewById(R.id.rl_tagList_recordAudio).performClick();
        Activity_recordAudio screen = Robolectric.buildActivity(Activity_recordAudio.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        screen.findViewById(R.id.iv_record).performClick();
        // 300 ms of recording yields several 20 ms buffers, so the data chunk cannot be empty.
        Thread.sleep(300);
        BTAccess.tagSays(MAC, "Alert=True");
        // The tag's message is handled on the main looper, which must be idled before the file is
        // finished and renamed.
        shadowOf(Looper.getMainLooper()).idle();

        File[] files = new File(PathHelper.getRecordedAudioFolderPath()).listFiles();
        assertEquals(1, files.length);
        String name = files[0].getName();
        // The name must hold a leading number, the date and time after &&, and the length after @@
        // as 0: and seconds; the list later shows only the part before &&.
        assertTrue(name, name.matches("(\\d+)&&\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d@@0:\\d+\\.wav"));
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(files[0].toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav.array(), 0, 4, "US-ASCII"));
        // A WAV header is 44 bytes and the little-endian int at offset 40 is the data chunk size;
        // it must be positive and equal to the bytes after the header.
        assertTrue(wav.getInt(40) > 0);
        assertEquals(wav.capacity() - 44, wav.getInt(40));

        screen.findViewById(R.id.rl_list).performClick();
        Activity_audioList audioList = Robolectric.buildActivity(Activity_audioList.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        ListView lv = audioList.findViewById(R.id.lv_records);
        // The list fills its adapter later, so this polls up to 100 times, 20 ms apart, idling the
        // main looper, until a row appears.
        for (int i = 0; i < 100 && lv.getAdapter().getCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, lv.getAdapter().getCount());
        // The row is built straight from the adapter because the ListView may not have laid it out
        // yet.
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals(name.substring(0, name.indexOf("&&")) + ".wav", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());

        row.findViewById(R.id.relativeLayout).performClick();
        DataSource wavSource = DataSource.toDataSource(files[0].getPath());
        // Media info is registered before the play screen is built, so its player can prepare the
        // WAV with a 1000 ms duration and start.
        ShadowMediaPlayer.addMediaInfo(wavSource, new ShadowMediaPlayer.MediaInfo(1000, 0));
        Activity_audioPlay play = Robolectric.buildActivity(Activity_audioPlay.class,
                shadowOf(audioList).getNextStartedActivity()).setup().get();
        assertTrue(play.mMediaPlayer.isPlaying());
        assertEquals(wavSource, shadowOf(play.mMediaPlayer).getDataSource());
    }
}
