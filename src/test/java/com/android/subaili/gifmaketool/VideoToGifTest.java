/*
 * Drives the video-to-GIF flow through the user interface: the video list, the cut screen with its
 * range bar and thumbnail strip, the edit screen with its crop, quality and text panels, and the
 * share screen. Each test starts from two generated videos and the launched app. openCut reaches
 * the cut screen for the 6 s video, and makeGif returns the file whose path the share screen
 * receives. Results are checked by probing the output files for stream and format fields.
 */
package com.android.subaili.gifmaketool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.android.subaili.gifmaketool.activity.FileShareActivity;
import com.android.subaili.gifmaketool.activity.VideoActivity;
import com.android.subaili.gifmaketool.activity.VideoCutActivity;
import com.android.subaili.gifmaketool.activity.VideoEditActivity;
import com.android.subaili.gifmaketool.view.RangeSeekBar;
import com.android.subaili.gifmaketool.view.VideoCropView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import host.Device;

@RunWith(RobolectricTestRunner.class)
public class VideoToGifTest {
    /**
     * JUnit makes a new test instance for each test, so each test gets its own device.
     */
    private final Device device = new Device();

    @Before
    public void setUp() {
        // Both videos are written before launch so that the start screen's media scan finds them.
        Media.video(new File(device.storage(), "Movies/pattern.mp4"), 6);
        Media.video(new File(device.storage(), "DCIM/Camera/short.mp4"), 3);
        device.launch();
    }

    /** Start -> video entry -> the 6 s video -> cut screen; returns its range bar. */
    private RangeSeekBar openCut() {
        device.tap("Video to GIF");
        device.waitForActivity(VideoActivity.class);
        assertTrue(device.texts().containsAll(List.of("00:06", "00:03")));
        // The list order is not fixed, so the item is chosen by where the labels appear on screen:
        // if "00:06" comes before "00:03", the difference is negative and item 0 is picked,
        // otherwise item 1.
        device.pick(device.view(R.id.rv_allvideo), device.texts().indexOf("00:06") - device.texts().indexOf("00:03") < 0 ? 0 : 1);
        device.waitForActivity(VideoCutActivity.class);
        RecyclerView strip = device.view(R.id.rv_cutvideo);
        // The strip holds one thumbnail per second, so 6 items means the 6 s video has loaded
        // fully.
        device.waitFor("one thumbnail a second", () -> strip.getAdapter().getItemCount() == 6);
        return device.view(R.id.seekbar);
    }

    /**
     * Taps Next on the edit screen and returns the path the share screen was started with.
     */
    private File makeGif() {
        device.tap("Next");
        FileShareActivity share = device.waitForActivity(FileShareActivity.class);
        return new File(share.getIntent().getStringExtra("path"));
    }

    @Test
    public void wholeVideoBecomesGifAtStoredSizeAndRate() {
        RangeSeekBar range = openCut();
        // Untouched, the range spans the whole video, from 0 to 6 s.
        assertEquals(0, range.getSelectedMinValue());
        assertEquals(6, range.getSelectedMaxValue());
        device.tap("Next");
        device.waitForActivity(VideoEditActivity.class);

        File gif = makeGif();
        // The stored settings give 160x120 at 10 frames a second.
        assertEquals("160\n120\n10/1", Media.probe(gif, "stream=width,height,r_frame_rate"));
        assertEquals(6.0, Double.parseDouble(Media.probe(gif, "format=duration")), 0.3);
        assertTrue(device.texts().contains("160x120"));
        // The GIF is also copied, under the same name, into the public DCIM folder.
        assertTrue(new File(device.storage(), "DCIM/gifmaketool/gif/" + gif.getName()).exists());
    }

    @Test
    public void selectedRangeIsCutBeforeEditing() {
        RangeSeekBar range = openCut();
        // The track is split into six steps, one per second; with a width of 660 and padding of 30
        // on each side, step is 100, so the next drag moves the end thumb from x 630 to 430.
        float step = (range.getWidth() - range.getPaddingLeft() - range.getPaddingRight()) / 6f;
        float y = range.getHeight() / 2f;
        device.drag(range, range.getPaddingLeft() + 6 * step, y, range.getPaddingLeft() + 4 * step, y);
        // The start thumb moves from 0 to 1 s, leaving the range 1 to 4 s, which is 3 s long.
        device.drag(range, range.getPaddingLeft(), y, range.getPaddingLeft() + step, y);
        assertEquals(1, range.getSelectedMinValue());
        assertEquals(4, range.getSelectedMaxValue());

        device.tap("Next");
        VideoEditActivity edit = device.waitForActivity(VideoEditActivity.class);
        // The edit screen gets the already-cut file, so its duration shows the cut.
        File cut = new File(edit.getIntent().getStringExtra("path"));
        assertEquals(3.0, Double.parseDouble(Media.probe(cut, "format=duration")), 0.3);
    }

    @Test
    public void squareCanvasCropsTheGifToASquare() {
        openCut();
        device.tap("Next");
        device.waitForActivity(VideoEditActivity.class);
        device.tap("Crop");
        device.tap("1:1");
        device.tap("Complete");
        // Outside the frame the video is dimmed with the translucent colour
        ImageView overlay = device.view(R.id.iv_cropview);
        // Pixel (0,0) lies outside a centred square frame, so it must show the dimming colour.
        assertEquals(0x99000000, ((BitmapDrawable) overlay.getDrawable()).getBitmap().getPixel(0, 0));

        File gif = makeGif();
        String[] size = Media.probe(gif, "stream=width,height").split("\n");
        // The 4:3 video's full height, as a square at the stored 50 %
        assertEquals(120, Integer.parseInt(size[0]), 2);
        assertEquals(120, Integer.parseInt(size[1]), 2);

        // Back from the share screen, Next crops the video again, not the cropped one
        device.back();
        device.waitForActivity(VideoEditActivity.class);
        // makeGif taps Next again here, and both probes must match as raw strings.
        assertEquals(Media.probe(gif, "stream=width,height"), Media.probe(makeGif(), "stream=width,height"));
    }

    @Test
    public void squareFrameMovedPastABorderKeepsItsSize() {
        openCut();
        device.tap("Next");
        device.waitForActivity(VideoEditActivity.class);
        device.tap("Crop");
        device.tap("1:1");
        VideoCropView crop = device.view(R.id.iv_crop);
        int width = crop.getWidth();
        // The square of the video's height, in the middle, is moved past the right border
        device.drag(crop, width / 5f, width * 3 / 8f, width - 10, width * 3 / 8f);
        device.tap("Complete");

        File gif = makeGif();
        String[] size = Media.probe(gif, "stream=width,height").split("\n");
        // Still 120 square: the frame was stopped at the border, not shrunk.
        assertEquals(120, Integer.parseInt(size[0]), 2);
        assertEquals(120, Integer.parseInt(size[1]), 2);
    }

    @Test
    public void highQualityUsesAPaletteAndTheResolutionBarSetsTheSize() {
        openCut();
        device.tap("Next");
        VideoEditActivity edit = device.waitForActivity(VideoEditActivity.class);
        device.tap("Quality");
        device.tap(device.<RadioButton>view(R.id.rb_high_quality));
        // Progress 9 on the resolution bar gives 320x240.
        device.setProgress(device.<SeekBar>view(R.id.seekbar_quality), 9);
        device.tap("OK");

        File gif = makeGif();
        assertEquals("320\n240", Media.probe(gif, "stream=width,height"));
        // High quality leaves one palette image in the app's files folder, and its 16x16 size is
        // the palette grid.
        File[] palettes = edit.getExternalFilesDir("/gifmaketool/sticker").listFiles();
        assertEquals(1, palettes.length);
        assertEquals("16\n16", Media.probe(palettes[0], "stream=width,height"));
    }

    @Test
    public void aResolutionClosedWithoutOkIsNotUsed() {
        openCut();
        device.tap("Next");
        device.waitForActivity(VideoEditActivity.class);
        device.tap("Quality");
        device.setProgress(device.<SeekBar>view(R.id.seekbar_quality), 9);
        // Close drops the moved bar, so the stored 160x120 is kept.
        device.tap("Close");

        assertEquals("160\n120", Media.probe(makeGif(), "stream=width,height"));
    }

    @Test
    public void aCutThatFailsStaysOnTheCutScreen() {
        // A camera's video with PCM sound, which the cut cannot copy into an mp4
        Media.ffmpeg(new File(device.storage(), "Movies/pattern.mp4"), "-f", "lavfi", "-i",
                "color=c=gray:size=320x240:rate=25:duration=6", "-f", "lavfi", "-i", "sine=duration=6",
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "pcm_s16le", "-shortest", "-f", "mov");
        // The video is replaced before the list is opened, so the list shows the new 6 s file.
        RangeSeekBar range = openCut();
        float step = (range.getWidth() - range.getPaddingLeft() - range.getPaddingRight()) / 6f;
        float y = range.getHeight() / 2f;
        // Only the end thumb moves, to 4 s, so the range is no longer the whole video.
        device.drag(range, range.getPaddingLeft() + 6 * step, y, range.getPaddingLeft() + 4 * step, y);

        device.tap("Next");
        // The wait ends when the progress text goes, and settle then gives any late screen change
        // time to show before the top screen is checked.
        device.waitFor("the cut to end", () -> !device.texts().contains("Cutting\u2026"));
        device.settle(500);
        assertTrue(device.top() instanceof VideoCutActivity);
    }

    @Test
    public void aVideoGoneBeforeItIsTappedClosesItsCutScreen() {
        device.tap("Video to GIF");
        device.waitForActivity(VideoActivity.class);
        // The 3 s video is deleted after the list has loaded, so its entry is still there to tap.
        assertTrue(new File(device.storage(), "DCIM/Camera/short.mp4").delete());
        // The index test is reversed from openCut, so this picks the "00:03" item.
        device.pick(device.view(R.id.rv_allvideo), device.texts().indexOf("00:03") - device.texts().indexOf("00:06") < 0 ? 0 : 1);
        // The cut screen it opens closes again, with its dialog
        device.waitForActivity(VideoActivity.class);
    }

    @Test
    public void textStickerIsDrawnIntoTheGif() {
        openCut();
        device.tap("Next");
        device.waitForActivity(VideoEditActivity.class);
        device.tap("Text");
        // The pause lets the text panel come up before its field is looked up.
        device.settle(300);
        device.<EditText>view(R.id.et_sticker).setText("GIF");
        device.tap("Colour");
        device.settle(200);
        // Picks item 1 of the colour list, which the check below expects to be dark.
        device.pick(device.view(R.id.rv_sticker_color), 1);
        device.tap("Complete");

        File gif = makeGif();
        // The black text lies across the middle of the grey video
        File frame = Media.ffmpeg(new File(gif.getParent(), "frame.png"), "-i", gif.getPath(), "-frames:v", "1");
        Bitmap bitmap = BitmapFactory.decodeFile(frame.getPath());
        int dark = 0;
        // Scans the middle third of the middle row and counts dark pixels: (30,30,30) sums to 90
        // and counts, while (128,128,128) sums to 384 and does not.
        for (int x = bitmap.getWidth() / 3; x < bitmap.getWidth() * 2 / 3; x++) {
            int pixel = bitmap.getPixel(x, bitmap.getHeight() / 2);
            if (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) < 120) {
                dark++;
            }
        }
        // More than 3 dark pixels counts as drawn text, and the message gives the count on
        // failure.
        assertTrue("text pixels: " + dark, dark > 3);
    }
}
