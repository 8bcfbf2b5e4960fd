/*
 * Stores a script name minute format in settings XML as a boolean flag rather than as the pattern
 * itself.
 */
package com.telsaria.studio.backend.dom.settings;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.xml.ConvertContext;
import com.intellij.util.xml.Converter;

import org.jetbrains.annotations.Nullable;

public class ScriptNameMinuteFormatConverter extends Converter<String> {
    private static final String OLD_DEFAULT_FORMAT = "yyMMddHHmm";

    @Nullable
    @Override
    public String fromString(@Nullable String value, ConvertContext context) {
        // Boolean.parseBoolean ignores case, so true or TRUE yields the yyMMddHHmm pattern. Null,
        // false or any other text yields null.
        return Boolean.parseBoolean(value) ? OLD_DEFAULT_FORMAT : null;
    }

    @Nullable
    @Override
    public String toString(@Nullable String value, ConvertContext context) {
        // Writes true only for exactly the stored pattern. Null or any other pattern, such as
        // yyMMdd, writes false and so reads back as null.
        return Boolean.toString(StringUtil.equals(value, OLD_DEFAULT_FORMAT));
    }
}
