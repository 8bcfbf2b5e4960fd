package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.edittable;

import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ScreenLocMessageField;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ValueModelBean;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ValueModelPropertyForm;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.celleditor.LocMessageCellEditor;
import com.telsaria.studio.intellij.util.swing.CubaAbstractTableModel;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableAggregation;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableFunction;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.JBUI;

import java.util.Arrays;
import java.util.List;

import javax.swing.table.TableColumn;

import net.miginfocom.layout.CC;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Editor for a pivot table aggregation. A form for mode, caption, custom and function sits above a
 * table of property rows that are edited by name.
 */
public class PivotTableAggregationEditor extends ObjectPropertyEditableTableEditor {

    public PivotTableAggregationEditor(Project project) {
        super(project);

        setResizable(true);
        setTitle("Aggregation");
    }

    @Nullable
    @Override
    protected String getDimensionServiceKey() {
        // no stored dimensions, a fixed initial size is used instead
        setSize(500, 500);
        return null;
    }

    @Override
    protected ValueModelBean createNewItem() {
        return new ValueModelBean<>(new PivotTableProperty());
    }

    @Override
    protected List<CubaAbstractTableModel.ColumnMetaInfo<ValueModelBean, ?>> createColumnMetaInfo() {
        return ContainerUtil.immutableList(
                createStringEditableColumn("name")
        );
    }

    @Override
    protected void activate() {
        // Column 0 is the only column, "name", so names are edited through the screen's localized
        // message field.
        TableColumn captionColumn = table.getColumnModel().getColumn(0);

        captionColumn.setCellEditor(new LocMessageCellEditor(new ScreenLocMessageField(project, screen)));

        // Without an existing value a new aggregation is created here, so the form below always
        // has a model to bind to.
        if (value == null) {
            this.value = new PivotTableAggregation();
        }

        AggregationFormFieldFactory aggregationFormFieldFactory = new AggregationFormFieldFactory(this);
        ValueModelPropertyForm form = new ValueModelPropertyForm<>(aggregationFormFieldFactory);
        AggregationValueModelBean aggregationBean = new AggregationValueModelBean(value);
        form.setBeanDataSource(aggregationBean, Arrays.asList("mode", "caption", "custom", "function"));
        form.setBorder(JBUI.Borders.emptyBottom(5));

        // Index 0 inserts the form ahead of the components already in the main panel.
        mainPanel.add(form, new CC().wrap().growX().width("100%").height("100%"), 0);

        List data = StreamEx.of(value.getChildren())
                .select(PivotTableProperty.class)
                .map(ValueModelBean::new)
                .toList();
        model.setData(data);
    }

    @Override
    protected ValueModel buildValue() {
        if (value == null) {
            return new PivotTableAggregation();
        }

        // Looked up before the clear below, which would otherwise drop the function child.
        PivotTableFunction functionModel = findFunctionModel(value);

        // the function child is kept, the properties are replaced by the table rows
        value.getChildren().clear();
        // The function child goes first, and the table rows follow in table order.
        if (functionModel != null) {
            value.getChildren().add(functionModel);
        }
        for (ValueModelBean vmb : model.getData()) {
            value.getChildren().add(vmb.getValueModel());
        }
        return value;
    }

    @Override
    protected void collectValidateInfo(@NotNull List<ValidationInfo> info) {
        List<ValueModelBean> data = model.getData();
        // Each row with an empty name adds its own identical message. Duplicate names are not
        // checked.
        for (int i = 0; i < data.size(); i++) {
            ValueModelBean bean = data.get(i);
            String name = (String) bean.getPropertyValue("name");

            if (StringUtil.isEmpty(name)) {
                info.add(new ValidationInfo(SdResourceBundle.message("PivotTableEditor.requiredField", "name")));
            }
        }
    }

    /**
     * Only the first function child is returned; any further ones are ignored. Returns null when
     * there is none.
     */
    @Nullable
    static PivotTableFunction findFunctionModel(ValueModel valueModel) {
        return StreamEx.of(valueModel.getChildren())
                .select(PivotTableFunction.class)
                .findFirst()
                .orElse(null);
    }


}
