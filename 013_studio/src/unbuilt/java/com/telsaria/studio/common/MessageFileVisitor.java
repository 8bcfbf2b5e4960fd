/*
 * File-tree visitor that collects key/text pairs from messages properties files whose language
 * suffix equals the requested one, where a null language selects files without a suffix. Each file
 * name is matched against the owner's pattern; names that do not match and files that cannot be
 * read are logged and skipped. Keys across all files of one walk must be unique, otherwise a
 * RuntimeException escapes the walk. After the walk the owner reads the collected map through
 * getMessages.
 */
package com.telsaria.studio.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Matcher;

import javax.annotation.Nullable;

class MessageFileVisitor extends SimpleFileVisitor<Path> {

    /**
     * Fills up over the whole walk, so duplicate detection covers every accepted file, not only
     * one.
     */
    Map<String, String> messages = new HashMap<>();

    private @Nullable String locale;

    final LocalizationManager owner;

    MessageFileVisitor(LocalizationManager owner, @Nullable String locale) {
        super();
        this.owner = owner;
        this.locale = locale;
    }


    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
        return readMessageFile(file, attrs);
    }


    public FileVisitResult readMessageFile(Path messageFilePath, BasicFileAttributes attrs) {
        Matcher bundleFileNameMatcher = owner.messageFilePattern.matcher(messageFilePath.getFileName().toString());
        // find searches anywhere in the name, so prefixed names such as "app_messages.properties"
        // are accepted too.
        boolean matches = bundleFileNameMatcher.find();

        if (!matches) {
            owner.logger.debug("{} is not a valid messages file name", messageFilePath.toString());
            return FileVisitResult.CONTINUE;
        }

        // Objects.equals treats two nulls as equal, so a null language picks
        // "messages.properties", while "messages_fr.properties" is read only when the language is
        // "fr".
        if (Objects.equals(bundleFileNameMatcher.group(2), locale)) {
            Properties properties = new Properties();
            File messageFile = messageFilePath.toFile();

            // Read with the owner's UTF-8 encoding rather than the ISO-8859-1 default of
            // Properties.load on streams.
            try (InputStreamReader isr = new InputStreamReader(new FileInputStream(messageFile), Charset.forName(LocalizationManager.ENCODING))) {
                properties.load(isr);
            } catch (IOException e) {
                owner.logger.warn("Unable to read file: " + messageFile.getAbsolutePath(), e);
                return FileVisitResult.CONTINUE;
            }

            for (String key : properties.stringPropertyNames()) {
                String newMessage = properties.getProperty(key);
                if (messages.containsKey(key)) {
                    throw new RuntimeException("Duplicate property key: " + key + "; " +
                            "File: " + messageFile.getAbsolutePath());
                }
                messages.put(key, newMessage);
            }
        }
        return FileVisitResult.CONTINUE;
    }

    /**
     * Returns the visitor's own map, so callers see every key gathered during the walk.
     */
    public Map<String, String> getMessages() {
        return messages;
    }
}
