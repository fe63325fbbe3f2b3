package com.android.subaili.gifmaketool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.android.subaili.gifmaketool.activity.MainActivity;
import com.android.subaili.gifmaketool.service.MediaStoreUpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import host.Device;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherShowsEntriesAndScansTheMediaStore() {
        Device device = new Device();
        assertTrue(device.launch() instanceof MainActivity);
        assertTrue(device.texts().containsAll(java.util.List.of("Video to GIF", "Photos to GIF",
                "GIF to video", "GIF to photos", "Compress GIF", "My files")));
        assertTrue(device.service(MediaStoreUpdateService.class) != null);
    }
}
