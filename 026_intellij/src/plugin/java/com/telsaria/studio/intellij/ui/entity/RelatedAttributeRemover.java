/*
 * Finds and removes the attribute on the other side of a relationship when one side's attribute is
 * deleted. getRelatedAttribute looks for the counterpart in the entity named by the deleted
 * attribute's type. showDeleteRelatedAttributeDialog asks the user with a yes/no/cancel dialog. On
 * yes it removes the counterpart, writes the changed entity back to its PSI class, runs the
 * optional callback and queues a notification. The project's StudioProject and EntitySearch are
 * fetched once in the constructor and reused, and getInstance obtains this class as a project
 * service.
 */
package com.telsaria.studio.intellij.ui.entity;

import com.telsaria.studio.backend.ed.EntityWriter;
import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityAttribute.Cardinality;
import com.telsaria.studio.backend.model.EntityModel;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.model.StudioProject;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiClass;

import java.util.Objects;

import javax.annotation.Nullable;

import static com.telsaria.studio.backend.model.EntityAttribute.Cardinality.MANY_TO_MANY;
import static com.telsaria.studio.backend.model.EntityAttribute.Cardinality.MANY_TO_ONE;
import static com.telsaria.studio.backend.model.EntityAttribute.Cardinality.ONE_TO_MANY;
import static com.telsaria.studio.backend.model.EntityAttribute.Cardinality.ONE_TO_ONE;
import static com.telsaria.studio.backend.msg.EntityResourceBundle.message;
import static com.telsaria.studio.backend.notifydialog.CubaNotificationsManager.showNotification;

public class RelatedAttributeRemover {
    private final Project project;
    private final StudioProject studioProject;
    private final EntitySearch entitySearch;

    public RelatedAttributeRemover(Project project) {
        this.project = project;
        studioProject = StudioProject.getInstance(project);
        entitySearch = EntitySearch.getInstance(project);
    }

    public static RelatedAttributeRemover getInstance(Project project) {
        return ServiceManager.getService(project, RelatedAttributeRemover.class);
    }

    /**
     * Runs the full counterpart search, so true means showDeleteRelatedAttributeDialog would ask
     * its question for the same arguments.
     */
    public boolean isRelatedAttributeExists(Entity entity, EntityAttribute deletedAttribute) {
        return getRelatedAttribute(entity, deletedAttribute) != null;
    }

    public void showDeleteRelatedAttributeDialog(Entity entity, EntityAttribute deletedAttribute, @Nullable final Command onSuccess) {
        Pair<Entity, EntityAttribute> relatedAttr = getRelatedAttribute(entity, deletedAttribute);
        if (relatedAttr == null) return;

        Entity relatedEntity = relatedAttr.first;
        EntityAttribute attributeToRemove = relatedAttr.second;
        String attributeToRemoveName = attributeToRemove.getName();

        int dialogResult = Messages.showYesNoCancelDialog(
                project,
                message("RelatedAttributeRemover.dialogMessage", relatedEntity.getClassName(), attributeToRemoveName),
                message("RelatedAttributeRemover.dialogTitle"),
                Messages.getQuestionIcon());
        // Only YES acts; NO, Cancel or closing the dialog leave both entities untouched and skip
        // the callback.
        if (Messages.YES == dialogResult) {
            deleteRelatedAttribute(relatedEntity, attributeToRemove);
            if (onSuccess != null) {
                onSuccess.execute();
            }
            // The notification is queued with invokeLater, so it appears after the current event,
            // including the callback, has finished.
            ApplicationManager.getApplication().invokeLater(() -> {
                showNotification(message("RelatedAttributeRemover.attributeDeleted",
                        relatedEntity.getClassName(),
                        attributeToRemoveName), project);
            });
        }
    }

    public void showDeleteRelatedAttributeDialog(Entity entity, EntityAttribute deletedAttribute) {
        showDeleteRelatedAttributeDialog(entity, deletedAttribute, null);
    }

    @Nullable
    public Pair<Entity, EntityAttribute> getRelatedAttribute(Entity entity, EntityAttribute deletedAttribute) {
        Cardinality deletedAttributeCardinality = deletedAttribute.getCardinality();

        Datatype datatype = deletedAttribute.getType();

        if (datatype != null) {
            // The deleted attribute's type names the entity on the other side; a type that is not
            // a project entity finds nothing and yields null.
            Entity relatedEntity = studioProject.getEntity(datatype.getFqn());
            if (relatedEntity == null) return null;

            for (EntityAttribute a : relatedEntity.getAttributes()) {
                // A candidate must point back at entity's class; when the relationship is to the
                // same class, the deleted attribute itself is excluded by name so it is not
                // reported as its own counterpart.
                if (!(relatedEntity.getFqn().equals(entity.getFqn()) && a.getName().equals(deletedAttribute.getName()))
                        && a.getType() != null && a.getType().getFqn().equals(entity.getFqn())) {
                    // One-to-one and many-to-many sides are matched on cardinality alone: the
                    // first back-pointing attribute with the same cardinality wins, even if
                    // several exist.
                    if ((deletedAttributeCardinality == ONE_TO_ONE || deletedAttributeCardinality == MANY_TO_MANY) &&
                            a.getCardinality() == deletedAttributeCardinality) {
                        return new Pair<>(relatedEntity, a);
                    } else if (deletedAttributeCardinality == ONE_TO_MANY && a.getName().equals(deletedAttribute.getMappedBy())
                            || deletedAttributeCardinality == MANY_TO_ONE && deletedAttribute.getName().equals(a.getMappedBy())) {
                        // Since && binds before ||, a one-to-many side names its counterpart in
                        // its own mappedBy, while a many-to-one side is named by the counterpart's
                        // mappedBy; e.g. Order.lines with mappedBy "order" matches
                        // OrderLine.order, and deleting OrderLine.order finds Order.lines through
                        // that same mappedBy. Any other cardinality falls through to null.
                        return new Pair<>(relatedEntity, a);
                    }
                }
            }
        }
        return null;
    }

    /**
     * An EntityModel loses the attribute by object equality, while for an EntityPsi every
     * attribute with the same name is dropped from its model; the model is then committed to the
     * PSI class. Other Entity types are left unchanged.
     */
    private void deleteRelatedAttribute(Entity relatedEntity, EntityAttribute relatedAttribute) {
        if (relatedEntity instanceof EntityModel) {
            relatedEntity.getAttributes().remove(relatedAttribute);
            PsiClass entityClazz = entitySearch.findEntityPsiClass(relatedEntity);
            // The model has to be matched to its PSI class through EntitySearch before it can be
            // written.
            EntityWriter.getInstance(entityClazz).commitEntityToPsi(relatedEntity, entityClazz);
        } else if (relatedEntity instanceof EntityPsi) {
            EntityModel entityModel = relatedEntity.getModel();
            PsiClass entityClazz = ((EntityPsi) relatedEntity).getPsiClass();
            boolean removed = entityModel.getAttributes().removeIf(entityAttribute
                    -> Objects.equals(entityAttribute.getName(), relatedAttribute.getName()));
            // Nothing is written when no attribute of that name was found in the model.
            if (removed) {
                EntityWriter.getInstance(entityClazz).commitEntityToPsi(entityModel, entityClazz);
            }

        }
    }

    /**
     * Callback run right after a successful removal, before the queued notification is shown.
     */
    public interface Command {
        void execute();
    }
}
