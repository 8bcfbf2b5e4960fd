/*
 * Static file helpers shared across the backend: path string normalisation, UTF-8 reading and
 * writing, recursive deletion, archive extraction and creation, path-prefix tests and lookups
 * inside jars. Most helpers turn IOException into RuntimeException, so callers get unchecked
 * failures. Both extractors create directory entries in a first pass and write file entries in a
 * second. Every entry name passes through resolveEntry, which rejects names that resolve outside
 * the output directory. zip recurses through zipFolder and zipFile, and each entry name is built
 * by createAndPutZipEntry from the parent's entry path.
 */
package com.telsaria.studio.backend.util;

import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.io.ByteStreams;
import com.google.common.io.CharStreams;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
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

import lombok.SneakyThrows;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class StudioFiles {
    private static Logger log = Logger.getInstance(StudioFiles.class);

    /**
     * Treats '.', '\' and '/' alike, so a dotted class name and a file path can be compared part
     * by part.
     */
    private static final Pattern PATH_SEPARATOR = Pattern.compile("[\\.\\\\/]");

    public static String toUnix(Path path) {
        return path.toString().replace('\\', '/');
    }

    public static String relativize(String fileName, String packageVersionDirName) {
        return fileName.replaceFirst(packageVersionDirName + "/*", "");
    }

    @NotNull
    public static String toUnix(@NotNull String path) {
        // Besides turning backslashes into slashes, tab and newline characters become the
        // two-character sequences "/t" and "/n", e.g. "C:\a" + tab + "b" becomes "C:/a/tb".
        path = path.replace('\\', '/');
        path = path.replace("\t", "/t");
        path = path.replace("\n", "/n");
        return path;
    }

    public static String readString(Path path) {
        try {
            byte[] bytes = Files.readAllBytes(path);
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Nullable
    public static String readResource(String path) {
        // Resolves the path like Class.getResourceAsStream relative to this class, and returns
        // null when no such resource exists instead of throwing.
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

    public static void writeString(Path path, String string) {
        try {
            log.debug("Writing string into file ", path);

            // Missing parent directories are created first; a path with no parent (a bare file
            // name) skips this step.
            Path parent = path.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
            // CREATE with TRUNCATE_EXISTING overwrites any earlier content completely rather than
            // appending.
            Files.write(path, bytes, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns false when nothing exists at the path. Otherwise commons-io forceDelete removes the
     * file or the whole directory tree, and its IOException is passed to the caller.
     */
    public static boolean deleteRecursively(Path file) throws IOException {
        if(!Files.exists(file)) {
            return false;
        }
        FileUtils.forceDelete(file.toFile());

        return true;
    }

    /**
     * Same as deleteRecursively, but a failed deletion is logged as a warning and reported as
     * false.
     */
    public static boolean deleteRecursivelySafe(Path dir) {
        try {
            return deleteRecursively(dir);
        } catch (IOException e) {
            log.warn("Unable to delete file: " + dir, e);
            return false;
        }
    }

    /**
     * True for a directory with no entries or only names starting with "."; a non-directory, or a
     * directory whose listing returns null, gives false.
     */
    public static boolean isFolderEmpty(File folder) {
        if(folder.isDirectory() && folder.list() != null) {
            if(folder.list().length == 0) {
                return true;
            } else {
                String[] files = folder.list();
                for (String temp : files) {
                    if (!temp.startsWith(".")) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Nullable
    public static ZipEntry findEntry(ZipFile zipFile, String... splitPath) {
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry zipEntry = entries.nextElement();
            String[] entryPath = zipEntry.getName().replace('\\', '/').split("/");
            if (splitPath.length != entryPath.length) {
                continue;
            }
            boolean matched = true;
            for (int i = 0; i < splitPath.length; i++) {
                String pathPart = splitPath[i];
                if (!StringUtils.equals(pathPart, entryPath[i])) {
                    // ".." matches any path part
                    if (!"..".equals(pathPart)) {
                        matched = false;
                        break;
                    }
                }
            }
            if (matched) {
                return zipEntry;
            }
        }
        return null;
    }

    public static void unjar(Path jarPath, Path outputDir) {
        try (JarFile jar = new JarFile(jarPath.toFile())) {
            Enumeration<JarEntry> enumEntries = jar.entries();
            while (enumEntries.hasMoreElements()) {
                JarEntry file = enumEntries.nextElement();
                // First pass: create every directory entry, so the second pass can open files in
                // those directories.
                if(file.isDirectory()) {
                    Files.createDirectories(resolveEntry(outputDir, file.getName()));
                }
            }

            enumEntries = jar.entries();
            while (enumEntries.hasMoreElements()) {
                JarEntry jarEntry = enumEntries.nextElement();
                if(!jarEntry.isDirectory()) {
                    try (InputStream inputStream = jar.getInputStream(jarEntry)) {
                        Path filePath = resolveEntry(outputDir, jarEntry.getName());
                        // Unlike unzip, no parent directory is created here, so each file's
                        // directory must already exist from the first pass.
                        try (FileOutputStream fileOutputStream = new FileOutputStream(filePath.toFile())) {
                            ByteStreams.copy(inputStream, fileOutputStream);
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static void unzip(Path zipPath, Path outputDir) {
        try (ZipFile zipFile = new ZipFile(zipPath.toFile())) {
            Enumeration<? extends ZipEntry> enumEntries = zipFile.entries();
            while(enumEntries.hasMoreElements()){
                ZipEntry file = enumEntries.nextElement();
                if(file.isDirectory()){
                    Files.createDirectories(resolveEntry(outputDir, file.getName()));
                }
            }

            enumEntries = zipFile.entries();
            while(enumEntries.hasMoreElements()){
                ZipEntry zipEntry = enumEntries.nextElement();
                if(!zipEntry.isDirectory()){
                    try (InputStream inputStream= zipFile.getInputStream(zipEntry)) {
                        Path filePath = resolveEntry(outputDir, zipEntry.getName());
                        // Parent directories are created here as well, so archives without
                        // explicit directory entries can still be extracted.
                        Files.createDirectories(filePath.getParent());
                        try (FileOutputStream fileOutputStream = new FileOutputStream(filePath.toFile())) {
                            ByteStreams.copy(inputStream, fileOutputStream);
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Exception when unzip file: " + zipPath, e);
        }
    }

    /**
     * Both paths are absolute and normalised before the prefix test, so an entry such as
     * "../x.txt" resolves outside base and causes an IOException. The extractors turn that into a
     * RuntimeException.
     */
    private static Path resolveEntry(Path outputDir, String entryName) throws IOException {
        Path base = outputDir.toAbsolutePath().normalize();
        Path target = base.resolve(entryName).normalize();
        if (!target.startsWith(base)) {
            throw new IOException("Entry is outside of the target dir: " + entryName);
        }
        return target;
    }

    /**
     * A single file accepted by the filter becomes one top-level entry named after it. Anything
     * else goes to zipFolder, which applies the filter to the root folder as well. If the filter
     * rejects that folder, the archive is written with no entries.
     */
    public static void zip(File source, File dest, @Nullable FileFilter fileFilter) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(dest))) {
            if (source.isFile() && (fileFilter == null || fileFilter.accept(source))) {
                zipFile(source, "", out);
            } else {
                zipFolder(source, null, out, fileFilter);
            }
        }
    }

    /**
     * Copies the file in 1024-byte chunks into the entry just opened, then closes that entry.
     */
    private static void zipFile(File source, @Nullable String zipPath, ZipOutputStream out) throws IOException {
        createAndPutZipEntry(source, zipPath, out);
        try (FileInputStream in = new FileInputStream(source)) {

            byte[] buffer = new byte[1024];
            int count;
            while((count = in.read(buffer)) > 0){
                out.write(buffer, 0, count);
            }
        }

        out.closeEntry();
    }

    private static void zipFolder(File source, @Nullable String zipPath, ZipOutputStream out, @Nullable FileFilter fileFilter) throws IOException {
        if (fileFilter != null && !fileFilter.accept(source)) return;

        // The directory gets its own entry ending in "/", and that name becomes the prefix for its
        // children.
        String currentZipPath = createAndPutZipEntry(source, zipPath, out);

        File[] files = source.listFiles();
        if (files != null) {
            for (File file : files) {
                // The filter is tested on files here and on subdirectories inside the recursive
                // call.
                if (file.isFile() && (fileFilter == null || fileFilter.accept(file))) {
                    zipFile(file, currentZipPath, out);
                } else if (file.isDirectory()) {
                    zipFolder(file, currentZipPath, out, fileFilter);
                }
            }
        }

        out.closeEntry();
    }

    @SneakyThrows
    private static String createAndPutZipEntry(File source, @Nullable String zipPath, ZipOutputStream out) {
        // A blank parent path means the entry sits at the archive root. Otherwise the parent path,
        // which already ends in "/", is prefixed: directory "src" gives "src/", and its file
        // "A.java" gives "src/A.java".
        String zipDelimiter = StringUtils.isBlank(zipPath) ? "" : zipPath;
        String path = zipDelimiter + source.getName() + (source.isDirectory() ? "/" : "");
        ZipEntry entry = new ZipEntry(path);
        out.putNextEntry(entry);

        return path;
    }

    public static boolean pathStartsWith(String filePath, String path) {
        // Equal strings, including two nulls, count as a match before any splitting happens.
        if (Objects.equals(filePath, path)) {
            return true;
        }
        if (filePath == null || path == null) {
            return false;
        }
        // Empty parts are dropped, so repeated or leading separators do not matter. For example,
        // "com.foo.Bar" starts with "com/foo" because ["com", "foo"] is a prefix of ["com", "foo",
        // "Bar"]. An empty path has no parts, so it matches any file path.
        Splitter splitter = Splitter.on(PATH_SEPARATOR).omitEmptyStrings();
        String[] fileParts = Iterables.toArray(splitter.split(filePath), String.class);
        String[] pathParts = Iterables.toArray(splitter.split(path), String.class);

        for (int i = 0; i < pathParts.length; i++) {
            if (fileParts.length < i + 1) {
                return false;
            }
            if (!pathParts[i].equals(fileParts[i])) {
                return false;
            }
        }

        return true;
    }

    @Nullable
    public static VirtualFile findFileInJar(File jarFile, String child) {
        if (!jarFile.exists()) return null;

        String jarUrl = "jar://"
                + FileUtil.toSystemIndependentName(jarFile.getAbsolutePath())
                + "!/"
                + child;
        return VirtualFileManager.getInstance().findFileByUrl(jarUrl);
    }
}
