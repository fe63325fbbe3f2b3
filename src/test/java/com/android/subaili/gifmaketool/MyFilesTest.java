/*
 * Checks My files. setUp puts one GIF, one JPEG and one MP4 into storage and opens the screen, and
 * open taps a tab and opens its first entry in the edit screen. One case walks each tab, then
 * shares and deletes the GIF. The other checks that a GIF list already on screen picks up a newly
 * scanned file.
 */
package com.android.subaili.gifmaketool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.android.subaili.gifmaketool.activity.FileEditActivity;
import com.android.subaili.gifmaketool.activity.GifActivity;
import com.android.subaili.gifmaketool.activity.MyFileActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import host.Device;

@RunWith(RobolectricTestRunner.class)
public class MyFilesTest {
    private final Device device = new Device();
    /**
     * Kept so that the delete can be checked on disk.
     */
    private File mGif;

    @Before
    public void setUp() {
        mGif = Media.gif(new File(device.storage(), "Download/one.gif"), "160x120", 10, "1");
        // A single red 64x48 frame written as a JPEG photo.
        Media.ffmpeg(new File(device.storage(), "DCIM/Camera/photo.jpg"), "-f", "lavfi", "-i", "color=c=red:s=64x48",
                "-frames:v", "1");
        Media.video(new File(device.storage(), "Movies/clip.mp4"), 1);
        device.launch();
        device.tap("My files");
        device.waitForActivity(MyFileActivity.class);
    }

    private FileEditActivity open(String tab, int list) {
        device.tap(tab);
        device.pick(device.view(list), 0);
        return device.waitForActivity(FileEditActivity.class);
    }

    @Test
    public void filesOpenShareAndDelete() {
        FileEditActivity edit = open("Photo", R.id.rv_allphoto);
        // The edit screen gets 2 for photos, 3 for videos and 1 for GIFs in its "type" extra.
        assertEquals(2, edit.getIntent().getIntExtra("type", 0));
        assertTrue(device.texts().contains("photo.jpg"));
        device.back();
        edit = open("Video", R.id.rv_allvideo);
        assertEquals(3, edit.getIntent().getIntExtra("type", 0));
        device.back();

        edit = open("GIF", R.id.rv_allgif);
        assertEquals(1, edit.getIntent().getIntExtra("type", 0));
        assertTrue(device.texts().contains("one.gif"));
        device.tap("Share");
        // The captured intent carries the actual send intent inside EXTRA_INTENT, and that inner
        // intent is what the checks below read.
        Intent send = device.otherIntents().get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/gif", send.getType());
        assertTrue(send.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getPath().endsWith("one.gif"));

        device.tap("Delete");
        // Delete removes the file at once and then returns to the list, whose GIF tab must become
        // empty.
        assertFalse(mGif.exists());
        device.waitForActivity(MyFileActivity.class);
        device.waitFor("the GIF gone from its tab", () -> device.lists().get("rv_allgif") == 0);
    }

    @Test
    public void aScannedGifShowsInOpenLists() {
        // Leaves My files for the start screen, so the GIF list is opened another way.
        device.back();
        device.tap("GIF to video");
        GifActivity gifs = device.waitForActivity(GifActivity.class);
        assertEquals(1, (int) device.lists().get("rv_allgif"));

        File copy = Media.gif(new File(device.storage(), "Download/two.gif"), "160x120", 10, "1");
        // Scans with the open list's activity as the context; the list must grow to two without
        // being reopened.
        MediaScannerConnection.scanFile(gifs, new String[]{copy.getPath()}, null, null);
        device.waitFor("the new GIF in the open list", () -> device.lists().get("rv_allgif") == 2);
    }
}
