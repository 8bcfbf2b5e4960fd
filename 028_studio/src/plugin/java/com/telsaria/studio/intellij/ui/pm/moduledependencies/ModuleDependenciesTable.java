/*
 * Shows a module's dependencies in two columns sized 20% and 80%. Cells of the dependency-type
 * column are drawn and edited as a combo box listing every dependency type. One renderer instance
 * is registered as the editor for that column class, while rendering gets a new renderer on each
 * call.
 */
package com.telsaria.studio.intellij.ui.pm.moduledependencies;

import com.telsaria.studio.backend.model.ModuleDependencyModel;
import com.telsaria.studio.backend.model.ModuleDependencyType;
import com.telsaria.studio.intellij.util.swing.StudioTable;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.ui.ComboBoxTableRenderer;
import com.intellij.util.ui.JBUI;

import java.awt.Dimension;
import java.util.EventObject;

import javax.swing.table.TableCellRenderer;

public class ModuleDependenciesTable extends StudioTable<ModuleDependenciesTableModel, ModuleDependencyModel> {

    public ModuleDependenciesTable(ModuleDependenciesTableModel model) {
        super(model);

        ModuleDependencyTypeRenderer dependencyTypeRenderer = new ModuleDependencyTypeRenderer();
        setDefaultEditor(ModuleDependencyType.class, dependencyTypeRenderer);
    }

    @Override
    public TableCellRenderer getCellRenderer(int row, int column) {
        // A new renderer is created for each type cell every time the table asks for one; other
        // columns use the default.
        return getColumnClass(column) == ModuleDependencyType.class ?
                new ModuleDependencyTypeRenderer() : super.getCellRenderer(row, column);
    }

    /**
     * Combo box offering all `ModuleDependencyType` values. Its preferred size leaves room for the
     * drop-down arrow.
     */
    static class ModuleDependencyTypeRenderer extends ComboBoxTableRenderer<ModuleDependencyType> {

        ModuleDependencyTypeRenderer() {
            super(ModuleDependencyType.values());
        }

        @Override
        public Dimension getPreferredSize() {
            Dimension default_ = getUI().getPreferredSize(this);
            // Width adds the arrow icon plus 2 scaled pixels. For example, a default of 60 with a
            // 16-wide icon at scale 1 gives 78. Height is the larger of the default and the icon
            // height.
            return new Dimension(default_.width + AllIcons.General.ArrowDown.getIconWidth() + JBUI.scale(2),
                    Math.max(default_.height, AllIcons.General.ArrowDown.getIconHeight()));
        }

        @Override
        protected boolean isApplicable(ModuleDependencyType value, int column) {
            // Returns false only for `UNKNOWN`.
            return value != ModuleDependencyType.UNKNOWN;
        }

        /**
         * Returns true for any event, including null.
         */
        public boolean isCellEditable(EventObject event) {
            return true;
        }
    }

    @Override
    protected float[] getColumnsSizePercents() {
        // One entry per column, in the model's column order: type, then text.
        return new float[]{20f, 80f};
    }
}
