/*
 * Converts a boolean XML attribute into a script-name format: "true" reads as the old default
 * minute format and anything else as null, while writing gives "true" only for that exact format.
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
    public String fromString(@Nullable String s, ConvertContext context) {
        // Boolean.valueOf is false for null or any text other than "true", ignoring case.
        return Boolean.valueOf(s) ? OLD_DEFAULT_FORMAT : null;
    }

    @Nullable
    @Override
    public String toString(@Nullable String s, ConvertContext context) {
        return Boolean.toString(StringUtil.equals(s, OLD_DEFAULT_FORMAT));
    }
}
