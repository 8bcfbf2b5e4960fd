// Stand-in for IntelliJ's com.intellij.psi.xml.XmlElement (XML PSI, not in kotlin-compiler):
// the base of the XML PSI element types.
package com.intellij.psi.xml;

import com.intellij.psi.PsiElement;

public interface XmlElement extends PsiElement {
}
