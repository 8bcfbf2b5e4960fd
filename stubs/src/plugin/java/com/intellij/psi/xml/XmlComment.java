// Stand-in for IntelliJ's com.intellij.psi.xml.XmlComment (XML PSI, not in kotlin-compiler).
package com.intellij.psi.xml;

import com.intellij.psi.PsiComment;

public interface XmlComment extends XmlElement, PsiComment {

    String getCommentText();
}
