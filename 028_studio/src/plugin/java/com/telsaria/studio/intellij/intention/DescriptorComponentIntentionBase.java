/*
 * Serves as a base for intentions that work on XML descriptor files. Once the inherited project
 * check passes, availability only requires the file to be XML. Helpers find the tag under the
 * caret and open an editor on the file of a given class.
 */
package com.telsaria.studio.intellij.intention;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlElement;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import org.jetbrains.annotations.NotNull;

public abstract class DescriptorComponentIntentionBase extends CubaProjectIntention {

    /**
     * Finds the tag under the caret: the leaf itself, its direct parent, or, for other XML
     * elements, the nearest enclosing tag. Returns null when nothing is at the caret or the
     * element is not XML.
     */
    protected XmlTag findTag(Editor e, PsiFile file) {
        PsiElement element = file.findElementAt(e.getCaretModel().getOffset());
        if (element == null)
            return null;
        if (element instanceof XmlTag)
            return (XmlTag) element;
        if (element.getParent() instanceof XmlTag)
            return (XmlTag) element.getParent();
        if (!(element instanceof XmlElement))
            return null;
        return PsiTreeUtil.getParentOfType(element, XmlTag.class);
    }

    protected Editor getClassEditor(@NotNull Project project, PsiClass aClass) {
        // The true argument asks the newly opened editor to take focus.
        return FileEditorManager.getInstance(project).openTextEditor(
                new OpenFileDescriptor(project, aClass.getContainingFile().getVirtualFile()), true);
    }

    @Override
    protected boolean checkIsAvailable(@NotNull Project project, Editor editor, PsiFile file) {
        return file instanceof XmlFile;
    }

}
