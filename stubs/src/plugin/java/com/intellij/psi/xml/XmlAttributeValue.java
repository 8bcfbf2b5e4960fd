// Stand-in for IntelliJ's com.intellij.psi.xml.XmlAttributeValue (XML PSI, not in kotlin-compiler):
// the quoted value of an XML attribute, its text without the quotes and where that text lies.
package com.intellij.psi.xml;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiLanguageInjectionHost;

public interface XmlAttributeValue extends XmlElement, PsiLanguageInjectionHost {

    /** The value's text without the quotes. */
    String getValue();

    /** The range of the value's text (without the quotes) in the file. */
    TextRange getValueTextRange();
}
