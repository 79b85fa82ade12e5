/*
 * Build step, run by Maven (antrun, generate-sources) with jetifier on its class path:
 * unpacks the AARs that maven-dependency-plugin copied into target/aars, jetifies those built
 * against the old support library, puts their classes where javac and Robolectric find them,
 * then runs Debian's aapt to make R (app and libraries) and the resource apk Robolectric loads.
 */

import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Everything runs from main in one pass, so a failure in any step (a missing manifest package, a
 * failing jetifier or aapt) throws and stops the Maven build before the later steps run.
 */
public class PrepareAndroid {

    /**
     * Passed to aapt with -I, so the app's and libraries' resources can refer to the platform's
     * android: resources without compiling them.
     */
    private static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Takes the first package attribute in the manifest text, e.g. package="a.b" gives a.b.
     */
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        // args[0] is the Maven target folder, made absolute because the paths written into the
        // Robolectric config below must resolve wherever the tests run.
        Path target = Path.of(args[0]).toAbsolutePath();
        Path unpacked = target.resolve("aars/unpacked");
        List<String> packages = new ArrayList<>();
        List<String> resDirs = new ArrayList<>();

        // The list is sorted, so the unpack order is fixed, and a class that two AARs share ends
        // as the copy from the later file name because unzip replaces existing files.
        List<Path> mainAars = list(target.resolve("aars/main"));
        for (Path aar : mainAars) {
            // The jetified copy, if any, is unpacked in place of the original: its resources go to
            // unpacked/<name> and its classes to target/classes for javac.
            Path dir = unpack(jetify(aar, target.resolve("aars/jetified")), unpacked, target.resolve("classes"));
            // Every main AAR must have a manifest with a package attribute, otherwise
            // manifestPackage throws and the build stops.
            packages.add(manifestPackage(Files.readString(dir.resolve("AndroidManifest.xml"))));
            if (Files.isDirectory(dir.resolve("res"))) {
                resDirs.add(dir.resolve("res").toString());
            }
        }
        // A test AAR whose file name matches a main AAR is skipped, since its classes already are
        // in target/classes; the others are unpacked without jetifying and their resources are not
        // given to aapt.
        Set<String> mainNames = mainAars.stream().map(p -> p.getFileName().toString()).collect(Collectors.toSet());
        for (Path aar : list(target.resolve("aars/test"))) {
            if (!mainNames.contains(aar.getFileName().toString())) {
                unpack(aar, unpacked, target.resolve("test-classes"));
            }
        }

        Path generated = target.resolve("generated-sources/aapt");
        Files.createDirectories(generated);
        // -f overwrites older output, -m puts R.java into package folders under -J, and
        // --auto-add-overlay lets the later -S folders add resources that the app's own res lacks.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-I", FRAMEWORK, "-S", "src/main/res"));
        // Each library res folder becomes one more -S, in the sorted AAR order.
        for (String res : resDirs) {
            command.add("-S");
            command.add(res);
        }
        // --custom-package writes the app's R as com.valbenex.R, --extra-packages writes one more
        // R per library package, joined by ':' (e.g. "a.b:c.d"), and -F writes the resource apk
        // named in the config below.
        command.addAll(List.of("-A", "src/main/assets", "-J", generated.toString(), "--custom-package", "com.valbenex",
                "--extra-packages", String.join(":", packages), "-F", target.resolve("resources.ap_").toString()));
        // inheritIO puts aapt's messages in the build log; a non-zero exit ends the build with an
        // exception.
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }

        // Robolectric reads these three keys to find the manifest, resources and R package.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // The manifest path is made absolute for the same reason as the target folder: Robolectric
        // reads it at test time.
        Files.writeString(config, "android_merged_manifest=" + Path.of("src/main/AndroidManifest.xml").toAbsolutePath()
                + "\nandroid_resource_apk=" + target.resolve("resources.ap_")
                + "\nandroid_custom_package=com.valbenex\n");
    }

    private static List<Path> list(Path dir) throws IOException {
        // A folder that does not exist, e.g. when no test AARs were copied, gives an empty list
        // instead of an error.
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
    }

    /**
     * Returns the AAR itself, or a jetified copy when it is not an androidx library and its
     * classes still name android.support.
     */
    private static Path jetify(Path aar, Path outDir) throws IOException {
        if (!refersToSupportLibrary(aar)) {
            return aar;
        }
        Files.createDirectories(outDir);
        Path out = outDir.resolve(aar.getFileName());
        // Uses jetifier's default mapping configuration.
        Processor processor = Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                false, false, true, false, false, null);
        // The copy keeps the AAR's file name, so unpack names its folder just as it would for the
        // original.
        processor.transform2(Set.of(new FileMapping(aar.toFile(), out.toFile())), true, false);
        return out;
    }

    private static boolean refersToSupportLibrary(Path aar) throws IOException {
        // The temp file is made before the AAR is opened, and the finally block deletes it on
        // every way out, the early return false included.
        Path classes = Files.createTempFile("classes", ".jar");
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            ZipEntry entry = zip.getEntry("classes.jar");
            // An AAR without classes.jar, or one whose manifest package starts with androidx., is
            // never scanned or jetified.
            if (entry == null || packageOf(zip).startsWith("androidx.")) {
                return false;
            }
            try (InputStream in = zip.getInputStream(entry)) {
                Files.copy(in, classes, StandardCopyOption.REPLACE_EXISTING);
            }
            try (ZipFile jar = new ZipFile(classes.toFile())) {
                for (Enumeration<? extends ZipEntry> e = jar.entries(); e.hasMoreElements(); ) {
                    try (InputStream in = jar.getInputStream(e.nextElement())) {
                        // ISO_8859_1 maps each byte to exactly one char, so the bytes
                        // "android/support/" in any class's constant pool are found whatever else
                        // the file holds; the scan stops at the first entry that contains them.
                        if (new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).contains("android/support/")) {
                            return true;
                        }
                    }
                }
            }
            return false;
        } finally {
            Files.delete(classes);
        }
    }

    /**
     * Unzips the AAR into its own folder and its jars' classes into classesDir.
     */
    private static Path unpack(Path aar, Path unpacked, Path classesDir) throws IOException {
        // The folder is the file name without ".aar", e.g. lib-1.0.aar unpacks into
        // unpacked/lib-1.0.
        Path dir = unpacked.resolve(aar.getFileName().toString().replace(".aar", ""));
        unzip(aar, dir);
        // Walks the unpacked folder, so classes.jar and any jars under libs/ all go into the same
        // classes folder; the jars are collected before unzipping starts.
        try (Stream<Path> jars = Files.walk(dir)) {
            for (Path jar : jars.filter(p -> p.toString().endsWith(".jar")).collect(Collectors.toList())) {
                unzip(jar, classesDir);
            }
        }
        return dir;
    }

    private static void unzip(Path zipFile, Path dir) throws IOException {
        try (ZipFile zip = new ZipFile(zipFile.toFile())) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                // Normalizing first makes an entry such as ../x resolve outside dir, and
                // startsWith then skips it.
                Path out = dir.resolve(entry.getName()).normalize();
                // Directory entries are skipped (their folders come from createDirectories below),
                // and META-INF entries from the different jars are not copied into the shared
                // classes folder.
                if (entry.isDirectory() || !out.startsWith(dir) || entry.getName().startsWith("META-INF/")) {
                    continue;
                }
                Files.createDirectories(out.getParent());
                try (InputStream in = zip.getInputStream(entry)) {
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static String packageOf(ZipFile aar) throws IOException {
        // Reads the manifest straight from the AAR, without unpacking it, to decide on jetifying.
        try (InputStream in = aar.getInputStream(aar.getEntry("AndroidManifest.xml"))) {
            return manifestPackage(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static String manifestPackage(String manifest) {
        Matcher m = PACKAGE.matcher(manifest);
        // The exception message carries the whole manifest text to show which library lacks the
        // attribute.
        if (!m.find()) {
            throw new IllegalStateException("no package in " + manifest);
        }
        return m.group(1);
    }
}
