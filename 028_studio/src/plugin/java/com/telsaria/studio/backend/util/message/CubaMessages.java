/*
 * Static helpers for message bundles: recognising bundle files, splitting comma-separated pack
 * lists into positioned entries, escaping spaces in property keys, and cleaning or checking key
 * characters against one shared pattern.
 */
package com.telsaria.studio.backend.util.message;

import com.intellij.lang.properties.psi.PropertiesFile;
import com.intellij.psi.PsiFile;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CubaMessages {

    public static final String MESSAGE_PREFIX = "msg://";
    public static final String MAIN_MESSAGE_PREFIX = "mainMsg://";
    public static final String INCLUDE_DIRECTIVE = "@include";

    /**
     * Matches any character other than word characters, dot, dollar and hyphen; both key helpers
     * below use it.
     */
    public static final Pattern INVALID_KEY_LETTERS_PATTERN = Pattern.compile("[^\\w.$\\-_]");

    @Contract("null -> false")
    public static boolean isMessageBundle(@Nullable PsiFile file) {
        return file instanceof PropertiesFile && file.getName().startsWith("messages");
    }

    /**
     * Each comma-delimited piece is trimmed, and its offset is searched from just past the
     * previous comma, so "a, b" yields ("a",0) and ("b",3). At least one entry is always returned,
     * so an empty string gives ("",0).
     */
    public static List<MessagePackEntry> splitEntries(String packs) {
        List<MessagePackEntry> messagePacks = new ArrayList<>();
        int p = -1;
        do {
            int nextP = packs.indexOf(',', p + 1);
            String pack = packs.substring(p + 1, nextP >= 0 ? nextP : packs.length()).trim();
            int i = packs.indexOf(pack, p + 1);

            messagePacks.add(new MessagePackEntry(pack, i));

            p = nextP;
        } while (p >= 0);
        return messagePacks;
    }

    public static String escapePropertyKey(String key) {
        return key.replace(" ", "\\ ");
    }

    public static String unEscapePropertyKey(String key) {
        return key.replace("\\ ", " ");
    }

    /**
     * Replaces invalid letters. Use it for i18n key named with key of UI component.
     *
     * @param key candidate for message key
     * @return valid message key
     */
    public static @NotNull String makeKeyValid(@NotNull String key) {
        // Spaces become dots before the pattern strips the rest, so "my button!" turns into
        // "my.button".
        Matcher replaceMatcher = INVALID_KEY_LETTERS_PATTERN.matcher(key.replace(' ', '.'));
        return replaceMatcher.replaceAll("");
    }

    public static boolean isKeyContainsInvalidLetters(String inputKey) {
        Matcher matcher = INVALID_KEY_LETTERS_PATTERN.matcher(inputKey);
        // A space counts as invalid here, unlike in makeKeyValid, which converts it first.
        return matcher.find();
    }
}
