package com.telsaria.studio.backend.model.front;

import com.intellij.psi.xml.XmlDocument;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A web client component file of the front module, as the IDE plug-in reads it: the reference is
 * its path relative to the module's src directory with '/' separators, e.g. "shared/my-menu.html",
 * the document is the XML PSI of the file, and imports are the project components it links to.
 * Equality covers name, reference and the external flag, not the document or imports.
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

    public boolean isExternal() {
        return external;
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

    public List<PolymerComponent> getImports() {
        return imports;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PolymerComponent that = (PolymerComponent) o;
        return external == that.external &&
                Objects.equals(name, that.name) &&
                Objects.equals(reference, that.reference);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, reference, external);
    }

    @Override
    public String toString() {
        return name;
    }
}
