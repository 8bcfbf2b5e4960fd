/*
 * Builds a tabbed editor of dependency lists, with one tab per CubaModule value whose module root
 * is found. Each tab holds a toolbar-decorated table seeded from the project parse helper. Add,
 * remove and edit actions change the table models, and every model's listener sets one shared
 * changed flag. getDependencies reads the current rows back, and isDataChanged reports whether any
 * table event happened after construction.
 */
package com.telsaria.studio.intellij.ui.pm.moduledependencies;

import com.telsaria.studio.backend.model.ModuleDependency;
import com.telsaria.studio.backend.model.ModuleDependencyModel;
import com.telsaria.studio.backend.pm.ProjectParseHelper;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.intellij.icons.AllIcons.Actions;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.ui.AnActionButton;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.components.JBTabbedPane;
import com.intellij.util.ui.JBUI;

import java.awt.Insets;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

import one.util.streamex.EntryStream;
import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

import static com.telsaria.studio.backend.msg.PmResourceBundle.message;

public class ModuleDependenciesPane extends JBTabbedPane {
    private static final Insets PANEL_SMALL_INSETS = JBUI.insets(5,0);

    Project project;
    /**
     * Built by toSortedMap, so tabs are added in CubaModule's natural order. The map is also the
     * single source that getDependencies reads from.
     */
    private Map<CubaModule, ModuleDependenciesTable> tables;

    // set once any table model reports a change
    private boolean dataChanged;

    public ModuleDependenciesPane(@NotNull Project project) {
        this.project = project;

        ProjectParseHelper helper = ProjectParseHelper.getInstance(project);
        CubaModuleManager manager = CubaModuleManager.getInstance(project);
        // Modules with a null root are dropped here, so they get neither a tab nor an entry in
        // getDependencies.
        tables = StreamEx.of((CubaModule.values()))
                .filter(module -> manager.getModuleRoot(module) != null)
                .mapToEntry(helper::getModuleDependencies)
                .mapValues(list -> createTable(StreamEx.of(list).map(ModuleDependency::getModel).toList()))
                .toSortedMap();

        tables.forEach((module, table) -> addTab(module.getModuleName(), decorateTable(table)));

        // Cleared after the tables exist so the flag reflects only changes made once the pane is
        // built.
        this.dataChanged = false;

        setTabComponentInsets(PANEL_SMALL_INSETS);
    }

    public @NotNull
    Map<CubaModule, List<ModuleDependencyModel>> getDependencies() {
        // Rows whose short text is empty are left out, so a table holding rows "a" and "" yields a
        // one-element list. Both the lists and the map returned are immutable.
        return EntryStream.of(tables)
                .mapValues(table -> StreamEx.of(((ModuleDependenciesTableModel) table.getModel()).getData())
                        .filter(model -> !model.getShortText().isEmpty())
                        .toImmutableList())
                .toImmutableMap();
    }

    public boolean isDataChanged() {
        return dataChanged;
    }

    private ModuleDependenciesTable createTable(@NotNull Collection<ModuleDependencyModel> dependencies) {
        ModuleDependenciesTableModel model = new ModuleDependenciesTableModel(dependencies);
        // Any model event sets the flag, including addRow and the fireTableDataChanged after an
        // edit. Nothing in this class clears it again.
        model.addTableModelListener(event -> dataChanged = true);
        return new ModuleDependenciesTable(model);
    }

    private JPanel decorateTable(@NotNull ModuleDependenciesTable table) {
        ToolbarDecorator decorator = ToolbarDecorator.createDecorator(table);

        decorator.setAddActionName(message("3rdPartyDependencies.table.addAction"));
        decorator.setAddAction(button -> addDependency(table));

        decorator.setRemoveActionName(message("3rdPartyDependencies.table.removeAction"));
        decorator.setRemoveAction(button -> table.removeSelectedRows());

        AnActionButton editAction = new AnActionButton(message("3rdPartyDependencies.table.editAction"), Actions.Edit) {
            @Override
            public void actionPerformed(AnActionEvent anActionEvent) {
                // Edits the selected model in place, and only when the dialog is confirmed. Firing
                // fireTableDataChanged afterwards repaints the table and also marks the pane as
                // changed through the listener.
                ModuleDependencyModel model = table.getSelectedItem();

                DependencyEditDialog dialog = new DependencyEditDialog(project, model);
                if (dialog.showAndGet()) {
                    model.setByModel(dialog.getResultModel());
                    ((ModuleDependenciesTableModel) table.getModel()).fireTableDataChanged();
                }
            }
        };
        // Enables the edit button only while a row is selected.
        editAction.addCustomUpdater(event -> table.getSelectedRow() >= 0);
        decorator.addExtraAction(editAction);
        // Double-clicking a row runs the same edit action as the toolbar button.
        table.addDoubleClickAction(editAction);

        // When the table is empty, it shows a link that starts the same add flow as the toolbar's
        // add button.
        table.getEmptyText().clear()
                .appendText(message("3rdPartyDependencies.table.emptyText.text"))
                .appendSecondaryText(message("3rdPartyDependencies.table.emptyText.actionText"),
                        SimpleTextAttributes.LINK_ATTRIBUTES,
                        event -> addDependency(table));

        return decorator.createPanel();
    }

    private void addDependency(@NotNull ModuleDependenciesTable table) {
        DependencyEditDialog dialog = new DependencyEditDialog(project);
        if (dialog.showAndGet()) {
            ModuleDependencyModel data = new ModuleDependencyModel(dialog.getResultModel());

            // Uses equals on the models to find duplicates. On a match it shows a warning and
            // returns without adding the row.
            for (ModuleDependencyModel item : ((ModuleDependenciesTableModel) table.getModel()).getData()) {
                if (item.equals(data)) {
                    Messages.showWarningDialog(message("3rdPartyDependencies.dependencyAlreadyExists"),
                            message("3rdPartyDependencies.dependencyEditor"));
                    return;
                }
            }

            ((ModuleDependenciesTableModel) table.getModel()).addRow(data);
        }
    }
}
