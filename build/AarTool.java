/*
 * Build step run by Maven (exec-maven-plugin, JDK source launcher) before compiling.
 * Maven puts no AAR on a class path, so this unpacks each library AAR: its classes.jar and
 * libs/*.jar go into target/classes (test-only AARs into target/test-classes), and its res/ is
 * linked with the app's res/, manifest and assets by Debian's aapt into
 * target/android/resources.ap_, which Robolectric reads. aapt writes the R classes of the
 * libraries' packages only; the app's own R is src/main/java/com/valtezo/app/R.java, whose ids
 * res/values/public.xml pins.
 *
 * Arguments: <main aar dir> <test aar dir> <build dir> <src/main dir>
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * All work runs in main, in a fixed order: clear the old output, unpack and copy each AAR, then
 * call aapt once. The static helpers share no state; they get everything through their arguments.
 */
public class AarTool {

    public static void main(String[] args) throws Exception {
        // The arguments are positional: main AAR dir, test AAR dir, build dir, src/main dir. With
        // fewer than four arguments the array index fails before anything is touched.
        Path mainAars = Paths.get(args[0]), testAars = Paths.get(args[1]);
        Path build = Paths.get(args[2]), src = Paths.get(args[3]);
        Path work = build.resolve("aar");
        Path gen = build.resolve("generated-sources/aapt");
        // Deleting the unpack tree and the generated R sources first means an AAR dropped from the
        // dependencies leaves no stale res dir or R class behind. target/classes itself is not
        // cleared here.
        deleteTree(work);
        deleteTree(gen);
        Files.createDirectories(gen);
        Files.createDirectories(build.resolve("android"));

        // resDirs becomes the extra -S overlays. In packages, the first entry becomes
        // --custom-package and the rest become --extra-packages.
        List<String> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        // Records main AAR file names so the test loop skips any AAR that is also a main
        // dependency; such an AAR's classes go only to classes.
        Set<String> mainNames = new HashSet<>();
        for (Path aar : list(mainAars)) {
            mainNames.add(aar.getFileName().toString());
            Path dir = work.resolve(aar.getFileName().toString().replace(".aar", ""));
            unzip(aar, dir);
            copyClasses(dir, build.resolve("classes"));
            Path res = dir.resolve("res");
            // A res dir that is missing or empty is neither rewritten nor given to aapt.
            if (Files.isDirectory(res) && list(res).size() > 0) {
                rewriteIds(res);
                resDirs.add(res.toString());
            }
            Path rTxt = dir.resolve("R.txt");
            // Only an AAR with a non-empty R.txt gets an R class for its manifest package. A
            // package shared by two AARs is added once. Because list() sorts, packages.get(0) is
            // the package of the alphabetically first AAR with resources.
            if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
                String pkg = manifestPackage(dir.resolve("AndroidManifest.xml"));
                if (!packages.contains(pkg)) packages.add(pkg);
            }
        }
        // Test AARs only add classes; their res and R.txt are never read. The "test-" prefix keeps
        // their unpack dir apart from a main AAR's dir.
        for (Path aar : list(testAars)) {
            if (mainNames.contains(aar.getFileName().toString())) continue;
            Path dir = work.resolve("test-" + aar.getFileName().toString().replace(".aar", ""));
            unzip(aar, dir);
            copyClasses(dir, build.resolve("test-classes"));
        }

        // --auto-add-overlay lets the overlay dirs add resources the app's res lacks.
        // --non-constant-id makes the generated R fields non-final, so their values aren't inlined
        // as constants.
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "--auto-add-overlay",
                "--non-constant-id", "-M", src.resolve("AndroidManifest.xml").toString(),
                "-S", src.resolve("res").toString()));
        // The app's res comes first among the -S dirs; aapt takes the first match left to right,
        // so app resources win over library ones with the same name.
        for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
        if (Files.isDirectory(src.resolve("assets"))) { cmd.add("-A"); cmd.add(src.resolve("assets").toString()); }
        // -m creates package directories under gen for each R.java. The framework resources are
        // linked from a fixed system path, so that file must exist on the build machine.
        cmd.addAll(Arrays.asList("-I", "/usr/share/android-framework-res/framework-res.apk",
                "-m", "-J", gen.toString(), "--custom-package", packages.get(0)));
        // For packages [a.x, b.y, c.z], aapt gets --custom-package a.x and --extra-packages
        // "b.y:c.z".
        if (packages.size() > 1) {
            cmd.add("--extra-packages");
            cmd.add(String.join(":", packages.subList(1, packages.size())));
        }
        cmd.add("-F");
        cmd.add(build.resolve("android/resources.ap_").toString());
        // inheritIO sends aapt's output into the build log. A non-zero exit throws from main, so
        // the launcher exits with an error and the build stops.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // The app's R stays the one in src/main/java.
        Files.deleteIfExists(gen.resolve("com/valtezo/app/R.java"));
    }

    /**
     * Returns the children sorted by path, so copy order and package order don't depend on the
     * file system. A missing dir gives an empty list, which covers an absent libs/ folder or test
     * AAR dir.
     */
    private static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return new ArrayList<>();
        try (var s = Files.list(dir)) { List<Path> l = new ArrayList<>(s.toList()); Collections.sort(l); return l; }
    }

    /** classes.jar and libs/*.jar contents, without the jar manifests and signatures. */
    private static void copyClasses(Path aarDir, Path out) throws IOException {
        // classes.jar is copied first, then libs/ in sorted order. With REPLACE_EXISTING, a later
        // jar (or a later AAR) overwrites same-named class files.
        List<Path> jars = new ArrayList<>();
        if (Files.exists(aarDir.resolve("classes.jar"))) jars.add(aarDir.resolve("classes.jar"));
        jars.addAll(list(aarDir.resolve("libs")));
        for (Path jar : jars) {
            // libs/ may hold non-jar files; they are skipped.
            if (!jar.toString().endsWith(".jar")) continue;
            try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(jar))) {
                for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                    String n = e.getName();
                    // && binds tighter than ||, so this skips directories and every META-INF entry
                    // except META-INF/services/. For example, META-INF/MANIFEST.MF is dropped
                    // while META-INF/services/x is kept.
                    if (e.isDirectory() || n.startsWith("META-INF/") && !n.startsWith("META-INF/services/")) continue;
                    Path target = out.resolve(n);
                    // Directory entries are skipped above, so each file's parent dirs are created
                    // here.
                    Files.createDirectories(target.getParent());
                    Files.copy(zin, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Each entry path is normalized and any that ends up outside dir (for example "../x") is
     * skipped.
     */
    private static void unzip(Path zip, Path dir) throws IOException {
        try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                Path target = dir.resolve(e.getName()).normalize();
                if (!target.startsWith(dir)) continue;
                if (e.isDirectory()) { Files.createDirectories(target); continue; }
                Files.createDirectories(target.getParent());
                Files.copy(zin, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** aapt 1 reads no {@code <id name="x"/>}: written as {@code <item type="id" name="x"/>}. */
    private static void rewriteIds(Path res) throws IOException {
        // Only folders starting with "values" (values, values-fr, values-v21…) are scanned. A file
        // is rewritten in place only if the replacement changed it.
        for (Path values : list(res)) {
            if (!values.getFileName().toString().startsWith("values")) continue;
            for (Path xml : list(values)) {
                String s = Files.readString(xml);
                // For example, <id name="foo"/> becomes <item type="id" name="foo"/>; any
                // whitespace after "<id" is allowed.
                String t = s.replaceAll("<id\\s+name=", "<item type=\"id\" name=");
                if (!t.equals(s)) Files.writeString(xml, t);
            }
        }
    }

    private static String manifestPackage(Path manifest) throws IOException {
        // Takes the first package="…" in the raw manifest text. A manifest without one throws,
        // which stops the build.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        if (!m.find()) throw new IllegalStateException("no package in " + manifest);
        return m.group(1);
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (var s = Files.walk(dir)) {
            // Reverse path order visits children before their parents, so each directory is
            // already empty when its delete is tried.
            s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }
}
