// Stand-in for IntelliJ's com.intellij.ide.highlighter.XmlFileType (XML support, not in
// kotlin-compiler): the file type of .xml files, for the callers that make PSI files from XML text.
package com.intellij.ide.highlighter;

import com.intellij.lang.xml.XMLLanguage;
import com.intellij.openapi.fileTypes.LanguageFileType;

import javax.swing.Icon;

public class XmlFileType extends LanguageFileType {
    public static final XmlFileType INSTANCE = new XmlFileType();

    private XmlFileType() {
        super(XMLLanguage.INSTANCE);
    }

    @Override
    public String getName() {
        return "XML";
    }

    @Override
    public String getDescription() {
        return "XML";
    }

    public String getDefaultExtension() {
        return "xml";
    }

    @Override
    public Icon getIcon() {
        return null;
    }
}
