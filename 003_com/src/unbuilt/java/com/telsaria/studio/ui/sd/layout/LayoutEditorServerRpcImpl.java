/*
 * Handles the layout editor's client calls on the server. A selection arrives as a connector id
 * and is resolved to a component, which becomes the editor's active component. Info-bar actions
 * listed by LayoutEditor.initInfoBarComponents open the editor of the matching property for the
 * active component. It works only through the editor's setActiveComponent, setShowProperties,
 * fireSelect and shared state, and through the designer's properties editor and the context a
 * property handler needs.
 */
package com.telsaria.studio.ui.sd.layout;

import com.telsaria.studio.ui.client.layouteditor.LayoutEditorServerRpc;
import com.telsaria.studio.ui.sd.layout.gui.ActionsNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.ActionsHolder;
import com.telsaria.studio.ui.sd.layout.gui.impl.DataGrid;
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

    private final ScreenLayoutDesigner designer;

    final LayoutEditor editor;

    public LayoutEditorServerRpcImpl(LayoutEditor editor, ScreenLayoutDesigner designer) {
        this.editor = editor;
        this.designer = designer;
    }

    /**
     * Uses the current UI when the editor is not attached. Order matters: setActiveComponent
     * resets showProperties when the component changes, so the requested flag is set after it, and
     * listeners are notified last so they see the final selection.
     */
    @Override
    public void onSelect(String connectorId, boolean showProperties) {

        UI ui = editor.getUI();
        if (ui == null) {
            ui = UI.getCurrent();
        }
        ClientConnector connector = ui.getConnectorTracker().getConnector(connectorId);
        editor.setActiveComponent((Component) connector);
        editor.setShowProperties(showProperties);
        editor.fireSelect();
    }

    /**
     * Sets showProperties first, which opens the properties tab. It then picks the property that
     * matches both the action id and the component type. An id paired with a component of the
     * wrong type does nothing.
     */
    @Override
    public void infoBarActionPerformed(String actionId) {
        editor.setShowProperties(true);
        TabularPropertiesEditor propertiesEditor = designer.getEditorTools().getPropertiesEditor();
        Connector activeComponent = editor.getState().activeComponent;

        if ("openActionEditor".equals(actionId)
                && activeComponent instanceof ActionsHolder && !(activeComponent instanceof ActionsNotSupported)) {
            ActionsComponentProperty property = null;
            if (activeComponent instanceof Table || activeComponent instanceof DataGrid) {
                property = GuiComponentProperties.TABLE_ACTIONS;
            } else if (activeComponent instanceof PickerField) {
                property = GuiComponentProperties.PICKER_ACTIONS;
            } else if (activeComponent instanceof Tree) {
                property = GuiComponentProperties.TREE_ACTIONS;
            } else if (activeComponent instanceof PopupButton){
                property = GuiComponentProperties.POPUP_BUTTON_ACTIONS;
            }

            // An ActionsHolder that is none of the four listed types has no actions property, so
            // the method ends here.
            if (property == null)
                return;

            Field field = propertiesEditor.getField(property);
            // If the properties editor has no field for the property, no editor is opened.
            if (field != null) {
                handleObjectProperty(property, (Component) activeComponent, field);
            }
        }

        if ("openTableColumnsEditor".equals(actionId)
                && (activeComponent instanceof Table || activeComponent instanceof DataGrid)) {
            ObjectComponentProperty property;
            // GroupTable and DataGrid get their own column properties; any other Table uses
            // TABLE_COLUMNS.
            if (activeComponent instanceof GroupTable) {
                property = GuiComponentProperties.GROUP_TABLE_COLUMNS;
            } else if (activeComponent instanceof DataGrid) {
                property = GuiComponentProperties.DATA_GRID_COLUMNS;
            } else {
                property = GuiComponentProperties.TABLE_COLUMNS;
            }
            Field field = propertiesEditor.getField(property);
            if (field != null) {
                handleObjectProperty(property, (Component) activeComponent, field);
            }
        }

        if ("openFieldGroupFieldsEditor".equals(actionId) && activeComponent instanceof FieldGroup) {
            Field field = propertiesEditor.getField(GuiComponentProperties.FIELD_GROUP_FIELDS);
            if (field != null) {
                handleObjectProperty(GuiComponentProperties.FIELD_GROUP_FIELDS, (Component) activeComponent, field);
            }
        }

        if ("openPropertyEditor".equals(actionId) && activeComponent instanceof RelatedEntities) {
            Field field = propertiesEditor.getField(GuiComponentProperties.RELATED_ENTITIES_PROPERTIES);
            if (field != null) {
                handleObjectProperty(GuiComponentProperties.RELATED_ENTITIES_PROPERTIES, (Component) activeComponent, field);
            }
        }
    }

    /**
     * Builds the property's handler from the component and the designer's app, screen and code
     * navigator, then edits starting from the field's current value, passing the field along.
     */
    private void handleObjectProperty(ObjectComponentProperty property, Component component,
                                      Field field) {
        property.createHandler(component, designer.getApp(), designer.getScreen(),
                designer.getCodeNavigator()).editProperty(field.getValue(), field);
    }
}
