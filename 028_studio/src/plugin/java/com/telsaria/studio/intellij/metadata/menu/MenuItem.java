/*
 * Immutable value for one entry of a menu file: its kind, optional id, the file it was read from
 * and its XML tag, all set once in the constructor.
 */
package com.telsaria.studio.intellij.metadata.menu;

import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import org.jetbrains.annotations.Nullable;

public class MenuItem {
    public final Type type;
    /**
     * May be null, so callers must check it before using it as a key.
     */
    @Nullable public final String id;
    public final XmlFile menuFile;
    public final XmlTag tag;

    public MenuItem(Type type, @Nullable String id, XmlFile menuFile, XmlTag tag) {
        this.type = type;
        this.id = id;
        this.menuFile = menuFile;
        this.tag = tag;
    }

    public enum Type {
        MENU,
        ITEM,
        SEPARATOR
    }
}
