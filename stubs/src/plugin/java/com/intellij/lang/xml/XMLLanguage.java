// Stands in for IntelliJ's com.intellij.lang.xml.XMLLanguage (XML support, not in kotlin-compiler): the
// language of .xml files, under the id "XML" that plugin.xml's XML inspections name.
package com.intellij.lang.xml;

import com.intellij.lang.Language;

public class XMLLanguage extends Language {
    public static final XMLLanguage INSTANCE = new XMLLanguage();

    private XMLLanguage() {
        super("XML", "text/xml", "application/xml");
    }
}
