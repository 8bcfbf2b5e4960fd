// Stand-in for IntelliJ's com.intellij.psi.formatter.xml.XmlCodeStyleSettings (XML formatter, not
// in kotlin-compiler): the XML code style options that the callers set.
package com.intellij.psi.formatter.xml;

public class XmlCodeStyleSettings {
    /** How many blank lines the formatter keeps between XML elements. */
    public int XML_KEEP_BLANK_LINES = 2;
}
