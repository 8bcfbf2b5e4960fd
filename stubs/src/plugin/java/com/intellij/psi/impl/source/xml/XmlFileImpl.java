// Stands in for IntelliJ's com.intellij.psi.impl.source.xml.XmlFileImpl (XML PSI, not in kotlin-compiler):
// an .xml file as PSI, the file that XMLParserDefinition creates.
package com.intellij.psi.impl.source.xml;

import com.intellij.extapi.psi.PsiFileBase;
import com.intellij.ide.highlighter.XmlFileType;
import com.intellij.lang.xml.XMLLanguage;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

public class XmlFileImpl extends PsiFileBase implements XmlFile {

    public XmlFileImpl(FileViewProvider viewProvider) {
        super(viewProvider, XMLLanguage.INSTANCE);
    }

    @Override
    public FileType getFileType() {
        return XmlFileType.INSTANCE;
    }

    @Override
    public XmlDocument getDocument() {
        return findChildByClass(XmlDocument.class);
    }

    @Override
    public XmlTag getRootTag() {
        XmlDocument document = getDocument();
        return document == null ? null : document.getRootTag();
    }

    @Override
    public String toString() {
        return "XmlFile:" + getName();
    }
}
