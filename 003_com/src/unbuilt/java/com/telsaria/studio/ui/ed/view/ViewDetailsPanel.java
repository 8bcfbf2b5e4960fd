/*
 * The field set depends on the base project group. It shows lazy when fetch type is not supported,
 * and fetchType otherwise, next to entityPresentation and view. The active flag and view are taken
 * once from the property and view model when the panel is built. After a committed instance-name
 * edit, the view combo is reloaded from the entity's views and keeps its previous selection.
 */
package com.telsaria.studio.ui.ed.view;

import com.telsaria.studio.backend.ed.editor.EditorBackend;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.ed.attr.FieldLayoutBase;
import com.telsaria.studio.ui.ed.instancename.InstanceNameEditorWindow;
import com.vaadin.data.util.BeanItem;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.util.ArrayList;
import java.util.List;

/**
 * Form bound to a single View.Property through a BeanItem, with a button that opens the instance
 * name editor for the property's entity.
 */
public class ViewDetailsPanel extends StudioPanel {
    protected Project project;
    protected Messages messages;

    protected View.Property property;
    protected FieldLayoutBase fieldLayout;
    protected ViewPropertiesPanel propertiesPanel;
    protected EditorBackend backend;
    final StudioButton instanceNameButton;
    /**
     * The property's view as it was at construction.
     */
    View view;
    protected App app;
    /**
     * Read once from propertiesPanel.viewModel at construction. Later changes in the model are not
     * reflected here.
     */
    final boolean active;

    public ViewDetailsPanel(Project project, Messages messages, View.Property property, ViewPropertiesPanel propertiesPanel, EditorBackend backend) {
        this.project = project;
        this.messages = messages;
        this.property = property;
        this.propertiesPanel = propertiesPanel;
        this.backend = backend;
        this.app = propertiesPanel.getApp();
        // Requires propertiesPanel.viewModel to be set before this panel is created.
        active = propertiesPanel.viewModel.isActive(property);
        view = property.getView();

        setStyleName("light");

        VerticalLayout vLayout = (VerticalLayout) getComponentContainer();
        // MarginInfo takes top, right, bottom and left, so only the left margin is set.
        vLayout.setMargin(new MarginInfo(false, false, false, true));

        instanceNameButton = new StudioButton(messages.getMessage("ViewPropertiesPanel.editInstanceName"));
        instanceNameButton.addClickListener((Button.ClickListener) event -> showInstanceNameEditor());
        // Starts hidden, and this class never makes it visible.
        instanceNameButton.setVisible(false);

        // ViewFieldFactory receives this panel, and it is created before the item is bound, so the
        // fields are made through it.
        ViewFieldFactory fieldFactory = new ViewFieldFactory(this);
        fieldLayout = new FieldLayoutBase(fieldFactory);

        BeanItem item = new BeanItem(property);
        List<String> fields = new ArrayList<>();
        fields.add("entityPresentation");
        fields.add("view");
        // For a base project group where supportsFetchType is false, the fields are
        // entityPresentation, view and lazy. Otherwise they are entityPresentation, view and
        // fetchType.
        if (!BaseProjectVersions.supportsFetchType(project.getBaseProjectsGroup())) {
            fields.add("lazy");
        } else {
            fields.add("fetchType");
        }

        fieldLayout.setItemDataSource(item, fields);

        addComponent(fieldLayout);
        addComponent(instanceNameButton);

        setSizeFull();
    }

    private void showInstanceNameEditor() {
        Entity currentEntity = property.getEntity();
        // With no entity there is nothing to edit, so an error is shown and no window opens.
        if (currentEntity == null) {
            app.showError(messages.getMessage("ViewPropertiesPanel.couldNotDetermine"));
            return;
        }
        InstanceNameEditorWindow instanceNameEditorWindow =
                new InstanceNameEditorWindow(app, messages, currentEntity, false);
        app.showWindow(instanceNameEditorWindow);
        instanceNameEditorWindow.addCloseListener((Window.CloseListener) e -> {
            // Only a committed edit refreshes the combo. Closing without a commit leaves it
            // untouched.
            if (instanceNameEditorWindow.isCommitted()) {
                // Assumes the view field is a ComboBox; any other field type would throw
                // ClassCastException.
                ComboBox viewCombo = (ComboBox) fieldLayout.getField("view");
                Object value = viewCombo.getValue();
                // The items are rebuilt from the entity's current views, and the previously
                // selected value is set back afterwards.
                viewCombo.removeAllItems();
                viewCombo.addItems(currentEntity.getViews());
                viewCombo.setValue(value);
            }
        });
    }
}
