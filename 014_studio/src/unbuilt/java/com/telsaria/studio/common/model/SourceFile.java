/*
 * Describes one generated source file by base name and extension, with its template file name, its
 * text and a selection flag, and resolves it against a directory.
 */
package com.telsaria.studio.common.model;

import java.nio.file.Path;

public class SourceFile {

    private final String name;
    private final String fileExt;
    private String templateFileName;
    private String sourceCode;
    private boolean selected = false;

    /**
     * Copies every field except selected, which starts false, so a copy is always unselected.
     */
    public SourceFile(SourceFile sourceFile) {
        this.name = sourceFile.getName();
        this.templateFileName = sourceFile.getTemplateFileName();
        this.sourceCode = sourceFile.getSourceCode();
        this.fileExt = sourceFile.getFileExt();
    }

    public SourceFile(String name, String fileExt) {
        this.name = name;
        this.fileExt = fileExt;
    }

    public Path resolveFile(Path inputDir) {
        // Joins name and extension with a dot, e.g. name Main and extension java give
        // inputDir/Main.java.
        return inputDir.resolve(name + "." + fileExt);
    }

    /**
     * Uses the same extension as the output file, joined to the template name with a dot.
     */
    public String getTemplateFileNameWithExt() {
        return templateFileName + "." + fileExt;
    }

    public String getName() {
        return name;
    }

    public String getFileExt() {
        return fileExt;
    }

    public String getTemplateFileName() {
        return templateFileName;
    }

    public void setTemplateFileName(String templateFileName) {
        this.templateFileName = templateFileName;
    }

    public String getSourceCode() {
        return sourceCode;
    }

    public void setSourceCode(String sourceCode) {
        this.sourceCode = sourceCode;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
