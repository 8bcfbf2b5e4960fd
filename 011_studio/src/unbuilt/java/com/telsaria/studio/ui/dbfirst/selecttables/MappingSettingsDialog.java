/*
 * Edits a MappingSettings object in a fixed-size window. The window holds a required package name
 * field, one generic field per remaining bean property, and an editable list of excluded column
 * names shown as picker rows. buildForm needs form to exist already, and initContentLayout is
 * where form is created. On commit the form is validated, the bean's exclude list is rebuilt from
 * the rows, and the registered callback decides whether the window closes.
 */
package com.telsaria.studio.ui.dbfirst.selecttables;

import com.telsaria.studio.common.model.MappingSettings;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AbstractEditWindow;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioFieldGroup;
import com.telsaria.studio.ui.common.vaadin.StudioForm;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.vaadin.data.util.BeanItem;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.util.List;

import javax.annotation.Nullable;

public class MappingSettingsDialog extends AbstractEditWindow {
    private StudioForm form;

    /**
     * The bean being edited. The form binds to it directly and commit rewrites its exclude list in
     * place, so the object passed to the constructor is changed.
     */
    private MappingSettings dbSettings;

    /**
     * Decides after a successful commit whether the window closes; with no callback set the window
     * stays open.
     */
    private MappingSettingsCallback callback;

    /**
     * Holds one PickerField per excluded column; commit reads its children in order to rebuild the
     * list.
     */
    VerticalLayout excludedColumnsLayout;

    public MappingSettingsDialog(App app, MappingSettings dbSettings) {
        super(app, "");
        this.dbSettings = dbSettings;

        setCaption(msg.getMessage("SelectTablesForMappingPanel.settings"));
        setWidth("550px");
        setHeight("610px");
        setResizable(false);

        // Runs last because it reads dbSettings, which must be assigned first.
        buildForm();
    }

    private void buildForm() {
        // Binding through a BeanItem means committed field values are written back into
        // dbSettings.
        BeanItem<MappingSettings> item = new BeanItem<>(dbSettings);
        form.setItemDataSource(item);
        StudioFieldGroup fieldGroup = form.getFieldGroup();
        FormGridLayout container = form.getContainer();

        TextField packageField = fieldGroup.buildAndBind(msg.getMessage("SelectTablesForMappingPanel.packageName"), "packageName", TextField.class);
        packageField.setRequired(true);
        packageField.setRequiredError(msg.getMessage("SelectTablesForMappingPanel.packageNameIsRequired"));
        Project project = app.getBean(Project.class);
        // The bound value is replaced by a default built from the project root package; for
        // example, root my.app gives my.app.entity.
        packageField.setValue(project.getRootPackage() + ".entity");
        container.addField(packageField);

        container.addComponentInRow(new Label(msg.getMessage("SettingsDialog.systemColumnsMapping")));

        Label labelCol = new Label();
        labelCol.setCaption(msg.getMessage("SettingsDialog.attributes"));
        labelCol.setValue(msg.getMessage("SettingsDialog.columns"));

        container.addField(labelCol);

        // packageName is already bound at this point, so it is not built twice. Every other
        // property gets a generic field captioned from the SettingsDialog.<property> message key.
        for (Object propertyId : fieldGroup.getUnboundPropertyIds()) {
            // excludeMappingColumns is a list and gets its own row editor, built below, instead of
            // a generic field.
            if ("empty".equals(propertyId) || "excludeMappingColumns".equals(propertyId)) {
                continue;
            }

            Field<?> field = fieldGroup.buildAndBind(msg.getMessage("SettingsDialog." + propertyId), propertyId);
            container.addField(field);
        }

        container.addComponentInRow(buildExcludeColumnsPanel());
    }

    private Component buildExcludeColumnsPanel() {
        VerticalLayout layout = new VerticalLayout();

        HorizontalLayout headerLayout = new HorizontalLayout();
        headerLayout.setWidth("100%");
        headerLayout.setSpacing(true);

        Label captionLabel = new Label(msg.getMessage("SettingsDialog.excludeMappingColumn"));
        captionLabel.setWidthUndefined();
        headerLayout.addComponent(captionLabel);
        headerLayout.setComponentAlignment(captionLabel, Alignment.MIDDLE_LEFT);
        // The expanding caption takes the spare width, which pushes the plus button to the right
        // edge.
        headerLayout.setExpandRatio(captionLabel, 1f);

        Button addDependencyBtn = new StudioButton();
        addDependencyBtn.setStyleName("add-dependency-btn");
        addDependencyBtn.setIcon(FontAwesome.PLUS);
        addDependencyBtn.addClickListener(new AddExcludedColumnListener(this));
        headerLayout.addComponent(addDependencyBtn);
        headerLayout.setComponentAlignment(addDependencyBtn, Alignment.MIDDLE_RIGHT);

        layout.addComponent(headerLayout);
        layout.setComponentAlignment(headerLayout, Alignment.MIDDLE_LEFT);

        // Created before the rows are seeded below, since addExcludedColumnRow adds into it.
        excludedColumnsLayout = new VerticalLayout();
        excludedColumnsLayout.setSizeFull();
        layout.addComponent(excludedColumnsLayout);

        List<String> excludes = dbSettings.getExcludeMappingColumns();
        // One row is added for each column already in the settings, in list order.
        for (String column : excludes) {
            addExcludedColumnRow(column);
        }

        return layout;
    }

    /**
     * Adds a removable picker row; a null value shows as an empty field because of the null
     * representation.
     */
    void addExcludedColumnRow(@Nullable String value) {
        PickerField pickerField = new PickerField();
        pickerField.setWidth("100%");
        pickerField.setNullRepresentation("");

        AbstractPickerField.Action removeAction = new RemoveExcludedColumnAction(this, "remove", pickerField);
        removeAction.setIcon(FontAwesome.MINUS);
        pickerField.addAction(removeAction);

        pickerField.setValue(value);

        excludedColumnsLayout.addComponent(pickerField);
    }

    @Override
    protected void initContentLayout(VerticalLayout content, HorizontalLayout buttonsPanel) {
        // The form's panel gets an expand ratio of 1, so it takes the content layout's spare
        // height.
        StudioPanel panel = new StudioPanel();
        panel.setWidth("100%");
        panel.setHeight("500px");

        // The form must exist before buildForm runs, since buildForm uses it immediately.
        form = new StudioForm();
        panel.addComponent(form);
        content.addComponent(panel);
        content.setExpandRatio(panel, 1f);

        super.initContentLayout(content, buttonsPanel);
    }

    @Override
    protected void commit() {
        // If validation fails, for example because the required package name is empty, nothing
        // else changes and the window stays open.
        if (!form.commit(app)) {
            return;
        }

        // The list is cleared and refilled from the rows in display order, so removed rows drop
        // out and repeated entries are kept as entered.
        dbSettings.getExcludeMappingColumns().clear();
        for (Component child : excludedColumnsLayout) {
            if (!(child instanceof PickerField)) {
                continue;
            }

            String value = ((PickerField) child).getValue();
            dbSettings.getExcludeMappingColumns().add(value);
        }

        if (callback != null && callback.commit(dbSettings)) {
            close();
        }
    }

    public void setCallback(MappingSettingsCallback callback) {
        this.callback = callback;
    }
}
