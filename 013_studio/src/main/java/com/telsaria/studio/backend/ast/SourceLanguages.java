/*
 * Maps a source path to a language by its file suffix, and tests a path's string form against
 * several suffixes.
 */
package com.telsaria.studio.backend.ast;

import com.telsaria.studio.common.model.Language;

import java.nio.file.Path;

import javax.annotation.Nonnull;

public class SourceLanguages {

    /**
     * Only the Groovy extension is checked; any other path, with or without an extension, is
     * treated as Java.
     */
    public static Language detectLanguage(@Nonnull Path srcPath) {
        if (srcPath.toString().endsWith(Language.GROOVY.getExt())) {
            return Language.GROOVY;
        } else {
            return Language.JAVA;
        }
    }

    public static boolean endsWithAny(@Nonnull Path path, String... ends) {
        String srcString = path.toString();
        for (String end : ends) {
            if (srcString.endsWith(end))
                return true;
        }
        return false;
    }
}
