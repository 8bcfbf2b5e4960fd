/*
 * Offers an editor intention on a field of an entity class that opens a dialog for adding that
 * attribute to screens. checkIsAvailable runs a PSI-level check on the field under the caret.
 * invoke repeats the lookup through the project model in searchContext, inside a block that the
 * calling thread waits on. It then either opens AddAttributeToScreenDialog with the entity, the
 * attribute and the candidate containers, or shows a warning notification.
 */
package com.telsaria.studio.intellij.intention;

import com.telsaria.studio.backend.ed.attr.AttributesContainerInfo;
import com.telsaria.studio.backend.ed.attr.ScreenAttributeModifyUtil;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityAttributePsi;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.ui.entity.AddAttributeToScreenDialog;
import com.telsaria.studio.intellij.ui.entity.EntityAttributesToScreensUtil;
import com.intellij.codeInsight.intention.PriorityAction;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Iconable;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.Icon;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.uast.UClass;
import org.jetbrains.uast.UField;
import org.jetbrains.uast.UastContextKt;
import org.jetbrains.uast.UastUtils;

public class AddEntityAttributeToScreenIntention extends CubaProjectIntention implements PriorityAction, Iconable {

    /**
     * Used only in invoke, when the caret element or its field can no longer be found while
     * building the warning notification.
     */
    private static final Logger log = Logger.getInstance(AddEntityAttributeToScreenIntention.class);

    @Override
    public Icon getIcon(int flags) {
        return CubaIcons.Actions.AddAttributeToScreens;
    }

    @Nls
    @NotNull
    @Override
    public String getFamilyName() {
        return CubaResourceBundle.message("cuba.addAttributeToScreen.text");
    }

    @NotNull
    @Override
    public String getText() {
        return CubaResourceBundle.message("cuba.addAttributeToScreen.text");
    }

    /**
     * Every condition must hold: an element at the caret, an enclosing UAST field, Java PSI that
     * is a PsiField, a containing class that is an entity, a field that is an actual entity field,
     * and an attribute that is insert-capable. Whether any screen can host the attribute is not
     * checked here; searchContext checks that.
     */
    @Override
    protected boolean checkIsAvailable(@NotNull Project project, Editor editor, PsiFile file) {
        PsiElement psiElement = file.findElementAt(editor.getCaretModel().getOffset());
        if (psiElement == null)
            return false;
        UField uField = UastContextKt.getUastParentOfType(psiElement, UField.class);
        if (uField == null)
            return false;
        PsiElement psi = uField.getJavaPsi();
        PsiField psiField;
        // The assignment to psiField inside the condition runs only after the instanceof test
        // passes, and short-circuit && means the later clauses always see it set.
        return (psi instanceof PsiField)
                && (MetadataUtil.isEntity((psiField = (PsiField) psi).getContainingClass()))
                && MetadataUtil.isActualEntityField(psiField)
                && ScreenAttributeModifyUtil.getInstance(project)
                .isAttributeInsertCapable(EntityAttributePsi.getInstance(psiField));
    }

    @Override
    public void invoke(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {

        // The whole lookup and the dialog run inside one submitted transaction, and the caller
        // waits for it to finish. 1.4.32's TransactionGuard has no submitTransactionAndWait: invokeAndWait runs it the same way.
        ApplicationManager.getApplication().invokeAndWait(() -> {
            // A null context covers every failed step in searchContext, including the case where
            // no screen container fits the attribute.
            AddEntityAttributeToScreenIntentionContext context = searchContext(project, editor, file);
            if (context == null) {
                // The caret lookup is repeated here only to name the entity and field in the
                // notification. If either lookup fails, a warning is logged and no notification is
                // shown.
                PsiClass psiClass = MetadataUtil.getEntityClass(file);
                // Falls back to the literal "<unknown>" when the file has no entity class, so the
                // message still names the field.
                String entityClassName = psiClass == null ? "<unknown>" : psiClass.getName();
                int offset = editor.getCaretModel().getOffset();
                PsiElement psiElement = file.findElementAt(offset);
                if (psiElement == null) {
                    log.warn("Cannot find element on offset: " + offset);
                    return;
                }
                UField uField = UastContextKt.getUastParentOfType(psiElement, UField.class);
                if (uField == null) {
                    log.warn("Cannot find UField for element: '" + psiElement.getText() + "'");
                    return;
                }
                CubaNotificationsManager.showNotification(EntityResourceBundle.message("AddEntityAttributeToScreenIntention.screensForAttributeNotFound",
                        entityClassName, uField.getName()), NotificationType.WARNING, project);
                return;
            }
            // The dialog receives its own ArrayList copy of the containers rather than the
            // collection held by the context.
            new AddAttributeToScreenDialog(project,
                    context.entity,
                    context.entityAttribute,
                    new ArrayList<>(context.possibleContainers)).show();
        }, ModalityState.defaultModalityState());

    }

    /**
     * Returning false keeps the platform from wrapping invoke, and with it the dialog, in a write
     * action.
     */
    @Override
    public boolean startInWriteAction() {
        return false;
    }

    /**
     * Resolves through the project model, not the PSI, and returns null at the first step that
     * fails. For a field "name" in class com.x.Customer, the method calls
     * getEntity("com.x.Customer") and then getAttribute("name"). The resulting model attribute is
     * checked again for insert capability, because checkIsAvailable tested a PSI-based attribute
     * instead.
     */
    @Nullable
    private AddEntityAttributeToScreenIntentionContext searchContext(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
        StudioProject studioProject = StudioProject.getInstance(project);
        ScreenAttributeModifyUtil screenAttributeModifyUtil = ScreenAttributeModifyUtil.getInstance(project);

        PsiElement psiElement = file.findElementAt(editor.getCaretModel().getOffset());
        if (psiElement == null)
            return null;
        UField uField = UastContextKt.getUastParentOfType(psiElement, UField.class);
        if (uField == null)
            return null;
        UClass uClass = UastUtils.getContainingUClass(uField);
        if (uClass == null)
            return null;

        Entity entity = studioProject.getEntity(uClass.getQualifiedName());
        if (entity == null)
            return null;

        EntityAttribute attribute = entity.getAttribute(uField.getName());
        if (attribute == null)
            return null;

        if (!screenAttributeModifyUtil.isAttributeInsertCapable(attribute)) {
            return null;
        }

        Collection<AttributesContainerInfo> possibleAttributeContainersInfo =
                EntityAttributesToScreensUtil.getPossibleAttributeContainersInfo(project, entity, attribute);
        // An empty collection means no screen can take the attribute; invoke then shows the
        // "screens not found" warning.
        if (possibleAttributeContainersInfo.isEmpty())
            return null;

        return new AddEntityAttributeToScreenIntentionContext(entity, attribute, possibleAttributeContainersInfo);
    }

    @NotNull
    @Override
    public Priority getPriority() {
        // HIGH ranks this intention above normal-priority intentions in the popup.
        return Priority.HIGH;
    }
}
