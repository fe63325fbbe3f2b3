package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * Host stand-in for an Android device running the app under Robolectric: a media store over its
 * external storage, storage permission granted, and videos that play. It starts the app from its
 * launcher; creates each service the app starts (with its intent) and each activity (with its
 * intent, on top of the last), and closes finished ones; gives video views their surfaces and
 * draws the windows that changed; keeps the main looper and its clock going until a condition
 * holds, while background threads, ffmpeg and Glide work; and taps, picks list items, sets seek
 * bars and presses back as a user would.
 */
public class Device {
    private static final long TIMEOUT_MS = 120_000;

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> mActivities = new ArrayList<>();
    private final Map<ComponentName, ServiceController<? extends Service>> mServices = new HashMap<>();
    private final List<Intent> mOtherIntents = new ArrayList<>();
    private final List<Intent> mServiceIntents = new ArrayList<>();
    private final AtomicInteger mScans = new AtomicInteger();
    private final Set<View> mSurfaces = Collections.newSetFromMap(new WeakHashMap<>());
    private int mStartId;
    private Bitmap mFrame;

    public Device() {
        Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
        // DCIM and the other public folders lie on the external storage, as on a device
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowSizedMediaPlayer.install();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.subaili.action.ALL_GIF_UPDATE");
        filter.addAction("android.intent.subaili.action.ALL_PHOTO_UPDATE");
        filter.addAction("android.intent.subaili.action.ALL_VIDEO_UPDATE");
        mApp.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mScans.incrementAndGet();
            }
        }, filter);
    }

    public File storage() {
        return Environment.getExternalStorageDirectory();
    }

    /** Copies a folder of media onto the device's external storage, keeping its name. */
    public File copyMedia(File folder) throws IOException {
        Path target = storage().toPath().resolve(folder.getName());
        try (Stream<Path> paths = Files.walk(folder.toPath())) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path out = target.resolve(folder.toPath().relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(out);
                } else {
                    Files.copy(path, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return target.toFile();
    }

    /** Starts the app from its launcher and waits for the media scan it asks for. */
    public Activity launch() {
        int scans = mScans.get();
        mApp.startActivity(mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName()));
        waitFor("the start screen's media scan", () -> mScans.get() >= scans + 3);
        return top();
    }

    public Activity top() {
        return mActivities.isEmpty() ? null : mActivities.get(mActivities.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T waitForActivity(Class<T> type) {
        waitFor(type.getSimpleName() + " on top", () -> type.isInstance(top()));
        return (T) top();
    }

    /** Intents the app sent to other apps (sharing). */
    public List<Intent> otherIntents() {
        return mOtherIntents;
    }

    /** Intents the app started its services with. */
    public List<Intent> serviceIntents() {
        return mServiceIntents;
    }

    /** Runs the device until the condition holds. */
    public void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        for (step(); !condition.getAsBoolean(); step()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(10);
        }
    }

    /** Runs the device for a while, so that pending work (Glide, playback) shows. */
    public void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
            sleep(10);
        }
    }

    /** One turn: the main looper and its clock move on, started components come up. */
    private void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        for (Intent intent; (intent = shadowOf(mApp).getNextStartedService()) != null; ) {
            startService(intent);
        }
        for (Intent intent; (intent = shadowOf(mApp).getNextStartedActivity()) != null; ) {
            startActivity(intent);
        }
        createSurfaces();
        drawWindows();
        for (int i = mActivities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = mActivities.get(i);
            if (controller.get().isFinishing()) {
                boolean wasTop = i == mActivities.size() - 1;
                mActivities.remove(i);
                if (wasTop) {
                    controller.pause();
                }
                controller.stop().destroy();
                if (wasTop && !mActivities.isEmpty()) {
                    mActivities.get(mActivities.size() - 1).restart().resume().visible();
                }
            }
        }
    }

    /** Draws the windows that changed, as the display does each frame. */
    private void drawWindows() {
        for (View root : rootViews()) {
            if (root.isDirty() && root.getWidth() > 0 && root.getHeight() > 0) {
                if (mFrame == null || mFrame.getWidth() < root.getWidth() || mFrame.getHeight() < root.getHeight()) {
                    mFrame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                }
                root.draw(new Canvas(mFrame));
            }
        }
    }

    /** Gives each shown SurfaceView (a VideoView) its surface, once, as the display does. */
    private void createSurfaces() {
        for (View root : rootViews()) {
            for (View view : descendants(root)) {
                if (view instanceof SurfaceView && view.isShown() && mSurfaces.add(view)) {
                    ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
                    for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                        callback.surfaceCreated(holder);
                    }
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        mServiceIntents.add(intent);
        ComponentName component = intent.getComponent();
        ServiceController<? extends Service> controller = mServices.get(component);
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(component.getClassName()), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            mServices.put(component, controller);
        }
        controller.withIntent(intent).startCommand(0, ++mStartId);
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(mApp.getPackageName())) {
            mOtherIntents.add(intent);
            return;
        }
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        ActivityController<? extends Activity> previous = mActivities.isEmpty() ? null : mActivities.get(mActivities.size() - 1);
        if (previous != null) {
            previous.pause();
        }
        mActivities.add(Robolectric.buildActivity(type, intent).setup());
        if (previous != null) {
            previous.stop();
        }
    }

    /** Taps the middle of a view the user can see, as a finger does: its window hands the tap to the view there that takes it. */
    public void tap(View view) {
        if (!view.isShown() || !view.isEnabled()) {
            throw new AssertionError("cannot tap " + describe(view) + ": not shown or not enabled");
        }
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(view.getRootView(), down, MotionEvent.ACTION_DOWN, x, y);
        touch(view.getRootView(), down, MotionEvent.ACTION_UP, x, y);
        step();
    }

    /** Taps the shown view whose text is the given one, in the front-most window that has it. */
    public void tap(String text) {
        tap(find(text));
    }

    public View find(String text) {
        List<View> roots = rootViews();
        for (int i = roots.size() - 1; i >= 0; i--) {
            for (View view : descendants(roots.get(i))) {
                if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
                    return view;
                }
            }
        }
        throw new AssertionError("no shown view reads \"" + text + "\"; shown: " + texts());
    }

    /** Finds a shown view by id in the front-most window that has it. */
    @SuppressWarnings("unchecked")
    public <T extends View> T view(int id) {
        List<View> roots = rootViews();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View view = roots.get(i).findViewById(id);
            if (view != null && view.isShown()) {
                return (T) view;
            }
        }
        throw new AssertionError("no shown view " + mApp.getResources().getResourceEntryName(id));
    }

    /** Taps the item at position of a list, on the part of it that takes taps. */
    public void pick(RecyclerView list, int position) {
        list.scrollToPosition(position);
        waitFor("item " + position + " of the list", () -> list.findViewHolderForAdapterPosition(position) != null);
        View item = list.findViewHolderForAdapterPosition(position).itemView;
        for (View view : descendants(item)) {
            if (view.hasOnClickListeners()) {
                tap(view);
                return;
            }
        }
        throw new AssertionError("item " + position + " takes no taps");
    }

    public void setProgress(SeekBar seekBar, int progress) {
        if (!seekBar.isShown()) {
            throw new AssertionError("cannot move a seek bar that is not shown");
        }
        seekBar.setProgress(progress);
        step();
    }

    /** A finger put down at (x1, y1) of the view, moved to (x2, y2) and lifted. */
    public void drag(View view, float x1, float y1, float x2, float y2) {
        long down = SystemClock.uptimeMillis();
        touch(view, down, MotionEvent.ACTION_DOWN, x1, y1);
        for (int i = 1; i <= 10; i++) {
            touch(view, down, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
        }
        touch(view, down, MotionEvent.ACTION_UP, x2, y2);
        step();
    }

    private void touch(View view, long downTime, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    public void back() {
        Activity activity = top();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        step();
    }

    /** The texts the user sees, front-most window last. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View root : rootViews()) {
            for (View view : descendants(root)) {
                if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
                    texts.add(((TextView) view).getText().toString());
                }
            }
        }
        return texts;
    }

    /** Item counts of the shown lists, by id. */
    public Map<String, Integer> lists() {
        Map<String, Integer> lists = new HashMap<>();
        for (View root : rootViews()) {
            for (View view : descendants(root)) {
                if (view instanceof RecyclerView && view.isShown() && view.getId() != View.NO_ID) {
                    RecyclerView list = (RecyclerView) view;
                    lists.put(mApp.getResources().getResourceEntryName(list.getId()),
                            list.getAdapter() == null ? 0 : list.getAdapter().getItemCount());
                }
            }
        }
        return lists;
    }

    /** Saves what the screen shows as a PNG: each window drawn on its own, then laid over the last. */
    public void screenshot(File file) throws IOException {
        View decor = top().getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        canvas.drawColor(Color.BLACK);
        Rect frame = new Rect();
        for (View root : rootViews()) {
            if (root.getWidth() == 0 || root.getHeight() == 0) {
                continue;
            }
            Bitmap window = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(window));
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
            Gravity.apply(params.gravity == Gravity.NO_GRAVITY ? Gravity.TOP | Gravity.START : params.gravity,
                    root.getWidth(), root.getHeight(), new Rect(0, 0, screen.getWidth(), screen.getHeight()),
                    params.x, params.y, frame);
            canvas.drawBitmap(window, frame.left, frame.top, null);
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @SuppressWarnings("unchecked")
    private List<View> rootViews() {
        try {
            Field views = WindowManagerGlobal.class.getDeclaredField("mViews");
            views.setAccessible(true);
            List<View> roots = new ArrayList<>((List<View>) views.get(WindowManagerGlobal.getInstance()));
            // The top activity's window and the dialogs and popups opened over it; the windows of
            // the activities under it are covered
            int top = top() == null ? -1 : roots.indexOf(top().getWindow().getDecorView());
            return roots.subList(Math.max(0, top), roots.size());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static List<View> descendants(View root) {
        List<View> views = new ArrayList<>();
        views.add(root);
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) views.get(i);
                for (int j = 0; j < group.getChildCount(); j++) {
                    views.add(group.getChildAt(j));
                }
            }
        }
        return views;
    }

    private String describe(View view) {
        return view instanceof TextView ? "\"" + ((TextView) view).getText() + "\"" : view.toString();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
