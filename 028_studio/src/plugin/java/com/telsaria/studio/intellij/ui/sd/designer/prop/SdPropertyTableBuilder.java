/*
 * Fills a property table with a component's properties and sets up how the table draws and edits
 * them. Properties are sorted, then grouped into table items, then placed in the model, after
 * which the renderer and editor providers are attached and the earlier selection is restored. The
 * name column is then fixed to fit the longest property name. A separate factory picks the
 * property item subclass to build for a component property.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop;

import com.telsaria.studio.intellij.ui.ptable.PTable;
import com.telsaria.studio.intellij.ui.ptable.PTableItem;
import com.telsaria.studio.intellij.ui.sd.designer.EditorTools;
import com.telsaria.studio.ui.sd.layout.LayoutDesigner;
import com.telsaria.studio.ui.sd.layout.model.ComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.nogui.DatasourceEntityComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.MetaClassComponentProperty;
import com.intellij.openapi.project.Project;
import com.vaadin.ui.Component;

import java.awt.FontMetrics;
import java.util.List;

import javax.swing.table.TableColumn;

import org.jetbrains.annotations.NotNull;

public class SdPropertyTableBuilder {
    public static void setProperties(@NotNull Project project, @NotNull PTable table, @NotNull List<SdPropertyItem> properties, boolean skipPropertyEditorsCache) {
        // Sorting runs before grouping, so rows inside each group keep the sorted order.
        List<SdPropertyItem> sorted = new SdPropertiesSorter().sort(properties);

        List<PTableItem> grouped = new SdPropertiesGrouper().group(sorted);

        // An active cell editor is removed before the items are replaced so it is not left bound
        // to a row that no longer exists.
        if (table.isEditing()) {
            table.removeEditor();
        }

        // Row index and item are captured before setItems changes the model, because the selection
        // has to be restored afterwards.
        int selectedIndex = table.getSelectedRow();
        PTableItem selected = table.getSelectedItem();

        table.getModel().setItems(grouped);

        table.setRendererProvider(SdPropertyRenderers.getInstance(skipPropertyEditorsCache));

        table.setEditorProvider(SdPropertyEditors.getInstance(project));

        // Restoring is skipped when the new model has no rows, since there is nothing to select.
        if (table.getRowCount() > 0) {
            table.restoreSelection(selectedIndex, selected);
        }

        // Width is measured from the ungrouped property list, so only names of those properties
        // are measured, not any other items grouping adds.
        adjustNameColumnWidth(table, properties);
    }

    public static void adjustNameColumnWidth(@NotNull PTable table, @NotNull List<? extends PTableItem> tableItems) {
        TableColumn nameColumn = table.getColumnModel().getColumn(0);
        // The limits are widened first, then min and max are set to the same value, which pins the
        // column to one fixed width.
        nameColumn.setMinWidth(0);
        nameColumn.setMaxWidth(1000);

        FontMetrics fontMetrics = table.getFontMetrics(table.getFont());
        int maxWidth = 0;
        for(PTableItem item : tableItems) {
            maxWidth = Math.max(fontMetrics.stringWidth(item.getName()), maxWidth);
        }
        // Adds 20 pixels to the widest name; for example, a longest name 80 pixels wide gives a
        // column fixed at 100 pixels.
        maxWidth += 20;
        nameColumn.setMinWidth(maxWidth);
        nameColumn.setMaxWidth(maxWidth);
    }

    public static SdPropertyItem createItem(ComponentProperty p, Component component, EditorTools editorTools, LayoutDesigner designer) {
        // The ID property is matched by identity before the type checks.
        if (p == ComponentProperties.ID) {
            return new SdIdPropertyItem(p, component, editorTools, designer);
        } else if (p instanceof DatasourceEntityComponentProperty) {
            return new SdDatasourceEntityPropertyItem(p, component, editorTools, designer);
        } else if (p instanceof MetaClassComponentProperty) {
            return new SdMetaClassPropertyItem(p, component, editorTools, designer);
        }
        return new SdPropertyItem(p, component, editorTools, designer);
    }
}
