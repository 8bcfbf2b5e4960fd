/*
 * Builds single XML PSI elements, a comment or a text node, out of plain strings. Each method
 * parses a small throwaway XML fragment for the project and pulls out the one element it needs.
 */
package com.telsaria.studio.backend.pm;

import com.intellij.ide.highlighter.XmlFileType;
import com.intellij.lang.ASTFactory;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.XmlElementFactory;
import com.intellij.psi.xml.XmlComment;
import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlElementType;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlTagValue;
import com.intellij.psi.xml.XmlText;
import com.intellij.xml.util.XmlTagUtil;

import org.jetbrains.annotations.NotNull;

public class ProjectWriteHelper {
    private Project project;

    public ProjectWriteHelper(Project project) {
        this.project = project;
    }

    public static ProjectWriteHelper getInstance(Project project) {
        return ServiceManager.getService(project, ProjectWriteHelper.class);
    }

    /**
     * Wraps the string in comment delimiters and parses it as an in-memory dummy.xml; the
     * resulting comment is the document's first child.
     */
    public @NotNull XmlComment createXmlComment(String str) {
        String xml = "<!--" + str + "-->";

        XmlFileType type = XmlFileType.INSTANCE;
        PsiFile psiFile = PsiFileFactory.getInstance(project)
                .createFileFromText("dummy.xml", type, xml);
        XmlFile file;
        // If the factory returns a non-XML root, the XML tree is taken from the file's view
        // provider for the XML language.
        if (psiFile instanceof XmlFile) {
            file = (XmlFile) psiFile;
        } else {
            file = (XmlFile) psiFile.getViewProvider().getPsi(type.getLanguage());
            assert file != null;
        }

        XmlDocument document = file.getDocument();
        assert document != null;

        PsiElement firstChild = document.getFirstChild();
        assert firstChild instanceof XmlComment;

        @NotNull XmlComment comment = (XmlComment) firstChild;
        return comment;
    }

    /**
     * Puts the string inside a throwaway <a> element, after getInlineQuote prepares it, and
     * returns that element's first text node.
     */
    public @NotNull XmlText createText(@NotNull String s) {
        XmlTag tag = XmlElementFactory.getInstance(project).createTagFromText("<a>" + XmlTagUtil.getInlineQuote(s) + "</a>");
        XmlTagValue value = tag.getValue();
        XmlText[] textElements = value.getTextElements();
        // An empty string yields <a></a>, which has no text elements, so a new empty XML_TEXT
        // composite is returned.
        if (textElements.length == 0) {
            return (XmlText) ASTFactory.composite(XmlElementType.XML_TEXT);
        }

        @NotNull XmlText xmlText = textElements[0];
        return xmlText;
    }
}
