/*
 * Maps dependency configuration names to an enum, accepting each constant's main text as well as
 * its listed alternative spellings. fromText checks its argument against every constant's text and
 * alternatives in declaration order and falls back to UNKNOWN when nothing matches. toString
 * returns the main text, so printing a constant gives the first spelling, not a variant.
 */
package com.telsaria.studio.backend.model;

import com.google.common.collect.ImmutableSet;
import com.intellij.openapi.util.text.StringUtil;

import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum ModuleDependencyType {
    COMPILE_ONLY("provided", "compileOnly"),
    IMPLEMENTATION("compile", "implementation"),
    RUNTIME_ONLY("runtime", "runtimeOnly"),

    TEST_IMPLEMENTATION("testCompile", "testImplementation"),
    TEST_RUNTIME_ONLY("testRuntime", "testRuntimeOnly"),

    /**
     * UNKNOWN has an empty text and no variants, so only the empty-input shortcut or a failed
     * search returns it.
     */
    UNKNOWN("");

    private String text;
    private Set<String> deprecatedVariants;

    ModuleDependencyType(@NotNull String text, String... variants) {
        this.text = text;
        this.deprecatedVariants = ImmutableSet.<String>builder().add(variants).build();

    }


    @NotNull
    public static ModuleDependencyType fromText(@Nullable String text) {
        // Null or empty input returns UNKNOWN without scanning. For example, both "compile" and
        // "implementation" resolve to IMPLEMENTATION, and "foo" gives UNKNOWN.
        if (StringUtil.isEmpty(text))
            return UNKNOWN;
        return StreamEx.of(ModuleDependencyType.values())
                .findFirst(type -> type.getText().equals(text) || type.deprecatedVariants.contains(text))
                .orElse(UNKNOWN);
    }

    @NotNull
    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return getText();
    }
}
