/*
 * Build step (run by exec-maven-plugin in generate-sources): Maven puts no AAR on a class path, so
 * this unpacks every AAR dependency listed by dependency:build-classpath, copies its classes.jar and
 * libs/*.jar into target/classes (test-only AARs into target/test-classes), and runs Debian's aapt
 * over the app's resources and every library's, writing R for the app and each library package and
 * the resource APK that Robolectric reads.
 *
 * Arguments: project dir, build dir, framework-res.apk.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class PrepareAars {
    static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        Path project = Paths.get(args[0]), target = Paths.get(args[1]);
        String framework = args[2];
        List<String> main = read(target.resolve("aars-main.txt"));
        List<String> test = read(target.resolve("aars-test.txt"));
        test.removeAll(main);

        List<String> resDirs = new ArrayList<>();
        Set<String> packages = new LinkedHashSet<>();
        for (String aar : main) unpack(Paths.get(aar), target, target.resolve("classes"), resDirs, packages);
        for (String aar : test) unpack(Paths.get(aar), target, target.resolve("test-classes"), resDirs, packages);
        packages.remove("com.dalvatia.walmartscanner");

        Path gen = target.resolve("generated-sources/r");
        Files.createDirectories(gen);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", project.resolve("src/main/AndroidManifest.xml").toString(), "-I", framework,
                "-J", gen.toString(), "-F", target.resolve("resources.ap_").toString(),
                "-S", project.resolve("src/main/res").toString()));
        for (String res : resDirs) {
            cmd.add("-S");
            cmd.add(res);
        }
        cmd.add("--extra-packages");
        cmd.add(String.join(":", packages));
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");
    }

    static List<String> read(Path file) throws IOException {
        String text = Files.readString(file).trim();
        return text.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(text.split(File.pathSeparator)));
    }

    static void unpack(Path aar, Path target, Path classes, List<String> resDirs, Set<String> packages) throws IOException {
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path res = target.resolve("aar/" + name + "/res");
        boolean hasRes = false;
        // The old support library (graphview's) repeats androidx's attributes in other formats:
        // its classes and its R are kept, its resources are androidx's.
        boolean legacySupport = aar.toString().contains(File.separator + "com" + File.separator + "android" + File.separator + "support" + File.separator);
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                String path = e.getName();
                if (e.isDirectory()) continue;
                if (path.equals("classes.jar") || (path.startsWith("libs/") && path.endsWith(".jar"))) {
                    extractJar(zip.readAllBytes(), classes);
                } else if (path.equals("AndroidManifest.xml")) {
                    Matcher m = PACKAGE.matcher(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
                    if (m.find()) packages.add(m.group(1));
                } else if (path.startsWith("res/") && !legacySupport) {
                    Path out = res.resolve(path.substring(4));
                    Files.createDirectories(out.getParent());
                    byte[] data = zip.readAllBytes();
                    if (path.endsWith(".xml")) data = forAapt1(path, new String(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                    Files.write(out, data);
                    hasRes = true;
                }
            }
        }
        if (hasRes) resDirs.add(res.toString());
    }

    /** Rewrites the aapt2-only syntax that some library resources use into what aapt 1 reads. */
    static String forAapt1(String path, String xml) {
        if (path.startsWith("res/values")) {
            xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            xml = xml.replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1");
            xml = xml.replaceAll("<attr format=\"[^\"]*\" (name=\"android:[^\"]+\")", "<attr $1");
            return xml;
        }
        return xml.replace("\"@id/", "\"@+id/");
    }

    static void extractJar(byte[] jar, Path classes) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(jar))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.isDirectory() || (e.getName().startsWith("META-INF/") && !e.getName().startsWith("META-INF/services/"))) continue;
                Path out = classes.resolve(e.getName());
                Files.createDirectories(out.getParent());
                Files.write(out, zip.readAllBytes());
            }
        }
    }
}
