/*
 * Describes one file a template produces: a fixed name path and extension, plus a template file
 * name, source text and group that are set later. resolveFile places the file under a project
 * directory, and getNameLastPart gives the segment that ProjectTemplate's file search matches on.
 */
package com.telsaria.studio.common.model;

import com.google.common.base.Strings;

import java.nio.file.Path;

public class TemplateFile {

    private final String name;
    private final String fileExt;

    private String templateFileName;
    private String sourceCode;
    private String group;

    /**
     * Copies all five fields from the given file; they are all strings, so the copy shares no
     * mutable state with the original.
     */
    public TemplateFile(TemplateFile templateFile) {
        this.name = templateFile.getName();
        this.templateFileName = templateFile.getTemplateFileName();
        this.sourceCode = templateFile.getSourceCode();
        this.fileExt = templateFile.getFileExt();
        this.group = templateFile.getGroup();
    }

    public TemplateFile(String name, String fileExt) {
        this.name = name;
        this.fileExt = fileExt;
    }

    /**
     * Example: name web/browse with extension xml resolves to projectDir/web/browse.xml.
     */
    public Path resolveFile(Path projectDir) {
        return projectDir.resolve(name + "." + fileExt);
    }

    public String getTemplateFileNameWithExt() {
        return templateFileName + "." + fileExt;
    }

    public String getName() {
        return name;
    }

    public String getNameLastPart() {
        // Takes the text after the last slash. With no slash, lastIndexOf gives -1, so the whole
        // name is kept; a null name gives an empty string. Example: web/screens/browse gives
        // browse.
        return Strings.nullToEmpty(name).substring(Strings.nullToEmpty(name).lastIndexOf("/") + 1);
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

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }
}
