/*
 * Finds every .aar under aarDir, unpacks each into a directory of the same path without the
 * extension, copies the contents of its jars into one shared classesDir, and records its res
 * directory and manifest package. Only after all AARs are read does it build and run a single aapt
 * command, because the -S list and --extra-packages need every AAR. The run fails if aapt exits
 * non-zero.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step run by the pom: Maven puts no AAR on a class path, so this unpacks each AAR under
 * aarDir (classes.jar and libs/*.jar into classesDir, res/ beside it) and runs Debian's aapt over the
 * app's resources and every AAR's, making R for the app and each AAR package (into rDir) and the
 * full resource package (apkOut) that Robolectric reads.
 *
 * Usage: java build/Aar.java aarDir classesDir rDir apkOut
 */
public class Aar {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Takes the first package attribute found in the manifest text by plain matching, without
     * parsing the XML.
     */
    static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        Path aarDir = Paths.get(args[0]);
        Path classesDir = Paths.get(args[1]);
        Path rDir = Paths.get(args[2]);
        Path apkOut = Paths.get(args[3]);
        List<String> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        List<Path> aars;
        try (Stream<Path> walk = Files.walk(aarDir)) {
            // Sorting keeps the order of the -S directories, and of class overwrites in
            // classesDir, the same from run to run.
            aars = walk.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        for (Path aar : aars) {
            // For aarDir/x/lib.aar this gives aarDir/x/lib, where unzip places the whole archive.
            Path out = aarDir.resolve(aarDir.relativize(aar).toString().replace(".aar", ""));
            unzip(Files.newInputStream(aar), out);
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry entry : zip.stream().collect(Collectors.toList())) {
                    String name = entry.getName();
                    // All jars unpack into the same classesDir, so a class file found in two jars
                    // ends up as the copy from the later one.
                    if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                        unzip(zip.getInputStream(entry), classesDir);
                    }
                }
            }
            Path res = out.resolve("res");
            if (Files.isDirectory(res) && Files.list(res).findAny().isPresent()) {
                resDirs.add(res.toString());
            }
            Path manifest = out.resolve("AndroidManifest.xml");
            if (Files.exists(manifest)) {
                Matcher m = PACKAGE.matcher(new String(Files.readAllBytes(manifest), StandardCharsets.UTF_8));
                // Skips duplicates so that R is generated once for each package.
                if (m.find() && !packages.contains(m.group(1))) {
                    packages.add(m.group(1));
                }
            }
        }
        Files.createDirectories(rDir);
        // -m makes package directories under the -J output, and --auto-add-overlay lets AAR
        // directories add resources that the app's own res lacks. The app's src/main/res comes
        // first, and aapt gives an earlier -S directory precedence.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-I", FRAMEWORK, "-S", "src/main/res"));
        for (String res : resDirs) {
            cmd.add("-S");
            cmd.add(res);
        }
        cmd.addAll(List.of("--extra-packages", String.join(":", packages), "-J", rDir.toString(),
                "-F", apkOut.toString()));
        // inheritIO sends aapt's messages to this build's console, and waitFor blocks until aapt
        // exits.
        int code = new ProcessBuilder(cmd).inheritIO().start().waitFor();
        if (code != 0) {
            throw new IllegalStateException("aapt failed with exit code " + code);
        }
    }

    static void unzip(InputStream in, Path dest) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                Path target = dest.resolve(entry.getName());
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    // Parent directories are made for each file because an archive need not list
                    // its directory entries.
                    Files.createDirectories(target.getParent());
                    // Copying from the ZipInputStream reads only the bytes of the current entry.
                    Files.copy(zip, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
