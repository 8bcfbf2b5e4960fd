/*
 * Jumps from a tag in a screen XML descriptor whose root tag carries an "extends" attribute to the
 * matching tag in the extended (ancestor) descriptor. update enables and shows the action only for
 * such files. actionPerformed resolves the PSI element under the caret and passes it to
 * startFindUsages. startFindUsages climbs to the enclosing XmlTag, asks InheritanceHelper for the
 * ancestor root tag and the counterpart tag, and navigates there.
 */
package com.telsaria.studio.intellij.action;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.intellij.util.InheritanceHelper;
import com.intellij.codeInsight.TargetElementUtil;
import com.intellij.ide.util.EditSourceUtil;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiCompiledFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GoToExtendedElement extends AnAction {
    @Override
    public void actionPerformed(AnActionEvent e) {
        final Project project = e.getData(CommonDataKeys.PROJECT);
        if (project == null) return;
        final Editor editor = e.getData(CommonDataKeys.EDITOR);
        if (editor == null) return;

        final Document document = editor.getDocument();
        final PsiFile file = PsiDocumentManager.getInstance(project).getPsiFile(document);
        if (file == null) return;
        // Commit any outstanding Psi changes when running on the EDT.
        if (ApplicationManager.getApplication().isDispatchThread()) {
            PsiDocumentManager.getInstance(project).commitAllDocuments();
        }
        // Runs the raw caret offset through TargetElementUtil, so the lookup uses the position
        // IntelliJ treats as the target element rather than the bare caret position.
        final int offset = TargetElementUtil.adjustOffset(file, document, editor.getCaretModel().getOffset());
        PsiElement element;

        if (file instanceof PsiCompiledFile) {
            element = ((PsiCompiledFile) file).getDecompiledPsiFile().findElementAt(offset);
        } else {
            element = file.findElementAt(offset);
        }
        // The element may be null when nothing lies at the offset; startFindUsages handles that by
        // returning.
        startFindUsages(element);
    }

    private void startFindUsages(@Nullable PsiElement element) {
        // Walks up from the leaf token, such as an attribute value or tag name, to the innermost
        // enclosing XmlTag; with no enclosing tag the action does nothing.
        while (element != null && !(element instanceof XmlTag))
            element = element.getParent();
        if (element == null)
            return;
        XmlTag xmlTag = (XmlTag)element;
        XmlFile xmlFile = (XmlFile) xmlTag.getContainingFile();
        if (xmlFile == null) return;
        XmlDocument document = xmlFile.getDocument();
        if (document == null) return;
        XmlTag ancestorRootTag = InheritanceHelper.getInheritanceAncestorRootTag(document);
        // A null ancestor root or current root ends the action silently, with no message to the
        // user.
        if (ancestorRootTag == null || document.getRootTag() == null) return;

        // A null result means the tag has no counterpart in the ancestor descriptor, and no
        // navigation happens.
        XmlTag anscestorXmlTag = InheritanceHelper.findAncestorElement(ancestorRootTag, xmlTag);
        if (anscestorXmlTag != null) {
            Navigatable descriptor = EditSourceUtil.getDescriptor(anscestorXmlTag);
            if (descriptor != null && descriptor.canNavigate()) {
                // Passing true requests focus for the editor that opens.
                descriptor.navigate(true);
            }
        }
    }

    @Override
    public void update(AnActionEvent e) {
        PsiFile file = PlatformDataKeys.PSI_FILE.getData(e.getDataContext());
        // All three conditions must hold: a PSI file exists, CubaWindows classifies it as a window
        // descriptor, and its root tag has an extends attribute.
        boolean enabled = file != null && CubaWindows.isWindowDescriptor(file) && isWindowExtends(file);
        e.getPresentation().setEnabled(enabled);
        // Visibility follows enablement, so the action is hidden rather than greyed out in other
        // files.
        e.getPresentation().setVisible(enabled);
    }

    @NotNull
    @Override
    public ActionUpdateThread getActionUpdateThread() {
        return ActionUpdateThread.EDT;
    }

    private boolean isWindowExtends(PsiFile file) {
        if (!(file instanceof XmlFile)) {
            return false;
        }
        XmlFile xmlFile = (XmlFile) file;
        XmlDocument xmlDocument = xmlFile.getDocument();
        if (xmlDocument == null) return false;
        XmlTag xmlTag = xmlDocument.getRootTag();
        // Only the attribute's presence is checked, so an empty extends="" still enables the
        // action.
        return xmlTag != null && xmlTag.getAttribute("extends") != null;
    }
}
