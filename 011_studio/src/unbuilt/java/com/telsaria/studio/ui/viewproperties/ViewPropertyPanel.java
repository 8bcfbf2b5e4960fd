/*
 * Shows the selected View.Property in a form and adds a button for editing the entity's instance
 * name. The form has fields for entity and view, plus either lazy or fetchType. The fields come
 * from PropertyFieldFactory, which reads this panel's property, view and readOnly. View changes
 * flow through ViewComboChangeListener back to the owner. After the instance-name window saves,
 * the view combo is refilled from the entity's views and keeps its selection.
 */
package com.telsaria.studio.ui.viewproperties;

import com.telsaria.studio.ui.ed.view.ViewPropertiesPanel;
import com.telsaria.studio.backend.engine.session.ViewFactory;
import com.telsaria.studio.backend.project.ProjectGroups;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.EntityModel;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.attribute.PropertyForm;
import com.telsaria.studio.ui.instancename.InstanceNameWindow;
import com.vaadin.data.util.BeanItem;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Detail panel for one View.Property selected in the tree.
 */
public class ViewPropertyPanel  extends StudioPanel {

    /**
     * Starts hidden; only ViewComboChangeListener makes it visible.
     */
    final StudioButton instanceNameButton;
    final boolean readOnly;
    protected Project project;
    protected Messages messages;
    protected View.Property property;
    protected PropertyForm propertyForm;
    protected ViewPropertiesPanel owner;
    protected ViewFactory session;
    protected App app;
    /**
     * The property's current view. ViewComboChangeListener compares against it and replaces it.
     */
    View view;

    public ViewPropertyPanel(Project project, Messages messages, View.Property property,
                             ViewPropertiesPanel owner, ViewFactory session) {
        this.project = project;
        this.messages = messages;
        this.property = property;
        this.owner = owner;
        this.session = session;
        app = owner.getApp();
        // Properties marked loaded in the tree model open read-only.
        readOnly = owner.treeModel.isLoaded(property);

        this.view = property.getView();
        setStyleName("light");
        ((VerticalLayout) getComponentContainer()).setMargin(new MarginInfo(false, false, false, true));

        instanceNameButton = new StudioButton(messages.getMessage("ViewPropertiesPanel.editInstanceName"));
        instanceNameButton.addClickListener(event -> openInstanceNameEditor());
        instanceNameButton.setVisible(false);

        // The factory reads property, readOnly and view through this panel while the form builds
        // its fields, so those are set first.
        PropertyFieldFactory fieldFactory = new PropertyFieldFactory(this);
        propertyForm = new PropertyForm(fieldFactory);
        BeanItem item = new BeanItem(property);
        List<String> fields = new ArrayList<>();
        fields.add("entityPresentation");
        fields.add("view");
        // Project groups without fetch type support get the "lazy" field instead of "fetchType".
        if (!ProjectGroups.supportsFetchType(project.getBaseProjectsGroup())) {
            fields.add("lazy");
        } else {
            fields.add("fetchType");
        }
        propertyForm.setItemDataSource(item, fields);
        addComponent(propertyForm);
        addComponent(instanceNameButton);
        setSizeFull();
    }

    private void openInstanceNameEditor() {
        EntityModel entity = property.getEntity();
        // Without an entity there is nothing to edit, so the user gets a notification and no
        // window opens.
        if (entity == null) {
            app.showTrayNotification(messages.getMessage("ViewPropertiesPanel.couldNotDetermine"));
            return;
        }
        final InstanceNameWindow editor = new InstanceNameWindow(app, messages, entity, false);
        app.showWindow(editor);
        // After a save, the combo's items are replaced with the entity's current views. The value
        // read before removeAllItems is set back afterwards, so the selection survives the refill.
        editor.addCloseListener(event -> {
            if (editor.isSaved()) {
                ComboBox comboBox = (ComboBox) propertyForm.getField("view");
                Object val = comboBox.getValue();
                comboBox.removeAllItems();
                comboBox.addItems(entity.getViews());
                comboBox.setValue(val);
            }
        });
    }
}
