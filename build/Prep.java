/*
 * Runs once per build with the project folder and a framework package path as arguments. AARs in
 * target/aars are handled in name order, so the aapt resource folder list and the extra package
 * list come out the same on every run. Each AAR's jar classes go into the shared classes folder,
 * and its values files are rewritten. aapt is then run once over the app and library resources,
 * and the resulting package path is written into a properties file on the class path. A folder
 * already unpacked by an earlier run is reused as is, so unpacking and the id rewrite happen only
 * the first time.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven in generate-sources: unpacks each AAR copied to target/aars, puts its
 * classes into target/classes, makes R with aapt from src/main/res and the AARs' res, and tells
 * Robolectric where the compiled resources are (com/android/tools/test_config.properties).
 * Arguments: the project folder, the framework-res.apk that aapt links against.
 */
public class Prep {
    /**
     * find() takes the first package attribute in the manifest text.
     */
    static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");
    /**
     * Matches only a self-closing id element whose sole attribute is name, with optional space
     * before the slash; for <id name="x" /> the group is x.
     */
    static final Pattern SHORT_ID = Pattern.compile("<id name=\"([^\"]+)\"\\s*/>");

    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]).toAbsolutePath();
        Path target = base.resolve("target");
        Path classes = target.resolve("classes");
        Path unpacked = target.resolve("aar");
        Path rDir = target.resolve("generated-sources/r");
        Path apk = target.resolve("birthdaymanager.ap_");
        Files.createDirectories(classes);
        Files.createDirectories(rDir);

        List<String> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        List<Path> aars;
        // Files.list throws when target/aars does not exist.
        try (Stream<Path> s = Files.list(target.resolve("aars"))) {
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().toList();
        }
        for (Path aar : aars) {
            // For example, foo-1.2.aar unpacks into target/aar/foo-1.2.
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = unpacked.resolve(name);
            if (!Files.isDirectory(dir)) {
                unzip(Files.newInputStream(aar), dir);
                Path jar = dir.resolve("classes.jar");
                if (Files.exists(jar)) {
                    // Entries go into one shared folder with replacement, so when two libraries
                    // ship the same class file, the AAR later in name order wins.
                    unzip(Files.newInputStream(jar), classes);
                }
                Path libs = dir.resolve("libs");
                if (Files.isDirectory(libs)) {
                    try (Stream<Path> s = Files.list(libs)) {
                        for (Path lib : s.filter(p -> p.toString().endsWith(".jar")).toList()) {
                            unzip(Files.newInputStream(lib), classes);
                        }
                    }
                }
                // Runs only on a fresh unpack, so edits made to an existing folder are kept.
                rewriteShortIds(dir.resolve("res"));
            }
            Path rTxt = dir.resolve("R.txt");
            if (Files.isDirectory(dir.resolve("res"))) {
                resDirs.add(dir.resolve("res").toString());
            }
            // A non-empty R.txt marks a library with resources of its own, so its package is added
            // and aapt also writes an R class for it; a package seen twice is added once.
            if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
                Matcher m = PACKAGE.matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                if (m.find() && !packages.contains(m.group(1))) {
                    packages.add(m.group(1));
                }
            }
        }

        // -m writes R.java into package folders under -J, and -I links against the framework
        // package given as the second argument.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", args[1],
                "-S", base.resolve("src/main/res").toString()));
        for (String res : resDirs) {
            cmd.add("-S");
            cmd.add(res);
        }
        if (!packages.isEmpty()) {
            cmd.add("--extra-packages");
            cmd.add(String.join(":", packages));
        }
        cmd.addAll(List.of("-J", rDir.toString(), "-F", apk.toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // With inheritIO, aapt's messages appear in the build output, and a nonzero exit stops the
        // step before the properties are written.
        if (p.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }

        // Placed under classes so the file is on the test class path.
        Path config = classes.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_resource_apk=" + apk + "\n"
                + "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_custom_package=org.cybemex.birthdaymanager\n");
    }

    static void unzip(InputStream in, Path to) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                Path out = to.resolve(e.getName()).normalize();
                // Entries whose normalized path escapes the target folder, such as ../x, are
                // skipped, and so are directory entries, since parents are created per file.
                // META-INF is dropped except services, which keeps service registrations.
                if (!out.startsWith(to) || e.isDirectory() || (e.getName().startsWith("META-INF/") && !e.getName().startsWith("META-INF/services/"))) {
                    continue;
                }
                Files.createDirectories(out.getParent());
                // Copies only the current entry's bytes, and replaces a file already there.
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    // aapt rejects the short <id name="x"/> form that newer library values use.
    static void rewriteShortIds(Path res) throws IOException {
        if (!Files.isDirectory(res)) {
            return;
        }
        try (Stream<Path> s = Files.walk(res)) {
            // Takes XML files whose folder name starts with values, such as values or values-v21.
            for (Path xml : s.filter(p -> p.getParent().getFileName().toString().startsWith("values")
                    && p.toString().endsWith(".xml")).toList()) {
                String text = Files.readString(xml, StandardCharsets.UTF_8);
                String fixed = SHORT_ID.matcher(text).replaceAll("<item name=\"$1\" type=\"id\"/>");
                // A file is written only when something changed, so untouched files keep their
                // timestamps.
                if (!fixed.equals(text)) {
                    Files.writeString(xml, fixed, StandardCharsets.UTF_8);
                }
            }
        }
    }
}
