/*
 * Turns the selected disc image into a native game library on the device. It unpacks a compiler
 * kit from the app's assets, has a bundled tool check the disc and generate C++ sources, then
 * compiles each source and links the objects into libmain.so in a private work directory. Each
 * tool runs as a child process whose output goes to one build log, and a non-zero exit aborts the
 * build. A marker file holding an identity string is written only after the library is in place,
 * and ready() compares it with the current identity. A file lock keeps two builds from running at
 * once.
 */
package io.github.privevex.tokyobus;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Runs the compiler kit on the user's device and converts the selected disc into a
 * private, read-only native library.
 */
final class DeviceBuild {
    private static final String TRIPLE = "aarch64-linux-android";
    /**
     * Compiler target; its API level suffix matches the "33" library directory used when linking.
     */
    private static final String PLATFORM = "aarch64-linux-android33";

    private DeviceBuild() {
    }

    /**
     * Helper executables are packaged as native libraries, so a name such as "qilin_clang" maps to
     * libqilin_clang.so in the app's native library directory, and run() executes that file
     * directly.
     */
    static File tool(Context context, String name) {
        return new File(context.getApplicationInfo().nativeLibraryDir, "lib" + name + ".so");
    }

    /**
     * Only a package whose name ends in ".device" builds on the device; for any other package
     * ready() reports true and no build is offered.
     */
    static boolean buildsOnDevice(Context context) {
        return context.getPackageName().endsWith(".device");
    }

    static File log(Context context) {
        return new File(context.getFilesDir(), "device-build.log");
    }

    private static Path work(Context context) {
        return context.getDir("recompile", Context.MODE_PRIVATE).toPath();
    }

    static File library(Context context) {
        return work(context).resolve("libmain.so").toFile();
    }

    /**
     * The installed APK's modification time as a decimal string, so a replaced APK with a new
     * timestamp invalidates both the unpacked kit and the built library.
     */
    private static String kitId(Context context) {
        return Long.toString(new File(context.getApplicationInfo().sourceDir).lastModified());
    }

    /**
     * Joins the kit id with the disc's size and modification time; for example kit time 5000 and a
     * 700-byte disc modified at 9000 give "5000:700:9000". A missing disc contributes ":0:0",
     * since File reports zero for both.
     */
    private static String inputId(Context context) {
        File disc = DeviceRecipe.identityFile(context);
        return kitId(context) + ':' + disc.length() + ':' + disc.lastModified();
    }

    private static String readText(Path path) throws IOException {
        return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
    }

    private static void writeText(Path path, String value) throws IOException {
        Files.write(path, value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Current only when the library is non-empty and the marker holds exactly today's inputId; a
     * missing marker makes readText throw, which yields false, and so does any change to the APK
     * time or the disc's size or time.
     */
    static boolean ready(Context context) {
        if (!buildsOnDevice(context)) {
            return true;
        }
        try {
            Path marker = work(context).resolve("complete");
            return library(context).length() > 0
                    && readText(marker).equals(inputId(context));
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Skipped when apk-version already matches kitId. The version file is deleted first and
     * rewritten only after every entry is extracted, so an interrupted unpack is repeated next
     * time; old kit files absent from the archive stay in place.
     */
    private static void unpack(Context context, Path kit) throws IOException {
        Path version = kit.resolve("apk-version");
        String expected = kitId(context);
        if (Files.isRegularFile(version) && readText(version).equals(expected)) {
            return;
        }
        Files.deleteIfExists(version);
        try (ZipInputStream zip = new ZipInputStream(
                new BufferedInputStream(context.getAssets().open("device-kit.zip")))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                Path target = kit.resolve(entry.getName()).normalize();
                // Rejects entry names such as "../x" whose normalized path falls outside the kit
                // directory.
                if (!target.startsWith(kit)) {
                    throw new IOException("Invalid path in the compiler kit");
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        writeText(version, expected);
    }

    /**
     * Runs one tool with the given directory as both working and temporary directory, appending
     * merged stdout and stderr to the build log. A non-zero exit becomes an IOException such as
     * "Native linker failed (1). See the build log."; on interruption the child is killed before
     * the exception is rethrown.
     */
    static void run(Context context, Path work, String description,
                    List<String> command) throws IOException, InterruptedException {
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.directory(work.toFile());
        builder.environment().put("TMPDIR", work.toString());
        builder.redirectErrorStream(true);
        builder.redirectOutput(ProcessBuilder.Redirect.appendTo(log(context)));
        Process process = builder.start();
        try {
            int exit = process.waitFor();
            if (exit != 0) {
                throw new IOException(description + " failed (" + exit + "). See the build log.");
            }
        } catch (InterruptedException e) {
            process.destroyForcibly();
            throw e;
        }
    }

    static void checkDisc(Context context, File disc)
            throws IOException, InterruptedException {
        DeviceRecipe.checkDisc(context, work(context), disc);
    }

    /**
     * Progress strings are delivered on the calling thread. The marker is removed before anything
     * else changes, so if any later step throws, ready() stays false until a build completes.
     */
    static void build(Context context, Consumer<String> progress)
            throws IOException, InterruptedException {
        Path work = work(context);
        try (FileChannel lockFile = FileChannel.open(
                     work.resolve("build.lock"),
                     StandardOpenOption.CREATE, StandardOpenOption.WRITE);
             FileLock lock = lockFile.tryLock()) {
            // tryLock returns null when another process holds the lock, and throws
            // OverlappingFileLockException when this process already holds it; both are reported
            // as a running build.
            if (lock == null) {
                throw new IOException("A build is already running.");
            }
            Path kit = work.resolve("kit");
            Path marker = work.resolve("complete");
            // Captured before the long steps so a disc replaced mid-build is caught after linking.
            String input = inputId(context);
            Files.deleteIfExists(marker);
            writeText(log(context).toPath(), "Preparing the game on this device\n");
            progress.accept("Preparing compiler files…");
            unpack(context, kit);
            File selectedDisc = DeviceRecipe.input(context);
            checkDisc(context, selectedDisc);

            Path job = work.resolve("job");
            // Removes leftovers from an interrupted build, since createDirectory fails if the
            // directory exists.
            clearJob(job);
            Files.createDirectory(job);
            try {
                Path generated = Files.createDirectory(job.resolve("generated"));
                progress.accept("Recompiling your game image…");
                DeviceRecipe.generate(context, selectedDisc, kit, job, generated);
                List<Path> sources;
                try (Stream<Path> files = Files.walk(generated)) {
                    sources = files.filter(path -> path.toString().endsWith(".cpp")).sorted()
                            .collect(Collectors.toList());
                }
                if (sources.size() < 2) {
                    throw new IOException("The recompiler did not generate game code.");
                }
                String compiler = tool(context, "qilin_clang").getPath();
                Path sysInclude = kit.resolve("sysroot/usr/include");
                List<String> compiled = new ArrayList<>();
                // Source i becomes chunk-i.o; with three sources the objects are chunk-0.o to
                // chunk-2.o and progress first reads "Compiling 1 of 3 files…".
                for (int i = 0; i < sources.size(); i++) {
                    Path source = sources.get(i);
                    String object = job.resolve("chunk-" + i + ".o").toString();
                    progress.accept("Compiling " + (i + 1) + " of " + sources.size() + " files…");
                    // The same bundled executable gets "clang" here and "ld.lld" when linking.
                    // -nostdinc drops default include paths, so only the kit's headers are
                    // searched, in the listed order.
                    List<String> command = new ArrayList<>(List.of(
                            compiler, "clang", "--target=" + PLATFORM, "-std=c++23",
                            "-O2", "-DNDEBUG", "-fPIC", "-ffp-contract=off", "-w",
                            "-nostdinc", "-isystem", sysInclude.resolve("c++/v1").toString(),
                            "-isystem", kit.resolve("clang/include").toString(),
                            "-isystem", sysInclude.resolve(TRIPLE).toString(),
                            "-isystem", sysInclude.toString(),
                            "-I", kit.resolve("include").toString(),
                            "-I", generated.toString()));
                    command.addAll(DeviceRecipe.compilerFlags());
                    command.addAll(List.of("-c", source.toString(), "-o", object));
                    run(context, job, "Native compilation", command);
                    compiled.add(object);
                }

                progress.accept("Linking the game runtime…");
                Path libraries = kit.resolve("sysroot/usr/lib").resolve(TRIPLE);
                Path apiLibraries = libraries.resolve("33");
                Path outputLibrary = job.resolve("libmain.so");
                // Archive order matters: crtbegin first, then the objects, the whole runtime
                // archive with every member kept, the other archives and system libraries, a group
                // rescanned until the C++ runtime archives resolve each other, and crtend last;
                // --no-undefined fails on any unresolved symbol.
                List<String> link = new ArrayList<>(List.of(
                        compiler, "ld.lld", "-m", "aarch64linux", "-shared", "--no-undefined",
                        "--eh-frame-hdr", "--fix-cortex-a53-843419", "-z", "now", "-z", "relro",
                        "-z", "max-page-size=16384", "-soname", "libmain.so",
                        "-o", outputLibrary.toString(),
                        apiLibraries.resolve("crtbegin_so.o").toString()));
                link.addAll(compiled);
                link.addAll(List.of(
                        "--whole-archive", kit.resolve("runtime.a").toString(),
                        "--no-whole-archive", kit.resolve("libs.a").toString(),
                        "-L" + apiLibraries, "-L" + libraries, "-landroid", "-llog", "-lOpenSLES",
                        "--start-group", "-l:libc++_static.a", "-l:libc++abi.a", "-l:libunwind.a",
                        kit.resolve("builtins.a").toString(), "--end-group",
                        "-ldl", "-lm", "-lc", apiLibraries.resolve("crtend_so.o").toString()));
                run(context, job, "Native linker", link);

                if (!input.equals(inputId(context))) {
                    throw new IOException("The game image changed during compilation.");
                }
                if (Files.size(outputLibrary) == 0 || !outputLibrary.toFile().setReadOnly()) {
                    throw new IOException("Could not make the game runtime read-only.");
                }
                // The job directory lies inside the work directory, so the move can be atomic and
                // replaces the old library in one step; the marker is written only afterwards.
                Files.move(outputLibrary, library(context).toPath(),
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                writeText(marker, input);
            } finally {
                clearJob(job);
            }
        } catch (OverlappingFileLockException e) {
            throw new IOException("A build is already running.", e);
        }
    }

    /**
     * Reverse path order puts children before parents, e.g. job/generated/a.cpp, then
     * job/generated, then job, so each directory is empty when deleted.
     */
    private static void clearJob(Path job) throws IOException {
        if (!Files.isDirectory(job)) {
            return;
        }
        try (Stream<Path> files = Files.walk(job)) {
            for (Path path : files.sorted(Comparator.reverseOrder())
                    .collect(Collectors.toList())) {
                Files.deleteIfExists(path);
            }
        }
    }
}
