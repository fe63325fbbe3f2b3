/*
 * Covers the GIF-to-photos screen. Frames are listed as imageN files in frame order, taps toggle
 * picks, and Save copies the picked frames into DCIM/gifmaketool/gif under a millisecond prefix.
 * openFrames opens a GIF from the list and waits for all its frames. savedFrames strips the
 * prefixes so that the results of separate runs can be compared.
 */
package com.android.subaili.gifmaketool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.android.subaili.gifmaketool.activity.GifActivity;
import com.android.subaili.gifmaketool.activity.GifToPhotoActivity;
import com.android.subaili.gifmaketool.activity.MyFileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import host.Device;

@RunWith(RobolectricTestRunner.class)
public class GifToPhotoTest {
    @Test
    public void pickedFramesAreSavedAndListed() {
        Device device = new Device();
        // 10 fps for 1 s gives ten frames, image1 to image10.
        Media.gif(new File(device.storage(), "Download/count.gif"), "320x240", 10, "1");
        device.launch();
        device.tap("GIF to photos");
        device.waitForActivity(GifActivity.class);
        RecyclerView frames = openFrames(device, 0, 10);
        GifToPhotoActivity activity = device.waitForActivity(GifToPhotoActivity.class);
        // In frame order: image1, image2, .. image10
        List<String> names = new ArrayList<>();
        // Reads the screen's private frame list by reflection.
        for (String path : ReflectionHelpers.<List<String>>getField(activity, "mPhotoList")) {
            names.add(new File(path).getName());
        }
        // image10 comes last, so the list is in numeric frame order; string order would put it
        // second.
        assertEquals("image1.jpg", names.get(0));
        assertEquals("image2.jpg", names.get(1));
        assertEquals("image10.jpg", names.get(9));

        // Frame 4 is picked and then dropped, leaving positions 1 and 8, which are saved as image2
        // and image9 because the names count from 1.
        device.pick(frames, 1);
        device.pick(frames, 4);
        device.pick(frames, 8);
        device.pick(frames, 4);
        device.tap("Save");
        device.waitForActivity(MyFileActivity.class);

        assertEquals(List.of("image2.jpg", "image9.jpg"), savedFrames(device));
        device.tap("Photo");
        // The photo tab of My files is expected to list just the two saved frames.
        device.waitFor("the saved frames in my photos", () -> device.lists().get("rv_allphoto") == 2);
        assertTrue(device.texts().contains("Photo"));
    }

    @Test
    public void picksStayWithTheirFramesWhenTheGridScrolls() {
        Device device = new Device();
        // 10 fps for 6 s gives sixty frames, more than fit on the screen.
        Media.gif(new File(device.storage(), "Download/long.gif"), "320x240", 10, "6");
        device.launch();
        device.tap("GIF to photos");
        device.waitForActivity(GifActivity.class);
        RecyclerView frames = openFrames(device, 0, 60);
        // Frames further down take the views of the rows scrolled away; the first is unpicked last
        for (int frame : new int[]{0, 20, 40, 59, 0}) {
            device.pick(frames, frame);
        }
        device.tap("Save");
        device.waitForActivity(MyFileActivity.class);
        // Positions 20, 40 and 59 map to image21, image41 and image60; frame 0 was picked and then
        // dropped.
        assertEquals(List.of("image21.jpg", "image41.jpg", "image60.jpg"), savedFrames(device));
    }

    @Test
    public void savingNothingStaysAndSavesFromTwoGifsAreAllKept() {
        Device device = new Device();
        Media.gif(new File(device.storage(), "Download/a.gif"), "160x120", 10, "1");
        Media.gif(new File(device.storage(), "Download/b.gif"), "160x120", 10, "1");
        device.launch();
        device.tap("GIF to photos");
        device.waitForActivity(GifActivity.class);
        for (int gif = 0; gif < 2; gif++) {
            RecyclerView frames = openFrames(device, gif, 10);
            // Nothing picked yet: saving does nothing
            device.tap("Save");
            assertFalse(device.texts().contains("Saving…"));
            device.pick(frames, 1);
            device.tap("Save");
            device.waitForActivity(MyFileActivity.class);
            // Back to the GIF list, so the next pass opens b.gif at position 1.
            device.back();
            device.waitForActivity(GifActivity.class);
        }
        // Both saves produce image2.jpg apart from the prefix, so two files here show that the
        // second save did not replace the first.
        assertEquals(2, new File(device.storage(), "DCIM/gifmaketool/gif").list().length);
        assertEquals(List.of("image2.jpg", "image2.jpg"), savedFrames(device));
    }

    /** On the GIF list: opens the GIF at position gif and waits for its count frames. */
    private static RecyclerView openFrames(Device device, int gif, int count) {
        device.pick(device.view(R.id.rv_allgif), gif);
        device.waitForActivity(GifToPhotoActivity.class);
        RecyclerView frames = device.view(R.id.rv_allphoto);
        // The adapter's count reaching the expected number marks the frames as ready.
        device.waitFor("the frames", () -> frames.getAdapter().getItemCount() == count);
        return frames;
    }

    /** The saved frames' names, sorted, without their save's millisecond (1700000000000_image2.jpg is image2.jpg). */
    private static List<String> savedFrames(Device device) {
        List<String> names = new ArrayList<>();
        for (String name : new File(device.storage(), "DCIM/gifmaketool/gif").list()) {
            // Any other name fails, with the name as the message.
            assertTrue(name, name.matches("\\d+_image\\d+\\.jpg"));
            names.add(name.substring(name.indexOf('_') + 1));
        }
        // File.list gives no set order, so sorting keeps the comparison stable.
        Collections.sort(names);
        return names;
    }
}
