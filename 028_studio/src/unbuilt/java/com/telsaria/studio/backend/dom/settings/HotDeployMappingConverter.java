/*
 * Converts hotDeployMapping text of the form left:right to a string pair and back.
 */
package com.telsaria.studio.backend.dom.settings;

import com.telsaria.studio.backend.Pair;
import com.intellij.util.xml.ConvertContext;
import com.intellij.util.xml.Converter;

import java.util.StringJoiner;

import org.jetbrains.annotations.Nullable;

public class HotDeployMappingConverter extends Converter<Pair<String, String>> {
    @Nullable
    @Override
    public Pair<String, String> fromString(@Nullable String value, ConvertContext context) {
        if (value == null) { return null; }
        // For example, a:b gives the pair (a, b), and a:b:c also gives (a, b), dropping the rest.
        // Text with no colon, or ending in one such as a:, splits into fewer than two parts
        // because trailing empty strings are removed.
        String[] strings = value.split(":");
        if (strings.length < 2) { return null; }
        return new Pair<>(strings[0], strings[1]);
    }

    @Nullable
    @Override
    public String toString(@Nullable Pair<String, String> value, ConvertContext context) {
        if (value == null) { return null; }
        // Joins first and second with a colon, so a written pair reads back the same unless either
        // part contains a colon or second is empty.
        return new StringJoiner(":").add(value.first).add(value.second).toString();
    }
}
