/*
 * Finds the attribute on the other side of an entity relationship and, after the user confirms in
 * a yes/no dialog, deletes it. getRelatedAttribute resolves the attribute's type to a project
 * entity and matches a back-reference by cardinality or mappedBy; the dialog and the existence
 * check both build on it. Deletion goes through the entity parser. For an in-memory model, the
 * attribute is removed from the list and the whole entity is committed to PSI. For a PSI-backed
 * entity, the matching field is found in a read action and removed inside a write command.
 */
package com.telsaria.studio.ui.ed;

import com.telsaria.studio.backend.ed.EntityParser;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityModel;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.ui.app.MainUi;
import com.telsaria.studio.ui.app.OptionsDialog;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiField;
import com.vaadin.ui.UI;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import one.util.streamex.StreamEx;

public class RelatedAttributeRemover implements ProjectComponent {

    /**
     * Resolves attribute types to project entities and supplies the IntelliJ Project for write
     * commands.
     */
    private final StudioProject studioProject;
    private final EntityParser entityParser;

    public RelatedAttributeRemover(StudioProject studioProject, EntityParser entityParser) {
        this.studioProject = studioProject;
        this.entityParser = entityParser;
    }

    public static RelatedAttributeRemover getInstance(Project project) {
        return project.getComponent(RelatedAttributeRemover.class);
    }

    public boolean isRelatedAttributeExists(Entity entity, EntityAttribute attribute) {
        return getRelatedAttribute(entity, attribute) != null;
    }

    @FunctionalInterface
    public interface Command {
        void execute();
    }

    /**
     * Does nothing when no counterpart is found or the current UI is not MainUi. Yes sits at index
     * 0, so only Yes deletes; it then runs okCommand if given and shows a notification naming the
     * entity and attribute.
     */
    public void showDeleteRelatedAttributeDialog(Entity fromEntity,
                                                 EntityAttribute attribute,
                                                 @Nullable Command okCommand) {
        Pair<Entity, EntityAttribute> entityAttributePair = getRelatedAttribute(fromEntity, attribute);
        if (entityAttributePair == null) {
            return;
        }

        Entity toEntity = entityAttributePair.first;
        EntityAttribute relatedAttribute = entityAttributePair.second;

        UI ui = UI.getCurrent();
        if (ui instanceof MainUi) {
            String relatedAttributeName = relatedAttribute.getName();
            ((MainUi) ui).showOptionsDialog(
                    EntityResourceBundle.message("RelatedAttributeRemover.dialogTitle"),
                    EntityResourceBundle.message("RelatedAttributeRemover.dialogMessage", toEntity.getClassName(), relatedAttributeName),
                    new String[] {
                            MainResourceBundle.message(MainResourceBundle.Common.YES),
                            MainResourceBundle.message(MainResourceBundle.Common.NO) },
                    new OptionsDialog.Listener() {
                        @Override
                        public void onClose(int actionIndex) {
                            if (actionIndex == 0) {
                                deleteRelatedAttribute(toEntity, relatedAttribute);
                                if (okCommand != null) {
                                    okCommand.execute();
                                }
                                CubaNotificationsManager.showNotification(
                                        EntityResourceBundle.message("RelatedAttributeRemover.attributeDeleted", toEntity.getClassName(), relatedAttributeName));
                            }
                        }
                    }
            );
        }
    }

    public void showDeleteRelatedAttributeDialog(Entity fromEntity, EntityAttribute attribute) {
        showDeleteRelatedAttributeDialog(fromEntity, attribute, null);
    }

    /**
     * Returns the related entity with its attribute, or null when the type is missing, is not a
     * project entity, or nothing matches. The first candidate in attribute order that passes the
     * checks wins.
     */
    @Nullable
    public Pair<Entity, EntityAttribute> getRelatedAttribute(Entity entity, EntityAttribute attribute) {
        EntityAttribute.Cardinality cardinality = attribute.getCardinality();
        Datatype datatype = attribute.getType();

        if (datatype != null) {
            Entity relatedEntity = studioProject.getEntity(datatype.getFqn());
            if (relatedEntity == null) {
                return null;
            }

            for (EntityAttribute relatedAttribute : relatedEntity.getAttributes()) {
                // A candidate must point back at this entity and must not be this same attribute.
                // That second check matters for self-references, such as Employee.manager of type
                // Employee, which would otherwise match itself.
                if (!(relatedEntity.getFqn().equals(entity.getFqn()) && relatedAttribute.getName().equals(attribute.getName()))
                        && relatedAttribute.getType() != null && relatedAttribute.getType().getFqn().equals(entity.getFqn())) {
                    // if OneToOne or ManyToMany
                    if ((cardinality == EntityAttribute.Cardinality.ONE_TO_ONE
                            || cardinality == EntityAttribute.Cardinality.MANY_TO_MANY)
                            && relatedAttribute.getCardinality() == cardinality) {
                        return new Pair<>(relatedEntity, relatedAttribute);

                        // if OneToMany
                    } else if (cardinality == EntityAttribute.Cardinality.ONE_TO_MANY
                            && relatedAttribute.getName().equals(attribute.getMappedBy())) {
                        // For example, for Customer.orders with mappedBy "customer", the match is
                        // Order.customer.
                        return new Pair<>(relatedEntity, relatedAttribute);

                        // if ManyToOne
                    } else if (cardinality == EntityAttribute.Cardinality.MANY_TO_ONE
                            && attribute.getName().equals(relatedAttribute.getMappedBy())) {
                        // For example, Order.customer is paired with Customer.orders when that
                        // attribute's mappedBy is "customer".
                        return new Pair<>(relatedEntity, relatedAttribute);
                    }
                }
            }
        }

        return null;
    }

    /**
     * Only EntityModel and EntityPsi are handled; any other Entity is left unchanged.
     */
    final void deleteRelatedAttribute(Entity entity, EntityAttribute attribute) {
        if (entity instanceof EntityModel) {
            ((EntityModel) entity).getAttributes().remove(attribute);

            // The model is written back as a whole, so the list removal above reaches the source
            // only through this commit.
            PsiClass psiClass = entityParser.getEntityPsiClass(entity);
            entityParser.commitEntityToPsi(entity, psiClass);

        } else if (entity instanceof EntityPsi) {
            PsiClass psiClass = ((EntityPsi) entity).getPsiClass();
            // Fields are read inside a read action. The first field whose name equals the
            // attribute name is taken, or null if none does, in which case nothing changes.
            PsiField field = ReadAction.compute(() -> {
                return StreamEx.of(psiClass.getFields())
                        .findFirst(f -> Objects.equals(f.getName(), attribute.getName()))
                        .orElse(null);
            });
            if (field != null) {
                // Runs as a named write command, so the PSI change is made under the write lock
                // and forms one undoable step.
                WriteCommandAction.writeCommandAction(studioProject.getProject())
                        .withName("Remove related attribute: " + attribute.getName()
                                + " from entity: " + entity.getFqn())
                        .run(() -> entityParser.removeFieldAndRelatedMethods(entity, psiClass, field, true));
            }
        }
    }
}
