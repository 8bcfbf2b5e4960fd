package com.telsaria.studio.backend.util;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Enumeration;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nullable;

import lombok.SneakyThrows;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class StudioFiles {
    private static Logger log = Logger.getInstance(StudioFiles.class);

    private static final Pattern PATH_SEPARATOR = Pattern.compile("[\\.\\\\/]");

    public static String toUnix(Path path) {
        return path.toString().replace('\\', '/');
    }

    @NotNull
    public static String toUnix(@NotNull String path) {
        path = path.replace('\\', '/');
        // Tabs and newlines become a slash followed by 't' or 'n', so the result holds no such
        // control characters.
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

    public static void writeString(Path path, String string) {
        try {
            log.debug("Writing string into file ", path);

            Path parent = path.getParent();
            if (parent != null) {
                // Missing parent directories are created. Existing content is replaced, not
                // appended.
                Files.createDirectories(parent);
            }
            byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
            Files.write(path, bytes, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Nullable
    public static ZipEntry findEntry(ZipFile zipFile, String... splitPath) {
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry zipEntry = entries.nextElement();
            // Backslashes are normalized before splitting. A trailing slash on a directory entry
            // leaves no empty segment, so "a/b/" matches ("a", "b").
            String[] entryPath = zipEntry.getName().replace('\\', '/').split("/");
            // Segment counts must be equal. ".." stands for exactly one segment of any name, so
            // ("..", "META-INF", "x") matches "lib/META-INF/x".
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

    public static void zip(File source, File dest, @Nullable FileFilter fileFilter) throws IOException {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(dest));
        // A single accepted file becomes one entry named after the file. Anything else goes
        // through zipFolder, which writes nothing if the filter rejects the source.
        if (source.isFile() && (fileFilter == null || fileFilter.accept(source))) {
            zipFile(source, "", out);
        } else {
            zipFolder(source, null, out, fileFilter);
        }
        out.close();
    }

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
        // The filter also applies to directories. A rejected directory drops its whole subtree.
        if (fileFilter != null && !fileFilter.accept(source)) return;

        String currentZipPath = createAndPutZipEntry(source, zipPath, out);

        File[] files = source.listFiles();
        if (files != null) {
            for (File file : files) {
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
        String zipDelimiter = StringUtils.isBlank(zipPath) ? "" : zipPath;
        // The parent path already ends with "/", so names nest directly. For example, folder "app"
        // holding "a.txt" yields "app/" and "app/a.txt".
        String path = zipDelimiter + source.getName() + (source.isDirectory() ? "/" : "");
        ZipEntry entry = new ZipEntry(path);
        out.putNextEntry(entry);

        return path;
    }

    @Nullable
    public static VirtualFile findFileInJar(File jarFile, String child) {
        // Returns null without building a URL when the jar is absent on disk.
        if (!jarFile.exists()) return null;

        String jarUrl = "jar://"
                + FileUtil.toSystemIndependentName(jarFile.getAbsolutePath())
                + "!/"
                + child;
        return VirtualFileManager.getInstance().findFileByUrl(jarUrl);
    }
}
