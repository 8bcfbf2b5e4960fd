/*
 * Builds a panel that edits one view property's entity, view and fetch type through a
 * PropertiesTable bound to a BeanItem over that property. A nested field factory shapes each
 * field: the entity is read-only, the view is a combo box of the entity's views, and the fetch
 * type is a combo box of FetchType values. When the view changes, its listener writes the new view
 * and its name back to the property and notifies the owning ViewPropertiesPanel. The factory reads
 * readOnly, propertyView and editInstanceNameBtn, which the constructor assigns before it builds
 * the table.
 */
package com.telsaria.studio.ui.ed.view;

import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.backend.view.ViewController;
import com.telsaria.studio.ui.app.MainUi;
import com.telsaria.studio.ui.common.DebugIdHelper;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.ed.attr.PropertiesTable;
import com.intellij.openapi.project.Project;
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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ViewPropertyPanel extends StudioPanel {
    private static final boolean INSTANCE_NAME_DISABLED = true;
    final StudioButton editInstanceNameBtn;
    /**
     * Set once from the parent's view builder; when true, the factory disables every field that is
     * not already read-only.
     */
    final boolean readOnly;
    protected Project project;
    protected View.Property property;
    protected PropertiesTable props;
    protected ViewPropertiesPanel viewPropertiesPanel;
    protected ViewController viewController;
    protected MainUi app;

    /**
     * The view last applied to the property; the view listener compares against it to skip changes
     * that select the same view.
     */
    View propertyView;

    public ViewPropertyPanel(Project project, View.Property property,
                             ViewPropertiesPanel viewsPanel, ViewController viewController) {
        this.project = project;
        this.property = property;
        this.viewPropertiesPanel = viewsPanel;
        this.viewController = viewController;
        app = viewPropertiesPanel.getUi();
        readOnly = viewPropertiesPanel.viewBuilder.isDisabled(property);
        propertyView = property.getView();

        setStyleName("light");
        ((VerticalLayout) getComponentContainer()).setMargin(new MarginInfo(false, false, false, true));

        editInstanceNameBtn = new StudioButton(EntityResourceBundle.message("ViewPropertiesPanel.editInstanceName"));
        editInstanceNameBtn.addClickListener((Button.ClickListener & Serializable) event -> showInstanceNameEditor());
        editInstanceNameBtn.setVisible(false);

        FormFieldFactory fieldFactory = new FormFieldFactory();

        props = new PropertiesTable(fieldFactory);
        BeanItem propItem = new BeanItem<>(property);

        // Names the three bean properties that the field factory below handles specially.
        List<String> propertyOrder = new ArrayList<>();
        propertyOrder.add("entityPresentation");
        propertyOrder.add("view");
        propertyOrder.add("fetchType");
        props.setItemDataSource(propItem, propertyOrder);

        addComponent(props);
        addComponent(editInstanceNameBtn);
        setSizeFull();
    }

    private void showInstanceNameEditor() {

    }

    class FormFieldFactory extends DefaultFieldFactory {

        @Override
        public Field createField(Item item, Object propertyId, Component uiContext) {
            // The default field is made first; for view and fetchType it is replaced, so the
            // required settings here only stick to the entity field and to any other property.
            Field field = super.createField(item, propertyId, uiContext);
            field.setRequired(false);
            field.setRequiredError(String.format("Field %s is required\n", propertyId));
            if ("entityPresentation".equals(propertyId)) {
                field.setReadOnly(true);
                field.setCaption("Entity");
            } else if ("view".equals(propertyId)) {
                List<View> views = property.getEntity().getViews();
                // The choices are the current views of the property's entity, so a view from
                // another entity can't be picked here.
                field = new ComboBox("View", views);
                DebugIdHelper.setDebugId(field, "VIEW_PROPS_VIEW_FIELD");
                ((ComboBox) field).setImmediate(true);
                field.addValueChangeListener(new Property.ValueChangeListener() {
                    @Override
                    public void valueChange(Property.ValueChangeEvent event) {
                        // Captured before propertyView is overwritten, so the parent is told both
                        // the old and the new view.
                        View oldView = propertyView;
                        View newView = (View) event.getProperty().getValue();
                        StudioButton showView = editInstanceNameBtn;
                        // instance name editing is disabled, so the button stays hidden
                        if (!readOnly && newView != null && "_minimal".equals(newView.getName())) {
                            showView.setVisible(false && !INSTANCE_NAME_DISABLED);
                        } else{
                            showView.setVisible(false);
                        }

                        // This is an identity check, so picking the same View instance again, or
                        // clearing an already empty selection, changes nothing and sends no
                        // notice.
                        if (oldView == newView) {
                            return;
                        }
                        propertyView = newView;
                        property.setView(newView);
                        // Clearing the selection sets the view name to null as well, keeping the
                        // name in step with the view.
                        property.setViewName(newView != null ? newView.getName() : null);
                        // Called only after the property holds the new view, so the parent sees
                        // the updated state.
                        viewPropertiesPanel.propertyViewChanged(property, oldView, newView);
                    }
                });
            } else if ("fetchType".equals(propertyId)) {
                // Offers every FetchType constant, captioned by each constant's toString.
                field = new ComboBox("Fetch", Arrays.asList(View.FetchType.values()));
                ((ComboBox) field).setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
            }
            if (field instanceof AbstractField) {
                ((AbstractField) field).setImmediate(true);
            }

            if (field instanceof TextField) {
                ((TextField) field).setNullRepresentation("");
            }

            // A field that is already read-only, such as the entity field, keeps that state; the
            // others are disabled when this property can't be edited.
            if (readOnly && !field.isReadOnly()) {
                field.setEnabled(false);
            }

            field.setWidth(100f, Sizeable.Unit.PERCENTAGE);
            return field;
        }
    }
}
