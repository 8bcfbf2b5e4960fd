/*
 * Static helpers for file and archive work: reading and writing UTF-8 text, deleting file trees,
 * rewriting separators, matching paths, and packing or unpacking zip and jar archives. Most
 * methods wrap IOException in RuntimeException, so callers see unchecked failures, but
 * deleteRecursively and zip throw IOException. Unpacking makes two passes over the entries,
 * creating directories first and then copying file bytes, and each entry name is checked by
 * resolveEntry against the output directory. Packing walks a file tree recursively, giving each
 * file or folder an entry from createAndPutZipEntry, and the optional filter decides which files
 * and folders go in.
 */
package com.telsaria.studio.backend.util;

import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.io.ByteStreams;
import com.google.common.io.CharStreams;
import lombok.SneakyThrows;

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
     * Matches a dot, a backslash or a slash, so pathStartsWith treats package names and file paths
     * alike.
     */
    private static final Pattern PATH_SEPARATOR = Pattern.compile("[\\.\\\\/]");

    public static String toUnix(Path path) {
        return path.toString().replace('\\', '/');
    }

    public static String relativize(String fileName, String packageVersionDirName) {
        // The directory name and the run of slashes after it are removed at their first match,
        // treated as a regular expression, so "pkg-1.0//src/A.java" with "pkg-1.0" gives
        // "src/A.java".
        return fileName.replaceFirst(packageVersionDirName + "/*", "");
    }

    public static String toUnix(String str) {
        // Besides turning backslashes into slashes, each tab becomes the two characters "/t" and
        // each newline becomes "/n", so the result stays on one line.
        return str.replace('\\', '/')
                .replace("\t", "/t")
                .replace("\n", "/n");
    }

    public static String readString(Path path) {
        try {
            return new String(Files.readAllBytes(path), "UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Nullable
    public static String readResource(String path) {
        // A path without a leading slash resolves relative to this class's package, as
        // Class.getResourceAsStream does, and a missing resource gives null instead of an
        // exception.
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

    public static void writeString(Path path, String data) {
        try {
            log.debug("Writing string into file {}", path);

            Path parent = path.getParent();
            // A bare file name has no parent, so directory creation is skipped and the file is
            // written in the working directory.
            if (parent != null) {
                Files.createDirectories(parent);
            }
            // CREATE with TRUNCATE_EXISTING replaces any earlier content instead of appending to
            // it.
            Files.write(path, data.getBytes("UTF-8"), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean deleteRecursively(Path file) throws IOException {
        // False means there was nothing to delete, so callers can tell this apart from a real
        // deletion.
        if(!Files.exists(file)) {
            return false;
        }
        // Deletes a plain file or a whole directory tree and throws IOException if any part cannot
        // be removed.
        FileUtils.forceDelete(file.toFile());

        return true;
    }

    public static boolean deleteRecursivelySafe(Path dir) {
        try {
            return deleteRecursively(dir);
        } catch (IOException e) {
            // The failure is only logged, and false is returned just as for a missing path.
            log.warn("Unable to delete file: " + dir, e);
            return false;
        }
    }

    public static boolean isFolderEmpty(File folder) {
        // A path that is not a directory, or whose listing fails, counts as not empty.
        if(folder.isDirectory() && folder.list() != null) {
            if(folder.list().length == 0) {
                return true;
            } else {
                String[] files = folder.list();
                for (String temp : files) {
                    // Hidden entries whose names start with a dot are ignored, so a folder holding
                    // only ".git" still counts as empty.
                    if (!temp.startsWith(".")) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Finds first entry that matches the given path patterns
     * @param zip zip file
     * @param pathParts paths, ".." allowed
     * @return entry or null
     */
    @Nullable
    public static ZipEntry findEntry(ZipFile zip, String... pathParts) {
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()){
            ZipEntry e = entries.nextElement();
            // Names are split on slashes after backslashes are turned into slashes, and a trailing
            // slash leaves no empty last part, so "a/b/" has two parts.
            String[] parts = e.getName().replace('\\', '/').split("/");
            if (pathParts.length != parts.length) {
                continue;
            }
            boolean matched = true;
            for (int i = 0; i < pathParts.length; i++) {
                String pathPart = pathParts[i];
                String part = parts[i];
                if (!StringUtils.equals(pathPart, part)) {
                    // A ".." part works as a wildcard for any single segment, so ("..",
                    // "META-INF", "MANIFEST.MF") matches "app/META-INF/MANIFEST.MF" but not
                    // "META-INF/MANIFEST.MF", whose segment count differs.
                    if (!"..".equals(pathPart)) {
                        matched = false;
                        break;
                    }
                }
            }
            if (matched) {
                return e;
            }
        }
        return null;
    }

    public static void unjar(Path jarPath, Path outputDir) {
        // Directory entries are created before any file is written, so a file whose folder has its
        // own entry finds that folder in place.
        try (JarFile jar = new JarFile(jarPath.toFile())) {
            Enumeration<JarEntry> enumEntries = jar.entries();
            while (enumEntries.hasMoreElements()) {
                JarEntry file = enumEntries.nextElement();
                if(file.isDirectory()) {
                    Files.createDirectories(resolveEntry(outputDir, file.getName()));
                }
            }

            // A second enumeration is needed because the first one is used up by the directory
            // pass.
            enumEntries = jar.entries();
            while (enumEntries.hasMoreElements()) {
                JarEntry jarEntry = enumEntries.nextElement();
                if(!jarEntry.isDirectory()) {
                    try (InputStream inputStream = jar.getInputStream(jarEntry)) {
                        Path filePath = resolveEntry(outputDir, jarEntry.getName());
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
                        // Parent folders are created here as well, which covers archives that hold
                        // file entries without matching directory entries.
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

    private static Path resolveEntry(Path outputDir, String entryName) throws IOException {
        // Both sides are made absolute and normalized, so "../" segments are collapsed before the
        // prefix test.
        Path base = outputDir.toAbsolutePath().normalize();
        Path target = base.resolve(entryName).normalize();
        // With base "/out", the entry "lib/a.jar" becomes "/out/lib/a.jar" and passes, while
        // "../a.jar" becomes "/a.jar" and throws.
        if (!target.startsWith(base)) {
            throw new IOException("Entry is outside of the target dir: " + entryName);
        }
        return target;
    }

    public static void zip(File source, File target, @Nullable FileFilter filter) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(target))) {
            // A single accepted file goes in at the archive root under its own name. A rejected
            // single file is passed to zipFolder, whose filter check returns at once, so the
            // archive ends up empty.
            if (source.isFile() && (filter==null || filter.accept(source))) {
                zipFile(source, "", out);
            } else {
                zipFolder(source, null, out, filter);
            }
        }
    }

    private static void zipFile(File inputFile, @Nullable String parentZipEntryName, ZipOutputStream zos) throws IOException {
        createAndPutZipEntry(inputFile, parentZipEntryName, zos);

        try (FileInputStream fis = new FileInputStream(inputFile)) {
            // Bytes are copied in 1024-byte chunks straight into the entry opened just above.
            byte[] buffer = new byte[1024];
            int length;
            while ((length = fis.read(buffer)) > 0) {
                zos.write(buffer, 0, length);
            }
        }
        zos.closeEntry();
    }

    private static void zipFolder(File inputFolder, @Nullable String parentZipEntryName, ZipOutputStream zos,
                                  @Nullable FileFilter filter) throws IOException {
        // The filter applies to folders too, so a rejected folder is skipped along with everything
        // under it.
        if (filter != null && !filter.accept(inputFolder)) {
            return;
        }
        // The top folder gets an entry of its own, for example "project/", and every child name is
        // prefixed with it.
        String zipEntryName = createAndPutZipEntry(inputFolder, parentZipEntryName, zos);

        File[] files = inputFolder.listFiles();
        if (files != null) {
            for (File currentFile : files) {
                // Files must pass the filter here, while subfolders are always passed on and
                // checked at the top of the recursive call.
                if (currentFile.isFile() && (filter==null || filter.accept(currentFile))) {
                    zipFile(currentFile, zipEntryName, zos);
                } else if (currentFile.isDirectory()) {
                    zipFolder(currentFile, zipEntryName, zos, filter);
                }
            }
        }
        zos.closeEntry();
    }

    /**
     * SneakyThrows lets putNextEntry's IOException pass through without being declared in the
     * signature.
     */
    @SneakyThrows
    private static String createAndPutZipEntry(File inputFolder, @Nullable String parentZipEntryName, ZipOutputStream zos) {
        String parentName = StringUtils.isBlank(parentZipEntryName) ? "" : parentZipEntryName;
        // Directory names get a trailing slash, so parent "src/" and folder "main" give
        // "src/main/", and the file "A.java" inside it gives "src/main/A.java".
        String zipEntryName = parentName + inputFolder.getName() + (inputFolder.isDirectory() ? "/" : "");
        zos.putNextEntry(new ZipEntry(zipEntryName));
        return zipEntryName;
    }

    public static boolean pathStartsWith(String filePath, String path) {
        // Two nulls count as a match here, while a single null gives false below.
        if (Objects.equals(filePath, path)) {
            return true;
        }
        if (filePath == null || path == null) {
            return false;
        }
        // Empty pieces are dropped, so "/a//b." splits into "a" and "b".
        Splitter splitter = Splitter.on(PATH_SEPARATOR).omitEmptyStrings();
        String[] fileParts = Iterables.toArray(splitter.split(filePath), String.class);
        String[] pathParts = Iterables.toArray(splitter.split(path), String.class);

        // Whole components are compared, so "com.foo.Bar" starts with "com/foo" but "com.foobar"
        // does not start with "com.foo".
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
}
