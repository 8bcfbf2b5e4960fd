/*
 * Wizard step that shows the entities mapped from database tables and lets the user refresh, edit,
 * choose a primary key for, or remove single mappings before the model is generated. _init copies
 * the wizard's entities into this step's own list and shows the non-embeddable ones. Each toolbar
 * action changes that list and then re-sets the table data from it. On leaving the step,
 * commitOnNextAction passes the collected save actions, the entities without join tables, and the
 * chosen source language back to the wizard. entities stays null until _init runs, so _init must
 * come before the actions and the commit.
 */
package com.telsaria.studio.intellij.ui.modelgeneration.mappingeditor;

import com.telsaria.studio.backend.dbfirst.DbMappingManager;
import com.telsaria.studio.backend.events.ExceptionEvent;
import com.telsaria.studio.backend.model.DbIdentifierHelper;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityModel;
import com.telsaria.studio.backend.model.MappingEntity;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.backend.msg.DbFirstResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.util.StudioUtils;
import com.telsaria.studio.intellij.ui.SourceLanguageComboBox;
import com.telsaria.studio.intellij.ui.StudioMigPanel;
import com.telsaria.studio.intellij.ui.modelgeneration.GenerateModelStep;
import com.telsaria.studio.intellij.ui.modelgeneration.GenerateModelWizard;
import com.intellij.icons.AllIcons;
import com.intellij.ide.wizard.CommitStepException;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.AnActionButton;
import com.intellij.ui.DumbAwareActionButton;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.components.JBLabel;

import java.awt.Component;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.ListSelectionModel;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.ObjectUtils;
import org.jetbrains.annotations.NotNull;

public class MappingEditorStep extends GenerateModelStep {

    /**
     * Used only by refreshMapping to clear one entity's mapping properties and compute it again
     * against the rest.
     */
    final DbMappingManager dbMappingManager;
    private StudioMigPanel myPanel;

    /**
     * Full working list, embeddable entities included; the table shows only the non-embeddable
     * subset, so table rows and this list can differ in size.
     */
    List<MappingEntity> entities;
    /**
     * Shared with the table; the edit action calls forceUpdate on it after a confirmed dialog
     * instead of re-setting the data.
     */
    MappingEntityBrowserTableModel model;
    private MappingEntityBrowserTable table;
    private SourceLanguageComboBox languageComboBox;

    public MappingEditorStep(Project project, GenerateModelWizard wizard) {
        super(project, wizard);
        dbMappingManager = DbMappingManager.getInstance(project);

        model = new MappingEntityBrowserTableModel();
        table = new MappingEntityBrowserTable(model);
        table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        JComponent tableComponent = decorateTable(table);

        languageComboBox = new SourceLanguageComboBox(project);

        // The language row is added only when the combo box asks for it; the growing row index
        // then moves from 0 to 1, so the table row, not the combo row, takes the spare height.
        boolean addLanguage = languageComboBox.getShouldBeAdded();
        myPanel = new StudioMigPanel(new LC().fill().insets("5px").hideMode(3).wrapAfter(2).gridGap("5px", "5px"), new AC(),
                new AC().index(addLanguage ? 1 : 0).grow().fill());

        if (addLanguage) {
            myPanel.add(new JBLabel("Language:"));
            myPanel.add(languageComboBox, new CC().pushX());
        }

        // spanX(2) lets the table cover both cells of the two-column grid set by wrapAfter(2).
        myPanel.add(tableComponent, new CC().growX().growY().spanX(2).gapY("5px", null));
    }

    @Override
    public boolean inputIsValid() {
        // Problem entities are handled by the confirmation in commitOnNextAction rather than by
        // blocking here.
        return true;
    }

    public void _init() {
        // Copying means removals and remapping here change only this step's list until commit
        // writes a result back to the wizard.
        entities = new ArrayList<>(wizard.getEntities());
        // Embeddable entities, such as composite-key types, stay in entities but are hidden from
        // the table.
        table.setData(StreamEx.of(entities).remove(EntityModel::isEmbeddable).toList());
    }

    @Override
    public void commitOnNextAction(boolean goForward) {
        // Only YES continues to the commit below. NO and Cancel keep the user on this step.
        if (StreamEx.of(entities).anyMatch(MappingEntity::hasStatusError)) {
            // The check covers the full list, hidden embeddables included; an empty message is
            // given to CommitStepException because the dialog has already informed the user.
            int action = Messages.showYesNoCancelDialog(project,
                    DbFirstResourceBundle.message("MappingPanel.hasProblemEntities"),
                    AppResourceBundle.message("ConfirmDialog.title"),
                    Messages.getWarningIcon());

            if (action != Messages.YES) {
                throw new CommitStepException("");
            }
        }

        // Entities with no save action contribute nothing; the wizard gets an immutable list.
        wizard.setSaveModelActions(StreamEx.of(entities)
                .map(MappingEntity::getSaveModelAction)
                .nonNull()
                .toImmutableList());
        // Join-table entities are left out of what the wizard generates, yet their save actions
        // were already collected just above.
        wizard.setEntities(StreamEx.of(entities).remove(entity -> entity.getStatus().contains(MappingEntity.Status.JOIN_TABLE))
                .toImmutableList());

        wizard.setSourceLanguage(languageComboBox.getSourceLanguage());
    }

    public JComponent getComponent() {
        return myPanel;
    }

    /**
     * The button texts also serve as keys for setButtonComparator, so the same strings must be
     * passed to the buttons and to the comparator for the ordering to apply.
     */
    private JComponent decorateTable(MappingEntityBrowserTable table) {

        String refreshText = DbFirstResourceBundle.message("MappingPanel.refreshMapping");
        String editText = DbFirstResourceBundle.message("MappingPanel.editMapping");
        String removeText = DbFirstResourceBundle.message("MappingPanel.removeMapping");
        String choosePkText = DbFirstResourceBundle.message("MappingPanel.choosePk");

        AnActionButton refreshMappingButton = new DumbAwareActionButton(refreshText, AllIcons.Actions.Refresh) {

            @Override
            public void actionPerformed(@NotNull AnActionEvent e) {
                refreshMapping();
            }
        };
        AnActionButton editButton = new DumbAwareActionButton(editText, AllIcons.Actions.Edit) {
            @Override
            public void actionPerformed(@NotNull AnActionEvent e) {
                MappingEntity entity = table.getSelectedRowValue();
                if (entity == null) {
                    return;
                }
                RdbmsStore store = wizard.getDataStore();

                // Views and tables open different editors; the model is refreshed only when the
                // dialog is confirmed with OK.
                if ((entity.isDbView()
                        ? new ViewMappingEditor(project, entity, store)
                        : new TableMappingEditor(project, entity, store)).showAndGet()) {
                    model.forceUpdate();
                }
            }
        };
        // Edit and choose-PK exclude each other: an entity with CHOOSE_PK hides edit, while with
        // no selection or a join-table entity edit stays visible but disabled.
        editButton.addCustomUpdater(e -> {
            MappingEntity entity = table.getSelectedRowValue();
            boolean hasPkInName = entity != null && entity.getStatus().contains(MappingEntity.Status.CHOOSE_PK);
            editButton.setVisible(entity == null || !hasPkInName);
            return entity != null && !hasPkInName && !entity.getStatus().contains(MappingEntity.Status.JOIN_TABLE);
        });

        AnActionButton choosePkButton = new ChoosePkButton(choosePkText, table);
        // The choose-PK button is enabled exactly when it is visible, that is, only for a selected
        // entity with CHOOSE_PK.
        choosePkButton.addCustomUpdater(e -> {
            MappingEntity entity = table.getSelectedRowValue();
            choosePkButton.setVisible(entity != null && entity.getStatus().contains(MappingEntity.Status.CHOOSE_PK));
            return choosePkButton.isVisible();
        });

        table.addDoubleClickAction(e -> {
            // Double-click runs choose-PK when it is visible and enabled, and falls back to edit
            // otherwise.
            AnActionButton button = choosePkButton.isVisible() && choosePkButton.isEnabled() ? choosePkButton : editButton;
            ActionManager.getInstance().tryToExecute(button, e, (Component) e.getSource(), null, true);
        });

        return ToolbarDecorator.createDecorator(table)
                .setRemoveActionName(removeText)
                .setRemoveAction(anActionButton -> removeSelectedMappingEntity())
                .addExtraActions(refreshMappingButton,
                        editButton,
                        choosePkButton)
                .setButtonComparator(refreshText, editText, choosePkText, removeText)
                .createPanel();
    }

    /**
     * Removal is refused while any of the entity's dependent tables is still in the list; those
     * tables are shown as an HTML list in an error notification. Otherwise the entity and its
     * composite-key embeddable are removed and the table is reloaded.
     */
    private void removeSelectedMappingEntity() {
        MappingEntity entity = table.getSelectedRowValue();
        if (entity != null) {
            List<String> actualDependentTables = getActualDependentTables(entity);
            if (!actualDependentTables.isEmpty()) {
                String errorMessage = DbFirstResourceBundle.message("MappingPanel.cannotRemoveEntity");
                String tables = StudioUtils.convertToHtmlList(actualDependentTables,
                        s -> ObjectUtils.toString(s, ""), false);
                String actualErrorMessage = errorMessage + tables;

                CubaNotificationsManager.showNotification(actualErrorMessage, NotificationType.ERROR, project);
                return;
            }

            entities.remove(entity);
            // Without this, the composite-key embeddable would remain in entities, hidden from the
            // table.
            removeDependsCompKeyEntity(entity);
            table.setData(StreamEx.of(entities).remove(EntityModel::isEmbeddable).toList());
        }
    }

    /**
     * Returns the dependent tables still present among entities, matched by
     * DbIdentifierHelper.compareIdentifier against upper-cased table names, with a null name
     * turned into an empty string. Example: dependents [B, C] with only B listed gives [B]. The
     * entity itself is in the list too, so a self-reference counts.
     */
    private List<String> getActualDependentTables(MappingEntity entity) {
        if (entity.getDependentTables().isEmpty()) {
            return Collections.emptyList();
        }
        List<String> tables = StreamEx.of(entities)
                .map(MappingEntity::getTable)
                .map(StringUtil::notNullize)
                .map(String::toUpperCase)
                .toList();
        return StreamEx.of(entity.getDependentTables())
                .filter(dependentTable -> tables.stream()
                        .anyMatch(listed -> DbIdentifierHelper.compareIdentifier(listed, dependentTable)))
                .toList();
    }

    /**
     * Removes at most one embeddable, the first whose fqn equals the composite-key type's fqn; it
     * does nothing when the entity has no composite-key type.
     */
    final void removeDependsCompKeyEntity(Entity entity) {
        Entity compKeyType = entity.getCompKeyType();
        if (compKeyType != null) {
            StreamEx.of(entities).findFirst(
                    etty -> etty.isEmbeddable() && Objects.equals(etty.getFqn(), compKeyType.getFqn()))
                    .ifPresent(entities::remove);
        }
    }

    /**
     * Maps the selected entity again against every other entity. Any entities that remapping
     * produces are appended before the table is reloaded. On SQLException an ExceptionEvent is
     * posted, and neither the table nor the success notification is updated.
     */
    final void refreshMapping() {
        MappingEntity entity = table.getSelectedRowValue();
        if (entity != null) {
            // Filtering by table identifier also drops the selected entity itself from the
            // comparison set.
            List<MappingEntity> otherEntities = StreamEx.of(entities)
                    .filter(etty -> !DbIdentifierHelper.compareIdentifier(etty.getTable(), entity.getTable()))
                    .toList();
            // This uses the entity's current composite-key type, so it runs before the mapping
            // properties are cleared.
            removeDependsCompKeyEntity(entity);
            dbMappingManager.clearMappingProperties(entity);
            try {
                List<MappingEntity> newEntities = new ArrayList<>();
                dbMappingManager.remapping(Collections.singletonList(entity), otherEntities, newEntities);
                if (!newEntities.isEmpty()) {
                    entities.addAll(newEntities);
                }
                table.setData(StreamEx.of(entities).remove(EntityModel::isEmbeddable).toList());
                CubaNotificationsManager.showNotification(
                        DbFirstResourceBundle.message("MappingPanel.remappingSuc"), project);
            } catch (SQLException e) {
                new ExceptionEvent(this, e, true, false).post(project);
            }
        }
    }
}
