// Stand-in for IntelliJ's com.intellij.psi.xml.XmlFile (XML PSI, not in kotlin-compiler):
// an XML file as PSI, with its document and root tag.
package com.intellij.psi.xml;

import com.intellij.psi.PsiFile;

public interface XmlFile extends PsiFile, XmlElement {

    XmlDocument getDocument();

    XmlTag getRootTag();
}
