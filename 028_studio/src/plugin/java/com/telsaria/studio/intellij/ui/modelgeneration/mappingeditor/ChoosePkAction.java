/*
 * Toolbar button that lets the user pick a new primary key for the entity selected in a mapping
 * editor table, then rebuilds that entity's mapping. It reads the selected row and opens a
 * ChoosePkEditor dialog. On confirm, it clears the entity's composite-key dependents and mapping
 * properties through the step, records the chosen columns as keys and asks the step's mapping
 * manager to remap. Entities produced by remapping join the step's shared entity list, and the
 * table is refilled.
 */
package com.telsaria.studio.intellij.ui.modelgeneration.mappingeditor;

import com.telsaria.studio.backend.events.ExceptionEvent;
import com.telsaria.studio.backend.model.DbIdentifierHelper;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.MappingEntity;
import com.telsaria.studio.backend.msg.DbFirstResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.ui.DumbAwareActionButton;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

class ChoosePkAction extends DumbAwareActionButton {
    final MappingEntityBrowserTable table;
    final MappingEditorStep step;

    ChoosePkAction(MappingEditorStep step, String text, Icon icon, MappingEntityBrowserTable table) {
        super(text, icon);
        this.step = step;
        this.table = table;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent event) {
        MappingEntity mappingEntity = table.getSelectedRowValue();

        if (mappingEntity != null) {
            ChoosePkEditor pkEditor = new ChoosePkEditor(step.project, mappingEntity);
            if (pkEditor.showAndGet()) {
                List<EntityAttribute> selected = pkEditor.getSelected();

                // Snapshot taken before removeDependsCompKeyEntity runs, excluding every entity
                // whose table matches the edited one by identifier comparison, so the edited
                // entity is not remapped against itself.
                List<MappingEntity> remainingEntities = StreamEx.of(step.entities)
                        .filter(e -> !DbIdentifierHelper.compareIdentifier(e.getTable(), mappingEntity.getTable()))
                        .toImmutableList();

                step.removeDependsCompKeyEntity(mappingEntity);

                step.dbMappingManager.clearMappingProperties(mappingEntity);

                // Only a single NewIdEntityAttr selection switches the entity to the default base
                // entity; any other selection just supplies key columns.
                if (selected.size() == 1 && selected.get(0) instanceof ChoosePkEditor.NewIdEntityAttr) {
                    step.dbMappingManager.setDefaultBaseEntity(mappingEntity);
                }

                // Each chosen attribute adds its column to the primary key list, in selection
                // order.
                selected.forEach(ea -> {
                    mappingEntity.getPrimaryKeys().add(ea.getColumn());
                });

                try {
                    List<MappingEntity> newEntities = new ArrayList<>();
                    // newEntities is an output list that remapping fills; only what it adds is
                    // appended to step.entities.
                    step.dbMappingManager.remapping(Collections.singletonList(mappingEntity), remainingEntities, newEntities);

                    if (!newEntities.isEmpty()) {
                        step.entities.addAll(newEntities);
                    }

                    table.getSelectionModel().clearSelection();
                    // The table shows only non-embeddable entities from the updated list.
                    table.setData(StreamEx.of(step.entities)
                            .remove(Entity::isEmbeddable)
                            .toList());

                    CubaNotificationsManager.showNotification(DbFirstResourceBundle.message("MappingPanel.remappingSuc"), step.project);
                } catch (SQLException e) {
                    // A SQLException from remapping is posted to the project as an ExceptionEvent
                    // instead of the success notification.
                    new ExceptionEvent(this, e, true, false)
                            .post(step.project);
                }
            }
        }

    }
}
