/*
 * Builds standalone XML PSI elements, a comment or a text node, by parsing small generated
 * snippets in the context of the project. The results can then be inserted into other XML trees.
 * An instance is obtained per project through the service manager, and its only state is the
 * project passed to the constructor.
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
import com.intellij.psi.xml.XmlText;
import com.intellij.xml.util.XmlTagUtil;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class ProjectWriteHelper {
    private Project project;

    public ProjectWriteHelper(Project project) {
        this.project = project;
    }

    public static ProjectWriteHelper getInstance(Project project) {
        return ServiceManager.getService(project, ProjectWriteHelper.class);
    }

    @NotNull
    public XmlComment createXmlComment(String text) {
        // The text is placed between comment delimiters as is, so a text containing "-->" ends the
        // comment early and the parsed first child may not be an XmlComment.
        @NonNls String value = "<!--" + text + "-->";
        final XmlFileType fileType = XmlFileType.INSTANCE;
        final PsiFile dummyFile = PsiFileFactory.getInstance(project).createFileFromText("dummy.xml", fileType, value);
        final XmlFile xmlFile;
        if (dummyFile instanceof XmlFile) {
            xmlFile = (XmlFile)dummyFile;
        }
        else {
            // When the factory returns a PSI file that is not an XmlFile, the XML-language tree is
            // taken from the file's view provider instead.
            xmlFile = (XmlFile)dummyFile.getViewProvider().getPsi(fileType.getLanguage());
            assert xmlFile != null;
        }
        final XmlDocument document = xmlFile.getDocument();
        assert document != null;
        // The snippet starts with "<!--", so the document's first child is the comment itself.
        PsiElement firstChild = document.getFirstChild();
        assert firstChild instanceof XmlComment;
        return (XmlComment) firstChild;
    }

    @NotNull
    public XmlText createText(@NotNull String text) {
        // A dummy <a> tag wraps the text, which is quoted with XmlTagUtil.getInlineQuote so it
        // parses as the tag's content.
        final XmlTag tag = XmlElementFactory.getInstance(project).createTagFromText("<a>" + XmlTagUtil.getInlineQuote(text) + "</a>");
        final XmlText[] textElements = tag.getValue().getTextElements();
        // An empty string gives "<a></a>", which has no text elements, so an empty XML_TEXT
        // composite is built directly instead.
        if (textElements.length == 0) {
            return (XmlText) ASTFactory.composite(XmlElementType.XML_TEXT);
        }
        else {
            return textElements[0];
        }
    }
}
