/*
 * Static file helpers for UTF-8 text reads and writes, recursive deletion, archive extraction and
 * creation, temporary directories and path-prefix checks. Most methods wrap a checked IOException
 * in RuntimeException. deleteRecursively and zip let it propagate, and deleteRecursivelySafe logs
 * it and returns false. Extraction makes two passes over the archive, creating directories first
 * and then writing files, and every entry name goes through resolveEntryPath so it stays under the
 * output directory. Zipping recurses through zipFolder and zipFile, which share
 * createAndPutZipEntry to build slash-separated entry names from the parent prefix.
 */
package com.telsaria.studio.common;

import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.io.ByteStreams;
import com.google.common.io.CharStreams;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StudioFiles {

    private static Logger log = LoggerFactory.getLogger(StudioFiles.class);
    /**
     * Splits on '.', '\' or '/', so pathStartsWith compares package names and file paths segment
     * by segment.
     */
    private static final Pattern PATH_SEPARATOR = Pattern.compile("[\\.\\\\/]");

    public static String toUnix(Path path) {
        return path.toString().replace('\\', '/');
    }

    public static String toUnix(String path) {
        // Unlike the Path overload, this also turns a tab into "/t" and a newline into "/n". For
        // example, "a<TAB>b" becomes "a/tb".
        return path.replace('\\', '/').replace("\t", "/t").replace("\n", "/n");
    }

    /**
     * Bytes are decoded as UTF-8, and any read failure surfaces as an unchecked RuntimeException.
     */
    public static String readString(Path path) {
        try {
            return new String(Files.readAllBytes(path), "UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Class.getResourceAsStream treats a leading '/' as rooted at the classpath root. A missing
     * resource gives null rather than an exception.
     */
    @Nullable
    public static String readResource(String path) {
        try (InputStream stream = StudioFiles.class.getResourceAsStream(path)) {
            return stream == null ? null : CharStreams.toString(new InputStreamReader(stream, "UTF-8"));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static List<String> readLines(Path path) {
        try {
            return Files.readAllLines(path, Charset.forName("UTF-8"));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Missing parent directories are created first. CREATE with TRUNCATE_EXISTING overwrites an
     * existing file instead of appending. A bare relative name has no parent, so nothing is
     * created for it.
     */
    public static void writeString(Path path, String content) {
        try {
            log.debug("Writing string into file {}", path);

            Path parent = path.getParent();
            if (parent != null)
                Files.createDirectories(parent);
            Files.write(path, content.getBytes("UTF-8"), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns false when nothing exists at the path. FileUtils.forceDelete removes directories
     * with their contents and throws if deletion fails.
     */
    public static boolean deleteRecursively(Path path) throws IOException {
        if (!Files.exists(path))
            return false;

        FileUtils.forceDelete(path.toFile());

        return true;
    }

    public static boolean deleteRecursivelySafe(Path path) {
        try {
            return deleteRecursively(path);
        } catch (IOException e) {
            log.warn("Unable to delete file: " + path, e);
            return false;
        }
    }

    /**
     * Returns true for a directory with no entries or with only names starting with '.'. It
     * returns false for a non-directory or when listing fails and yields null.
     */
    public static boolean isFolderEmpty(File dir) {
        if (dir.isDirectory() && dir.list() != null) {
            if (dir.list().length == 0) {
                return true;
            } else {
                for (String fileName : dir.list()) {
                    // hidden files do not count
                    if (!fileName.startsWith("."))
                        return false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * The first pass creates every directory entry. The second pass writes file entries without
     * creating parents, so a file's directory must come from a directory entry or already exist.
     */
    public static void unjar(Path jarPath, Path outDir) {
        try (JarFile jarFile = new JarFile(jarPath.toFile())) {
            Enumeration enumEntries = jarFile.entries();
            while (enumEntries.hasMoreElements()) {
                JarEntry file = (JarEntry) enumEntries.nextElement();
                if (file.isDirectory()) { // if its a directory, create it
                    Path path = resolveEntryPath(outDir, file.getName());
                    Files.createDirectories(path);
                }
            }

            // The first enumeration is exhausted, so a fresh one is needed for the file pass.
            enumEntries = jarFile.entries();

            while (enumEntries.hasMoreElements()) {
                JarEntry file = (JarEntry) enumEntries.nextElement();
                if (!file.isDirectory()) { // if its a file extract it
                    try (InputStream is = jarFile.getInputStream(file)) {
                        Path path = resolveEntryPath(outDir, file.getName());
                        try (FileOutputStream fos = new FileOutputStream(path.toFile())) {
                            ByteStreams.copy(is, fos);
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static void unzip(Path zipPath, Path outDir) {
        try (ZipFile zipFile = new ZipFile(zipPath.toFile())) {
            Enumeration entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                if (entry.isDirectory()) {
                    Path path = resolveEntryPath(outDir, entry.getName());
                    Files.createDirectories(path);
                }
            }

            entries = zipFile.entries();

            while (entries.hasMoreElements()) {
                ZipEntry file = (ZipEntry) entries.nextElement();
                if (!file.isDirectory()) {
                    try (InputStream is = zipFile.getInputStream(file)) {
                        Path path = resolveEntryPath(outDir, file.getName());
                        // Unlike unjar, each file's parent is created here, so archives without
                        // directory entries still extract.
                        Files.createDirectories(path.getParent());
                        try (FileOutputStream fos = new FileOutputStream(path.toFile())) {
                            ByteStreams.copy(is, fos);
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Exception when unzip file: " + zipPath, e);
        }
    }

    // Resolves an archive entry against the target directory, rejecting entries that escape it
    private static Path resolveEntryPath(Path outDir, String entryName) throws IOException {
        // Path.startsWith compares whole elements after normalization. For example, with outDir
        // /tmp/out, the entry "../x" normalizes to /tmp/x and is rejected, and a path such as
        // /tmp/outside does not count as lying under /tmp/out. unzip and unjar turn that
        // IOException into a RuntimeException.
        Path path = outDir.resolve(entryName);
        if (!path.normalize().startsWith(outDir.normalize())) {
            throw new IOException("Archive entry is outside of the target directory: " + entryName);
        }
        return path;
    }

    /**
     * A single file that passes the filter is stored at the root under its own name. Otherwise
     * zipFolder runs, so a plain file rejected by the filter produces an empty archive. A folder
     * becomes a top-level "name/" entry holding its contents.
     */
    public static void zip(File srcFile, File destZipFile, @Nullable FileFilter filter)
            throws IOException {
        try (ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(destZipFile))) {
            if (srcFile.isFile() && (filter == null || filter.accept(srcFile))) {
                zipFile(srcFile, "", zipOutputStream);
            } else {
                zipFolder(srcFile, null, zipOutputStream, filter);
            }
        }
    }

    /**
     * The entry is opened before the content is copied in 1024-byte chunks. The loop stops when
     * read returns -1 at end of file, and it also stops on 0.
     */
    private static void zipFile(File inputFile, @Nullable String parentName, ZipOutputStream zipOutputStream)
            throws IOException {

        createAndPutZipEntry(inputFile, parentName, zipOutputStream);

        try (FileInputStream fileInputStream = new FileInputStream(inputFile)) {
            byte[] buf = new byte[1024];
            int bytesRead;
            while ((bytesRead = fileInputStream.read(buf)) > 0) {
                zipOutputStream.write(buf, 0, bytesRead);
            }
        }
        zipOutputStream.closeEntry();
    }

    private static void zipFolder(File inputFolder, @Nullable String parentName, ZipOutputStream zipOutputStream,
                                  @Nullable FileFilter filter)
            throws IOException {

        // The filter applies to directories too, and a rejected directory skips its whole subtree.
        if (filter != null && !filter.accept(inputFolder)) {
            return;
        }

        // The returned name ends with '/', so children are named relative to it, as in
        // "dir/child".
        String fileName = createAndPutZipEntry(inputFolder, parentName, zipOutputStream);

        File[] contents = inputFolder.listFiles();
        if (contents != null) {
            for (File childFile : contents) {
                // Files rejected by the filter are skipped. Directories always recurse, and the
                // filter is checked again on entry to zipFolder.
                if (childFile.isFile() && (filter == null || filter.accept(childFile))) {
                    zipFile(childFile, fileName, zipOutputStream);
                } else if (childFile.isDirectory()) {
                    // if the File object is a directory call this
                    // function again to add its content recursively
                    zipFolder(childFile, fileName, zipOutputStream, filter);
                }
            }
        }

        zipOutputStream.closeEntry();
    }

    private static String createAndPutZipEntry(File inputFile, @Nullable String parentName, ZipOutputStream zipOutputStream) throws IOException {
        // A blank parent means the entry sits at the archive root. For example, parent "src/" with
        // file Main.java gives "src/Main.java", and a root directory "lib" gives "lib/".
        String fileName = StringUtils.isBlank(parentName) ? "" : parentName;

        fileName += inputFile.getName() + (inputFile.isDirectory() ? "/" : "");
        ZipEntry folderZipEntry = new ZipEntry(fileName);
        zipOutputStream.putNextEntry(folderZipEntry);
        return fileName;
    }

    /**
     * The system temporary directory is tried first. If that fails, a directory named after the
     * current millisecond timestamp is created under the configuration path's tmp folder, with
     * parents created as needed. A failure there throws RuntimeException.
     */
    public static Path createTempDirectory() {
        try {
            Path tempPath = Files.createTempDirectory("cuba-studio-");
            log.debug("Create temp directory: " + tempPath);
            return tempPath;
        } catch (IOException e) {
            log.warn("Unable to create temp directory", e);
        }
        String currTime = String.valueOf(System.currentTimeMillis());
        Path tempPath = Studio.getConfPath().resolve(Paths.get("tmp", currTime));

        try {
            FileUtils.forceMkdir(tempPath.toFile());
        } catch (IOException e) {
            throw new RuntimeException("Unable to create temp directory: " + tempPath, e);
        }
        log.debug("Create temp directory: " + tempPath);
        return tempPath;
    }

    /**
     * Equal strings, including both null, give true, and a single null gives false. For example,
     * "com.a.b" with prefix "com/a" splits into [com,a,b] and [com,a] and matches, while "com.ab"
     * with prefix "com.a" fails because "ab" differs from "a". An empty prefix has no parts and
     * matches any non-null path.
     */
    public static boolean pathStartsWith(String path, String prefix) {
        if (Objects.equals(path, prefix))
            return true;

        if (path == null || prefix == null)
            return false;

        Splitter splitter = Splitter.on(PATH_SEPARATOR).omitEmptyStrings();
        String[] pathParts = Iterables.toArray(splitter.split(path), String.class);
        String[] prefixParts = Iterables.toArray(splitter.split(prefix), String.class);

        for (int i = 0; i < prefixParts.length; i++) {
            if (pathParts.length < i + 1 || !prefixParts[i].equals(pathParts[i])) {
                return false;
            }
        }

        return true;
    }
}
