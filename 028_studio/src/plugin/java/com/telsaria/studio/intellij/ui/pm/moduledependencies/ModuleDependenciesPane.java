/*
 * Builds a tabbed pane with one tab per module that has a module root, in the sorted key order of
 * the `tables` map. Each tab holds a table of that module's parsed dependencies, wrapped in a
 * toolbar. Every table model reports edits to the shared `dataChanged` flag. The toolbar's add and
 * edit actions, the double-click and the empty-table link open `DependencyEditDialog`; remove
 * deletes the selected rows. `getDependencies` reads the current rows back per module.
 */
package com.telsaria.studio.intellij.ui.pm.moduledependencies;

import com.telsaria.studio.backend.model.ModuleDependency;
import com.telsaria.studio.backend.model.ModuleDependencyModel;
import com.telsaria.studio.backend.pm.ProjectParseHelper;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.intellij.icons.AllIcons;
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

    private static final Insets PANEL_SMALL_INSETS =
            JBUI.insets(5, 0);

    Project project;
    /**
     * Keyed by module and sorted. The tab order and the keys returned by `getDependencies` both
     * come from this map.
     */
    private Map<CubaModule, ModuleDependenciesTable> tables;
    /**
     * Set to true by any table model event from any tab, and never reset after construction.
     */
    private boolean dataChanged;

    public ModuleDependenciesPane(@NotNull Project project) {
        this.project = project;
        ProjectParseHelper parseHelper = ProjectParseHelper.getInstance(project);
        CubaModuleManager moduleManager = CubaModuleManager.getInstance(project);

        // Modules without a root are skipped. Each remaining module's parsed dependencies are
        // turned into their models and put in a new table.
        tables = StreamEx.of(CubaModule.values())
                .filter(x -> moduleManager.getModuleRoot(x) != null)
                .mapToEntry(parseHelper::getModuleDependencies)
                .mapValues(dependencies ->
                                createTable(StreamEx.of(dependencies).map(ModuleDependency::getModel).toList()))
                .toSortedMap();

        tables.forEach((moduleName, table) -> {
            JPanel tablePanel = decorateTable(table);
            addTab(moduleName.getModuleName(), tablePanel);
        });

        // Cleared after all tables and tabs exist, so `isDataChanged` reflects only changes made
        // once the pane is built.
        dataChanged = false;
    }

    @Override
    public @NotNull Insets getInsetsForTabComponent() {
        return PANEL_SMALL_INSETS;
    }

    @NotNull
    public Map<CubaModule, List<ModuleDependencyModel>> getDependencies() {
        //noinspection UnstableApiUsage
        return EntryStream.of(tables)
                .mapValues(table -> StreamEx.of(table.getModel().getData())
                        .filter(dependency -> !dependency.getShortText().isEmpty())
                        .toImmutableList())
                .toImmutableMap();
    }

    public boolean isDataChanged() {
        return dataChanged;
    }

    private ModuleDependenciesTable createTable(@NotNull Collection<ModuleDependencyModel> dependencies) {
        ModuleDependenciesTableModel model = new ModuleDependenciesTableModel(dependencies);
        // The listener fires for any model event, so adding, removing or updating a row marks the
        // pane as changed.
        model.addTableModelListener(e -> dataChanged = true);
        return new ModuleDependenciesTable(model);
    }

    private JPanel decorateTable(@NotNull ModuleDependenciesTable table) {
        ToolbarDecorator decorator = ToolbarDecorator.createDecorator(table);

        decorator.setAddActionName(message("3rdPartyDependencies.table.addAction"));
        // Opens an empty or clipboard-filled dialog through `addDependency`.
        decorator.setAddAction(a -> addDependency(table));

        decorator.setRemoveActionName(message("3rdPartyDependencies.table.removeAction"));
        // Deletes the selected rows; the model event then sets `dataChanged`.
        decorator.setRemoveAction(a -> table.removeSelectedRows());

        AnActionButton editAction =
                new AnActionButton(message("3rdPartyDependencies.table.editAction"), AllIcons.Actions.Edit) {
                    @Override
                    public void actionPerformed(@NotNull AnActionEvent e) {
                        int selectedRow = table.getSelectedRow();

                        // The selected view row is used directly as the index into the model's
                        // data list.
                        ModuleDependencyModel oldModel = table.getModel().getData().get(selectedRow);

                        // The dialog starts with the existing dependency's text.
                        DependencyEditDialog dependencyEditDialog = new DependencyEditDialog(project, oldModel.toString());

                        if (dependencyEditDialog.showAndGet()) {

                            // The existing model object is changed in place rather than replaced.
                            oldModel.copyFrom(dependencyEditDialog.getResultModel());

                            // Firing the update repaints the row and, through the listener, sets
                            // `dataChanged`.
                            table.getModel().fireTableRowsUpdated(selectedRow, selectedRow);
                        }
                    }
                };
        // The button is enabled only while some row is selected.
        editAction.addCustomUpdater(a -> table.getSelectedRow() >= 0);

        decorator.addExtraAction(editAction);
        table.addDoubleClickAction(editAction);


        // An empty table shows a message plus a link that runs the same add flow as the toolbar.
        table.getEmptyText().clear()
                .appendText(message("3rdPartyDependencies.table.emptyText.text"))
                .appendSecondaryText(message("3rdPartyDependencies.table.emptyText.actionText"),
                        SimpleTextAttributes.LINK_ATTRIBUTES,
                        a -> addDependency(table));

        return decorator.createPanel();
    }

    /**
     * Adds a dependency only if the dialog is confirmed and no row equal to it exists. The check
     * is a linear scan using `equals`. A duplicate shows a warning and leaves the table unchanged.
     */
    private void addDependency(@NotNull ModuleDependenciesTable table) {
        DependencyEditDialog dependencyEditDialog = new DependencyEditDialog(project);

        if (dependencyEditDialog.showAndGet()) {
            // Wraps the dialog's result in a new model before comparing and inserting it.
            ModuleDependencyModel newDependency = new ModuleDependencyModel(dependencyEditDialog.getResultModel());

            for (ModuleDependencyModel dependency : table.getModel().getData()) {
                if (dependency.equals(newDependency)) {
                    Messages.showWarningDialog(message("3rdPartyDependencies.dependencyAlreadyExists"),
                            message("3rdPartyDependencies.dependencyEditor"));
                    return;
                }
            }

            table.getModel().addRow(newDependency);
        }
    }
}
