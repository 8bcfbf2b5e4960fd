/*
 * Loads a list of property items into a PTable and builds those items. Loading sorts and groups
 * the items, replaces the model's rows, installs the shared renderer and editor providers,
 * restores the earlier selection, and then pins the name column to the widest name. createItem
 * chooses the item class for a property.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop;

import com.telsaria.studio.intellij.ui.ptable.PTable;
import com.telsaria.studio.intellij.ui.ptable.PTableItem;
import com.telsaria.studio.intellij.ui.sd.designer.ObjectInspector;
import com.telsaria.studio.ui.sd.layout.LayoutDesigner;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioPropertyType;
import com.telsaria.studio.ui.sd.layout.model.nogui.DatasourceEntityComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.ComponentPropertyHelper;
import com.intellij.openapi.project.Project;
import com.vaadin.ui.Component;

import java.awt.FontMetrics;
import java.util.List;

import javax.swing.table.TableColumn;

import org.jetbrains.annotations.NotNull;

public class SdPropertyTableBuilder {

    public static void setProperties(@NotNull Project project, @NotNull PTable table,
                                     @NotNull List<SdPropertyItem> properties, boolean newRenderers) {
        // The sorter's result is cast to table items so the grouper can take it.
        List<PTableItem> sorted = (List<PTableItem>) new SdPropertiesSorter().sort(properties);
        List<PTableItem> grouped = new SdPropertiesGrouper().group(sorted);

        if (table.isEditing()) {
            // An open cell editor is removed before the rows are replaced.
            table.removeEditor();
        }

        // Selection is read before setItems, and restoreSelection later uses these values.
        int selectedRow = table.getSelectedRow();
        PTableItem selectedItem = table.getSelectedItem();
        table.getModel().setItems(grouped);
        table.setRendererProvider(SdPropertyRenderers.getInstance(newRenderers));
        table.setEditorProvider(SdPropertyEditors.getInstance(project));
        // Restoring is skipped when the new list leaves the table empty.
        if (table.getRowCount() > 0) {
            table.restoreSelection(selectedRow, selectedItem);
        }

        // Widths are measured over the ungrouped input items, not the grouped list.
        adjustNameColumnWidth(table, properties);
    }

    public static void adjustNameColumnWidth(@NotNull PTable table,
                                             @NotNull List<? extends PTableItem> tableItems) {
        TableColumn column = table.getColumnModel().getColumn(0);
        // Bounds from an earlier call are reset first, since setMaxWidth keeps the maximum at or
        // above the current minimum.
        column.setMinWidth(0);
        column.setMaxWidth(1000);

        int minWidth = 0;
        FontMetrics metrics = table.getFontMetrics(table.getFont());

        for (PTableItem item : tableItems) {
            minWidth = Math.max(metrics.stringWidth(item.getName()), minWidth);
        }

        // Twenty pixels of padding are added. A widest name of 80 pixels gives a 100-pixel column,
        // and an empty list gives 20; setting min equal to max fixes the width.
        minWidth = minWidth + 20;

        column.setMinWidth(minWidth);
        column.setMaxWidth(minWidth);
    }

    public static SdPropertyItem createItem(ComponentProperty property, Component component,
                                            ObjectInspector inspector, LayoutDesigner layoutDesigner) {
        // The component id check comes first, so an id property goes to SdIdPropertyItem even if
        // its type is ENTITY_NAME; anything unmatched gets the base SdPropertyItem.
        if (ComponentPropertyHelper.isComponentId(property)) {
            return new SdIdPropertyItem(property, component, inspector, layoutDesigner);
        } else if (property instanceof DatasourceEntityComponentProperty) {
            return new SdDatasourceEntityPropertyItem(property, component,
                    inspector, layoutDesigner);
        } else if (ComponentPropertyHelper.getPropertyType(property) ==
                StudioPropertyType.ENTITY_NAME) {
            return new SdEntityNamePropertyItem(property, component, inspector, layoutDesigner);
        } else {
            return new SdPropertyItem(property, component, inspector, layoutDesigner);
        }
    }
}
