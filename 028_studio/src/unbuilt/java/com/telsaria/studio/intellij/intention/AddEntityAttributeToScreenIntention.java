/*
 * Offers, on an attribute field of an entity class, to add that attribute to screens through a
 * dialog listing the screen containers that can hold it. checkIsAvailable runs quick checks on the
 * field under the caret. invoke then recomputes everything through searchContext, which looks up
 * the entity and attribute in the project model, collects candidate containers and drops those
 * that already hold the attribute or do not suit it. If no container remains, a warning
 * notification appears instead of the dialog.
 */
package com.telsaria.studio.intellij.intention;

import com.telsaria.studio.backend.ed.attr.AttributesContainerInfo;
import com.telsaria.studio.backend.ed.attr.ScreenAttributeModifyUtil;
import com.telsaria.studio.backend.ed.attr.ScreenContainersFinder;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityAttribute.MappingType;
import com.telsaria.studio.backend.model.EntityAttributePsi;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.ui.entity.AddAttributeToScreenDialog;
import com.intellij.codeInsight.intention.PriorityAction;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Iconable;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiMember;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AddEntityAttributeToScreenIntention extends CubaProjectIntention implements PriorityAction, Iconable {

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

    @Override
    protected boolean checkIsAvailable(@NotNull Project project, Editor editor, PsiFile file) {
        // Stops early when the file has no entity class, before any caret work is done.
        if (MetadataUtil.getEntityClass(file) == null) {
            return false;
        }

        PsiElement element = file.findElementAt(editor.getCaretModel().getOffset());
        if (element == null) {
            return false;
        }

        PsiMember member = PsiTreeUtil.getParentOfType(element, PsiMember.class);
        if (member == null) {
            return false;
        }

        // Only fields qualify; a caret inside a method or a nested class gives false.
        if (member instanceof PsiField) {
            if (!MetadataUtil.isActualEntityField(((PsiField) member))) {
                return false;
            }

            // Availability tests a PSI-based attribute, while invoke tests the model attribute
            // found by searchContext. The intention can therefore be offered and still end in the
            // not-found warning.
            EntityAttributePsi entityAttribute = EntityAttributePsi.getInstance(member);

            ScreenAttributeModifyUtil screenAttributeModifyUtil = ScreenAttributeModifyUtil.getInstance(project);
            return screenAttributeModifyUtil.isAttributeInsertCapable(entityAttribute);
        }

        return false;
    }

    @Override
    public void invoke(@NotNull Project project, Editor editor, PsiFile file) {
        IntentionContext context = searchContext(project, editor, file);
        // A null context covers every failed lookup, including the case where no container remains
        // after filtering. The warning names the entity, or "<unknown>" when no entity class is
        // found.
        if (context == null) {
            PsiClass entityClass = MetadataUtil.getEntityClass(file);
            String entityName = entityClass == null ? "<unknown>" : entityClass.getName();
            CubaNotificationsManager.showNotification(EntityResourceBundle.message("AddEntityAttributeToScreenIntention.screensForEntityNotFound", entityName), NotificationType.WARNING, project);
            return;
        }

        // Defers showing the dialog until after invoke has returned; the context values are
        // captured by the lambda.
        ApplicationManager.getApplication().invokeLater(() -> new AddAttributeToScreenDialog(project, context.entity, context.entityAttribute,
                        context.possibleContainers)
                .show());
    }

    @Nullable
    private IntentionContext searchContext(Project project, Editor editor, PsiFile file) {
        StudioProject sProject = StudioProject.getInstance(project);
        ScreenContainersFinder containersFinder = ScreenContainersFinder.getInstance(project);
        ScreenAttributeModifyUtil screenModifyUtil = ScreenAttributeModifyUtil.getInstance(project);

        if (!(file instanceof PsiJavaFile)) {
            return null;
        }
        PsiJavaFile psiJavaFile = (PsiJavaFile) file;
        if (psiJavaFile.getClasses().length == 0) {
            return null;
        }

        // Only the first top-level class of the file is used. The entity is looked up in the
        // StudioProject model by qualified name, so a class missing from the model gives null.
        PsiClass psiClass = psiJavaFile.getClasses()[0];
        Entity entity = sProject.getEntity(psiClass.getQualifiedName());
        if (entity == null) {
            return null;
        }

        PsiElement element = file.findElementAt(editor.getCaretModel().getOffset());
        if (element == null) {
            return null;
        }

        PsiMember member = PsiTreeUtil.getParentOfType(element, PsiMember.class);
        if (member == null) {
            return null;
        }

        // The attribute is matched by member name, so any member whose name equals an attribute
        // name passes this step.
        EntityAttribute codeAttr = entity.getAttribute(member.getName());
        if (codeAttr == null) {
            return null;
        }
        if (!screenModifyUtil.isAttributeInsertCapable(codeAttr)) {
            return null;
        }

        // possibleContainers is filtered in place by filterContainers; only the filtered result is
        // copied into the context.
        Collection<AttributesContainerInfo> possibleContainers = containersFinder.getPossibleContainers(entity);
        Collection<AttributesContainerInfo> existingContainers = containersFinder.getContainersWithAttribute(entity, codeAttr);
        filterContainers(codeAttr, possibleContainers, existingContainers);

        if (possibleContainers.isEmpty()) {
            return null;
        }

        return new IntentionContext(entity, codeAttr, new ArrayList<>(possibleContainers));
    }

    /**
     * Drops containers from possibleContainers under three rules. First, for composition
     * attributes, containers allowed for many whose view is _local, _minimal or _base are dropped.
     * Second, any container whose XPath expression and screen id both equal those of an existing
     * container is dropped. Third, for attributes with many cardinality, containers not allowed
     * for many are dropped. Example: a many-cardinality attribute and a container whose
     * isAllowedForMany is false results in removal.
     */
    private void filterContainers(EntityAttribute codeAttr, Collection<AttributesContainerInfo> possibleContainers,
                                  Collection<AttributesContainerInfo> existingContainers) {
        // Removals are collected in a set and applied after the loops, so possibleContainers is
        // never changed while it is being iterated.
        Set<AttributesContainerInfo> forRemove = new HashSet<>();
        if (codeAttr.getMappingType() == MappingType.COMPOSITION) {
            for (AttributesContainerInfo cnt : possibleContainers) {
                if (cnt.isAllowedForMany() && ("_local".equals(cnt.getViewName())
                        || "_minimal".equals(cnt.getViewName()) || "_base".equals(cnt.getViewName())))
                    forRemove.add(cnt);
            }
        }
        for (AttributesContainerInfo cnt : possibleContainers) {
            for (AttributesContainerInfo excluded : existingContainers) {
                if (Objects.equals(cnt.getXpathExpr(), excluded.getXpathExpr()) &&
                        Objects.equals(cnt.getScreen().getId(), excluded.getScreen().getId()))
                    forRemove.add(cnt);
            }
            // A null cardinality skips this rule, so the container is kept.
            if (codeAttr.getCardinality() != null && codeAttr.getCardinality().isMany() && !cnt.isAllowedForMany()) {
                forRemove.add(cnt);
            }
        }
        possibleContainers.removeAll(forRemove);
    }

    @NotNull
    @Override
    public Priority getPriority() {
        // HIGH priority ranks this intention above normal-priority ones in the intention list.
        return Priority.HIGH;
    }

    /**
     * Carries the model entity, the model attribute and the filtered container list from
     * searchContext into the dialog.
     */
    private class IntentionContext {

        Entity entity;
        EntityAttribute entityAttribute;
        List<AttributesContainerInfo> possibleContainers;

        IntentionContext(Entity entity, EntityAttribute entityAttribute, List<AttributesContainerInfo> possibleContainers) {
            this.entityAttribute = entityAttribute;
            this.entity = entity;
            this.possibleContainers = possibleContainers;
        }

    }
}
