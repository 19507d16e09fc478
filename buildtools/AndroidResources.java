/*
 * The Android part of the Maven build, run by exec-maven-plugin as a single-file program:
 * unpacks each AAR that maven-dependency-plugin copied to target/aar (its classes into
 * target/classes, its res into a filtered copy, its assets into the merged assets), then compiles
 * the app's res, Capacitor's and every library's with Debian's aapt (v1, API-29 framework) into
 * target/resources.ap_ and one R class per package, and gives core's R back android:lStar.
 * Usage: java AndroidResources.java <project dir> <Capacitor's src/main dir>
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class AndroidResources {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /** What aapt v1 against API 29 does not know: an XML line naming one of these is dropped. */
    static final Pattern UNKNOWN = Pattern.compile(
        "android:lStar|android:windowSplashScreen|android:clipToOutline|@android:color/system_"
            + "|@android:dimen/system_app_widget_background_radius");
    static final Pattern VERSIONED = Pattern.compile("-v(\\d+)$");

    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]), capacitor = Path.of(args[1]);
        Path target = base.resolve("target"), classes = target.resolve("classes");
        Path work = target.resolve("android"), assets = work.resolve("assets");
        deleteTree(work);
        Files.createDirectories(assets);
        TreeSet<String> packages = new TreeSet<>(List.of("com.getcapacitor.android"));
        List<Path> resDirs = new ArrayList<>(List.of(base.resolve("src/main/res"), capacitor.resolve("res")));
        copyTree(base.resolve("src/main/assets"), assets);
        copyTree(capacitor.resolve("assets"), assets);
        List<Path> aars;
        try (Stream<Path> s = Files.list(target.resolve("aar"))) {
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().toList();
        }
        for (Path aar : aars) {
            Path res = work.resolve("res").resolve(aar.getFileName().toString().replace(".aar", ""));
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : zip.stream().toList()) {
                    String name = e.getName();
                    if (e.isDirectory()) continue;
                    if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                        unjar(zip.getInputStream(e), classes);
                    } else if (name.startsWith("assets/")) {
                        copy(zip.getInputStream(e), assets.resolve(name.substring(7)));
                    } else if (name.equals("AndroidManifest.xml")) {
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                            .matcher(new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
                        if (m.find()) packages.add(m.group(1));
                    } else if (name.startsWith("res/") && !hasLowerTwin(zip, name)) {
                        Path out = res.resolve(name.substring(4));
                        if (!name.endsWith(".xml")) {
                            copy(zip.getInputStream(e), out);
                        } else {
                            Files.createDirectories(out.getParent());
                            Files.writeString(out, filter(new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8)));
                        }
                    }
                }
            }
            if (Files.isDirectory(res)) resDirs.add(res);
        }
        Path gen = target.resolve("generated-sources/r");
        deleteTree(gen);
        Files.createDirectories(gen);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "--no-version-vectors", "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
            "-I", FRAMEWORK, "-A", assets.toString(), "-J", gen.toString(),
            "-F", target.resolve("resources.ap_").toString(), "--extra-packages", String.join(":", packages)));
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        addLStar(gen.resolve("androidx/core/R.java"));
    }

    /** A file under res/<type>-vNN/ with NN above 29 goes when the same file exists unversioned. */
    static boolean hasLowerTwin(ZipFile zip, String name) {
        String[] parts = name.split("/");
        if (parts.length != 3) return false;
        Matcher m = VERSIONED.matcher(parts[1]);
        if (!m.find() || Integer.parseInt(m.group(1)) <= 29) return false;
        return zip.getEntry("res/" + parts[1].substring(0, m.start()) + "/" + parts[2]) != null;
    }

    /** `<id name=X/>` becomes `<item type="id" .../>`; lines naming an unknown attr or resource go. */
    static String filter(String xml) {
        xml = xml.replaceAll("<id name=", "<item type=\"id\" name=");
        StringBuilder out = new StringBuilder();
        String[] lines = xml.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (UNKNOWN.matcher(line).find()) {
                // An <item> whose value is on its own lines goes with them.
                if (line.contains("<item") && !line.contains("</item>")) {
                    while (i < lines.length && !lines[i].contains("</item>")) i++;
                }
                continue;
            }
            out.append(line).append('\n');
        }
        return out.toString();
    }

    /**
     * core's ColorStateListInflaterCompat reads R.styleable.ColorStateListItem_android_lStar, which
     * aapt dropped with the attr: it goes back into the sorted styleable with its index.
     */
    static void addLStar(Path r) throws IOException {
        String src = Files.readString(r);
        Matcher m = Pattern.compile("ColorStateListItem = \\{([^}]*)\\};").matcher(src);
        if (!m.find()) throw new IllegalStateException("no ColorStateListItem in " + r);
        List<Integer> ids = new ArrayList<>();
        for (String s : m.group(1).split(",")) if (!s.isBlank()) ids.add(Integer.decode(s.trim()));
        int lStar = 0x01010647;
        ids.add(lStar);
        ids.sort(Comparator.naturalOrder());
        StringBuilder array = new StringBuilder();
        for (int id : ids) array.append(array.length() == 0 ? "" : ", ").append(String.format("0x%08x", id));
        src = src.substring(0, m.start(1)) + array + src.substring(m.end(1));
        Matcher f = Pattern.compile("public static final int ColorStateListItem_(\\w+)\\s*=\\s*(\\d+);").matcher(src);
        StringBuilder out = new StringBuilder();
        while (f.find()) {
            int index = Integer.parseInt(f.group(2));
            f.appendReplacement(out, "public static final int ColorStateListItem_" + f.group(1) + " = "
                + (index >= ids.indexOf(lStar) ? index + 1 : index) + ";");
        }
        f.appendTail(out);
        src = out.toString().replace("public static final int ColorStateListItem_alpha",
            "public static final int ColorStateListItem_android_lStar = " + ids.indexOf(lStar)
                + ";\n        public static final int ColorStateListItem_alpha");
        Files.writeString(r, src);
    }

    static void unjar(InputStream in, Path into) throws IOException {
        try (ZipInputStream jar = new ZipInputStream(in)) {
            for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
                if (!e.isDirectory() && !e.getName().startsWith("META-INF/MANIFEST")) copy(jar, into.resolve(e.getName()));
            }
        }
    }

    static void copy(InputStream in, Path to) throws IOException {
        Files.createDirectories(to.getParent());
        Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
    }

    static void copyTree(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) return;
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : s.filter(Files::isRegularFile).toList()) {
                try (InputStream in = Files.newInputStream(p)) { copy(in, to.resolve(from.relativize(p).toString())); }
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }
}
