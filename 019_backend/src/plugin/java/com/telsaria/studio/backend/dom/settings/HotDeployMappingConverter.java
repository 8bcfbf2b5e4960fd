/*
 * Converts between a colon-separated pair of strings in XML and a Kotlin Pair, in both directions,
 * for DOM values.
 */
package com.telsaria.studio.backend.dom.settings;

import com.intellij.util.xml.ConvertContext;
import com.intellij.util.xml.Converter;

import java.util.StringJoiner;

import kotlin.Pair;

import org.jetbrains.annotations.Nullable;

public class HotDeployMappingConverter extends Converter<Pair<String, String>> {

    @Nullable
    @Override
    public Pair<String, String> fromString(@Nullable String s, ConvertContext context) {
        if (s == null) {
            return null;
        }
        // Only the first two parts are kept, so "a:b:c" gives (a, b); "a" or "a:" splits into one
        // part (trailing empties are dropped) and gives null, while ":b" gives ("", b).
        String[] split = s.split(":");
        if (split.length < 2) {
            return null;
        }
        return new Pair<>(split[0], split[1]);
    }

    @Nullable
    @Override
    public String toString(@Nullable Pair<String, String> t, ConvertContext context) {
        if (t == null) {
            return null;
        }
        // Writes first:second, e.g. (a, b) becomes "a:b".
        return new StringJoiner(":").add(t.getFirst()).add(t.getSecond()).toString();
    }
}
