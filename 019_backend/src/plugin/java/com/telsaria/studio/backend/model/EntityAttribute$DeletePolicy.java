package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.intellij.openapi.util.text.StringUtil;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

/**
 * Each policy has one hint for the owning side and one for the inverse side.
 */
public enum EntityAttribute$DeletePolicy {
    DENY("AttributePropertiesPanel.onDelete.deny.hint", "AttributePropertiesPanel.onDelete.deny.hintInverse"),
    CASCADE("AttributePropertiesPanel.onDelete.cascade.hint", "AttributePropertiesPanel.onDelete.cascade.hintInverse"),
    UNLINK("AttributePropertiesPanel.onDelete.unlink.hint", "AttributePropertiesPanel.onDelete.unlink.hintInverse");

    private final String hintKey;

    private final String hintInverseKey;

    EntityAttribute$DeletePolicy(String hintKey, String hintInverseKey) {
        this.hintKey = hintKey;
        this.hintInverseKey = hintInverseKey;
    }

    /**
     * A null policy falls back to the default hint. A non-blank second entity name is quoted and
     * followed by a space; otherwise it is left out.
     */
    public static String getHint(@Nullable EntityAttribute$DeletePolicy deletePolicy, @NotNull String firstEntityName, @Nullable String secondEntityName) {
        String hintKey = deletePolicy == null ? "AttributePropertiesPanel.onDelete.default.hint" : deletePolicy.hintKey;
        String secondEntityNamePart = StringUtil.isEmptyOrSpaces(secondEntityName) ? "" : "'" + secondEntityName + "' ";
        return EntityResourceBundle.message(hintKey, firstEntityName, secondEntityNamePart);
    }

    /**
     * Returns the formatted inverse hint text, not a key. A null policy uses the default inverse
     * hint.
     */
    public static String getHintInverseKey(@Nullable EntityAttribute$DeletePolicy deletePolicy, @NotNull String firstEntityName, @Nullable String secondEntityName) {
        String hintKey = deletePolicy == null ? "AttributePropertiesPanel.onDelete.default.hintInverse" : deletePolicy.hintInverseKey;
        String secondEntityNamePart = StringUtil.isEmptyOrSpaces(secondEntityName) ? "" : "'" + secondEntityName + "' ";
        return EntityResourceBundle.message(hintKey, firstEntityName, secondEntityNamePart);
    }

}
