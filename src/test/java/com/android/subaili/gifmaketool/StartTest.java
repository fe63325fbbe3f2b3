/*
 * Checks under Robolectric that launching the app shows the main activity with all six entry
 * labels and that launching starts the media store service with a mediastore_action extra of 1.
 */
package com.android.subaili.gifmaketool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.android.subaili.gifmaketool.activity.MainActivity;
import com.android.subaili.gifmaketool.service.MediaStoreUpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import host.Device;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherShowsEntriesAndScansTheMediaStore() {
        Device device = new Device();
        // launch() returns only once three update broadcasts have arrived since the call, so the
        // start screen has finished its scan before anything is checked.
        assertTrue(device.launch() instanceof MainActivity);
        assertTrue(device.texts().containsAll(List.of("Video to GIF", "Photos to GIF", "GIF to video",
                "GIF to photos", "Compress GIF", "My files")));
        Intent scan = device.serviceIntents().get(0);
        assertEquals(MediaStoreUpdateService.class.getName(), scan.getComponent().getClassName());
        // The default of 0 makes a missing extra fail the check.
        assertEquals(1, scan.getIntExtra("mediastore_action", 0));
    }
}
