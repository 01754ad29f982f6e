/*
 * Runs as one sequence from main, with every setting read from key=value arguments into the shared
 * static map arg, which all steps consult. Unzipped AARs and every intermediate file live in a
 * work directory that is wiped at the start. Macros and referenced ids are gathered across all
 * libraries into shared collections before the copies are written. The symbol file aapt writes
 * then drives both the id check against the app's R.java and the library R sources, so those steps
 * depend on aapt succeeding.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * The Android step of the Maven build (run by exec-maven-plugin in generate-sources, through the JDK's
 * single-file launcher). It
 * 1. copies src/main/java to the compile source dir, leaving out the files of the pom's waiting list;
 * 2. puts each AAR's classes.jar and libs/*.jar on the class path (test-only AARs on the test path);
 * 3. copies each AAR's res/ with the few rewrites Debian's aapt 1 (API 29 framework) needs;
 * 4. pins the checked-in R.java ids with a generated public.xml and runs aapt package;
 * 5. fails when R.java and the resource table disagree, and writes one R.java per library package;
 * 6. writes Robolectric's test_config.properties.
 */
public class AarPrep {
    static Map<String, String> arg = new HashMap<>();
    /**
     * Captures the API level of a -vN qualifier, either at the end of a directory name or before
     * another qualifier. For example, values-v31 gives 31 and values-v21-land gives 21.
     */
    static final Pattern VERSIONED = Pattern.compile("-v(\\d+)(?:$|-)");

    public static void main(String[] args) throws Exception {
        // Splits at the first '=', so a value may itself contain '='. An argument with no '='
        // makes substring throw.
        for (String a : args) { int i = a.indexOf('='); arg.put(a.substring(0, i), a.substring(i + 1)); }
        Path work = Paths.get(arg.get("work"));
        copySources();
        // The work directory is rebuilt each run, so no unzipped AAR or rewritten resource from an
        // earlier run remains, and later plain copies find no existing targets.
        deleteTree(work);
        Files.createDirectories(work);

        // Only AARs in testAarDir are processed. Those whose file names also appear in aarDir
        // count as main, so main AARs must be present in both directories.
        Set<String> mainAars = names(Paths.get(arg.get("aarDir")));
        List<Path> libRes = new ArrayList<>();
        Map<String, Path> libSymbols = new TreeMap<>();
        Map<String, String> macros = new HashMap<>();
        Set<String> libIds = new TreeSet<>();
        List<Path> aars;
        try (Stream<Path> s = Files.list(Paths.get(arg.get("testAarDir")))) {
            // Sorting fixes the processing order. That order decides which copy of a duplicate
            // class file wins and the order of the -S overlays.
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
            boolean main = mainAars.contains(aar.getFileName().toString());
            Path dir = work.resolve(main ? "main" : "test").resolve(name);
            unzip(aar, dir);
            Path classesOut = Paths.get(arg.get(main ? "classes" : "testClasses"));
            List<Path> jars = new ArrayList<>();
            if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
            if (Files.isDirectory(dir.resolve("libs")))
                try (Stream<Path> s = Files.list(dir.resolve("libs"))) { s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add); }
            // All jars of one kind unpack into one tree, so a later jar's entry replaces an
            // earlier one with the same path.
            for (Path j : jars) unzipClasses(j, classesOut);
            // Test-only AARs add classes alone. A main AAR with res but no R.txt still has its
            // resources compiled, but gets no generated R class.
            if (main && Files.isDirectory(dir.resolve("res"))) {
                libRes.add(dir.resolve("res"));
                if (Files.exists(dir.resolve("R.txt"))) libSymbols.put(name, dir);
            }
        }
        // aapt 1 rewrites, on copies
        for (Path res : libRes) collectMacros(res, macros);
        // Macros were gathered from every library before any copy is written, so a reference in
        // one AAR is inlined with a macro defined in another.
        List<Path> rewritten = new ArrayList<>();
        for (Path res : libRes) {
            // Each copy goes to work/res/<unzipped AAR name>/res, so libraries never write into
            // each other's folder.
            Path out = work.resolve("res").resolve(res.getParent().getFileName()).resolve("res");
            copyRes(res, out, macros, libIds);
            rewritten.add(out);
        }
        // Declares every id referenced in the library copies, plus the android_lStar attr that the
        // renamed declarations and references use. It is added last to the -S list.
        Path shim = work.resolve("res/zz-aapt1-shim/values");
        Files.createDirectories(shim);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n  <attr name=\"android_lStar\" format=\"float\"/>\n");
        for (String id : libIds) sb.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
        Files.writeString(shim.resolve("shim.xml"), sb.append("</resources>\n"));
        // The shim's root directory is added, not its values folder, because -S takes a folder of
        // type directories.
        rewritten.add(shim.getParent());

        // app res with the ids pinned from R.java
        Path appRes = Paths.get(arg.get("res"));
        if (!Files.isDirectory(appRes)) fail("no " + appRes);
        Path appResCopy = work.resolve("app-res");
        copyTree(appRes, appResCopy);
        Map<String, Map<String, Long>> appR = parseAppR(Paths.get(arg.get("appR")));
        // A public.xml already in the app res is used as it is. Otherwise one is written into the
        // copy only, pinning the numbers from R.java.
        if (!Files.exists(appRes.resolve("values/public.xml"))) writePublic(appR, appRes, appResCopy.resolve("values/public.xml"));

        Path sym = work.resolve("symbols");
        Files.createDirectories(sym);
        Path apk = Paths.get(arg.get("apk"));
        Files.createDirectories(apk.getParent());
        // --auto-add-overlay lets later -S folders add resources the app lacks. The R.txt read
        // below comes from the symbols directory.
        List<String> cmd = new ArrayList<>(List.of(arg.get("aapt"), "package", "-f", "--auto-add-overlay",
                "-M", arg.get("manifest"), "-I", arg.get("framework"), "-F", apk.toString(),
                "--output-text-symbols", sym.toString(), "-J", sym.toString(), "-S", appResCopy.toString()));
        for (Path r : rewritten) { cmd.add("-S"); cmd.add(r.toString()); }
        Path assets = Paths.get(arg.get("assets"));
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        // The exact command is saved in the work directory so it can be rerun by hand.
        Files.writeString(work.resolve("aapt-command.txt"), String.join(" ", cmd));
        if (!Files.exists(Paths.get(arg.get("framework")))) fail("apt-get install aapt android-framework-res");
        Process p;
        try {
            p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        } catch (IOException e) { fail("apt-get install aapt android-framework-res (" + e.getMessage() + ")"); return; }
        // All output is read before waitFor, so the merged stream cannot fill its pipe and stall
        // aapt. The output is shown only on a non-zero exit.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) { System.err.println(out); fail("aapt failed"); }

        // Keys take the form "int id name", which is how checkAppR and writeLibraryR look entries
        // up.
        Map<String, String> table = readRTxt(sym.resolve("R.txt"));
        checkAppR(appR, table);
        writeLibraryR(libSymbols, table, Paths.get(arg.get("rOut")));

        Path cfg = Paths.get(arg.get("testClasses"), "com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        // Robolectric finds this file on the test class path. It tells Robolectric the manifest,
        // the compiled resource APK and the app package to use.
        Files.writeString(cfg, "android_merged_manifest=" + Paths.get(arg.get("manifest")).toAbsolutePath() + "\n"
                + "android_resource_apk=" + apk.toAbsolutePath() + "\nandroid_custom_package=com.mimetia.sos\n");
    }

    /**
     * System.exit ends the JVM, so no code after a fail call runs.
     */
    static void fail(String msg) { System.err.println("AarPrep: " + msg); System.exit(1); }

    /** Copies the app sources to the compile dir, without the pom's waiting list. */
    static void copySources() throws IOException {
        Path src = Paths.get(arg.get("src")), out = Paths.get(arg.get("srcOut"));
        // Entries are paths relative to com/mimetia/sos, separated by whitespace, for example
        // ui/Foo.kt. Files elsewhere under src relativize with a leading ../.
        Set<String> waiting = new HashSet<>(Arrays.asList(arg.getOrDefault("waiting", "").trim().split("\\s+")));
        deleteTree(out);
        Path base = src.resolve("com/mimetia/sos");
        try (Stream<Path> s = Files.walk(src)) {
            for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                String rel = base.relativize(f).toString().replace('\\', '/');
                if (waiting.contains(rel)) continue;
                Path t = out.resolve(src.relativize(f));
                Files.createDirectories(t.getParent());
                Files.copy(f, t);
            }
        }
    }

    /**
     * Only file names are returned, so main matching is by exact name, extension included.
     */
    static Set<String> names(Path dir) throws IOException {
        try (Stream<Path> s = Files.list(dir)) { return s.map(p -> p.getFileName().toString()).collect(Collectors.toSet()); }
    }

    static void unzip(Path zip, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // After normalize, any entry whose path would leave dir, such as one starting with
                // ../, is dropped.
                Path t = dir.resolve(e.getName()).normalize();
                if (!t.startsWith(dir)) continue;
                if (e.isDirectory()) { Files.createDirectories(t); continue; }
                Files.createDirectories(t.getParent());
                Files.copy(in, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void unzipClasses(Path jar, Path out) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String n = e.getName();
                // Manifests, signature files and module-info.class are skipped, because most jars
                // carry them at the same paths in the shared tree.
                if (e.isDirectory() || n.endsWith("module-info.class") || n.equals("META-INF/MANIFEST.MF")
                        || n.matches("META-INF/[^/]*\\.(SF|RSA|DSA)")) continue;
                Path t = out.resolve(n).normalize();
                if (!t.startsWith(out)) continue;
                Files.createDirectories(t.getParent());
                Files.copy(in, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static boolean skipDir(String dirName) {
        Matcher m = VERSIONED.matcher(dirName);
        // Directories for API levels above 29 are left out. For example, values-v31 is skipped,
        // while values-v29 and plain values are kept.
        return m.find() && Integer.parseInt(m.group(1)) > 29;
    }

    /**
     * DOTALL and the lazy body let a macro span lines and end at its own closing tag.
     */
    static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);

    static void collectMacros(Path res, Map<String, String> macros) throws IOException {
        try (Stream<Path> s = Files.walk(res)) {
            // Only files in values directories are read. A later macro with the same name replaces
            // an earlier one.
            for (Path f : s.filter(p -> p.toString().endsWith(".xml") && p.getParent().getFileName().toString().startsWith("values")).collect(Collectors.toList())) {
                Matcher m = MACRO.matcher(Files.readString(f));
                while (m.find()) macros.put(m.group(1), m.group(2).trim());
            }
        }
    }

    static String inlineMacros(String s, Map<String, String> macros) {
        // Repeated rounds, up to ten, resolve macros whose values use other macros. An unknown
        // name is put back unchanged, so while one remains the loop runs to its limit.
        for (int i = 0; i < 10 && s.contains("@macro/"); i++) {
            Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(s);
            StringBuilder b = new StringBuilder();
            while (m.find()) m.appendReplacement(b, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group(0))));
            m.appendTail(b);
            s = b.toString();
        }
        return s;
    }

    static final Pattern ID_REF = Pattern.compile("@\\+?id/([A-Za-z0-9_]+)");

    static void copyRes(Path res, Path out, Map<String, String> macros, Set<String> ids) throws IOException {
        try (Stream<Path> s = Files.walk(res)) {
            for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                String dir = f.getParent().getFileName().toString();
                if (skipDir(dir)) continue;
                Path t = out.resolve(res.relativize(f));
                Files.createDirectories(t.getParent());
                if (!f.toString().endsWith(".xml")) { Files.copy(f, t); continue; }
                String x = Files.readString(f);
                // Macro definitions are removed from the copy, and their uses are inlined with the
                // values gathered from every library.
                x = MACRO.matcher(x).replaceAll("");
                x = inlineMacros(x, macros);
                if (dir.startsWith("values")) {
                    // For example, <id name="a"/> becomes an id item, <dimen name="w">50%p</dimen>
                    // becomes a fraction dimen item, and android: attrs lose their format.
                    x = x.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                         .replaceAll("<id\\s+name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>")
                         .replaceAll("<dimen\\s+name=\"([^\"]+)\">([-0-9.]+%p?)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>")
                         .replaceAll("(<attr\\s+name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                         .replaceAll("<attr\\s+format=\"[^\"]*\"\\s+(name=\"android:[^\"]+\")", "<attr $1")
                         .replace("<attr name=\"android:lStar\"", "<attr name=\"android_lStar\"");
                } else {
                    // Outside values directories, every android:lStar attribute is stripped from
                    // the file's tags.
                    x = x.replaceAll("\\s+android:lStar=\"[^\"]*\"", "");
                }
                Matcher m = ID_REF.matcher(x);
                while (m.find()) ids.add(m.group(1));
                Files.writeString(t, x);
            }
        }
    }

    static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                Path t = to.resolve(from.relativize(f));
                Files.createDirectories(t.getParent());
                // Files.copy without REPLACE_EXISTING fails on an existing target. Here the target
                // is inside the freshly wiped work directory.
                Files.copy(f, t);
            }
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Walk lists a directory before its contents, so reverse order deletes children first
            // and each directory is empty by the time it is deleted.
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }

    /** type → field → id, from the checked-in R.java. */
    static Map<String, Map<String, Long>> parseAppR(Path r) throws IOException {
        // Insertion order keeps R.java's order, which is the order of the public.xml entries and
        // the mismatch lines.
        Map<String, Map<String, Long>> out = new LinkedHashMap<>();
        String type = null;
        Pattern cls = Pattern.compile("class\\s+(\\w+)\\s*\\{");
        // Only int fields with hex values match, so int[] styleable arrays are neither pinned nor
        // checked.
        Pattern fld = Pattern.compile("public\\s+static\\s+(?:final\\s+)?int\\s+(\\w+)\\s*=\\s*(0x[0-9a-fA-F]+)\\s*;");
        for (String line : Files.readAllLines(r)) {
            Matcher c = cls.matcher(line);
            // A nested class line sets the current type. Fields before any nested class are
            // skipped while type is still null.
            if (c.find() && !c.group(1).equals("R")) { type = c.group(1); out.putIfAbsent(type, new LinkedHashMap<>()); }
            Matcher f = fld.matcher(line);
            if (f.find() && type != null) out.get(type).put(f.group(1), Long.decode(f.group(2)));
        }
        return out;
    }

    static void writePublic(Map<String, Map<String, Long>> appR, Path appRes, Path out) throws IOException {
        // Maps R.java's underscore names back to style names, for example Theme_App to Theme.App.
        Map<String, String> styleNames = new HashMap<>();
        try (Stream<Path> s = Files.walk(appRes)) {
            for (Path f : s.filter(p -> p.toString().endsWith(".xml") && p.getParent().getFileName().toString().startsWith("values")).collect(Collectors.toList())) {
                Matcher m = Pattern.compile("<style\\s+name=\"([^\"]+)\"").matcher(Files.readString(f));
                while (m.find()) styleNames.put(m.group(1).replace('.', '_'), m.group(1));
            }
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        // Ids are declared as well as made public, so each pinned id exists even if no app file
        // defines it.
        for (String id : appR.getOrDefault("id", Map.of()).keySet()) sb.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
        for (var t : appR.entrySet())
            for (var e : t.getValue().entrySet()) {
                String name = t.getKey().equals("style") ? styleNames.getOrDefault(e.getKey(), e.getKey()) : e.getKey();
                // %08x pads to eight hex digits, for example 0x7f010000.
                sb.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", t.getKey(), name, e.getValue()));
            }
        Files.createDirectories(out.getParent());
        Files.writeString(out, sb.append("</resources>\n"));
    }

    /** "type name" → value text, from an R.txt. */
    static Map<String, String> readRTxt(Path f) throws IOException {
        Map<String, String> m = new LinkedHashMap<>();
        for (String line : Files.readAllLines(f)) {
            // A limit of four keeps array values whole. For example, "int[] styleable Foo {
            // 0x7f010000, 0x7f010001 }" gives the key "int[] styleable Foo" and the brace list as
            // its value.
            String[] p = line.split(" ", 4);
            if (p.length == 4) m.put(p[0] + " " + p[1] + " " + p[2], p[3]);
        }
        return m;
    }

    static void checkAppR(Map<String, Map<String, Long>> appR, Map<String, String> table) {
        List<String> bad = new ArrayList<>();
        int n = 0;
        for (var t : appR.entrySet())
            for (var e : t.getValue().entrySet()) {
                n++;
                String v = table.get("int " + t.getKey() + " " + e.getKey());
                // Lists every id that is missing from the table or has a different number, and
                // prints them all before failing.
                if (v == null || Long.decode(v) != e.getValue().longValue())
                    bad.add(t.getKey() + "/" + e.getKey() + ": R.java 0x" + Long.toHexString(e.getValue()) + ", table " + v);
            }
        if (!bad.isEmpty()) { bad.forEach(System.err::println); fail("R.java and the resource table disagree on " + bad.size() + " ids"); }
        System.out.println("AarPrep: R.java: all " + n + " ids match the resource table");
    }

    static void writeLibraryR(Map<String, Path> libs, Map<String, String> table, Path outDir) throws IOException {
        // The output directory is cleared first, so R classes of libraries no longer present do
        // not remain.
        deleteTree(outDir);
        Map<String, Map<String, String>> byPkg = new TreeMap<>();
        Pattern pkg = Pattern.compile("package=\"([^\"]+)\"");
        for (Path dir : libs.values()) {
            Matcher m = pkg.matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
            // AARs with no package, or with the app's own package, are skipped. AARs sharing a
            // package merge into one map and so into one R class.
            if (!m.find() || m.group(1).equals("com.mimetia.sos")) continue;
            Map<String, String> syms = byPkg.computeIfAbsent(m.group(1), k -> new TreeMap<>());
            for (var e : readRTxt(dir.resolve("R.txt")).entrySet()) {
                String merged = table.get(e.getKey());
                // A symbol absent from the merged table gets 0. An array gets 0 for each element,
                // so "{ 0x7f010000, 0x7f010001 }" becomes "{ 0, 0 }".
                String v = merged != null ? merged : e.getKey().startsWith("int[]") ? e.getValue().replaceAll("0x[0-9a-fA-F]+", "0") : "0";
                syms.put(e.getKey(), v);
            }
        }
        for (var p : byPkg.entrySet()) {
            Map<String, StringBuilder> classes = new TreeMap<>();
            for (var e : p.getValue().entrySet()) {
                String[] k = e.getKey().split(" ");
                // The key parts are kind, class and field. The brace list of an int[] is a valid
                // Java array initializer.
                String decl = k[0].equals("int[]") ? "int[] " + k[2] + " = " + e.getValue() : "int " + k[2] + " = " + e.getValue();
                classes.computeIfAbsent(k[1], c -> new StringBuilder())
                        .append("    public static final ").append(decl).append(";\n");
            }
            StringBuilder sb = new StringBuilder("package " + p.getKey() + ";\n\npublic final class R {\n");
            for (var c : classes.entrySet())
                sb.append("  public static final class ").append(c.getKey()).append(" {\n").append(c.getValue()).append("  }\n");
            // For example, a package androidx.core is written to androidx/core/R.java under rOut.
            Path f = outDir.resolve(p.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(f.getParent());
            Files.writeString(f, sb.append("}\n"));
        }
    }
}
