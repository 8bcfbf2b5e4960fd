/*
 * Shows a form for one View.Property: a read-only entity field, a combo of the property entity's
 * views, and either lazy or fetchType depending on the base project version. Picking a view writes
 * the view and its name into the property and reports the old and new view to ViewPropertiesPanel.
 * propertyView holds the last value seen, so reselecting the same object does nothing. The
 * instance-name button appears only for the "_minimal" view; after a committed edit it refills the
 * combo with reloadingViews set, so the listener ignores the transient values, then restores the
 * selection.
 */
package com.telsaria.studio.ui.ed.view;

import com.telsaria.studio.backend.ed.view.ViewController;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.DebugIdHelper;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.ed.attr.PropertiesTable;
import com.telsaria.studio.ui.ed.name.InstanceNameEditor;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItem;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.AbstractField;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.DefaultFieldFactory;
import com.vaadin.ui.Field;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ViewPropertyPanel extends StudioPanel {

    protected Project project;
    protected Messages msg;
    protected View.Property property;
    protected PropertiesTable props;
    protected ViewPropertiesPanel viewPropertiesPanel;
    protected ViewController viewController;
    protected App app;
    private final StudioButton editInstanceNameBtn;
    /**
     * Taken from the view builder's isDisabled for this property; it disables editable fields and
     * keeps the instance-name button hidden.
     */
    private final boolean readOnly;

    /**
     * Starts as the property's own view and is then updated only by the combo listener.
     */
    private View propertyView;

    // Set while the view combo is being reloaded, so the listener ignores the transient values.
    private boolean reloadingViews;

    public ViewPropertyPanel(Project project, Messages msg, View.Property property,
                             final ViewPropertiesPanel viewPropertiesPanel,
                             ViewController viewController) {
        this.project = project;
        this.msg = msg;
        this.property = property;
        this.viewPropertiesPanel = viewPropertiesPanel;
        this.viewController = viewController;

        this.app = viewPropertiesPanel.getApp();
        this.readOnly = viewPropertiesPanel.viewBuilder.isDisabled(property);
        this.propertyView = property.getView();

        setStyleName("light");
        ((VerticalLayout) getComponentContainer()).setMargin(
                new MarginInfo(false, false, false, true));

        editInstanceNameBtn = new StudioButton(msg.get("ViewPropertiesPanel.editInstanceName"));
        // The intersection cast makes the lambda serializable, as Vaadin components may be
        // serialized with the session.
        editInstanceNameBtn.addClickListener((Button.ClickListener & Serializable) event -> showInstanceNameEditor());
        editInstanceNameBtn.setVisible(false);

        FormFieldFactory formFieldFactory = new FormFieldFactory();
        props = new PropertiesTable(formFieldFactory);

        BeanItem<View.Property> item = new BeanItem<>(property);
        List<String> propertyIds = new ArrayList<>();
        propertyIds.add("entityPresentation");
        propertyIds.add("view");
        // Below platform 6.0 the form shows lazy; from 6.0 on it shows fetchType instead.
        if (!BaseProjectVersions.platform_6_0_plus(project.getBaseProjectsGroup())) {
            propertyIds.add("lazy");
        } else {
            propertyIds.add("fetchType");
        }
        props.setItemDataSource(item, propertyIds);

        addComponent(props);
        addComponent(editInstanceNameBtn);
        setSizeFull();
    }

    private void showInstanceNameEditor() {
        Entity propertyEntity = property.getEntity();
        // Without an entity there is no editor to open, so the user only gets a notification.
        if (propertyEntity == null) {
            app.showWrapNotification(msg.get("ViewPropertiesPanel.couldNotDetermine"));
            return;
        }

        final InstanceNameEditor instanceNameEditor = new InstanceNameEditor(app, msg, propertyEntity, false);
        app.showWindow(instanceNameEditor);
        instanceNameEditor.addCloseListener((Window.CloseListener & Serializable) e -> {
            if (instanceNameEditor.isCommitted()) {
                // The cast holds because FormFieldFactory builds a ComboBox for the "view" id.
                ComboBox viewField = (ComboBox) props.getField("view");
                Object selectedView = viewField.getValue();
                reloadingViews = true;
                try {
                    // Clearing the items clears the value and fires the listener, which the flag
                    // makes it ignore; the finally block resets the flag even if addItems throws.
                    viewField.removeAllItems();
                    viewField.addItems(propertyEntity.getViews());
                } finally {
                    reloadingViews = false;
                }
                // Runs after the flag is cleared, so the listener updates the button; if the
                // restored value is the same object as propertyView, it stops before touching the
                // property.
                viewField.setValue(selectedView);
            }
        });
    }

    class FormFieldFactory extends DefaultFieldFactory {
        @Override
        public Field createField(Item item, Object propertyId,
                                 Component uiContext) {
            // Starts from the default field for each id; "view" and "fetchType" then replace it
            // with combos, and the steps below apply to whichever field results.
            Field f = super.createField(item, propertyId, uiContext);

            f.setRequired(false);
            f.setRequiredError(String.format("Field %s is required\n", propertyId));

            if ("entityPresentation".equals(propertyId)) {
                f.setReadOnly(true);
                f.setCaption("Entity");
            } else if ("view".equals(propertyId)) {
                // The combo offers the views of the property's entity, and its values are View
                // objects, which the listener casts.
                List<View> views = property.getEntity().getViews();
                f = new ComboBox("View", views);
                DebugIdHelper.setDebugId(f, "VIEW_PROPS_VIEW_FIELD");
                ((ComboBox) f).setImmediate(true);

                f.addValueChangeListener(new Property.ValueChangeListener() {
                    @Override
                    public void valueChange(Property.ValueChangeEvent event) {
                        // Skips the empty and partial states seen while the items are being
                        // refilled.
                        if (reloadingViews)
                            return;
                        View oldView = ViewPropertyPanel.this.propertyView;
                        View newView = (View) event.getProperty().getValue();

                        // Button visibility is set before the identity check, so it follows the
                        // shown value even when the view has not changed.
                        editInstanceNameBtn.setVisible(!readOnly
                                && newView != null && "_minimal".equals(newView.getName()));

                        // Compared by identity, so picking the current view again sends no
                        // notification.
                        if (oldView == newView)
                            return;
                        ViewPropertyPanel.this.propertyView = newView;


                        property.setView(newView);
                        // The name is kept in step with the view, and it becomes null when the
                        // selection is cleared.
                        property.setViewName(newView != null ? newView.getName() : null);

                        viewPropertiesPanel.propertyViewChanged(property, oldView, newView);
                    }
                });
            } else if ("fetchType".equals(propertyId)) {
                // Lists every FetchType value, with captions from toString.
                f = new ComboBox("Fetch", Arrays.asList(View.FetchType.values()));
                ((ComboBox) f).setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
            }
            if (f instanceof AbstractField) {
                ((AbstractField) f).setImmediate(true);
            }
            if (f instanceof TextField) {
                ((TextField) f).setNullRepresentation("");
            }
            // In read-only mode, fields that are still editable are disabled; the entity field
            // stays read-only and is not disabled.
            if (readOnly && !f.isReadOnly()) {
                f.setEnabled(false);
            }
            f.setWidth(100, Sizeable.Unit.PERCENTAGE);
            return f;
        }
    }

}
