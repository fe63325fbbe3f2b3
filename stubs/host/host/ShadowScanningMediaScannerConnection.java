package host;

import android.content.Context;
import android.media.MediaScannerConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for the media scanner: each path is added to the media store (MediaStoreProvider
 * lists what lies on storage and notifies the store's observers), then reported with its content
 * Uri on a scanner thread.
 */
@Implements(MediaScannerConnection.class)
public class ShadowScanningMediaScannerConnection {
    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        Context app = context.getApplicationContext();
        new Thread(() -> {
            for (String path : paths) {
                android.net.Uri uri = MediaStoreProvider.scanned(app, path);
                if (callback != null) {
                    callback.onScanCompleted(path, uri);
                }
            }
        }, "media-scanner").start();
    }
}
