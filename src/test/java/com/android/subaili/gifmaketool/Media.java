package com.android.subaili.gifmaketool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Test media made with ffmpeg, and what ffprobe reads from an output. */
final class Media {
    private Media() {
    }

    /** Runs ffmpeg (quiet, overwriting) with the arguments and returns the output file. */
    static File ffmpeg(File out, String... args) {
        out.getParentFile().mkdirs();
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y"));
        cmd.addAll(Arrays.asList(args));
        cmd.add(out.getAbsolutePath());
        run(cmd);
        return out;
    }

    /** A grey video of seconds at 320x240 and 25 fps, one key frame a second, with a tone. */
    static File video(File out, int seconds) {
        return ffmpeg(out, "-f", "lavfi", "-i", "color=c=gray:size=320x240:rate=25:duration=" + seconds,
                "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds,
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-g", "25", "-c:a", "aac", "-shortest");
    }

    /** A GIF of the given size, rate and length. */
    static File gif(File out, String size, int rate, String seconds) {
        return ffmpeg(out, "-f", "lavfi", "-i", "testsrc=size=" + size + ":rate=" + rate, "-t", seconds);
    }

    /** ffprobe's value of an entry (for example stream=width) of the first video stream. */
    static String probe(File file, String entry) {
        return run(Arrays.asList("ffprobe", "-v", "error", "-select_streams", "v:0", "-count_frames",
                "-show_entries", entry, "-of", "default=noprint_wrappers=1:nokey=1", file.getAbsolutePath())).trim();
    }

    static String run(List<String> cmd) {
        return new String(bytes(cmd));
    }

    /** What the command writes (standard output and error), failing where it fails. */
    static byte[] bytes(List<String> cmd) {
        try {
            Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                in.transferTo(out);
            }
            if (process.waitFor() != 0) {
                throw new AssertionError(cmd + " failed: " + out);
            }
            return out.toByteArray();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
