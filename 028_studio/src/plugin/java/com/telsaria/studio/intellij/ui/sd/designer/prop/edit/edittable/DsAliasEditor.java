/*
 * Table editor for datasource–alias pairs. activate installs a datasource dropdown on the first
 * column and loads the current alias items as rows. collectValidateInfo checks each row, and
 * buildValue assembles a fresh DsAliasesValue from the rows, linked to the ancestor value.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.edittable;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ValueModelBean;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.celleditor.SelectCellEditor;
import com.telsaria.studio.intellij.util.swing.CubaAbstractTableModel.ColumnMetaInfo;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.model.prop.value.DsAliasItem;
import com.telsaria.studio.ui.sd.layout.model.prop.value.DsAliasesValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public class DsAliasEditor extends ObjectPropertyEditableTableEditor {
    public DsAliasEditor(Project project) {
        super(project);
    }

    @Override
    protected ValueModelBean createNewItem() {
        // Each new row wraps a fresh, empty DsAliasItem.
        return new ValueModelBean(new DsAliasItem());
    }

    @Override
    protected List<ColumnMetaInfo<ValueModelBean, ?>> createColumnMetaInfo() {
        // Column order matters: activate replaces the editor of column 0, which must stay the
        // datasource column.
        return ContainerUtil.immutableList(
                createStringEditableColumn("datasource"),
                createStringEditableColumn("alias")
        );
    }

    @Override
    protected ValueModel buildValue() {
        // A new value is built on each call rather than modifying the loaded one, with the same
        // row objects added as children.
        DsAliasesValue value = new DsAliasesValue();
        value.setAncestorModel(ancestorValue);

        for (ValueModelBean item : model.getData()) {
            value.getChildren().add(item.getValueModel());
        }

        return value;
    }

    @Override
    protected void collectValidateInfo(@NotNull List<ValidationInfo> info) {
        // Each row can add up to three messages. The set accepts null, so two rows with empty
        // aliases also report a duplicate alias. With aliases "a", "b", "a", only the third row is
        // flagged.
        Set<String> aliases = new HashSet<>();
        List<ValueModelBean> data = model.getData();

        for (int i = 0; i < data.size(); i++) {
            ValueModelBean item = data.get(i);
            String alias = (String) item.getPropertyValue("alias");
            String datasource = (String) item.getPropertyValue("datasource");

            if (Strings.isNullOrEmpty(alias)) {
                info.add(new ValidationInfo(
                        MainResourceBundle.message("fieldRequiredMsg", "alias")));
            }
            if (Strings.isNullOrEmpty(datasource)) {
                info.add(new ValidationInfo(
                        MainResourceBundle.message("fieldRequiredMsg", "datasource")));
            }
            if (aliases.contains(alias)) {
                info.add(new ValidationInfo(
                        SdResourceBundle.message("DsAliasEditor.duplicateAlias", alias)));
            }
            aliases.add(alias);
        }
    }

    @Override
    protected void activate() {
        // Choices are the component ids of every data datasource in the component's root window.
        List<String> dsDsAliases = ModelHelper.findRootWindowNN(component)
                .getAllDataDatasources().stream()
                .map(AbstractDataDatasource::getComponentId)
                .collect(Collectors.toList());
        // The blank entry at index 0 lets the user leave the datasource unset and appears first in
        // the list.
        dsDsAliases.add(0, "");
        // A new editor is installed on each activation, so the choices reflect the datasources
        // present at that moment.
        table.getColumnModel().getColumn(0).setCellEditor(new SelectCellEditor(dsDsAliases));

        if (value == null) {
            model.setData(Collections.emptyList());
        } else {
            // Only DsAliasItem children become rows; any other child type is not shown.
            List<ValueModelBean> items = StreamEx.of(value.getChildren())
                    .select(DsAliasItem.class)
                    .map(item -> new ValueModelBean(item))
                    .toList();

            model.setData(items);
        }
    }
}
