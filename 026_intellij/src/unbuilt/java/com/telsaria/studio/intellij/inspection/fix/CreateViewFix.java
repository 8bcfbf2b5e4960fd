/*
 * Fix, usable as an intention or as an inspection quick fix, that adds a view definition for an
 * entity to a views XML file. The target file is either fixed at construction or, when absent,
 * chosen by the user in a popup scoped to the module of the context element. Once the file is made
 * writable, a new view extending "_local" is added through the DOM model. If an anchor tag was
 * given, the view is then moved to sit directly after it.
 */
package com.telsaria.studio.intellij.inspection.fix;

import com.telsaria.studio.backend.dom.view.ViewItem;
import com.telsaria.studio.backend.dom.view.Views;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.ReadonlyStatusUtils;
import com.telsaria.studio.intellij.ui.ChooseViewFilePopup;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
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

    private String entityName;
    private String viewName;
    /**
     * insertToFile and insertAfter stay null with the first constructor. doFix then asks the user
     * for a file, and the new view stays where addView put it.
     */
    private SmartPsiElementPointer<XmlFile> insertToFile;
    private SmartPsiElementPointer<XmlTag> insertAfter;
    /**
     * Module of the context element, or of the target file, used to scope the file chooser popup.
     */
    private final com.intellij.openapi.module.Module srcModule;

    public CreateViewFix(PsiClass pc, String viewName, PsiElement contextElement) {
        // The entity is kept by its metadata name, which is the value written into the view's
        // entity attribute.
        this.entityName = MetadataUtil.getEntityName(pc);
        this.viewName = viewName;
        srcModule = ModuleUtilCore.findModuleForPsiElement(contextElement);
    }

    public CreateViewFix(PsiClass pc, String viewName, XmlFile insertToFile, XmlTag insertAfter) {
        this.entityName = MetadataUtil.getEntityName(pc);
        this.viewName = viewName;
        this.insertToFile = SmartPointerManager.createPointer(insertToFile);
        this.insertAfter = SmartPointerManager.createPointer(insertAfter);
        this.srcModule = ModuleUtilCore.findModuleForPsiElement(insertToFile);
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
        return psiFile instanceof XmlFile;
    }

    @Override
    public void invoke(@NotNull Project project, Editor editor, PsiFile psiFile) {
        doFix(project);
    }

    @Override
    public boolean startInWriteAction() {
        // Returns false because doFix may show a popup, which cannot run inside a write action; it
        // opens its own write action only for the edit.
        return false;
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
        doFix(project);
    }

    private void doFix(Project project) {
        XmlFile choosedPsiFile;
        if (insertToFile != null) {
            choosedPsiFile = insertToFile.getElement();
        } else {
            choosedPsiFile = ChooseViewFilePopup.showAndGetViewFile(project, srcModule);
        }
        // Nothing happens when no file was chosen or the file cannot be made writable.
        if (choosedPsiFile != null && ReadonlyStatusUtils.ensureWritable(choosedPsiFile)) {
            ApplicationManager.getApplication().runWriteAction(() -> {
                insertView(choosedPsiFile);
            });
        }
    }

    private void insertView(XmlFile insertToViewFile) {
        DomManager domManager = DomManager.getDomManager(insertToViewFile.getProject());
        DomFileElement<Views> fileElement = domManager.getFileElement(insertToViewFile, Views.class);
        // A file whose root does not map to the Views DOM element is left unchanged.
        if (fileElement == null) {
            return;
        }
        final Views views = fileElement.getRootElement();
        // addView creates the view element under the root; the setters below then write its
        // entity, name and parent as DOM values.
        final ViewItem view = views.addView();
        view.getEntityByName().setStringValue(entityName);
        view.getName().setValue(viewName);
        // Each generated view extends the "_local" view.
        view.getParentViewName().setValue("_local");
        if (insertAfter != null) {
            // re-insert the new view right after the given tag, then drop the original copy
            views.getXmlTag().addAfter(view.getXmlTag(), insertAfter.getElement());
            // addAfter inserts a copy, so deleting the tag first added leaves exactly one new view
            // in the file.
            view.getXmlTag().delete();
        }
    }
}
