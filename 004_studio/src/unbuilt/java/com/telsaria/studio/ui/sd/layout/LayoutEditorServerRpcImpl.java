/*
 * Handles the layout editor's client RPC calls on the server. A selection resolves the component
 * from its connector id, makes it the editor's active component, applies the properties flag and
 * notifies select listeners. An info-bar click shows the properties, finds the property field that
 * matches the action and the active component's type, and opens that property's handler with the
 * field's current value.
 */
package com.telsaria.studio.ui.sd.layout;

import com.telsaria.studio.ui.client.layouteditor.LayoutEditorServerRpc;
import com.telsaria.studio.ui.sd.layout.gui.ActionsNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.FieldGroup;
import com.telsaria.studio.ui.sd.layout.gui.impl.GroupTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.PickerField;
import com.telsaria.studio.ui.sd.layout.gui.impl.PopupButton;
import com.telsaria.studio.ui.sd.layout.gui.impl.RelatedEntities;
import com.telsaria.studio.ui.sd.layout.gui.impl.Table;
import com.telsaria.studio.ui.sd.layout.gui.impl.Tree;
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.ActionsComponentProperty;
import com.vaadin.server.ClientConnector;
import com.vaadin.shared.Connector;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;
import com.vaadin.ui.UI;

 class LayoutEditorServerRpcImpl implements LayoutEditorServerRpc {
    final LayoutEditor editor;
    private final ScreenLayoutDesigner designer;

    public LayoutEditorServerRpcImpl(LayoutEditor editor, ScreenLayoutDesigner designer) {
        this.editor = editor;
        this.designer = designer;
    }


    @Override
    public void onSelect(String componentId, boolean showProperties) {
        // Falls back to the current UI when the editor is not attached yet, so the connector
        // lookup still has a tracker.
        UI ui = editor.getUI();
        if (ui == null) {
            ui = UI.getCurrent();
        }
        final ClientConnector clientConnector = ui.getConnectorTracker().getConnector(componentId);
        // Selection is set before setShowProperties and fireSelect, so both the properties tab and
        // the listeners see the new component.
        editor.setActiveComponent((Component) clientConnector);
        editor.setShowProperties(showProperties);
        editor.fireSelect();
    }

    @Override
    public void infoBarActionPerformed(String actionId) {

        // Every action first makes properties visible, whether or not any branch below matches.
        editor.setShowProperties(true);

        TabularPropertiesEditor propertiesEditor = designer.getEditorTools().getPropertiesEditor();
        // Read through getState(), which also marks the editor dirty so the info bar is repainted.
        Connector connector = editor.getState().activeComponent;

        if ("openActionEditor".equals(actionId) && (connector instanceof GuiComponent.ActionsHolder)
                && !(connector instanceof ActionsNotSupported)) {

            // Only these four types have an actions property; any other actions holder ends the
            // call here, and the later branches could not match this id anyway.
            ActionsComponentProperty componentProperty = null;
            if (connector instanceof Table) {
                componentProperty = GuiComponentProperties.TABLE_ACTIONS;
            } else if (connector instanceof PickerField) {
                componentProperty = GuiComponentProperties.PICKER_ACTIONS;
            } else if (connector instanceof Tree) {
                componentProperty = GuiComponentProperties.TREE_ACTIONS;
            } else if (connector instanceof PopupButton) {
                componentProperty = GuiComponentProperties.POPUPBUTTON_ACTIONS;
            }

            if (componentProperty == null) {
                return;
            }

            // No field for this property in the properties editor means nothing is opened.
            Field field = propertiesEditor.getField(componentProperty);
            if (field != null) {
                handleObjectProperty(componentProperty, (Component) connector, field);
            }
        }

        if ("openTableColumnsEditor".equals(actionId) && (connector instanceof Table)) {

            // GroupTable is checked first so grouped tables get their own columns property instead
            // of the plain table one.
            ObjectComponentProperty componentProperty1 = (connector instanceof GroupTable) ?
                    GuiComponentProperties.GROUP_TABLE_COLUMNS : GuiComponentProperties.TABLE_COLUMNS;
            Field field1 = propertiesEditor.getField(componentProperty1);
            if (field1 != null) {
                handleObjectProperty(componentProperty1, (Component) connector, field1);
            }
        }

        if ("openFieldGroupFieldsEditor".equals(actionId) && (connector instanceof FieldGroup)) {

            ObjectComponentProperty componentProperty2 = GuiComponentProperties.FIELD_GROUP_FIELDS;
            Field field2 = propertiesEditor.getField(componentProperty2);
            if (field2 != null) {
                handleObjectProperty(componentProperty2, (Component) connector, field2);
            }
        }

        if ("openPropertyEditor".equals(actionId) && (connector instanceof RelatedEntities)) {

            ObjectComponentProperty componentProperty3 = GuiComponentProperties.RELATED_ENTITIES_PROPERTIES;
            Field field3 = propertiesEditor.getField(componentProperty3);
            if (field3 != null) {
                handleObjectProperty(componentProperty3, (Component) connector, field3);
            }
        }

    }
    /**
     * Creates a handler for the component with the designer's app, screen and code navigator, then
     * edits starting from the field's current value, passing the field as well.
     */
    private void handleObjectProperty(ObjectComponentProperty property, Component component,
                                      Field field) {
        property.createHandler(component, designer.getApp(), designer.getScreen(),
                designer.getCodeNavigator()).editProperty(field.getValue(), field);
    }

}
