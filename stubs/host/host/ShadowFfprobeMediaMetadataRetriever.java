/*
 * Metadata comes from Ffprobe's cache and frames from one ffmpeg call. The frame option,
 * descriptor offset and length, and bitmap parameters are ignored, unlike the real class, which
 * honours them.
 */
package host;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * Host stand-in for Android's MediaMetadataRetriever, which reads nothing from a real file under
 * Robolectric: metadata and frames come from ffprobe and ffmpeg.
 */
@Implements(MediaMetadataRetriever.class)
public class ShadowFfprobeMediaMetadataRetriever {
    private String mPath;

    @Implementation
    protected void setDataSource(String path) {
        if (!Files.isRegularFile(Path.of(path))) {
            throw new IllegalArgumentException("no file " + path);
        }
        mPath = path;
    }

    /** Glide hands in a file descriptor; /proc names its file. */
    @Implementation
    protected void setDataSource(FileDescriptor fd, long offset, long length) {
        try {
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            setDataSource(Files.readSymbolicLink(Path.of("/proc/self/fd/" + field.getInt(fd))).toString());
        } catch (ReflectiveOperationException | java.io.IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Implementation
    protected String extractMetadata(int keyCode) {
        Map<String, String> info = Ffprobe.probe(mPath);
        switch (keyCode) {
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
                return info.get("width");
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
                return info.get("height");
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION:
                return info.get("rotation");
            case MediaMetadataRetriever.METADATA_KEY_DURATION:
                return info.get("duration");
            case MediaMetadataRetriever.METADATA_KEY_BITRATE:
                return info.get("bitrate");
            default:
                return null;
        }
    }

    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        byte[] png = Ffprobe.frame(mPath, timeUs);
        return png.length == 0 ? null : BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option, MediaMetadataRetriever.BitmapParams params) {
        return getFrameAtTime(timeUs, option);
    }

    @Implementation
    protected Bitmap getFrameAtTime() {
        return getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
    }

    @Implementation
    protected void release() {
    }
}
