// Stand-in for IntelliJ's com.intellij.ide.highlighter.XmlFileType (XML support, not in
// kotlin-compiler): the file type of .xml files, for the callers that make PSI files from XML text.
package com.intellij.ide.highlighter;

import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.LanguageFileType;

import javax.swing.Icon;

public class XmlFileType extends LanguageFileType {
    public static final XmlFileType INSTANCE = new XmlFileType();

    private XmlFileType() {
        super(XmlLanguage.INSTANCE);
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

    /** The XML language that the file type names. */
    private static final class XmlLanguage extends Language {
        static final XmlLanguage INSTANCE = new XmlLanguage();

        private XmlLanguage() {
            super("XML", "text/xml", "application/xml");
        }
    }
}
