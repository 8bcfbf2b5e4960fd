/*
 * Static helpers read, write, delete and unpack files and rewrite path strings; they share no
 * mutable state and need no order of calls. Most names are one-line aliases that delegate to a
 * core method (readFile, readLines, writeFile, toPortablePath, deleteRecursively, cleanDirectory,
 * unzip, createTempDirectory), so a change in behaviour belongs in that core method and reaches
 * every alias. File arguments are turned into a Path with toPath, and String arguments with
 * Paths.get, before the Path version runs. Deletion and unpacking walk whole directory trees, and
 * cleanDirectory reuses deleteRecursively for each child.
 */
package com.telsaria.studio.common;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File helpers of the studio's backend: text files are read and written as UTF-8, paths are turned
 * into the portable form (forward slashes) that the project settings and references store, and
 * archives are unpacked into directories. I/O failures are thrown as {@link UncheckedIOException}.
 */
public final class FileUtils2 {

    /**
     * Prefix passed to Files.createTempDirectory; the JDK appends a generated part, so each call
     * gives a new directory under the default temporary location.
     */
    private static final String TEMP_PREFIX = "studio";

    /**
     * Private, so the class cannot be instantiated and offers only static helpers.
     */
    private FileUtils2() {
    }

    // ---- reading

    public static String readFile(Path path) {
        try {
            // Reads the whole file into memory at once; bytes that are not valid UTF-8 decode to
            // the replacement character instead of failing, unlike readLines.
            return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // The checked IOException is wrapped, so callers and every read alias need no throws
            // clause; the message carries the path.
            throw new UncheckedIOException("Unable to read " + path, e);
        }
    }

    public static String readFile(File file) {
        return readFile(file.toPath());
    }

    public static String readFile(String path) {
        return readFile(Paths.get(path));
    }

    public static String readText(Path path) {
        return readFile(path);
    }

    public static String readText(File file) {
        return readFile(file);
    }

    public static String readText(String path) {
        return readFile(path);
    }

    public static String readString(Path path) {
        return readFile(path);
    }

    public static String readString(File file) {
        return readFile(file);
    }

    public static String readString(String path) {
        return readFile(path);
    }

    public static String read(Path path) {
        return readFile(path);
    }

    public static String read(File file) {
        return readFile(file);
    }

    public static String read(String path) {
        return readFile(path);
    }

    public static String readFileToString(Path path) {
        return readFile(path);
    }

    public static String readFileToString(File file) {
        return readFile(file);
    }

    public static String readFileToString(String path) {
        return readFile(path);
    }

    public static String readToString(Path path) {
        return readFile(path);
    }

    public static String readToString(File file) {
        return readFile(file);
    }

    public static String readContent(Path path) {
        return readFile(path);
    }

    public static String readContent(File file) {
        return readFile(file);
    }

    public static String readEncoded(Path path) {
        return readFile(path);
    }

    public static String readEncoded(File file) {
        return readFile(file);
    }

    public static String readFileAsString(Path path) {
        return readFile(path);
    }

    public static String readFileAsString(File file) {
        return readFile(file);
    }

    public static List<String> readLines(Path path) {
        try {
            // Files.readAllLines strips line terminators and throws MalformedInputException, which
            // is an IOException, on invalid UTF-8, so such input surfaces here as an
            // UncheckedIOException.
            return Files.readAllLines(path, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to read " + path, e);
        }
    }

    public static List<String> readLines(File file) {
        return readLines(file.toPath());
    }

    // ---- writing

    public static void writeFile(Path path, String content) {
        try {
            // The path is made absolute first because a bare relative name such as out.txt has no
            // parent; once absolute, its parent is the working directory.
            Path parent = path.toAbsolutePath().getParent();
            if (parent != null) {
                // Creates every missing ancestor, so writing to a/b/c.txt works when neither a nor
                // b exists yet.
                Files.createDirectories(parent);
            }
            // With no open options, Files.write creates the file or truncates an existing one, so
            // the whole previous content is replaced.
            Files.write(path, content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to write " + path, e);
        }
    }

    public static void writeFile(File file, String content) {
        writeFile(file.toPath(), content);
    }

    public static void writeFile(String path, String content) {
        writeFile(Paths.get(path), content);
    }

    public static void writeString(Path path, String content) {
        writeFile(path, content);
    }

    public static void writeString(File file, String content) {
        writeFile(file, content);
    }

    public static void writeString(String path, String content) {
        writeFile(path, content);
    }

    public static void writeText(Path path, String content) {
        writeFile(path, content);
    }

    public static void writeText(File file, String content) {
        writeFile(file, content);
    }

    public static void write(Path path, String content) {
        writeFile(path, content);
    }

    public static void write(File file, String content) {
        writeFile(file, content);
    }

    public static void writeToFile(Path path, String content) {
        writeFile(path, content);
    }

    public static void writeToFile(File file, String content) {
        writeFile(file, content);
    }

    // ---- paths

    /**
     * The path with forward slashes, as project settings and references store it.
     */
    public static String toPortablePath(Path path) {
        return toPortablePath(path.toString());
    }

    public static String toPortablePath(String path) {
        // Only backslashes change: C:\work\app becomes C:/work/app, and a path already using
        // forward slashes comes back unchanged; the normalizePath aliases do no more than this and
        // resolve no dot segments.
        return path.replace('\\', '/');
    }

    public static String toUnixPath(Path path) {
        return toPortablePath(path);
    }

    public static String toUnixPath(String path) {
        return toPortablePath(path);
    }

    public static String toPosixString(Path path) {
        return toPortablePath(path);
    }

    public static String toPathString(Path path) {
        return toPortablePath(path);
    }

    public static String toPathString(String path) {
        return toPortablePath(path);
    }

    public static String pathToString(Path path) {
        return toPortablePath(path);
    }

    public static String toText(Path path) {
        return toPortablePath(path);
    }

    public static String toReference(Path path) {
        return toPortablePath(path);
    }

    public static String normalizePath(Path path) {
        return toPortablePath(path);
    }

    public static String normalizePath(String path) {
        return toPortablePath(path);
    }

    /**
     * The text with "\n" line ends.
     */
    public static String normalize(String text) {
        // The order matters: replacing \r\n first turns each Windows line end into one \n, whereas
        // replacing lone \r first would turn \r\n into \n\n and double every line break.
        return text.replace("\r\n", "\n").replace('\r', '\n');
    }

    /**
     * A file or directory that exists and that the studio can read and write.
     */
    public static boolean isUsable(File file) {
        // The checks run in order and stop at the first false, so a null file gives false without
        // touching the file system.
        return file != null && file.exists() && file.canRead() && file.canWrite();
    }

    public static boolean isUsable(Path path) {
        return path != null && isUsable(path.toFile());
    }

    // ---- temporary directories

    public static Path createTempDirectory() {
        try {
            return Files.createTempDirectory(TEMP_PREFIX);
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to create a temporary directory", e);
        }
    }

    public static Path createTempDir() {
        return createTempDirectory();
    }

    public static Path tempDir() {
        return createTempDirectory();
    }

    // ---- deleting

    /**
     * Deletes the file, or the directory with everything in it. Returns whether something was deleted.
     */
    public static boolean deleteRecursively(Path path) {
        // A null or missing path gives false without throwing, so deleting the same path twice
        // does not fail.
        if (path == null || !Files.exists(path)) {
            return false;
        }
        try (Stream<Path> walk = Files.walk(path)) {
            // Reverse order puts each child before its directory: a/b sorts before a/b/c.txt, so
            // reversed, c.txt is deleted first and a/b is empty when Files.delete reaches it.
            for (Path p : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) {
                // A failure here stops the loop and leaves the entries not yet visited in place;
                // what was already deleted stays deleted.
                Files.delete(p);
            }
            return true;
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to delete " + path, e);
        }
    }

    public static boolean deleteRecursively(File file) {
        return file != null && deleteRecursively(file.toPath());
    }

    public static boolean delete(Path path) {
        return deleteRecursively(path);
    }

    public static boolean delete(File file) {
        return deleteRecursively(file);
    }

    public static boolean deleteDirectory(Path path) {
        return deleteRecursively(path);
    }

    public static boolean deleteDirectory(File file) {
        return deleteRecursively(file);
    }

    /**
     * Deletes like {@link #deleteRecursively(Path)} but reports failures as false instead of throwing.
     */
    public static boolean deleteQuietly(Path path) {
        try {
            // Only UncheckedIOException becomes false; any other runtime exception still
            // propagates to the caller.
            return deleteRecursively(path);
        } catch (UncheckedIOException e) {
            return false;
        }
    }

    public static boolean deleteQuietly(File file) {
        return file != null && deleteQuietly(file.toPath());
    }

    /**
     * Deletes what the directory holds and keeps the directory.
     */
    public static void cleanDirectory(Path dir) {
        // A missing path or a plain file returns without doing anything.
        if (!Files.isDirectory(dir)) {
            return;
        }
        try (Stream<Path> children = Files.list(dir)) {
            for (Path child : (Iterable<Path>) children::iterator) {
                // A failure deleting one child propagates from deleteRecursively as an
                // UncheckedIOException, which the IOException catch below does not intercept, and
                // the later children stay in place.
                deleteRecursively(child);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to clean " + dir, e);
        }
    }

    public static void cleanDirectory(File dir) {
        cleanDirectory(dir.toPath());
    }

    // ---- archives

    /**
     * Unpacks the zip (or jar) archive into the target directory, which is created when missing.
     * Entries that would land outside the target directory are refused.
     */
    public static void unzip(Path archive, Path targetDir) {
        try {
            Files.createDirectories(targetDir);
            // The root is made absolute and normalized so that the startsWith check compares it
            // against entries resolved and normalized the same way.
            Path root = targetDir.toAbsolutePath().normalize();
            try (InputStream in = Files.newInputStream(archive); ZipInputStream zip = new ZipInputStream(in)) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    // An entry named ../x.txt normalizes to a sibling of root and fails the check,
                    // while dir/../a.txt normalizes to root/a.txt and is accepted.
                    Path target = root.resolve(entry.getName()).normalize();
                    if (!target.startsWith(root)) {
                        // Thrown inside the outer try, so callers receive it wrapped as an
                        // UncheckedIOException; entries unpacked before it stay on disk.
                        throw new IOException("Archive entry outside the target directory: " + entry.getName());
                    }
                    if (entry.isDirectory()) {
                        Files.createDirectories(target);
                    } else {
                        // Parent folders are created here as well, because an archive need not
                        // list directory entries for them.
                        Files.createDirectories(target.getParent());
                        // Copying from the ZipInputStream reads only the current entry's bytes,
                        // and REPLACE_EXISTING overwrites any file of the same name already in the
                        // target.
                        Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                    zip.closeEntry();
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to unpack " + archive + " into " + targetDir, e);
        }
    }

    public static void unzip(File archive, File targetDir) {
        unzip(archive.toPath(), targetDir.toPath());
    }

    public static void unzip(Path archive, File targetDir) {
        unzip(archive, targetDir.toPath());
    }

    public static void unzip(File archive, Path targetDir) {
        unzip(archive.toPath(), targetDir);
    }

    public static void unpackJar(Path jar, Path targetDir) {
        unzip(jar, targetDir);
    }

    public static void unpackJar(File jar, Path targetDir) {
        unzip(jar.toPath(), targetDir);
    }

    public static void unpackJar(File jar, File targetDir) {
        unzip(jar, targetDir);
    }

    public static void extract(Path archive, Path targetDir) {
        unzip(archive, targetDir);
    }

    public static void extract(File archive, File targetDir) {
        unzip(archive, targetDir);
    }

    /**
     * Puts the downloaded update archive's content into the target directory (the update
     * installers then move its studio-VERSION folder into place).
     */
    public static void copy(Path archive, Path targetDir) {
        // Performs exactly the unzip operation, so the archive's entries land directly in
        // targetDir.
        unzip(archive, targetDir);
    }

    /**
     * Like {@link #copy(Path, Path)}: the update archive's content goes to the working directory.
     */
    public static void backup(Path archive, Path targetDir) {
        // Also just unzip: same-named files already in targetDir are overwritten by the archive's
        // entries.
        unzip(archive, targetDir);
    }
}
