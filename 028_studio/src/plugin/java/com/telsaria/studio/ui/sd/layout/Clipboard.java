/*
 * Holds copied designer content: a set of byte arrays tagged with a type, plus a separately set
 * list of component XML tags.
 */
package com.telsaria.studio.ui.sd.layout;

import com.intellij.psi.xml.XmlTag;

import java.util.List;

public class Clipboard {
    private byte[][] content;
    private Class<?> type;

    private List<XmlTag> componentTags;

    public void setContent(byte[][] files, Class<?> type) {
        this.content = files;
        this.type = type;
    }

    public byte[][] getContent() {
        return content;
    }

    public Class<?> getType() {
        return type;
    }

    /**
     * Emptiness depends only on content; clear also leaves componentTags untouched.
     */
    public boolean isEmpty() {
        return content == null;
    }

    public void clear() {
        this.content = null;
        this.type = null;
    }

    public void setComponentTags(List<XmlTag> componentTags) {
        this.componentTags = componentTags;
    }

    public List<XmlTag> getComponentTags() {
        return componentTags;
    }
}
