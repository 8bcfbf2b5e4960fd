/*
 * Fix, usable both as an intention and as an inspection quick fix, that adds a view definition for
 * an entity to a views XML file. The views file is either given at construction, together with a
 * tag to insert after, or chosen by the user from a popup for the source module. After the file is
 * made writable, a write action appends a view element through the DOM model. The element carries
 * the requested name and extends "_local". When an anchor tag is given, the element is moved to
 * sit just after that tag.
 */
package com.telsaria.studio.intellij.inspection.fix;

import com.telsaria.studio.backend.dom.view.ViewItem;
import com.telsaria.studio.backend.dom.view.Views;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.intellij.ui.ChooseViewFilePopup;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.ReadonlyStatusHandler;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.xml.DomFileElement;
import com.intellij.util.xml.DomManager;

import org.jetbrains.annotations.NotNull;

public class CreateViewFix implements IntentionAction, LocalQuickFix {

    //required entity
    //required view name
    //required file to insert into if needed
    //required tag after to insert if needed

    private String entityName;
    private String viewName;
    private SmartPsiElementPointer<XmlFile> insertToFile; //optional
    private SmartPsiElementPointer<XmlTag> insertAfter;   //optional
    /**
     * The module of the element the fix was created for; with the second constructor it is the
     * module of the given views file.
     */
    private final Module srcModule; //used to choose a views file when no file is specified

    /**
     * Leaves insertToFile and insertAfter null, so the user picks the file and the view stays
     * where the DOM appends it.
     */
    public CreateViewFix(PsiClass metaClass, String viewName,
                         PsiElement psiElement) {
        this.entityName = MetadataUtil.getEntityName(metaClass);
        this.viewName = viewName;
        this.srcModule = ModuleUtilCore.findModuleForPsiElement(psiElement);
    }

    public CreateViewFix(PsiClass metaClass, String viewName,
                         XmlFile viewFile, XmlTag afterTag) {
        this.entityName = MetadataUtil.getEntityName(metaClass);
        this.viewName = viewName;
        this.insertToFile = SmartPointerManager.createPointer(viewFile);
        this.insertAfter = SmartPointerManager.createPointer(afterTag);
        this.srcModule = ModuleUtilCore.findModuleForPsiElement(viewFile);
    }

    @NotNull
    @Override
    public String getName() {
        return "Generate view definition";
    }

    @NotNull
    @Override
    public String getText() {
        return getName();
    }

    @NotNull
    @Override
    public String getFamilyName() {
        return getName();
    }

    @Override
    public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile psiFile) {
        // Any XML file qualifies; the target file is decided in doFix, not by the file the
        // intention was invoked in.
        return psiFile instanceof XmlFile;
    }

    @Override
    public void invoke(@NotNull Project project, Editor editor, PsiFile psiFile) {
        doFix(project);
    }

    @Override
    public boolean startInWriteAction() {
        // doFix opens its own write action only around the DOM change, so the file chooser popup
        // and the read-only prompt run outside it.
        return false;
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor problemDescriptor) {
        doFix(project);
    }

    private void doFix(Project project) {
        XmlFile viewsFile = null;
        if (insertToFile != null) {
            viewsFile = insertToFile.getElement();
        } else {
            //find views file
            viewsFile = ChooseViewFilePopup.showAndGetViewFile(project, srcModule);
        }

        if (viewsFile != null) {
            VirtualFile virtualFile = viewsFile.getVirtualFile();
            //now write safe
            if (virtualFile != null) {
                // If the file cannot be made writable, for example because the user declines, the
                // fix stops without editing.
                if (ReadonlyStatusHandler.getInstance(project).ensureFilesWritable(virtualFile)
                        .hasReadonlyFiles()) {
                    return;
                }
            }
            // Copied to an effectively final local so the lambda can capture it.
            XmlFile finalViewsFile = viewsFile;
            ApplicationManager.getApplication().runWriteAction(() -> insertView(finalViewsFile));
        }
    }

    private void insertView(XmlFile viewsFile) {
        DomFileElement<Views> viewsDom =
                DomManager.getDomManager(viewsFile.getProject()).getFileElement(viewsFile, Views.class);
        // A file that is not recognised as a views DOM file is left unchanged.
        if (viewsDom == null) {
            return;
        }
        Views views = viewsDom.getRootElement();
        ViewItem view = views.addView();
        view.getEntityByName().setStringValue(entityName);
        view.getName().setValue(viewName);
        view.getParentViewName().setValue("_local");
        if (insertAfter != null) {
            // addAfter inserts a copy of the new tag after the anchor; deleting the appended
            // original leaves exactly one view element, in the anchored position.
            views.getXmlTag().addAfter(view.getXmlTag(), insertAfter.getElement());
            view.getXmlTag().delete();
        }
    }
}
