package com.android.subaili.gifmaketool;

import static org.junit.Assert.assertEquals;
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
import java.util.Arrays;
import java.util.List;

import host.Device;

@RunWith(RobolectricTestRunner.class)
public class GifToPhotoTest {
    @Test
    public void pickedFramesAreSavedAndListed() {
        Device device = new Device();
        Media.gif(new File(device.storage(), "Download/count.gif"), "320x240", 10, "1");
        device.launch();
        device.tap("GIF to photos");
        device.waitForActivity(GifActivity.class);
        device.pick(device.view(R.id.rv_allgif), 0);
        GifToPhotoActivity activity = device.waitForActivity(GifToPhotoActivity.class);
        RecyclerView frames = device.view(R.id.rv_allphoto);
        device.waitFor("the frames", () -> frames.getAdapter().getItemCount() == 10);
        // In frame order: image1, image2, .. image10
        List<String> names = new ArrayList<>();
        for (String path : ReflectionHelpers.<List<String>>getField(activity, "mPhotoList")) {
            names.add(new File(path).getName());
        }
        assertEquals("image1.jpg", names.get(0));
        assertEquals("image2.jpg", names.get(1));
        assertEquals("image10.jpg", names.get(9));

        device.pick(frames, 1);
        device.pick(frames, 4);
        device.pick(frames, 8);
        device.pick(frames, 4);
        device.tap("Save");
        device.waitForActivity(MyFileActivity.class);

        String[] saved = new File(device.storage(), "DCIM/gifmaketool/gif").list();
        Arrays.sort(saved);
        assertEquals(List.of("image2.jpg", "image9.jpg"), Arrays.asList(saved));
        device.tap("Photo");
        device.waitFor("the saved frames in my photos", () -> device.lists().get("rv_allphoto") == 2);
        assertTrue(device.texts().contains("Photo"));
    }
}
