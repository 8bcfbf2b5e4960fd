/*
 * Stores one designer clipboard payload: content as an array of byte arrays with the class it
 * belongs to, plus a separately set list of XML tags.
 */
package com.telsaria.studio.intellij.ui.sd.designer;

import com.intellij.psi.xml.XmlTag;

import java.util.List;

public class Clipboard {
    private byte[][] content;
    private Class<?> type;

    private List<XmlTag> componentTags;

    public void setContent(byte[][] content, Class<?> type) {
        this.content = content;
        this.type = type;
    }

    public byte[][] getContent() {
        return content;
    }

    public Class<?> getType() {
        return type;
    }

    public boolean isEmpty() {
        return content == null;
    }

    /**
     * Clears content and type only; componentTags stays, and isEmpty checks content alone.
     */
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
