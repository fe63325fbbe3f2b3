/*
 * Turns a folder of Android library archives into plain class folders plus one aapt run. main
 * walks the main archives first: unzip unpacks each one, extractClasses copies its classes, and a
 * non-empty res folder is patched by fixIds and recorded together with its manifest package. It
 * then walks the test archives, skipping names already seen. The recorded folders and packages
 * feed the single aapt command at the end, so both loops must finish before that command is built.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step (run by exec-maven-plugin): Maven resolves AARs but puts none on a class path.
 * Unpacks each AAR copied to target/aar/main (classes into target/classes, resources for aapt) and
 * target/aar/test (classes into target/test-classes), then runs Debian's aapt to make R and the
 * resource package Robolectric reads (target/resources.ap_).
 * Arguments: project dir, build dir, framework-res.apk.
 */
public class PrepareAndroid {
    /**
     * Captures the value of the first package="..." found in the raw manifest text; for a manifest
     * root with package="a.b", group 1 is a.b.
     */
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]);
        Path target = Path.of(args[1]);
        Path unpacked = target.resolve("aar-unpacked");
        List<String> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        // Names of the main archives, so the test loop skips an archive that is also a main
        // dependency; its classes then land only in target/classes.
        List<String> mainAars = new ArrayList<>();

        for (File aar : aars(target.resolve("aar/main"))) {
            mainAars.add(aar.getName());
            Path dir = unpacked.resolve(aar.getName());
            unzip(aar.toPath(), dir);
            extractClasses(dir, target.resolve("classes"));
            Path res = dir.resolve("res");
            // Only a res folder with at least one entry goes to aapt and adds a package; an
            // archive without resources still has its classes extracted above.
            if (Files.isDirectory(res) && Files.list(res).findAny().isPresent()) {
                fixIds(res);
                resDirs.add(res.toString());
                Matcher m = PACKAGE.matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                if (m.find()) {
                    // With no package attribute the folder is still an -S input but adds no name
                    // to --extra-packages.
                    packages.add(m.group(1));
                }
            }
        }
        for (File aar : aars(target.resolve("aar/test"))) {
            if (!mainAars.contains(aar.getName())) {
                Path dir = unpacked.resolve(aar.getName());
                unzip(aar.toPath(), dir);
                extractClasses(dir, target.resolve("test-classes"));
            }
        }

        Path rDir = target.resolve("generated-sources/r");
        Files.createDirectories(rDir);
        // -f overwrites existing output, -m creates package folders under -J, and
        // --auto-add-overlay lets the later -S folders add resources that earlier ones lack.
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", args[2],
                "-S", base.resolve("src/main/res").toString()));
        for (String res : resDirs) {
            cmd.add("-S");
            cmd.add(res);
        }
        // Packages are joined by colons, so a.b and c.d become a.b:c.d.
        cmd.addAll(Arrays.asList("--extra-packages", String.join(":", packages),
                "-J", rDir.toString(), "-F", target.resolve("resources.ap_").toString()));
        // inheritIO sends aapt's output to the build console; a non-zero exit code stops the build
        // with an exception.
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }
    }

    /**
     * Sorting makes the unpacking order and the order of the -S folders the same on every run; a
     * missing folder makes listFiles return null, which becomes an empty array.
     */
    private static File[] aars(Path dir) {
        File[] files = dir.toFile().listFiles((d, name) -> name.endsWith(".aar"));
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    private static void unzip(Path zip, Path dir) throws IOException {
        try (ZipFile file = new ZipFile(zip.toFile())) {
            for (ZipEntry entry : file.stream().toList()) {
                // Existing files are overwritten, so unpacking over a folder left by an earlier
                // run replaces those files.
                Path out = dir.resolve(entry.getName()).normalize();
                if (entry.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    // Parents are created for every file, because an archive need not list
                    // directory entries before their files.
                    Files.createDirectories(out.getParent());
                    try (InputStream in = file.getInputStream(entry)) {
                        Files.copy(in, out, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }

    /** Copies the classes of classes.jar and libs/*.jar into a class folder. */
    private static void extractClasses(Path aarDir, Path classes) throws IOException {
        // classes.jar is tried first, then each jar in libs; a missing classes.jar is skipped in
        // the loop below.
        List<Path> jars = new ArrayList<>();
        jars.add(aarDir.resolve("classes.jar"));
        Path libs = aarDir.resolve("libs");
        if (Files.isDirectory(libs)) {
            Files.list(libs).filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
        }
        for (Path jar : jars) {
            if (!Files.exists(jar)) {
                continue;
            }
            try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
                // Only .class entries are copied, so META-INF and other resources stay out of the
                // class folder; a class present in two jars ends up as the later jar's copy.
                for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                    if (entry.isDirectory() || !entry.getName().endsWith(".class")) {
                        continue;
                    }
                    Path out = classes.resolve(entry.getName()).normalize();
                    Files.createDirectories(out.getParent());
                    Files.copy(in, out, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** aapt 1 rejects the short form <id name="x"/>; rewrites it as <item type="id" name="x"/>. */
    private static void fixIds(Path res) throws IOException {
        // Selects XML files whose parent folder name starts with values, such as values or
        // values-v21; files in other folders are left alone.
        List<Path> values = Files.walk(res).filter(p -> p.getParent().getFileName().toString().startsWith("values")
                && p.toString().endsWith(".xml")).toList();
        for (Path file : values) {
            String text = Files.readString(file, StandardCharsets.UTF_8);
            // The pattern has no regex metacharacters, so it matches literally; a file is written
            // back only when something changed.
            String fixed = text.replaceAll("<id name=", "<item type=\"id\" name=");
            if (!fixed.equals(text)) {
                Files.writeString(file, fixed, StandardCharsets.UTF_8);
            }
        }
    }
}
