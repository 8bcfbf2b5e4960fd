/*
 * Immutable value for one category or permission entry of a permissions file, holding its kind,
 * optional id and source XML tag.
 */
package com.telsaria.studio.intellij.metadata.permissions;

import com.intellij.psi.xml.XmlTag;

import org.jetbrains.annotations.Nullable;

public class PermissionItem {
    public final Type type;
    /**
     * May be null, so check it before use.
     */
    @Nullable public final String id;
    public final XmlTag tag;

    public PermissionItem(Type type, @Nullable String id, XmlTag tag) {
        this.type = type;
        this.id = id;
        this.tag = tag;
    }

    public enum Type {
        CATEGORY,
        PERMISSION
    }
}
