package com.telsaria.studio.backend.model.front;

import com.intellij.psi.xml.XmlDocument;

import java.util.ArrayList;
import java.util.List;

/**
 * A Polymer component of the front module, as the plug-in reads it: the id of its dom-module, its
 * path relative to the front module's src folder, its parsed HTML document, and the components it
 * imports.
 */
public class PolymerComponent {

    private String name;
    private String reference;
    private boolean external;
    private XmlDocument document;
    private final List<PolymerComponent> imports = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public void setExternal(boolean external) {
        this.external = external;
    }

    public XmlDocument getDocument() {
        return document;
    }

    public void setDocument(XmlDocument document) {
        this.document = document;
    }

    /**
     * The live list, filled and cleared by its owner.
     */
    public List<PolymerComponent> getImports() {
        return imports;
    }
}
