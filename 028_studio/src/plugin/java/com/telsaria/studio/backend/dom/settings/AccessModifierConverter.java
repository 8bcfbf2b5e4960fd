/*
 * Translates the access modifier text in settings XML to and from ProjectState.AccessModifier.
 * Only PRIVATE is stored as text; every other case falls back to PROTECTED on reading.
 */
package com.telsaria.studio.backend.dom.settings;

import com.telsaria.studio.backend.config.ProjectState;
import com.intellij.util.xml.ConvertContext;
import com.intellij.util.xml.Converter;

import org.jetbrains.annotations.Nullable;

public class AccessModifierConverter extends Converter<ProjectState.AccessModifier> {

    private static final String OLD_PRIVATE = "private";

    @Nullable
    @Override
    public ProjectState.AccessModifier fromString(@Nullable String value, ConvertContext context) {
        // Only the exact text private gives PRIVATE. Null for an absent tag, a differently cased
        // Private, or any other text gives PROTECTED.
        return OLD_PRIVATE.equals(value)
                ? ProjectState.AccessModifier.PRIVATE
                : ProjectState.AccessModifier.PROTECTED;
    }

    @Nullable
    @Override
    public String toString(@Nullable ProjectState.AccessModifier value, ConvertContext context) {
        // Returning null writes no text for any value but PRIVATE, and reading maps that back to
        // PROTECTED.
        return value == ProjectState.AccessModifier.PRIVATE
                ? OLD_PRIVATE
                : null;
    }
}
