/*
 * Runs ffprobe once per path, modification time and length, and caches the parsed width, height,
 * rotation as 0 to 359 clockwise degrees, duration rounded to milliseconds and bit rate. frame()
 * caps the requested time at 0.1 s before the end and asks ffmpeg for one PNG frame. If either
 * tool cannot be started, an IllegalStateException is thrown.
 */
package host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Host stand-in helper: what Android's media framework reads from a video file (size, rotation,
 * duration, bit rate) and its frames, asked of the machine's ffprobe and ffmpeg.
 */
public final class Ffprobe {
    private static final Map<String, Map<String, String>> CACHE = new ConcurrentHashMap<>();

    private Ffprobe() {
    }

    /** Keys: width, height, rotation (degrees clockwise), duration (ms), bitrate (bits/s). */
    public static Map<String, String> probe(String path) {
        File file = new File(path);
        String key = path + ":" + file.lastModified() + ":" + file.length();
        return CACHE.computeIfAbsent(key, k -> {
            Map<String, String> info = new HashMap<>();
            String out = new String(run("ffprobe", "-v", "error", "-select_streams", "v:0",
                    "-show_entries", "stream=width,height:stream_tags=rotate:stream_side_data=rotation"
                            + ":format=duration,bit_rate",
                    "-of", "default=noprint_wrappers=1", path));
            Map<String, String> raw = new HashMap<>();
            for (String line : out.split("\n")) {
                int eq = line.indexOf('=');
                if (eq > 0) {
                    raw.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
            if (raw.containsKey("width")) {
                info.put("width", raw.get("width"));
                info.put("height", raw.get("height"));
            }
            int rotation = 0;
            if (raw.containsKey("TAG:rotate")) {
                rotation = Integer.parseInt(raw.get("TAG:rotate"));
            } else if (raw.containsKey("rotation")) {
                // A display matrix turns counter-clockwise
                rotation = -(int) Double.parseDouble(raw.get("rotation"));
            }
            info.put("rotation", String.valueOf(((rotation % 360) + 360) % 360));
            if (isNumber(raw.get("duration"))) {
                info.put("duration", String.valueOf(Math.round(Double.parseDouble(raw.get("duration")) * 1000)));
            }
            if (isNumber(raw.get("bit_rate"))) {
                info.put("bitrate", raw.get("bit_rate"));
            }
            return info;
        });
    }

    /** The frame nearest timeUs as PNG bytes; the last frame for a time at or past the end. */
    public static byte[] frame(String path, long timeUs) {
        String duration = probe(path).get("duration");
        double seconds = Math.max(0, timeUs) / 1e6;
        if (duration != null) {
            seconds = Math.min(seconds, Math.max(0, Long.parseLong(duration) / 1000.0 - 0.1));
        }
        return run("ffmpeg", "-v", "error", "-ss", String.format(java.util.Locale.ROOT, "%.3f", seconds),
                "-i", path, "-frames:v", "1", "-f", "image2pipe", "-vcodec", "png", "-");
    }

    private static boolean isNumber(String value) {
        return value != null && value.matches("[0-9.]+");
    }

    private static byte[] run(String... cmd) {
        try {
            Process process = new ProcessBuilder(cmd)
                    .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")))
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                in.transferTo(out);
            }
            process.waitFor();
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException("cannot run " + cmd[0], e);
        }
    }
}
