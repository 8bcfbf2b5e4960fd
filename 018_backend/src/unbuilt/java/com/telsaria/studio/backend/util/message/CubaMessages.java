/*
 * Holds the message reference prefixes and the include directive key, recognizes bundle files by
 * name, and splits an include value into pack names with their offsets.
 */
package com.telsaria.studio.backend.util.message;

import com.intellij.lang.properties.psi.PropertiesFile;
import com.intellij.psi.PsiFile;

import java.util.ArrayList;
import java.util.List;

public class CubaMessages {

    public static final String MESSAGE_PREFIX = "msg://";
    public static final String MAIN_MESSAGE_PREFIX = "mainMsg://";

    public static final String INCLUDE_DIRECTIVE = "@include";

    public static boolean isMessageBundle(PsiFile psiFile) {
        return psiFile instanceof PropertiesFile &&
                psiFile.getName().startsWith("messages");
    }

    /**
     * Example: "a, b" gives end 1 and pack "a" at 0, then substring(2) " b" trims to "b" at offset
     * 3, so the result is [(a, 0), (b, 3)]. An empty string yields one empty entry at 0, and a
     * trailing comma adds an empty final entry.
     */
    public static List<MessagePackEntry> splitEntries(String include) {
        List<MessagePackEntry> packs = new ArrayList<>();

        int start = -1;
        do {
            int end = include.indexOf(',', start + 1);
            String pack = include.substring(start + 1, end >= 0 ? end : include.length());
            pack = pack.trim();
            int pos = include.indexOf(pack, start + 1);
            packs.add(new MessagePackEntry(pack, pos));
            start = end;
        } while (start >= 0);

        return packs;
    }
}
