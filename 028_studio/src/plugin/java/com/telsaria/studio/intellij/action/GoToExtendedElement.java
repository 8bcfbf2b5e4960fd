/*
 * Provides an editor action that jumps from an XML tag in a child screen descriptor to the
 * matching tag in the descriptor it extends. `update` shows the action only for files that
 * `CubaWindows.isWindowDescriptor` accepts and whose root tag has an `extends` attribute.
 * `actionPerformed` finds the PSI element under the caret and hands it to `startFindUsages`. That
 * method climbs to the enclosing tag, asks `InheritanceHelper` for the matching tag in the
 * ancestor tree, and opens an editor there.
 */
package com.telsaria.studio.intellij.action;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.intellij.util.InheritanceHelper;
import com.intellij.codeInsight.TargetElementUtil;
import com.intellij.ide.util.EditSourceUtil;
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
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import org.jetbrains.annotations.Nullable;

public class GoToExtendedElement extends AnAction {


    /**
     * Each missing piece (project, editor or PSI file) ends the action silently, with no
     * notification.
     */
    @Override
    public void actionPerformed(AnActionEvent e) {
        final Project project = CommonDataKeys.PROJECT.getData(e.getDataContext());
        if (project == null) return;

        final Editor editor = CommonDataKeys.EDITOR.getData(e.getDataContext());
        if (editor == null) return;

        final Document document = editor.getDocument();
        PsiFile file = PsiDocumentManager.getInstance(project).getPsiFile(document);
        if (file == null) {
            return;
        }

        // Committing first makes the PSI tree match unsaved editor text, so `findElementAt` sees
        // the current tags; this is done only on the dispatch thread.
        if (ApplicationManager.getApplication().isDispatchThread()) {
            PsiDocumentManager.getInstance(project).commitAllDocuments();
        }

        int offset =
                TargetElementUtil.adjustOffset(file, document, editor.getCaretModel().getOffset());

        PsiElement element = null;
        // For a `PsiCompiledFile`, the offset is looked up in the text-backed PSI file it supplies
        // rather than in the file itself.
        if(file instanceof PsiCompiledFile) {
            PsiCompiledFile psiCompiledFile = (PsiCompiledFile)file;
            element = psiCompiledFile.getDecompiledPsiFile().findElementAt(offset);
        }
        else{
            element = file.findElementAt(offset);
        }

        startFindUsages(element);
    }

    /**
     * Despite its name, this only navigates and searches nothing. It climbs parents to the nearest
     * `XmlTag`, so a caret inside an attribute value or tag text resolves to the owning tag; for
     * example, a caret in `id="ok"` of a button resolves to that button tag. A null at any step
     * ends the method quietly.
     */
    private void startFindUsages(@Nullable PsiElement element) {
        while(element != null && !(element instanceof XmlTag) ){
            element = element.getParent();
        }

        if (element == null) {
            return;
        }
        final XmlTag tag = (XmlTag)element;

        final XmlFile xmlFile = (XmlFile)tag.getContainingFile();
        if (xmlFile == null) {
            return;
        }

        final XmlDocument doc = xmlFile.getDocument();
        if(doc == null){
            return;
        }

        // Both the ancestor's root tag and this document's own root tag must exist before matching
        // is attempted.
        final XmlTag parentRootTag = InheritanceHelper.getInheritanceAncestorRootTag(doc);

        if(parentRootTag == null || doc.getRootTag() == null){
            return;
        }

        // A null result means the ancestor has no counterpart for this tag, so nothing is opened.
        XmlTag ancestorElement = InheritanceHelper.findAncestorElement(parentRootTag, tag);

        if(ancestorElement != null) {
            Navigatable descriptor = EditSourceUtil.getDescriptor(ancestorElement);
            if (descriptor != null && descriptor.canNavigate()) {
                descriptor.navigate(true);
            }
        }
    }



    /**
     * The action is hidden as well as disabled, so it does not appear at all for other files.
     */
    @Override
    public void update(AnActionEvent e) {

        PsiFile psiFile = PlatformDataKeys.PSI_FILE.getData(e.getDataContext());

        boolean isAvailable = false;

        if(psiFile != null && CubaWindows.isWindowDescriptor(psiFile)){
            isAvailable = isWindowExtends(psiFile);
        }

        e.getPresentation().setEnabled(isAvailable);
        e.getPresentation().setVisible(isAvailable);
    }

    /**
     * Only the presence of `extends` on the root tag counts; its value, even an empty one, is not
     * examined.
     */
    private boolean isWindowExtends(PsiFile psiFile) {
        if(!(psiFile instanceof XmlFile)){
            return false;
        }

        XmlFile xmlFile = (XmlFile)psiFile;
        XmlDocument doc = xmlFile.getDocument();
        if(doc == null){
            return false;
        }

        XmlTag rootTag = doc.getRootTag();
        if(rootTag == null){
            return false;
        }

        XmlAttribute extendsAttr = rootTag.getAttribute("extends");

        return extendsAttr != null;
    }
}
