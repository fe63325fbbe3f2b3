package host;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host stand-in for video playback: Robolectric's media player (nothing is rendered), here playing
 * a file for its real duration and reporting its real size, so that a VideoView takes the video's
 * shape as on a device.
 */
@Implements(MediaPlayer.class)
public class ShadowSizedMediaPlayer extends ShadowMediaPlayer {
    /** Lets every media player play the file it is given. */
    public static void install() {
        setMediaInfoProvider(source -> new MediaInfo(
                Integer.parseInt(Ffprobe.probe(path(source)).getOrDefault("duration", "1000")), 0));
    }

    private static String path(DataSource source) {
        String path = ReflectionHelpers.getField(source, "dataSource");
        return path.startsWith("file://") ? path.substring("file://".length()) : path;
    }

    @Implementation
    @Override
    protected int getVideoWidth() {
        return getDataSource() == null ? 0 : Integer.parseInt(Ffprobe.probe(path(getDataSource())).getOrDefault("width", "0"));
    }

    @Implementation
    @Override
    protected int getVideoHeight() {
        return getDataSource() == null ? 0 : Integer.parseInt(Ffprobe.probe(path(getDataSource())).getOrDefault("height", "0"));
    }
}
