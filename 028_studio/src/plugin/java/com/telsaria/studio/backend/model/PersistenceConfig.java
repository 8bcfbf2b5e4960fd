/*
 * Wraps a persistence XML file in a smart PSI pointer so the file, its root tag and its disk path
 * can still be reached after the PSI tree is rebuilt. Each accessor returns null once the pointer
 * no longer resolves.
 */
package com.telsaria.studio.backend.model;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import javax.annotation.Nullable;

public class PersistenceConfig {

    private SmartPsiElementPointer<XmlFile> configPointer;

    public PersistenceConfig(XmlFile xmlConfig) {
        configPointer = SmartPointerManager.getInstance(xmlConfig.getProject()).createSmartPsiElementPointer(xmlConfig);
    }

    @Nullable
    public XmlFile getXmlFile() {
        return this.configPointer.getElement();
    }

    @Nullable
    public XmlTag getRootTag() {
        XmlFile xmlFile = getXmlFile();
        return xmlFile == null ? null : xmlFile.getRootTag();
    }

    @Nullable
    public String getPath() {
        XmlFile xmlFile = getXmlFile();
        // A file that no longer resolves gives a null path. So does one held only in memory
        // without a VirtualFile.
        if (xmlFile == null) return null;
        VirtualFile virtualFile = xmlFile.getVirtualFile();
        return virtualFile == null ? null : virtualFile.getPath();
    }

}
