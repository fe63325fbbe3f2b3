package com.android.subaili.gifmaketool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.subaili.gifmaketool.activity.FileShareActivity;
import com.android.subaili.gifmaketool.activity.GifActivity;
import com.android.subaili.gifmaketool.activity.GifToCompressActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import host.Device;

@RunWith(RobolectricTestRunner.class)
public class GifCompressTest {
    @Test
    public void gifIsCompressedToTheChosenSizeAndRate() {
        Device device = new Device();
        File source = Media.gif(new File(device.storage(), "Download/big.gif"), "320x240", 10, "2");
        device.launch();
        device.tap("Compress GIF");
        device.waitForActivity(GifActivity.class);
        device.pick(device.view(R.id.rv_allgif), 0);
        device.waitForActivity(GifToCompressActivity.class);
        device.waitFor("the GIF's details", () -> device.texts().containsAll(
                List.of("big.gif", "320x240", "2.0 s", "20 fps")));

        device.tap("Next");
        assertTrue(device.texts().containsAll(List.of("320x240", "10")));
        device.tap("Cancel");
        assertTrue(device.top() instanceof GifToCompressActivity);

        device.tap("Next");
        device.setProgress(device.view(R.id.seekbar_resolution), 9);
        device.setProgress(device.view(R.id.seekbar_fps), 4);
        assertTrue(device.texts().containsAll(List.of("160x120", "5")));
        device.tap("OK");
        FileShareActivity share = device.waitForActivity(FileShareActivity.class);
        File gif = new File(share.getIntent().getStringExtra("path"));
        assertEquals("160\n120\n5/1", Media.probe(gif, "stream=width,height,r_frame_rate"));
        assertTrue(gif.length() < source.length());
        assertTrue(new File(device.storage(), "DCIM/gifmaketool/gif/" + gif.getName()).exists());
    }
}
