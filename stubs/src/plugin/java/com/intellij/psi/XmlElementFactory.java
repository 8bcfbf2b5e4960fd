// Stand-in for IntelliJ's com.intellij.psi.XmlElementFactory (XML PSI, not in kotlin-compiler):
// builds XML tags and attributes from text. The instance is the project's service, registered by
// the host.
package com.intellij.psi;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlTag;

public abstract class XmlElementFactory {
    public static XmlElementFactory getInstance(Project project) {
        return ServiceManager.getService(project, XmlElementFactory.class);
    }

    /** A tag parsed from its XML text, not yet in any file. */
    public abstract XmlTag createTagFromText(CharSequence text);

    /** A tag parsed from its HTML text, not yet in any file. */
    public abstract XmlTag createHTMLTagFromText(String text);

    /** An attribute with the given name and value, made for the given context element. */
    public abstract XmlAttribute createAttribute(String name, String value, PsiElement context);
}
