/*
 * A wizard step that lists the entity mappings in a table and lets the user edit, re-map, choose a
 * primary key for, or remove each one. _init wraps the wizard's entities in MappingEntity objects
 * held in the shared entities list. Each action changes that list and then rebuilds the table from
 * it, leaving embeddables out of the view. Re-mapping and primary-key choice both clear the
 * selected entity's mapping, call DbMappingManager.remapping and append any entities it returns.
 * commitOnNextAction sends save actions and the final list back to the wizard, so _init must run
 * before it and before any toolbar action.
 */
package com.telsaria.studio.intellij.ui.modelgeneration.mappingeditor;

import com.telsaria.studio.backend.dbfirst.DbMappingManager;
import com.telsaria.studio.backend.events.ExceptionEvent;
import com.telsaria.studio.backend.model.DbIdentifierHelper;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityModel;
import com.telsaria.studio.common.model.InheritanceSystemAttrInfo;
import com.telsaria.studio.backend.model.MappingEntity;
import com.telsaria.studio.backend.msg.DbFirstResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.util.StudioUtils;
import com.telsaria.studio.intellij.ui.dialog.StudioDialogManager;
import com.telsaria.studio.intellij.ui.modelgeneration.GenerateModelStep;
import com.telsaria.studio.intellij.ui.modelgeneration.GenerateModelWizard;
import com.intellij.CommonBundle;
import com.intellij.icons.AllIcons;
import com.intellij.ide.wizard.CommitStepException;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.ui.AnActionButton;
import com.intellij.ui.DumbAwareActionButton;
import com.intellij.ui.ToolbarDecorator;

import java.awt.Component;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.ListSelectionModel;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class MappingEditorStep extends GenerateModelStep {

    private MappingEntityBrowserTable table;
    private JComponent decoratedTable;
    final DbMappingManager dbMappingManager;

    MappingEntityBrowserTableModel model;
    /**
     * This list must stay mutable, because removal, re-mapping and primary-key choice change it in
     * place; StreamEx.toList returns a mutable list.
     */
    List<MappingEntity> entities;

    public MappingEditorStep(Project project, GenerateModelWizard wizard) {
        super(project, wizard);
        dbMappingManager = DbMappingManager.getInstance(project);

        model = new MappingEntityBrowserTableModel();
        table = new MappingEntityBrowserTable(model);
        // Only one row can be selected, since each toolbar action works on the single row returned
        // by getSelectedRowValue.
        table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        decoratedTable = decorateTable(table);
    }

    @Override
    public boolean inputIsValid() {
        // This always returns true; the only gate on moving forward is the error check in
        // commitOnNextAction.
        return true;
    }

    public void _init() {
        entities = StreamEx.of(wizard.getEntities())
                .map(MappingEntity::new)
                .toList();

        // Embeddables stay in entities, so they still reach the wizard on commit, but they get no
        // table row.
        table.setData(StreamEx.of(entities)
                .remove(EntityModel::isEmbeddable)
                .toList());
    }

    @Override
    public void commitOnNextAction(boolean goForward) throws CommitStepException {
        // If any entity has an error status, the user must confirm. Answering No throws
        // CommitStepException, which keeps the wizard on this step before any wizard data is
        // touched.
        if (StreamEx.of(entities).anyMatch(MappingEntity::hasStatusError)) {
            if (!StudioDialogManager
                    .buildConfirmDialog(project)
                    .setText(DbFirstResourceBundle.message("MappingPanel.hasProblemEntities"))
                    .setCustomOkButtonText(CommonBundle.getYesButtonText())
                    .setCustomCancelButtonText(CommonBundle.getNoButtonText())
                    .build()
                    .showAndGet()) {
                throw new CommitStepException("");
            }
        }

        // Clearing first means pressing Next again does not register any entity's save action
        // twice.
        wizard.getSaveModelActions().clear();
        for (MappingEntity entity : entities) {
            Runnable saveModelAction = entity.getSaveModelAction();
            if (saveModelAction != null) {
                wizard.getSaveModelActions().add(saveModelAction);
            }
        }
        // Join-table entities are dropped from what the wizard receives, while embeddables are
        // kept.
        wizard.setEntities(StreamEx.of(entities)
                .remove(entity -> entity.getStatus().contains(MappingEntity.Status.JOIN_TABLE))
                .toImmutableList());
    }

    @Override
    public JComponent getComponent() {
        return decoratedTable;
    }

    private JComponent decorateTable(MappingEntityBrowserTable table) {
        ToolbarDecorator decorator = ToolbarDecorator.createDecorator(table);
        String refreshMapping = DbFirstResourceBundle.message("MappingPanel.refreshMapping");
        String editMapping = DbFirstResourceBundle.message("MappingPanel.editMapping");
        String removeMapping = DbFirstResourceBundle.message("MappingPanel.removeMapping");
        String choosePk = DbFirstResourceBundle.message("MappingPanel.choosePk");

        decorator.setRemoveActionName(removeMapping);
        decorator.setRemoveAction(button -> removeSelectedMappingEntity());

        AnActionButton refreshButton = new DumbAwareActionButton(refreshMapping, AllIcons.Actions.Refresh) {
            @Override
            public void actionPerformed(@NotNull AnActionEvent e) {
                refreshMapping();
            }
        };
        AnActionButton editButton = new DumbAwareActionButton(editMapping, AllIcons.Actions.Edit) {
            @Override
            public void actionPerformed(@NotNull AnActionEvent e) {
                MappingEntity selectedEntity = table.getSelectedRowValue();
                if (selectedEntity == null) {
                    return;
                }
                TableMappingEditor dialog;
                // Database views open in ViewMappingEditor, which the assignment shows is a
                // TableMappingEditor.
                dialog = selectedEntity.isDbView() ? new ViewMappingEditor(project, selectedEntity)
                                                   : new TableMappingEditor(project, selectedEntity);
                EntityModel originalModel = (EntityModel) dialog.showAndGetResult();
                // Only a non-null result is copied into the row's entity, and then the table model
                // redraws.
                if (originalModel != null) {
                    selectedEntity.copyFrom(originalModel);
                    model.forceUpdate();
                }
            }
        };
        // With nothing selected, the edit button is visible but disabled. For an entity with
        // CHOOSE_PK status it is hidden so the choose-PK button can take its place. For a join
        // table it stays visible but disabled.
        editButton.addCustomUpdater(event -> {
            MappingEntity mappingEntity = table.getSelectedRowValue();
            boolean isChoosePk = mappingEntity != null && mappingEntity.getStatus().contains(MappingEntity.Status.CHOOSE_PK);
            editButton.setVisible((mappingEntity == null) || !isChoosePk);
            return (mappingEntity != null) && !isChoosePk && !mappingEntity.getStatus().contains(MappingEntity.Status.JOIN_TABLE);
        });
        AnActionButton choosePkButton = new ChoosePkButton(choosePk, table);
        // The choose-PK button is visible and enabled only for an entity with CHOOSE_PK status.
        choosePkButton.addCustomUpdater(event -> {
            MappingEntity mappingEntity = table.getSelectedRowValue();
            choosePkButton.setVisible(mappingEntity != null && mappingEntity.getStatus().contains(MappingEntity.Status.CHOOSE_PK));
            return choosePkButton.isVisible();
        });

        table.addDoubleClickAction(event -> {
            // A double-click runs choose-PK when that button is visible and enabled, and otherwise
            // runs edit.
            AnActionButton actionButton = choosePkButton.isVisible() && choosePkButton.isEnabled() ? choosePkButton : editButton;
            ActionManager.getInstance().tryToExecute(actionButton, event, (Component) event.getSource(), null, true);
        });

        decorator.addExtraActions(refreshButton, editButton, choosePkButton);
        // Sets the toolbar order by action name: refresh, edit, choose PK, remove.
        decorator.setButtonComparator(refreshMapping, editMapping, choosePk, removeMapping);

        return decorator.createPanel();
    }

    private void removeSelectedMappingEntity() {
        MappingEntity entity = table.getSelectedRowValue();
        if (entity == null) {
            return;
        }

        List<String> actualDependentTables = getActualDependentTables(entity);
        // Removal is refused while any table that depends on this entity is still mapped. For
        // example, with dependents ORDERS and ITEMS and only ORDERS mapped, the error notification
        // lists ORDERS.
        if (!actualDependentTables.isEmpty()) {
            String message = DbFirstResourceBundle.message("MappingPanel.cannotRemoveEntity");
            CubaNotificationsManager.showNotification(
                    message + StudioUtils.convertToHtmlList(actualDependentTables, o -> ObjectUtils.toString(o, ""), false),
                    NotificationType.ERROR, project);
        } else {
            entities.remove(entity);
            // The embeddable that holds this entity's composite key is removed with it, so the key
            // class is not left in entities.
            removeDependsCompKeyEntity(entity);
            table.setData(StreamEx.of(entities).remove(EntityModel::isEmbeddable).toList());
        }
    }

    private List<String> getActualDependentTables(MappingEntity entityToRemove) {
        if (entityToRemove.getDependentTables().isEmpty()) {
            return Collections.emptyList();
        }
        // Table names are upper-cased, with null turned into an empty string, before
        // DbIdentifierHelper.compareIdentifier matches them against each dependent table.
        List<String> mappedTables = entities.stream()
                .map(mappingEntity -> StringUtils.defaultString(mappingEntity.getTable()).toUpperCase())
                .collect(Collectors.toList());
        return entityToRemove.getDependentTables().stream()
                .filter(table -> mappedTables.stream()
                        .anyMatch(table2 -> DbIdentifierHelper.compareIdentifier(table2, table)))
                .collect(Collectors.toList());
    }

    /**
     * Removes only the first embeddable whose FQN equals the FQN of the entity's composite key
     * type; if there is no composite key type, nothing happens.
     */
    final void removeDependsCompKeyEntity(Entity entityToRemove) {
        Entity dependsCompKey = entityToRemove.getCompKeyType();
        if (dependsCompKey != null) {
            entities.stream()
                    .filter(entityModel -> entityModel.isEmbeddable() && Objects.equals(entityModel.getFqn(), dependsCompKey.getFqn()))
                    .findFirst()
                    .ifPresent(entityModel -> entities.remove(entityModel));
        }
    }

    final void refreshMapping() {
        MappingEntity entityToRemapping = table.getSelectedRowValue();
        if (entityToRemapping == null) {
            return;
        }

        // Every entity whose table differs from the selected one goes to remapping as its second
        // argument; this list is taken before the composite-key embeddable is removed below.
        List<MappingEntity> entitiesForRemoving = entities.stream()
                .filter(entity -> !DbIdentifierHelper.compareIdentifier(entity.getTable(), entityToRemapping.getTable()))
                .collect(Collectors.toList());
        removeDependsCompKeyEntity(entityToRemapping);
        dbMappingManager.clearMappingProperties(entityToRemapping);

        // If remapping throws SQLException, the entity keeps its cleared properties, the table is
        // not rebuilt, and the error is posted as an ExceptionEvent.
        try {
            List<MappingEntity> remappedEntities = new ArrayList<>();
            dbMappingManager.remapping(Collections.singletonList(entityToRemapping), entitiesForRemoving, remappedEntities);
            if (!remappedEntities.isEmpty()) {
                entities.addAll(remappedEntities);
            }
            table.setData(StreamEx.of(entities).remove(EntityModel::isEmbeddable).toList());

            CubaNotificationsManager.showNotification(DbFirstResourceBundle.message("MappingPanel.remappingSuc"), project);

        } catch (SQLException e) {
            new ExceptionEvent(this, e, true, false).post(project);
        }
    }

    /**
     * Lets the user pick primary-key columns for an entity with CHOOSE_PK status and then re-maps
     * that entity the same way refreshMapping does.
     */
    private class ChoosePkButton extends DumbAwareActionButton {

        private final MappingEntityBrowserTable table;

        public ChoosePkButton(String text, MappingEntityBrowserTable table) {
            super(text, AllIcons.Actions.ChangeView);
            this.table = table;
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent event) {
            MappingEntity selectedEntity = table.getSelectedRowValue();
            if (selectedEntity == null) {
                return;
            }

            ChoosePkEditor choosePkEditor = new ChoosePkEditor(project, selectedEntity);
            if (!choosePkEditor.showAndGet()) {
                return;
            }

            List<EntityAttribute> selectedAttributes = choosePkEditor.getSelected();

            // Unlike the list in refreshMapping, this snapshot of the other entities is immutable.
            List<MappingEntity> entitiesForRemoving = StreamEx.of(entities)
                    .filter(entity -> !DbIdentifierHelper.compareIdentifier(entity.getTable(), selectedEntity.getTable()))
                    .toImmutableList();

            removeDependsCompKeyEntity(selectedEntity);
            dbMappingManager.clearMappingProperties(selectedEntity);

            // If the only choice is the editor's new-id attribute, the entity gets the default
            // base entity. If that attribute overrides the id, the "id" override points at its
            // column and an InheritanceSystemAttrInfo is stored under its name.
            if (selectedAttributes.size() == 1 && selectedAttributes.get(0) instanceof ChoosePkEditor.NewIdEntityAttr) {
                dbMappingManager.setDefaultBaseEntity(selectedEntity);

                ChoosePkEditor.NewIdEntityAttr newIdAttr = (ChoosePkEditor.NewIdEntityAttr) selectedAttributes.get(0);
                if (newIdAttr.isIdOverride()) {
                    selectedEntity.getAttributeOverrides().put("id", newIdAttr.getColumn());
                    selectedEntity.getInheritanceSystemAttrInfoMap().put(newIdAttr.getName(),
                            new InheritanceSystemAttrInfo(true, null, null));
                }
            }
            // Every chosen attribute's column, the new id included, is added to the primary keys
            // before remapping.
            selectedAttributes.forEach(attribute -> selectedEntity.getPrimaryKeys().add(attribute.getColumn()));
            try {
                List<MappingEntity> remappedEntities = new ArrayList<>();
                dbMappingManager.remapping(Collections.singletonList(selectedEntity), entitiesForRemoving, remappedEntities);
                if (!remappedEntities.isEmpty()) {
                    entities.addAll(remappedEntities);
                }
                // Selection is cleared before the rows are replaced, so no row stays selected
                // after the row set changes.
                table.getSelectionModel().clearSelection();
                table.setData(StreamEx.of(entities).remove(EntityModel::isEmbeddable).toList());

                CubaNotificationsManager.showNotification(DbFirstResourceBundle.message("MappingPanel.remappingSuc"), project);
            } catch (SQLException e) {
                new ExceptionEvent(this, e, true, false).post(project);
            }
        }
    }


}
