/*
 * File visitor that walks a directory tree and merges into one key-to-text map every properties
 * file whose name matches the shared pattern and whose second captured group equals the locale.
 * Each visited file passes from visitFile to loadFile, and the map grows over the whole walk.
 * After the walk, getMessages returns that live map, not a copy.
 */
package com.telsaria.studio.common;

import lombok.SneakyThrows;

import java.io.BufferedReader;
import java.nio.charset.Charset;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Matcher;

import javax.annotation.Nullable;

/**
 * Collects the keys of all messages files below the root that belong to the given locale.
 */
class MessagesLoader extends SimpleFileVisitor {

    final Messages messages2;
    Map<String, String> messages = new HashMap<>();
    private Path root;
    @Nullable
    private String locale;

    MessagesLoader(Messages messages, Path root, @Nullable String locale) {
        this.messages2 = messages;
        this.root = root;
        this.locale = locale;
    }

    @SneakyThrows
    public FileVisitResult loadFile(Path file, BasicFileAttributes attrs) {
        // Only the file name is matched, not the path; names that fail are logged at debug level
        // and skipped without stopping the walk.
        Matcher matcher = messages2.fileNamePattern.matcher(file.getFileName().toString());
        if (!matcher.find()) {
            messages2.log.debug("{} is not a valid messages file name", file.toString());
            return FileVisitResult.CONTINUE;
        }

        // Objects.equals lets a null locale select files whose second group did not take part in
        // the match, because group then returns null.
        if (Objects.equals(matcher.group(2), locale)) {
            Path path = file.getParent();
            path = root.relativize(path);
            // The pack is used only in the duplicate-key message; for root /r and file
            // /r/a/b/x.properties it is "/a/b", with Windows backslashes turned into slashes.
            String pack = "/" + path.toString().replace("\\", "/");
            // The file is read as UTF-8 through a Reader because Properties.load on a raw stream
            // assumes ISO-8859-1; read errors escape undeclared through SneakyThrows.
            try (BufferedReader reader = Files.newBufferedReader(file, Charset.forName("utf-8"))) {
                Properties properties = new Properties();
                properties.load(reader);
                for (String key : properties.stringPropertyNames()) {
                    // A key already loaded from any earlier file throws and ends the walk; the map
                    // keeps whatever was merged before that.
                    if (messages.containsKey(key)) {
                        throw new RuntimeException("Duplicate property key: " + key + "; Pack: " + pack);
                    }
                    messages.put(key, properties.getProperty(key));
                }
            }
        }

        return FileVisitResult.CONTINUE;
    }

    public Map<String, String> getMessages() {
        return messages;
    }

    @Override
    public FileVisitResult visitFile(Object o, BasicFileAttributes attrs) {
        return loadFile((Path) o, attrs);
    }
}
