/*
 * Exercises the photos-to-GIF picker. setUp writes four single-frame images, one of them marked
 * with a 90° EXIF turn, and opens the picker. pick and number find a photo by name in
 * UtilData.mAllPhotoList; its index there is used as the grid position, and its number field holds
 * the pick order, with 0 for unpicked. The cases cover the frame order in the GIF, renumbering
 * after a drop, picks made in the folder view, a photo ffmpeg cannot read, and Next with nothing
 * picked.
 */
package com.android.subaili.gifmaketool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.ExifInterface;
import android.media.MediaScannerConnection;

import androidx.recyclerview.widget.RecyclerView;

import com.android.subaili.gifmaketool.activity.FileShareActivity;
import com.android.subaili.gifmaketool.activity.PhotoActivity;
import com.android.subaili.gifmaketool.activity.VideoEditActivity;
import com.android.subaili.gifmaketool.model.AllPhotoModel;
import com.android.subaili.gifmaketool.utils.UtilData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import host.Device;

@RunWith(RobolectricTestRunner.class)
public class PhotoToGifTest {
    private final Device device = new Device();
    private RecyclerView mPhotos;
    private int mPhotoCount;

    @Before
    public void setUp() throws Exception {
        photo("DCIM/Camera/red.jpg", "red", "320x240");
        File green = photo("DCIM/Camera/green.jpg", "green", "320x240");
        // Green is marked as turned 90°, so its upright copy must be 240x320.
        ExifInterface exif = new ExifInterface(green.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        photo("Pictures/blue.png", "blue", "320x240");
        photo("yellow.bmp", "yellow", "200x200");
        device.launch();
        device.tap("Photos to GIF");
        device.waitForActivity(PhotoActivity.class);
        mPhotos = device.view(R.id.rv_allphoto);
        // All four photos are listed, and the counter shows none of 50 picked.
        assertEquals(4, mPhotos.getAdapter().getItemCount());
        assertTrue(device.texts().contains("(0/50)"));
    }

    /** Each photo is newer than the last, so the list (newest first) runs against the pick order. */
    private File photo(String path, String colour, String size) {
        File photo = Media.ffmpeg(new File(device.storage(), path), "-f", "lavfi", "-i", "color=c=" + colour + ":s=" + size,
                "-frames:v", "1");
        // Timestamps of 90, 80, 70 and 60 s before now for red, green, blue and yellow, so the
        // list runs yellow, blue, green, red.
        photo.setLastModified(System.currentTimeMillis() - 100_000 + 10_000 * ++mPhotoCount);
        return photo;
    }

    private void pick(String name) {
        // Linear search of the shared list, whose index is used as the grid position.
        for (int i = 0; i < UtilData.mAllPhotoList.size(); i++) {
            if (UtilData.mAllPhotoList.get(i).name.equals(name)) {
                device.pick(mPhotos, i);
                return;
            }
        }
        throw new AssertionError("no photo " + name);
    }

    private int number(String name) {
        for (AllPhotoModel photo : UtilData.mAllPhotoList) {
            if (photo.name.equals(name)) {
                // The pick position counts from 1 and is 0 when the photo is unpicked.
                return photo.number;
            }
        }
        throw new AssertionError("no photo " + name);
    }

    private List<Integer> numbers(String... names) {
        List<Integer> numbers = new ArrayList<>();
        for (String name : names) {
            numbers.add(number(name));
        }
        return numbers;
    }

    @Test
    public void pickedPhotosBecomeAGifInPickOrder() {
        pick("red.jpg");
        pick("blue.png");
        pick("green.jpg");
        device.tap("Next");
        VideoEditActivity edit = device.waitForActivity(VideoEditActivity.class);
        // Preview copies go to the app's external files folder; green, the third pick, is looked
        // up as image2.jpg.
        File preview = edit.getExternalFilesDir("/gifmaketool/preview");
        // The photo turned by its EXIF orientation is copied upright
        assertEquals("240\n320", Media.probe(new File(preview, "image2.jpg"), "stream=width,height"));

        device.tap("Next");
        FileShareActivity share = device.waitForActivity(FileShareActivity.class);
        File gif = new File(share.getIntent().getStringExtra("path"));
        // One pixel a frame: red, blue, green
        byte[] rgb = Media.bytes(List.of("ffmpeg", "-v", "error", "-i", gif.getPath(), "-vf", "scale=1:1",
                "-f", "rawvideo", "-pix_fmt", "rgb24", "-"));
        // Scaled to 1x1 rgb24, each frame is three bytes, so three frames give nine.
        assertEquals(3 * 3, rgb.length);
        StringBuilder strongest = new StringBuilder();
        for (int frame = 0; frame < 3; frame++) {
            int best = 0;
            for (int channel = 1; channel < 3; channel++) {
                // & 0xFF reads the byte as unsigned: a full channel is stored as byte -1 and must
                // count as 255.
                if ((rgb[frame * 3 + channel] & 0xFF) > (rgb[frame * 3 + best] & 0xFF)) {
                    best = channel;
                }
            }
            strongest.append("RGB".charAt(best));
        }
        // Red, blue, green is the pick order, not the list order.
        assertEquals("RBG", strongest.toString());
    }

    @Test
    public void picksAreNumberedInOrderAndRenumberedWhenOneIsDropped() {
        pick("red.jpg");
        pick("blue.png");
        pick("green.jpg");
        assertTrue(device.texts().contains("(3/50)"));
        // Dropping blue, the second pick, moves green from 3 down to 2.
        pick("blue.png");
        assertEquals(1, number("red.jpg"));
        assertEquals(0, number("blue.png"));
        assertEquals(2, number("green.jpg"));
        assertTrue(device.texts().contains("(2/50)"));

        device.tap("Folders");
        List<String> texts = device.texts();
        // Each folder with its photo count, and how many are picked there
        int camera = texts.indexOf("Camera");
        // Camera is followed by its pick count and its size; Other, with no picks, by its size
        // alone.
        assertEquals(List.of("Camera", "2", "2 items"), texts.subList(camera, camera + 3));
        int other = texts.indexOf("Other");
        assertEquals(List.of("Other", "1 items"), texts.subList(other, other + 2));
        device.tap("Camera");
        assertEquals(2, (int) device.lists().get("rv_folderphoto"));
        // The folder grid shows the pick numbers 1 and 2 of its two photos.
        assertTrue(device.texts().containsAll(List.of("1", "2")));
        device.back();
        assertTrue(device.texts().contains("Camera"));
    }

    @Test
    public void picksInAFolderKeepOneOrderWithTheOthers() {
        pick("blue.png");
        device.tap("Folders");
        device.tap("Camera");
        // The Camera folder shows green, then red
        RecyclerView camera = device.view(R.id.rv_folderphoto);
        // Red, then green: with blue already first, they become 2 and 3.
        device.pick(camera, 1);
        device.pick(camera, 0);
        assertEquals(List.of(1, 2, 3), numbers("blue.png", "red.jpg", "green.jpg"));
        device.tap("All");
        pick("yellow.bmp");
        device.tap("Folders");
        // Red dropped in its folder, then the tabs switched back and forth
        device.pick(camera, 1);
        device.tap("All");
        device.tap("Folders");
        device.tap("All");
        // Dropping red moves green and yellow down by one, and the tab switches must not change
        // that.
        assertEquals(List.of(1, 0, 2, 3), numbers("blue.png", "red.jpg", "green.jpg", "yellow.bmp"));
        // Green dropped in its folder and picked again there
        device.tap("Folders");
        device.pick(camera, 0);
        // Green goes to the end of the order as 3, behind yellow, which is now 2.
        device.pick(camera, 0);
        assertEquals(List.of(1, 0, 3, 2), numbers("blue.png", "red.jpg", "green.jpg", "yellow.bmp"));
        // With three picks, the counter reads 3 and the number 3 is shown.
        assertTrue(device.texts().containsAll(List.of("(3/50)", "3")));
    }

    @Test
    public void aPhotoFfmpegCannotReadClosesTheDialogAndStays() {
        // PNG data under a .jpg name
        File shot = Media.ffmpeg(new File(device.storage(), "Download/shot.jpg"), "-f", "lavfi", "-i",
                "color=c=red:s=320x240", "-frames:v", "1", "-c:v", "png");
        // Scanned through the open picker, so it is listed as a fifth photo.
        MediaScannerConnection.scanFile(device.top(), new String[]{shot.getPath()}, null, null);
        device.waitFor("the new photo listed", () -> mPhotos.getAdapter().getItemCount() == 5);
        pick("shot.jpg");
        device.tap("Next");
        // Once the extraction text is gone, the picker must still be on top.
        device.waitFor("the dialog closed", () -> !device.texts().contains("Extracting…"));
        assertTrue(device.top() instanceof PhotoActivity);
    }

    @Test
    public void nextWithNothingPickedStays() {
        device.tap("Next");
        // Gives any late screen change time to show before the check that nothing started.
        device.settle(500);
        assertTrue(device.top() instanceof PhotoActivity);
        assertFalse(device.texts().contains("Extracting…"));
    }
}
