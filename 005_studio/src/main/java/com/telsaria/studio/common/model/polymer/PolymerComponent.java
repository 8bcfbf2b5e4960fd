package com.telsaria.studio.common.model.polymer;

import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.SourceFile;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jsoup.nodes.Document;

/**
 * A web client component file of the polymer-client module. The reference is its path relative
 * to the module's src directory with '/' separators, e.g. "shared/my-menu.html". Html components
 * keep their parsed document; imports are the project components it links to.
 * Equality covers name, file name, reference and the external flag, not the document or imports.
 */
public class PolymerComponent implements SourceFile {

    private String name;
    private String fileName;
    private String reference;
    private boolean external;
    private Document document;
    private final List<PolymerComponent> imports = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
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

    public Document getDocument() {
        return document;
    }

    public void setDocument(Document document) {
        this.document = document;
    }

    public List<PolymerComponent> getImports() {
        return imports;
    }

    /**
     * The component's file: its reference resolved against the polymer-client module's src path.
     */
    public Path getReferencePath(Project project) {
        return project.getModule(Module.PolymerClient.class).getReferencePath(reference);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PolymerComponent that = (PolymerComponent) o;
        return external == that.external &&
                Objects.equals(name, that.name) &&
                Objects.equals(fileName, that.fileName) &&
                Objects.equals(reference, that.reference);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, fileName, reference, external);
    }

    @Override
    public String toString() {
        return name;
    }
}
