// Stands in for IntelliJ's com.intellij.psi.impl.source.xml.XmlElementFactoryImpl (XML PSI, not in
// kotlin-compiler): the project's XmlElementFactory, which parses the XML text into a dummy XML file.
package com.intellij.psi.impl.source.xml;

import com.intellij.ide.highlighter.XmlFileType;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.XmlElementFactory;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.IncorrectOperationException;

public class XmlElementFactoryImpl extends XmlElementFactory {
    private final Project project;

    public XmlElementFactoryImpl(Project project) {
        this.project = project;
    }

    @Override
    public XmlTag createTagFromText(CharSequence text) {
        XmlFile file = (XmlFile) PsiFileFactory.getInstance(project).createFileFromText("dummy.xml", XmlFileType.INSTANCE, text);
        XmlTag tag = file.getRootTag();
        if (tag == null) {
            throw new IncorrectOperationException("No tag in: " + text);
        }
        return tag;
    }

    /** There is no HTML parser on this host: the text is parsed as XML. */
    @Override
    public XmlTag createHTMLTagFromText(String text) {
        return createTagFromText(text);
    }

    /** The value goes between double quotes, else (when it holds some and no single quote) single ones. */
    @Override
    public XmlAttribute createAttribute(String name, String value, PsiElement context) {
        String quoted = !value.contains("\"") ? "\"" + value + "\""
                : !value.contains("'") ? "'" + value + "'" : "\"" + value.replace("\"", "&quot;") + "\"";
        XmlAttribute[] attributes = createTagFromText("<a " + name + "=" + quoted + "/>").getAttributes();
        if (attributes.length != 1) {
            throw new IncorrectOperationException("Not an attribute: " + name);
        }
        return attributes[0];
    }
}
