/*
 * Checks the GIF-to-video screen: the rate, repeat count and length of the video made, its share
 * extras, a very short GIF, a file whose rate is never read, and a failed conversion. JUnit makes
 * a new instance for each case, so each case gets a fresh Device through the field. open puts a
 * GIF on the device and opens the screen, and makeVideo taps Next and returns the file that the
 * share screen names.
 */
package com.android.subaili.gifmaketool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.android.subaili.gifmaketool.activity.FileShareActivity;
import com.android.subaili.gifmaketool.activity.GifActivity;
import com.android.subaili.gifmaketool.activity.GifToVideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import host.Device;

@RunWith(RobolectricTestRunner.class)
public class GifToVideoTest {
    private final Device device = new Device();

    /** Start -> GIF-to-video entry -> the one GIF on the device. */
    private void open(String size, int rate, String seconds) {
        Media.gif(new File(device.storage(), "Download/clip.gif"), size, rate, seconds);
        open();
    }

    private void open() {
        device.launch();
        device.tap("GIF to video");
        device.waitForActivity(GifActivity.class);
        device.pick(device.view(R.id.rv_allgif), 0);
        device.waitForActivity(GifToVideoActivity.class);
    }

    private File makeVideo() {
        device.tap("Next");
        FileShareActivity share = device.waitForActivity(FileShareActivity.class);
        return new File(share.getIntent().getStringExtra("path"));
    }

    @Test
    public void gifRepeatedAtTheChosenRateBecomesAVideo() {
        open("320x240", 10, "2");
        device.waitFor("the GIF's time", () -> device.texts().contains("2.0 s"));
        assertTrue(device.texts().containsAll(List.of("1 time(s)", "10 fps")));

        // Repeat position 2 and rate position 4 are expected to give three plays at 5 fps, so the
        // 2 s GIF runs 6 s in all.
        device.setProgress(device.view(R.id.seekbar_repeat), 2);
        device.setProgress(device.view(R.id.seekbar_fps), 4);
        File video = makeVideo();
        assertEquals("5/1", Media.probe(video, "stream=r_frame_rate"));
        // Duration comes as a decimal string; the check accepts anything from 5.5 to 6.5.
        assertEquals(6.0, Double.parseDouble(Media.probe(video, "format=duration")), 0.5);
        Bundle extras = device.top().getIntent().getExtras();
        // The share screen gets type 3, the size as strings and the length in whole seconds.
        assertEquals(3, extras.getInt("type"));
        assertEquals("320", extras.getString("width"));
        assertEquals("240", extras.getString("height"));
        assertEquals(6, extras.getInt("time"));
        assertTrue(new File(device.storage(), "DCIM/gifmaketool/video/" + video.getName()).exists());
    }

    @Test
    public void gifShorterThanASecondStillGetsItsOwnRate() {
        // 10 fps for 0.5 s gives five frames; the screen is expected to show 5 fps and the video
        // to keep that rate.
        open("160x120", 10, "0.5");
        device.waitFor("the GIF's rate", () -> device.texts().contains("5 fps"));
        File video = makeVideo();
        assertEquals("5/1", Media.probe(video, "stream=r_frame_rate"));
    }

    @Test
    public void nextBeforeTheGifIsReadTakesTheRateTheBarShows() {
        // A video saved under a .gif name, as sites do: ffmpeg reads it, the screen never reads its rate
        Media.ffmpeg(new File(device.storage(), "Download/clip.gif"), "-f", "lavfi", "-i",
                "testsrc=size=160x120:rate=10", "-t", "1", "-f", "mp4");
        open();
        File video = makeVideo();
        // With no rate read, the output is expected at 1 fps.
        assertEquals("1/1", Media.probe(video, "stream=r_frame_rate"));
    }

    @Test
    public void failedConversionStaysOnTheScreen() throws Exception {
        File broken = new File(device.storage(), "Download/broken.gif");
        broken.getParentFile().mkdirs();
        Files.writeString(broken.toPath(), "no GIF");
        open();
        device.tap("Next");
        // Waits until the progress text is gone; settle then gives any late screen change time to
        // happen before the check that the screen is still on top.
        device.waitFor("the conversion's end", () -> !device.texts().contains("Generating…"));
        device.settle(200);
        assertTrue(device.top() instanceof GifToVideoActivity);
    }
}
