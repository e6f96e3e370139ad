/*
 * Main does the whole job in one pass: every AAR under target/aar/main and target/aar/test is
 * unpacked, but only the main ones give aapt resource folders, R packages and id names. Those ids
 * and the app's own ids are written into one generated values file. aapt then runs once over the
 * app's res, the AARs' res and that file, in that order. The properties file is written only after
 * aapt exits with 0.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step run by Maven at generate-sources: unpacks the AAR dependencies, puts their classes on
 * the class path (target/classes, or target/test-classes for test-only ones), makes the R classes
 * and the resource package with Debian's aapt, and writes Robolectric's test_config.properties.
 * Usage: java tools/AndroidPrep.java BASEDIR FRAMEWORK_RES_APK
 */
public class AndroidPrep {
    static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");
    static final Pattern ID_REF = Pattern.compile("@\\+?id/([A-Za-z0-9_.]+)");

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath();
        String framework = args[1];
        Path target = base.resolve("target");
        Path unpacked = target.resolve("aar-unpacked");
        Set<String> mainNames = list(target.resolve("aar/main"));
        Set<String> testNames = list(target.resolve("aar/test"));
        // A name present in both folders is treated as main only, so its classes land in
        // target/classes and are not copied again into test-classes.
        testNames.removeAll(mainNames);

        List<Path> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        Set<String> ids = new TreeSet<>();
        for (String name : mainNames) {
            Path dir = unpack(target.resolve("aar/main").resolve(name), unpacked, target.resolve("classes"));
            Path res = dir.resolve("res");
            // hasFiles is false for a res folder holding only empty subfolders, and such an AAR
            // adds no -S folder and no --extra-packages entry.
            if (Files.isDirectory(res) && hasFiles(res)) {
                fixValues(res);
                collectIds(res, ids);
                resDirs.add(res);
                Matcher m = PACKAGE.matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                if (m.find() && !packages.contains(m.group(1))) packages.add(m.group(1));
            }
        }
        // Test-only AARs supply classes alone; their resources and packages are never given to
        // aapt.
        for (String name : testNames) {
            unpack(target.resolve("aar/test").resolve(name), unpacked, target.resolve("test-classes"));
        }
        Path appRes = base.resolve("src/main/res");
        collectIds(appRes, ids);

        Path idsValues = unpacked.resolve("_ids/res/values");
        Files.createDirectories(idsValues);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String id : ids) sb.append("    <item type=\"id\" name=\"").append(id).append("\"/>\n");
        Files.writeString(idsValues.resolve("aapt1_ids.xml"), sb.append("</resources>\n").toString());

        Path rDir = target.resolve("generated-sources/r");
        Files.createDirectories(rDir);
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path apk = target.resolve("resources.ap_");
        // When several -S folders define one resource, aapt keeps the first, so the app's res,
        // added first, wins; --auto-add-overlay still lets in resources found only in later
        // folders.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", framework, "-J", rDir.toString(), "-F", apk.toString()));
        if (!packages.isEmpty()) {
            cmd.add("--extra-packages");
            // aapt writes an extra R class for each package, and the packages are joined with
            // colons, as in a:b for two AARs.
            cmd.add(String.join(":", packages));
        }
        cmd.add("-S");
        cmd.add(appRes.toString());
        if (Files.isDirectory(base.resolve("src/main/assets"))) {
            cmd.add("-A");
            cmd.add(base.resolve("src/main/assets").toString());
        }
        for (Path res : resDirs) {
            cmd.add("-S");
            cmd.add(res.toString());
        }
        cmd.add("-S");
        cmd.add(idsValues.getParent().toString());
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // Robolectric reads com/android/tools/test_config.properties as a resource from the test
        // class path, which is why the file goes under test-classes.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        String rPackage = matchPackage(manifest);
        Files.writeString(config, "android_merged_manifest=" + manifest + "\n"
                + "android_resource_apk=" + apk + "\n"
                + "android_custom_package=" + rPackage + "\n");
    }

    static String matchPackage(Path manifest) throws IOException {
        Matcher m = PACKAGE.matcher(Files.readString(manifest));
        if (!m.find()) throw new IllegalStateException("no package in " + manifest);
        return m.group(1);
    }

    static Set<String> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return new TreeSet<>();
        try (Stream<Path> s = Files.list(dir)) {
            // A missing folder gives an empty set, and only names ending in .aar count; the
            // TreeSet sorts them, which fixes the order unpack runs in and so which file wins
            // where two jars hold the same path.
            return s.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".aar"))
                    .collect(Collectors.toCollection(TreeSet::new));
        }
    }

    static boolean hasFiles(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            return s.anyMatch(Files::isRegularFile);
        }
    }

    /** Unzips one AAR and extracts its classes.jar and libs/*.jar into classesDir. */
    static Path unpack(Path aar, Path unpacked, Path classesDir) throws IOException {
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = unpacked.resolve(name);
        unzip(Files.newInputStream(aar), dir);
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        if (Files.isDirectory(dir.resolve("libs"))) {
            try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
                s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
            }
        }
        // All jars of all AARs are merged into one classesDir, and an entry already there is
        // replaced by the later copy.
        for (Path jar : jars) unzip(Files.newInputStream(jar), classesDir);
        return dir;
    }

    static void unzip(InputStream in, Path dir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry e;
            while ((e = zip.getNextEntry()) != null) {
                Path out = dir.resolve(e.getName()).normalize();
                // An entry whose normalized path leaves dir, such as ../x, is skipped. && binds
                // tighter than ||, so META-INF entries are skipped only when they end in .SF,
                // .RSA, .DSA or .MF, MANIFEST.MF included.
                if (!out.startsWith(dir) || e.getName().startsWith("META-INF/") && e.getName().matches(".*\\.(SF|RSA|DSA|MF)")) continue;
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** Rewrites what aapt2 accepts and aapt v1 does not in an AAR's values files. */
    static void fixValues(Path res) throws IOException {
        try (Stream<Path> s = Files.walk(res)) {
            for (Path f : s.filter(p -> p.getParent().getFileName().toString().startsWith("values")
                    && p.toString().endsWith(".xml")).collect(Collectors.toList())) {
                String text = Files.readString(f, StandardCharsets.UTF_8);
                // Each rewrite needs the exact self-closing form: <id name="x"/> becomes <item
                // type="id" name="x"/>, and <attr format="color" name="android:textColor"/>, or
                // the same with name first, becomes <attr name="android:textColor"/>; attrs
                // outside the android: namespace keep their format.
                String fixed = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                        .replaceAll("<attr format=\"[^\"]*\" name=\"(android:[^\"]+)\"\\s*/>", "<attr name=\"$1\"/>")
                        .replaceAll("<attr name=\"(android:[^\"]+)\" format=\"[^\"]*\"\\s*/>", "<attr name=\"$1\"/>");
                // Only changed files are written, and a second run finds nothing left to rewrite.
                if (!fixed.equals(text)) Files.writeString(f, fixed, StandardCharsets.UTF_8);
            }
        }
    }

    /** Collects every id name that layouts and values refer to, to declare them up front. */
    static void collectIds(Path res, Set<String> ids) throws IOException {
        if (!Files.isDirectory(res)) return;
        try (Stream<Path> s = Files.walk(res)) {
            for (Path f : s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList())) {
                // Every .xml under res is searched as plain text, comments included, so an id in a
                // commented-out element is still declared.
                Matcher m = ID_REF.matcher(Files.readString(f, StandardCharsets.UTF_8));
                while (m.find()) ids.add(m.group(1));
            }
        }
    }
}
