/*
 * Finds the attribute on the other side of a two-way entity relation and deletes it once the user
 * confirms. getRelatedAttribute does the matching. showDeleteRelatedAttributeDialog asks the user,
 * deletes the attribute through deleteRelatedAttribute, runs an optional follow-up command and
 * then queues a notification. Deletion handles two kinds of entity. For an in-memory model, the
 * attribute is dropped and the model is committed back to PSI. For a PSI-backed entity, the field
 * and its related methods are removed inside a write command.
 */
package com.telsaria.studio.intellij.ui.entity;

import com.telsaria.studio.backend.ed.EntityParser;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityModel;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.telsaria.studio.backend.msg.MainResourceBundle.Common;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.intellij.ui.dialog.StudioDialogManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiField;

import java.util.Objects;

import javax.annotation.Nullable;

import one.util.streamex.StreamEx;

public class RelatedAttributeRemover {

    private final Project project;
    private final StudioProject studioProject;
    private final EntityParser entityParser;

    public RelatedAttributeRemover(Project project, StudioProject studioProject, EntityParser entityParser) {
        this.project = project;
        this.studioProject = studioProject;
        this.entityParser = entityParser;
    }

    /**
     * Returns the project-level service instance of this class.
     */
    public static RelatedAttributeRemover getInstance(Project project) {
        return ServiceManager.getService(project, RelatedAttributeRemover.class);
    }

    public boolean isRelatedAttributeExists(Entity entity, EntityAttribute attribute) {
        return getRelatedAttribute(entity, attribute) != null;
    }

    /**
     * Does nothing when no related attribute is found. The follow-up command runs after the
     * deletion and before the notification is shown.
     */
    public void showDeleteRelatedAttributeDialog(Entity entity, EntityAttribute attribute, @Nullable Command postDeleteCommand) {
        Pair<Entity, EntityAttribute> pair = getRelatedAttribute(entity, attribute);
        if (pair == null) {
            return;
        }

        Entity relatedEntity = pair.first;
        EntityAttribute relatedAttribute = pair.second;
        // Taken before deletion because the confirmation and notification messages both use it.
        String relatedAttributeName = relatedAttribute.getName();

        if (StudioDialogManager.buildConfirmDialog(project)
                .setCustomTitle(EntityResourceBundle.message("RelatedAttributeRemover.dialogTitle"))
                .setText(EntityResourceBundle.message("RelatedAttributeRemover.dialogMessage", relatedEntity.getClassName(), relatedAttributeName))
                .setCustomOkButtonText(MainResourceBundle.message(Common.YES))
                .setCustomCancelButtonText(MainResourceBundle.message(Common.NO))
                .build()
                .showAndGet()) {
            deleteRelatedAttribute(relatedEntity, relatedAttribute);
            if (postDeleteCommand != null) {
                postDeleteCommand.execute();
            }

            // The notification is posted later on the application's event queue, after this method
            // returns.
            ApplicationManager.getApplication().invokeLater(() ->
                    CubaNotificationsManager.showNotification(
                            EntityResourceBundle.message("RelatedAttributeRemover.attributeDeleted", relatedEntity.getClassName(), relatedAttributeName),
                            project
                    ));
        }
    }

    public void showDeleteRelatedAttributeDialog(Entity entity, EntityAttribute attribute) {
        showDeleteRelatedAttributeDialog(entity, attribute, null);
    }

    /**
     * Scans the target entity's attributes for one whose type is this entity. One-to-one and
     * many-to-many need the same cardinality on both sides. One-to-many needs the related
     * attribute's name to equal this attribute's mappedBy. Many-to-one needs the related
     * attribute's mappedBy to equal this attribute's name. The first match is returned. Example:
     * Order.items (one-to-many, mappedBy "order") matches OrderItem.order. Returns null for an
     * untyped attribute, a type with no project entity, or no match.
     */
    @Nullable
    public Pair<Entity, EntityAttribute> getRelatedAttribute(Entity entity, EntityAttribute attribute) {
        EntityAttribute.Cardinality cardinality = attribute.getCardinality();

        Datatype attributeType = attribute.getType();
        if (attributeType != null) {
            Entity relatedEntity = studioProject.getEntity(attributeType.getFqn());
            if (relatedEntity == null) {
                return null;
            }

            for (EntityAttribute relatedAttribute : relatedEntity.getAttributes()) {
                if (relatedAttribute.getType() != null && relatedAttribute.getType().getFqn().equals(entity.getFqn())) {
                    if (cardinality == EntityAttribute.Cardinality.ONE_TO_ONE || cardinality == EntityAttribute.Cardinality.MANY_TO_MANY) {
                        if (relatedAttribute.getCardinality() == cardinality) {
                            return new Pair<>(relatedEntity, relatedAttribute);
                        }
                    } else if (cardinality == EntityAttribute.Cardinality.ONE_TO_MANY) {
                        if (relatedAttribute.getName().equals(attribute.getMappedBy())) {
                            return new Pair<>(relatedEntity, relatedAttribute);
                        }
                    } else if (cardinality == EntityAttribute.Cardinality.MANY_TO_ONE) {
                        if (attribute.getName().equals(relatedAttribute.getMappedBy())) {
                            return new Pair<>(relatedEntity, relatedAttribute);
                        }
                    }
                }
            }
        }

        return null;
    }

    private void deleteRelatedAttribute(Entity relatedEntity, EntityAttribute relatedAttribute) {
        // The model is changed in memory first and then written back, as a whole, to the entity's
        // PSI class.
        if (relatedEntity instanceof EntityModel) {
            relatedEntity.getAttributes().remove(relatedAttribute);
            entityParser.commitEntityToPsi(relatedEntity, entityParser.getEntityPsiClass(relatedEntity));
        } else if (relatedEntity instanceof EntityPsi) {
            EntityPsi relatedEntityPsi = (EntityPsi) relatedEntity;
            PsiClass relatedEntityPsiClass = relatedEntityPsi.getPsiClass();
            // The field lookup by attribute name reads PSI, so it runs inside a read action.
            PsiField field = ReadAction.compute(() -> StreamEx.of(relatedEntityPsiClass.getFields())
                    .findFirst(f -> Objects.equals(f.getName(), relatedAttribute.getName()))
                    .orElse(null));
            // If no field carries the attribute's name, nothing is removed. Entities of any other
            // kind are also left untouched.
            if (field != null) {
                WriteCommandAction.writeCommandAction(studioProject.getProject())
                        .withName("Remove related attribute: "
                                + relatedAttribute.getName() + " from entity: " + relatedEntity.getFqn())
                        .run(() ->
                                entityParser.removeFieldAndRelatedMethods(relatedEntity, relatedEntityPsiClass, field, true)
                        );
            }
        }
    }

    /**
     * Callback that showDeleteRelatedAttributeDialog runs after a confirmed deletion.
     */
    public interface Command {
        void execute();
    }
}
