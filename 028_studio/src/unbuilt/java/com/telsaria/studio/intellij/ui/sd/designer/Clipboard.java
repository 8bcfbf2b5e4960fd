/*
 * Holds copied content as an array of byte arrays together with its class, plus a separately set
 * list of XML tags. Emptiness depends only on content, and clear resets content and type.
 * componentTags are not part of isEmpty or clear.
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
        // Only a null content counts as empty; a zero-length outer array does not.
        return content == null;
    }

    public void clear() {
        content = null;
        type = null;
    }

    public void setComponentTags(List<XmlTag> componentTags) {
        this.componentTags = componentTags;
    }

    public List<XmlTag> getComponentTags() {
        return componentTags;
    }
}
