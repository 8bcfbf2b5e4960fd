/*
 * Edits the pivot table renderers value in two parts. A form at the top binds its "default"
 * property, and a one-column table lists renderer entries by type. Both the form combo box and the
 * table cell combo box offer the names of `PivotTable.Renderer` constants, from
 * `getRenderOptions`. `buildValue` writes the table rows back into the same `value` object that
 * the form edits.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.edittable;

import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ValueModelBean;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ValueModelPropertyForm;
import com.telsaria.studio.intellij.util.swing.CubaAbstractTableModel.ColumnMetaInfo;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.PivotTable;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableRenderer;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableRenderers;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.JBUI;

import java.util.Collections;
import java.util.List;

import javax.swing.DefaultCellEditor;

import net.miginfocom.layout.CC;

import one.util.streamex.StreamEx;

public class PivotTableRenderersEditor extends ObjectPropertyEditableTableEditor {
    public PivotTableRenderersEditor(Project project) {
        super(project);
        setTitle("Renderers");
    }

    @Override
    protected ValueModelBean createNewItem() {
        return new ValueModelBean(new PivotTableRenderer());
    }

    @Override
    protected List<ColumnMetaInfo<ValueModelBean, ?>> createColumnMetaInfo() {
        return ContainerUtil.immutableList(createStringEditableColumn("type"));
    }

    @Override
    protected void activate() {
        // The cell editor limits the "type" column to renderer constant names.
        table.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(new ComboBox(getRenderOptions())));
        if (value == null) {
            // A missing value is replaced here so the form below has an object to bind its
            // "default" field to.
            value = new PivotTableRenderers();
        }
        ValueModelPropertyForm<ValueModelBean> form = new ValueModelPropertyForm<>(new RendererFormFieldFactory(this));
        ValueModelBean bean = new ValueModelBean(value);
        form.setBeanDataSource(bean, Collections.singletonList("default"));
        form.setBorder(JBUI.Borders.emptyBottom(5));
        // Index 0 inserts the form ahead of the table already in `mainPanel`, placing it above.
        mainPanel.add(form, new CC().wrap().growX().width("100%"), 0);
        List<ValueModelBean> items = StreamEx.of(value.getChildren()).select(PivotTableRenderer.class).<ValueModelBean>map(ValueModelBean::new).toList();
        model.setData(items);
    }

    /**
     * Package-private so `RendererFormFieldFactory` reuses the same list. Names follow the enum's
     * declaration order.
     */
    final String[] getRenderOptions() {
        return StreamEx.of(PivotTable.Renderer.values()).map(Enum::name).toArray(String[]::new);
    }

    @Override
    protected ValueModel buildValue() {
        if (value == null) {
            return new PivotTableRenderers();
        } else {
            // The existing object is cleared and refilled rather than replaced, so the "default"
            // property set through the form stays on the returned value. Children are left in
            // table row order.
            value.getChildren().clear();
            for (ValueModelBean bean : model.getData()) {
                value.getChildren().add(bean.getValueModel());
            }
            return value;
        }
    }
}
