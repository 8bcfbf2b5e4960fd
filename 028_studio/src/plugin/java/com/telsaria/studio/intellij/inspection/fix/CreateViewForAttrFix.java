/*
 * Offers a quick fix, usable both as an intention and as an inspection fix, that adds a new view
 * extending a base view with one extra property and points a data container tag at it. The
 * constructor captures the entity, base view, property name and a smart pointer to the container
 * tag, and it looks up the module of the entity's class for the file chooser. doFix shows the
 * chooser and asks for write access outside any write action. It then makes the edit inside one
 * write command and afterwards publishes a view-state change on the project message bus.
 */
package com.telsaria.studio.intellij.inspection.fix;

import com.telsaria.studio.backend.dom.view.PropertyItem;
import com.telsaria.studio.backend.dom.view.ViewItem;
import com.telsaria.studio.backend.dom.view.Views;
import com.telsaria.studio.backend.events.ViewStateChangeListener;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.view.ViewHelper;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.ui.ChooseViewFilePopup;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.ReadonlyStatusHandler;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.xml.DomFileElement;
import com.intellij.util.xml.DomManager;

import org.jetbrains.annotations.NotNull;

public class CreateViewForAttrFix implements IntentionAction, LocalQuickFix {

    /**
     * Module of the entity's class, resolved once at construction and passed to
     * ChooseViewFilePopup; it may be null when the class belongs to no module.
     */
    private final Module srcModule;
    private final EntityPsi entity;
    private final View baseView;
    private final String property;
    private final SmartPsiElementPointer<XmlTag> dataContainer;

    public CreateViewForAttrFix(EntityPsi entity,
                                View baseView,
                                String property,
                                SmartPsiElementPointer<XmlTag> dataContainer) {
        this.entity = entity;
        this.baseView = baseView;
        this.dataContainer = dataContainer;
        this.property = property;
        this.srcModule = ModuleUtilCore.findModuleForPsiElement(entity.getPsiClass());
    }

    @NotNull
    @Override
    public String getName() {
        return CubaResourceBundle.message("cuba.createViewForAttrFix.title");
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
    public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
        return file instanceof XmlFile;
    }

    @Override
    public void invoke(@NotNull Project project, Editor editor, PsiFile file) {
        doFix(project);
    }

    /**
     * False because doFix shows a popup and may ask to make a file writable before editing; it
     * opens its own write command only around insertView.
     */
    @Override
    public boolean startInWriteAction() {
        return false;
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
        doFix(project);
    }

    private void doFix(Project project) {
        XmlFile viewXml = ChooseViewFilePopup.showAndGetViewFile(project, srcModule);
        if (viewXml == null)
            return;

        VirtualFile srcVf = viewXml.getVirtualFile();
        // Runs before the write command so read-only files get a chance to become writable; a file
        // that stays read-only stops the fix.
        if (srcVf != null
                && ReadonlyStatusHandler.getInstance(project).ensureFilesWritable(srcVf).hasReadonlyFiles())
            return;
        // The command name labels this edit for undo, so the added view and the changed attribute
        // are undone together.
        WriteCommandAction.writeCommandAction(project)
                .withName("Generate view for QuickFix")
                .run(() -> insertView(viewXml));

        // Published with true after the write command finishes, even when insertView returned
        // early without changing anything.
        ViewStateChangeListener viewStateChangeListener = project.getMessageBus()
                .syncPublisher(ViewStateChangeListener.TOPIC);
        viewStateChangeListener.onViewStateChanged(true);
    }

    /**
     * Does nothing if the chosen file has no Views DOM root. Otherwise it appends a view for the
     * entity, named by ViewHelper from the base "view", with baseView as its parent and one
     * property that uses the "_local" view. If the container tag has since been deleted, the view
     * stays in the file but no "view" attribute is written.
     */
    private void insertView(XmlFile viewXml) {
        DomManager domManager = DomManager.getDomManager(viewXml.getProject());
        DomFileElement<Views> fileElement  = domManager.getFileElement(viewXml, Views.class);
        if (fileElement  == null)
            return;
        Views views = fileElement.getRootElement();
        ViewItem view = views.addView();
        view.getEntityByName().setValue(entity);
        String viewName = ViewHelper.generateNewViewName(entity, "view");
        view.getName().setValue(viewName);
        view.getParentViewName().setValue(baseView.getName());
        PropertyItem propertyItem = view.addProperty();
        propertyItem.getName().setValue(property);
        propertyItem.getViewName().setValue("_local");

        XmlTag tag = dataContainer.getElement();
        if (tag == null)
            return;
        // Reads the generated name back from the DOM value set above, so the attribute and the new
        // view always carry the same name.
        tag.setAttribute("view", view.getName().getValue());
    }
}
