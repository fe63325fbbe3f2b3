package host;

import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.widget.VideoView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Lets the real VideoView run on its media player (Robolectric's own shadow only records calls).
 * Its surface takes the size the view asks for, as a display's does, so the view is laid out in
 * the video's shape.
 */
@Implements(VideoView.class)
public class ShadowRealVideoView extends ShadowSurfaceView {
    @RealObject
    private VideoView mRealView;

    private final FakeSurfaceHolder mHolder = new FakeSurfaceHolder() {
        @Override
        public void setFixedSize(int width, int height) {
            emitSurfaceChanged(PixelFormat.OPAQUE, width, height);
            mRealView.requestLayout();
        }
    };

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return mHolder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return mHolder;
    }
}
