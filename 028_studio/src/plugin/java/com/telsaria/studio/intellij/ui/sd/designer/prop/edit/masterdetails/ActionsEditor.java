/*
 * Edits a screen component's actions as a master table of action ids with a details form for the
 * selected action. activate loads the ActionValue children of the current value into ActionModel
 * rows and refreshes the known action types. createPropertiesForm builds the details form through
 * ActionFormFieldFactory, and buildValue turns the rows back into an ActionsValue. The activate
 * flag is shared with TypePropertyChangeListener so that type changes made while the form is being
 * built do not rewrite the id. Which fields appear depends on whether the screen type is new, and
 * setStandardActions and setDisabledColumns shape the form before it is built.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.masterdetails;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.telsaria.studio.backend.screen.indexing.ActionTypeSearch;
import com.telsaria.studio.intellij.ui.propertyform.AbstractPropertyForm;
import com.telsaria.studio.intellij.ui.propertyform.SimplePropertyForm;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.model.ActionModel;
import com.telsaria.studio.intellij.util.swing.CubaAbstractTableModel.ColumnMetaInfo;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ActionValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ActionsValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class ActionsEditor extends ObjectPropertyMasterDetailsEditor<ActionModel> {
    /**
     * This order is the order of fields handed to the form; the same list is returned as the known
     * attributes.
     */
    public static final List<String> KNOWN_PROPERTIES = Arrays.asList("id", "type", "invoke", "caption", "description",
            "openType", "icon", "shortcut", "enable", "visible", "trackSelection");

    /**
     * Package-visible so the field factory can offer id autocompletion; null disables it and moves
     * default focus to type.
     */
    String[] standardActions;
    private final ActionTypeSearch actionTypeSearch;
    private String[] disabledColumns;

    /**
     * True only while createPropertiesForm runs; TypePropertyChangeListener reads it.
     */
    boolean activate;
    Collection<String> allActionTypes = new HashSet<>();

    public ActionsEditor(Project project) {
        super(project);
        actionTypeSearch = ActionTypeSearch.getInstance(project);
        init();
    }

    @NotNull
    @Override
    protected AbstractPropertyForm<ActionModel> createPropertiesForm(ActionModel initialData) {
        // suppresses syncing the id from the type while the form is being built
        activate = true;
        try {
            ActionFormFieldFactory fieldFactory = new ActionFormFieldFactory(this);
            SimplePropertyForm<ActionModel> form = new SimplePropertyForm<>(fieldFactory);
            fieldFactory.setForm(form);

            // Existing screens edit the id directly and hide type, so 10 of the 11 properties are
            // shown. New screens show type but hide invoke and openType, leaving 9.
            if (!screen.getType().isNew()) {
                form.setBeanDataSource(initialData, KNOWN_PROPERTIES.stream()
                        .filter(property -> !property.equals("type"))
                        .collect(Collectors.toList()));
            } else {
                form.setBeanDataSource(initialData, KNOWN_PROPERTIES.stream()
                        .filter(property -> !property.equals("invoke") && !property.equals("openType"))
                        .collect(Collectors.toList()));
            }

            // Each name in disabledColumns is hidden after the data source is set, so
            // setDisabledColumns must have been called before a form is built.
            for (String column : disabledColumns) {
                form.setVisibleField(column, false);
            }
            return form;
        } finally {
            // Clears the flag in finally even if building throws, so later type edits sync the id
            // again.
            activate = false;
        }
    }

    @Override
    protected List<ColumnMetaInfo<ActionModel, ?>> createColumnMetaInfo() {
        // The master table shows only the id column.
        return ImmutableList.of(new ColumnMetaInfo<>("id", ActionModel::getId, String.class));
    }

    @Override
    protected List<String> getKnownAttributes() {
        return KNOWN_PROPERTIES;
    }

    @Override
    protected ValueModel buildValue() {
        ActionsValue actionsValue = new ActionsValue();
        actionsValue.setAncestorModel(ancestorValue);
        // Rows with a null or empty id are left out, so a row whose id was never filled is not
        // written.
        for (ActionModel menuItemModel : model.getData()) {
            if (!Strings.isNullOrEmpty(menuItemModel.getId())) {
                actionsValue.getChildren().add(menuItemModel.getItem());
            }
        }
        return actionsValue;
    }

    @Override
    protected void activate() {
        // Refreshed on each activation so that type autocompletion and the id-sync rule see
        // current types.
        allActionTypes = actionTypeSearch.getAllActionTypes(GlobalSearchScope.allScope(project));

        if (value == null) {
            model.setData(Collections.emptyList());
            return;
        }

        List<ActionModel> setModels = new ArrayList<>();
        // Children that are not ActionValue are skipped here, and buildValue rebuilds only from
        // the rows, so they are absent from the rebuilt value.
        for (ValueModel child : value.getChildren()) {
            if (child instanceof ActionValue) {
                ActionModel actionModel = new ActionModel((ActionValue) child);
                setModels.add(actionModel);
            }
        }
        model.setData(setModels);
    }

    public void setStandardActions(String[] standardActions) {
        this.standardActions = standardActions;
    }

    public void setDisabledColumns(String[] disabledColumns) {
        this.disabledColumns = disabledColumns;
    }

    @NotNull
    @Override
    protected ActionModel createNewItem() {
        return new ActionModel(new ActionValue());
    }

    @Override
    protected List<String> getDefaultFocusPropertyNames() {
        // Focus goes to type when id autocompletion is unavailable or the screen is new, and to id
        // otherwise.
        return Collections.singletonList(standardActions == null || screen.getType().isNew() ? "type" : "id");
    }
}
