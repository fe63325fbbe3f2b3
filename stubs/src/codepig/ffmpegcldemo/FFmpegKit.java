package codepig.ffmpegcldemo;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

/**
 * Stand-in for the ffmpeg command-line library the app was built with, which no registry serves.
 * It runs the machine's ffmpeg program with the given arguments (the leading "ffmpeg" names the
 * program) and no standard input, on the calling thread: onStart, then onEnd with the exit code.
 */
public class FFmpegKit {
    private static final String TAG = "FFmpegKit";

    public interface KitInterface {
        void onStart();

        void onProgress(int progress);

        void onEnd(int result);
    }

    public static void execute(String[] cmd, KitInterface kitInterface) {
        kitInterface.onStart();
        int result;
        try {
            Process process = new ProcessBuilder(cmd)
                    .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")))
                    .redirectErrorStream(true)
                    .start();
            ByteArrayOutputStream log = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                in.transferTo(log);
            }
            result = process.waitFor();
            if (result != 0) {
                Log.w(TAG, String.join(" ", cmd) + " exited with " + result + "\n" + log);
            }
        } catch (Exception e) {
            Log.w(TAG, "cannot run " + cmd[0], e);
            result = -1;
        }
        kitInterface.onEnd(result);
    }
}
