/*
 * Drives the compress flow from the start screen under Robolectric. One case checks the shown
 * details of a generated GIF, the cancelled and the confirmed settings dialog, and the file
 * written. The other checks that a file which is not a GIF still opens. Media builds the inputs
 * with ffmpeg and reads the results with ffprobe.
 */
package com.android.subaili.gifmaketool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;

import com.android.subaili.gifmaketool.activity.FileShareActivity;
import com.android.subaili.gifmaketool.activity.GifActivity;
import com.android.subaili.gifmaketool.activity.GifToCompressActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import host.Device;

@RunWith(RobolectricTestRunner.class)
public class GifCompressTest {
    @Test
    public void gifIsCompressedToTheChosenSizeAndRate() {
        Device device = new Device();
        // 10 fps for 2 s gives a 320x240 GIF of 20 frames; the details screen is expected to show
        // its name, size, length and "20 fps".
        File source = Media.gif(new File(device.storage(), "Download/big.gif"), "320x240", 10, "2");
        device.launch();
        device.tap("Compress GIF");
        device.waitForActivity(GifActivity.class);
        device.pick(device.view(R.id.rv_allgif), 0);
        device.waitForActivity(GifToCompressActivity.class);
        device.waitFor("the GIF's details", () -> device.texts().containsAll(
                List.of("big.gif", "320x240", "2.0 s", "20 fps")));

        // The settings dialog first shows the source's size and rate, and Cancel must leave the
        // compress screen on top.
        device.tap("Next");
        assertTrue(device.texts().containsAll(List.of("320x240", "10")));
        device.tap("Cancel");
        assertTrue(device.top() instanceof GifToCompressActivity);

        device.tap("Next");
        // Bar positions 9 and 4 are expected to read 160x120 and 5, half the size and half the
        // rate.
        device.setProgress(device.view(R.id.seekbar_resolution), 9);
        device.setProgress(device.view(R.id.seekbar_fps), 4);
        assertTrue(device.texts().containsAll(List.of("160x120", "5")));
        device.tap("OK");
        FileShareActivity share = device.waitForActivity(FileShareActivity.class);
        // The result's location comes from the share screen's "path" extra.
        File gif = new File(share.getIntent().getStringExtra("path"));
        // ffprobe prints one value per row: width, height, then the rate as a fraction.
        assertEquals("160\n120\n5/1", Media.probe(gif, "stream=width,height,r_frame_rate"));
        assertTrue(gif.length() < source.length());
        // A copy under the same name must also exist in the public gif folder.
        assertTrue(new File(device.storage(), "DCIM/gifmaketool/gif/" + gif.getName()).exists());
    }

    @Test
    public void fileThatIsNoGifStillOpens() throws Exception {
        Device device = new Device();
        File broken = new File(device.storage(), "Download/broken.gif");
        broken.getParentFile().mkdirs();
        // Plain text under a .gif name, so decoding it fails.
        Files.writeString(broken.toPath(), "no GIF");
        device.launch();
        device.tap("Compress GIF");
        device.waitForActivity(GifActivity.class);
        device.pick(device.view(R.id.rv_allgif), 0);
        GifToCompressActivity activity = device.waitForActivity(GifToCompressActivity.class);
        // The dialog opened in onCreate lies under the screen's window here, so it is asked directly
        device.waitFor("the extraction dialog to close",
                () -> !ReflectionHelpers.<ProgressDialog>getField(activity, "mProgressDialog").isShowing());
        // The screen must still show the file's name after the failed extraction.
        assertTrue(device.texts().contains("broken.gif"));
    }
}
