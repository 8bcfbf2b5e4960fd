/*
 * Builds a fixed-size dialog that edits a DbMappingSettings bean. It shows a package name, every
 * other bean property as a generated field, and a growable list of columns to exclude from
 * mapping. initContentLayout creates the scrollable form, initUi binds the bean to it, and
 * createExcludeMappingColumnLayout adds one picker row per excluded column. On commit the bound
 * fields are written back and the exclude list is rebuilt from the picker rows. The dialog closes
 * only if the registered CommitListener accepts the settings.
 */
package com.telsaria.studio.ui.dbfirst.selecttables;

import com.telsaria.studio.common.model.DbMappingSettings;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AbstractEditor;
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

import javax.annotation.Nullable;

public class SettingsDialog extends AbstractEditor {

    /**
     * Created in initContentLayout, not in the constructor; initUi and commit both dereference it.
     */
    private StudioForm form;
    private DbMappingSettings dbMappingSettings;
    private CommitListener commitListener;
    /**
     * Holds one PickerField per excluded column; commit reads the columns back in this layout's
     * order.
     */
    private VerticalLayout excludeColumnsLayout;

    public SettingsDialog(App app, DbMappingSettings dbMappingSettings) {
        super(app, "");
        this.dbMappingSettings = dbMappingSettings;

        setCaption(msg.get("SelectTablesForMappingPanel.settings"));
        setWidth("550px");
        setHeight("610px");
        setResizable(false);

        // initUi uses form, which only initContentLayout assigns, so that override must already
        // have run by this point or this call fails.
        initUi();
    }

    @SuppressWarnings("unchecked")
    private void initUi() {
        BeanItem<DbMappingSettings> item = new BeanItem(dbMappingSettings);
        // Binding the bean first lets buildAndBind below create fields from its property names.
        form.setItemDataSource(item);

        StudioFieldGroup fieldGroup = form.getFieldGroup();
        FormGridLayout container = form.getContainer();

        // create package name field
        TextField packageNameField = fieldGroup.buildAndBind(msg.get("SelectTablesForMappingPanel.packageName"), "packageName", TextField.class);
        packageNameField.setRequired(true);
        packageNameField.setRequiredError(msg.get("SelectTablesForMappingPanel.packageNameIsRequired"));
        Project project = app.getBean(Project.class);
        // Overwrites whatever package the bean held with the project's root package plus
        // ".entity", e.g. a root of com.example gives com.example.entity.
        packageNameField.setValue(project.getRootPackage() + ".entity");
        container.addField(packageNameField);

        // add attr/columns label
        Label mappingLab = new Label(msg.get("SettingsDialog.systemColumnsMapping"));
        container.addComponentInRow(mappingLab);
        Label attrColumnsLab = new Label();
        attrColumnsLab.setCaption(msg.get("SettingsDialog.attributes"));
        attrColumnsLab.setValue(msg.get("SettingsDialog.columns"));
        container.addField(attrColumnsLab);

        // add all settings fields except exclude mapping columns
        for (Object propertyId : fieldGroup.getUnboundPropertyIds()) {
            // packageName is already bound, so it is no longer among the unbound ids. "empty" is
            // skipped, and excludeMappingColumns gets its own picker list instead of a generated
            // field. Captions come from the key "SettingsDialog." plus the property id.
            if (!"empty".equals(propertyId) && !"excludeMappingColumns".equals(propertyId)) {
                Field<?> propertyField = fieldGroup.buildAndBind(msg.get("SettingsDialog." + propertyId), propertyId);
                container.addField(propertyField);
            }
        }

        // add exclude columns
        container.addComponentInRow(createExcludeMappingColumnLayout());
    }

    private Component createExcludeMappingColumnLayout() {
        VerticalLayout mainContent = new VerticalLayout();

        HorizontalLayout captionLayout = new HorizontalLayout();
        captionLayout.setWidth("100%");
        captionLayout.setSpacing(true);

        Label captionLab = new Label(msg.get("SettingsDialog.excludeMappingColumn"));
        captionLab.setWidthUndefined();
        captionLayout.addComponent(captionLab);
        captionLayout.setComponentAlignment(captionLab, Alignment.MIDDLE_LEFT);
        captionLayout.setExpandRatio(captionLab, 1f);

        Button addBtn = new StudioButton();
        addBtn.setStyleName("add-dependency-btn");
        addBtn.setIcon(FontAwesome.PLUS);
        // Passing null adds an empty row for the user to fill in.
        addBtn.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                addExcludeColumn(null);
            }
        });
        captionLayout.addComponent(addBtn);
        captionLayout.setComponentAlignment(addBtn, Alignment.MIDDLE_RIGHT);

        mainContent.addComponent(captionLayout);
        mainContent.setComponentAlignment(captionLayout, Alignment.MIDDLE_LEFT);

        excludeColumnsLayout = new VerticalLayout();
        excludeColumnsLayout.setSizeFull();
        mainContent.addComponent(excludeColumnsLayout);

        // Seeds one row per column already in the settings, in list order.
        for (String excludeColumn : dbMappingSettings.getExcludeMappingColumns()) {
            addExcludeColumn(excludeColumn);
        }

        return mainContent;
    }

    private void addExcludeColumn(@Nullable String value) {
        PickerField excludeColumn = new PickerField();
        excludeColumn.setWidth("100%");
        // Shows null as an empty field, so rows added by the plus button start blank.
        excludeColumn.setNullRepresentation("");
        // Each row carries its own remove action, which detaches just that picker from
        // excludeColumnsLayout so commit no longer sees it.
        AbstractPickerField.Action removeAction = new AbstractPickerField.Action("remove") {
            @Override
            protected void actionPerformed(Button.ClickEvent event, AbstractPickerField pickerField) {
                excludeColumnsLayout.removeComponent(excludeColumn);
            }
        };
        removeAction.setIcon(FontAwesome.MINUS);
        excludeColumn.addAction(removeAction);
        excludeColumn.setValue(value);
        excludeColumnsLayout.addComponent(excludeColumn);
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout bottomLayout) {
        StudioPanel scrollablePanel = new StudioPanel();
        scrollablePanel.setWidth("100%");
        scrollablePanel.setHeight("500px");

        form = new StudioForm();
        scrollablePanel.addComponent(form);

        contentLayout.addComponent(scrollablePanel);
        contentLayout.setExpandRatio(scrollablePanel, 1);

        super.initContentLayout(contentLayout, bottomLayout);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void commit() {
        // If the form does not commit, the exclude list is left untouched and the dialog stays
        // open.
        if (!form.commit(app))
            return;

        // add exclude mapping columns
        dbMappingSettings.getExcludeMappingColumns().clear();
        for (Component component : excludeColumnsLayout) {
            if (component instanceof PickerField) {
                String excludeColumn = ((PickerField) component).getValue();
                dbMappingSettings.getExcludeMappingColumns().add(excludeColumn);
            }
        }

        // Without a listener the bean is still updated but the dialog stays open; with one, the
        // dialog closes only when the listener returns true.
        if (commitListener != null) {
            if (commitListener.commit(dbMappingSettings))
                this.close();
        }
    }

    public void setCommitListener(CommitListener commitListener) {
        this.commitListener = commitListener;
    }

    /**
     * Receives the committed settings; returning false keeps the dialog open.
     */
    public interface CommitListener {

        boolean commit(DbMappingSettings dbMappingSettings);
    }
}
