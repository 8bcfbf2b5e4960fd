// Stand-in for IntelliJ's com.intellij.xml.util.CollapseTagIntention (XML support, not in
// kotlin-compiler): turns a tag with an empty body into an empty-element tag.
package com.intellij.xml.util;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.XmlElementFactory;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlTag;

public class CollapseTagIntention {

    /** Replaces the element's tag by "&lt;name attributes/&gt;" when its body holds no sub-tag and only blank text. */
    public void applyFix(Project project, PsiElement element) {
        XmlTag tag = element instanceof XmlTag ? (XmlTag) element : PsiTreeUtil.getParentOfType(element, XmlTag.class);
        if (tag == null || tag.getSubTags().length != 0 || !tag.getValue().getTrimmedText().isEmpty()) {
            return;
        }
        StringBuilder text = new StringBuilder("<").append(tag.getName());
        for (XmlAttribute attribute : tag.getAttributes()) {
            text.append(' ').append(attribute.getText());
        }
        text.append("/>");
        tag.replace(XmlElementFactory.getInstance(project).createTagFromText(text));
    }
}
