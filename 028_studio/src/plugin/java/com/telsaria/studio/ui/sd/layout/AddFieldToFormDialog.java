/*
 * Adds one field component to a form in the screen layout designer. showDialog fills the container
 * combo with the screen's data stores that have a non-blank id and preselects the form's own data
 * container; each container selection reloads the property combo with that store's properties. On
 * Add, commit validates both combos, resolves the entity attribute, builds a field XML tag inside
 * a read action, turns it into a model and an editable component, and inserts it into the form.
 * showDialog must run before commit, because it sets the target container that both use.
 */
package com.telsaria.studio.ui.sd.layout;

import com.google.common.collect.ImmutableSet;
import com.telsaria.studio.backend.ed.attr.FormFieldGenerationHelper;
import com.telsaria.studio.backend.ed.attr.FormFieldGenerationInfo;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.msg.CdBundle;
import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.telsaria.studio.backend.msg.MainResourceBundle.Common;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.ui.app.MainUi;
import com.telsaria.studio.ui.common.AbstractEditor;
import com.telsaria.studio.ui.sd.layout.dd.ComponentHierarchyDropHandler;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.gui.impl.Form;
import com.telsaria.studio.ui.sd.layout.gui.impl.FormColumn;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractData;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.telsaria.studio.ui.sd.layout.model.prop.DataAwarePropertyUtils;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.XmlElementFactory;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.data.Property.ValueChangeListener;
import com.vaadin.data.Validator.InvalidValueException;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AddFieldToFormDialog extends AbstractEditor {

    /**
     * Designer hierarchy used in commit to register the new component's id, insert it and select
     * it.
     */
    private final ComponentHierarchy componentHierarchy;

    private EditorTools tools;

    private ComboBox containerField;
    private ComboBox propertyField;
    private MainUi mainUi;
    /**
     * Set by showDialog; getForm casts it, so it must be a Form or a FormColumn.
     */
    private ComponentContainer componentContainer;

    public AddFieldToFormDialog(Project project, EditorTools tools) {
        super(project, "");
        mainUi = tools.getApp();
        this.componentHierarchy = tools.getComponentHierarchy();
        this.tools = tools;
        setWidth("400px");
        setHeight("180px");
        setResizable(false);

        okBtn.setCaption(MainResourceBundle.message(Common.ADD));
    }

    /**
     * Setting the container value below fires the container listener, so the property combo is
     * already filled when the window opens.
     */
    public void showDialog(@NotNull ComponentContainer component) {
        this.componentContainer = component;
        setCaption(SdResourceBundle.message("AddFieldToFormDialog.caption", ModelHelper.getComponentName(getForm())));

        Collection<AbstractData> allDataStores = getAllDataStores();
        allDataStores.forEach(ds -> {
            containerField.addItem(ds);
            containerField.setItemCaption(ds, ds.getComponentId());
        });

        String formDataContainer = getFormDataContainer();
        // With no form container, or with a container id that matches no store (findFirst gives
        // null), nothing is preselected and the required check forces the user to choose.
        if (StringUtils.isBlank(formDataContainer)) {
            containerField.setValue(null);
        } else {
            AbstractData abstractData = StreamEx.of(allDataStores)
                    .findFirst(ds -> formDataContainer.equals(ds.getComponentId()))
                    .orElse(null);
            containerField.setValue(abstractData);
        }

        mainUi.showWindow(this);
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout buttonsLayout) {
        // Labels go in column 0 and combos in column 1, which takes all spare width through its
        // expand ratio of 1.
        GridLayout grid = new GridLayout(2, 2);
        grid.setColumnExpandRatio(1, 1);
        grid.setWidth("100%");
        grid.setSpacing(true);

        int currentRow = 0;

        {
            Label label = new Label(SdResourceBundle.message("AddFieldToFormDialog.container"));
            label.setSizeUndefined();

            grid.addComponent(label, 0, currentRow);
            grid.setComponentAlignment(label, Alignment.MIDDLE_LEFT);
            containerField = new ComboBox();
            containerField.setImmediate(true);
            containerField.setNullSelectionAllowed(false);
            containerField.setRequired(true);
            // The required error reuses the label text, so the message names the field that is
            // empty.
            containerField.setRequiredError(CdBundle.message("CloudDeploymentPropertiesPage.formatRequiredError", label.getValue()));
            // Items are only the AbstractData objects added in showDialog; a null value reaches
            // updateProperties and just clears the property list.
            containerField.addValueChangeListener((Serializable & ValueChangeListener) event ->
                    updateProperties((AbstractData) event.getProperty().getValue()));
            containerField.setWidth("100%");
            grid.addComponent(containerField, 1, currentRow);
            currentRow = currentRow + 1;
        }

        {
            Label label = new Label(SdResourceBundle.message("AddFieldToFormDialog.property"));
            label.setSizeUndefined();

            grid.addComponent(label, 0, currentRow);
            grid.setComponentAlignment(label, Alignment.MIDDLE_LEFT);
            propertyField = new ComboBox();
            propertyField.setImmediate(true);
            propertyField.setNullSelectionAllowed(false);
            propertyField.setRequired(true);
            propertyField.setRequiredError(CdBundle.message("CloudDeploymentPropertiesPage.formatRequiredError", label.getValue()));
            propertyField.setWidth("100%");
            grid.addComponent(propertyField, 1, currentRow);
        }

        contentLayout.addComponent(grid);
        contentLayout.setExpandRatio(grid, 1f);
        super.initContentLayout(contentLayout, buttonsLayout);
    }

    /**
     * Clears first, so options from a previously selected container never remain. The method stops
     * with an empty list when there is no container, its id is blank or its entity cannot be
     * resolved.
     */
    private void updateProperties(@Nullable AbstractData abstractData) {
        propertyField.removeAllItems();
        if (abstractData == null || StringUtils.isBlank(abstractData.getComponentId())) {
            return;
        }
        Entity entityObj = abstractData.getEntityObj(project);
        if (entityObj == null) {
            return;
        }
        DataAwarePropertyUtils util = new DataAwarePropertyUtils(componentContainer, project);
        ArrayList<String> propertyOptions = new ArrayList<>();
        util.fillPropertyOptions(propertyOptions, 0, abstractData);
        propertyField.addItems(propertyOptions);
    }

    /**
     * Drops data sets with blank ids, because the id is both the combo caption and the value
     * written to a field's dataContainer attribute.
     */
    private Collection<AbstractData> getAllDataStores() {
        return StreamEx.of(RootWindow.getInstance(componentContainer).getAllDataSet())
                .filter(abstractData -> StringUtils.isNotBlank(abstractData.getComponentId()))
                .toList();
    }

    @Nullable
    private String getFormDataContainer() {
        return getForm().getDataContainer();
    }

    /**
     * Returns the container itself when it is a Form, or the owning form of a FormColumn; any
     * other container type throws ClassCastException.
     */
    @NotNull
    private Form getForm() {
        return (componentContainer instanceof Form)
                ? ((Form) componentContainer) : ((FormColumn) componentContainer).getForm();
    }

    @Override
    protected void commit() {
        try {
            // Empty required combos throw InvalidValueException; the message is shown and the
            // dialog stays open.
            containerField.validate();
            propertyField.validate();
        } catch (InvalidValueException e) {
            CubaNotificationsManager.showNotification(MainResourceBundle.message("validation_error"), e.getMessage(), project);
            return;
        }
        AbstractData dataContainer = (AbstractData) containerField.getValue();
        // A container whose entity cannot be resolved has no attributes to bind, so the user is
        // told which container failed.
        Entity entity = dataContainer.getEntityObj(project);
        if (entity == null) {
            CubaNotificationsManager.showNotification(MainResourceBundle.message("validation_error"),
                    SdResourceBundle.message("AddFieldToFormDialog.dataContainerWithoutEntity", dataContainer.getComponentId()));
            return;
        }
        String property = (String) propertyField.getValue();
        // The property string comes from the options built in updateProperties and is looked up as
        // an attribute of the container's entity.
        EntityAttribute attribute = entity.getAttributeEx(property);
        if (attribute == null) {
            CubaNotificationsManager.showNotification(MainResourceBundle.message("validation_error"),
                    SdResourceBundle.message("AddFieldToFormDialog.entityWithoutAttr", entity.getName(), property));
            return;
        }

        ComponentModelMapper componentModelMapper = tools.getDesigner().getComponentModelMapper();
        // Creating PSI tags and reading model data is wrapped in ReadAction.compute, because the
        // IntelliJ platform requires read access for PSI work.
        ComponentModel model = ReadAction.compute(() -> {
            FormFieldGenerationInfo fieldInfo = FormFieldGenerationHelper.getInstance(project)
                    .getFieldInfo(entity, attribute);
            XmlTag fieldTag = XmlElementFactory.getInstance(project).createTagFromText("<" + fieldInfo.tagName + "/>");

            // For example, property "name" gives id "nameField" and property="name".
            fieldTag.setAttribute("id", property + "Field");
            fieldTag.setAttribute("property", property);

            String formDataContainer = getFormDataContainer();
            // The dataContainer attribute is written only when it differs from the form's own
            // container, so fields bound to the form's container inherit it. Objects.equals also
            // covers a form with no container, and in that case the attribute is always written.
            if (!Objects.equals(formDataContainer, dataContainer.getComponentId())) {
                fieldTag.setAttribute("dataContainer", dataContainer.getComponentId());
            }

            ComponentModel _model = componentModelMapper._createModel(fieldTag);
            _model.fromXml(fieldTag, componentModelMapper, new HashSet<>());
            return _model;
        });
        Component component = componentModelMapper.createEditableComponent(model);
        String id = model.getId();
        // Only Identifiable components with a non-blank id get their id registered in the
        // hierarchy.
        if (component instanceof Identifiable && StringUtils.isNotBlank(id)) {
            componentHierarchy.setComponentId(component, id, true);
        }

        Form form = getForm();
        // Opened on a column: the component goes into that column, at the column's index within
        // the form.
        if (componentContainer instanceof FormColumn) {
            int index = form.getFormColumns().indexOf(((FormColumn) componentContainer));
            ((ComponentHierarchyDropHandler) componentHierarchy.getDropHandler()).insertLazy(form, index, component);
        } else {
            List<FormColumn> formColumns = form.getFormColumns();
            // A form with no columns gets the component added directly. Otherwise it goes to the
            // last column; for example, 3 columns give index 2.
            if (formColumns.isEmpty()) {
                componentHierarchy.componentProcessor.add(component, form);
            } else {
                ((ComponentHierarchyDropHandler) componentHierarchy.getDropHandler())
                        .insertLazy(form, formColumns.size() - 1, component);
            }
        }

        // The new component is captioned, then selected in the hierarchy, and the dialog closes.
        ModelHelper.setCaptionLocalized((AbstractComponent) component);
        componentHierarchy.setValue(ImmutableSet.of(component));
        close();
    }
}
