/*
 * Holds one chooser entry: the XML file, the path used for sorting, and the file's module, which
 * is looked up once at construction and is null when none is found.
 */
package com.telsaria.studio.intellij.ui;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.psi.xml.XmlFile;

public class ConfigurationFileListElement {
    public final XmlFile file;
    public final Module module;
    public final String path;

    public ConfigurationFileListElement(XmlFile file, String path) {
        this.file = file;
        this.module = ModuleUtilCore.findModuleForPsiElement(file);
        this.path = path;
    }
}
