/*
 * Answers the editor client's calls: a selection sent as a connector id becomes the active
 * component, followed by fireSelect, and an info bar click opens the editor of each matching
 * property that is enabled for the active component. The property editor opens later on the IDE
 * event queue, and its result is written only if the value changed and the same component is still
 * active.
 */
package com.telsaria.studio.ui.sd.layout;

import com.telsaria.studio.ui.client.layouteditor.LayoutEditorServerRpc;
import com.telsaria.studio.ui.sd.layout.model.prop.InfoBarObjectComponentProperty;
import com.intellij.openapi.application.ApplicationManager;
import com.vaadin.server.ClientConnector;
import com.vaadin.shared.Connector;
import com.vaadin.ui.Component;
import com.vaadin.ui.UI;

class LayoutEditorServerRpcImpl implements LayoutEditorServerRpc {

    final LayoutEditor editor;

    public LayoutEditorServerRpcImpl(LayoutEditor editor) {
        this.editor = editor;
    }

    @Override
    public void onSelect(String vComponentId, boolean infoBarClick) {
        // An editor not yet attached has no UI, so the current UI resolves the id instead.
        UI ui = editor.getUI();
        if (ui == null) {
            ui = UI.getCurrent();
        }

        ClientConnector connector = ui.getConnectorTracker().getConnector(vComponentId);
        editor.setActiveComponent((Component) connector);
        editor.fireSelect();
    }

    @Override
    public void infoBarActionPerformed(String actionId) {
        Connector activeComponent = editor.getState().activeComponent;

        // No break: every property with this id that is enabled gets its own editor.
        for (InfoBarObjectComponentProperty property: LayoutEditor.INFO_BAR_ACTIONS) {
            if (property.getInfoBarId().equals(actionId) && property.isEnabledInfoBarAction((Component) activeComponent, editor.designer.getProject())) {
                handleObjectProperty(property, (Component) activeComponent);
            }
        }
    }

    private void handleObjectProperty(InfoBarObjectComponentProperty property, Component activeComponent) {
        // invokeLater defers opening the editor to the IDE's event thread; the listener starts
        // from the value the property had at that time.
        ApplicationManager.getApplication().invokeLater(() ->
                property.
                        createHandlerWithCaption(activeComponent, editor.designer.getScreen(), editor.designer.getCodeNavigator())
                        .editProperty(property.getValue(activeComponent),new PropertyValueChangeListener(property.getValue(activeComponent)) {
                            @Override
                            public void propertyValueChanged(Object oldValue, Object newValue) {
                                if (!isValuesEqual(oldValue, newValue)) {
                                    Component currentActiveComponent = (Component) editor.getState().activeComponent;
                                    // Dropped if the selection moved while the editor was open, so
                                    // the value never lands on another component.
                                    if (currentActiveComponent == activeComponent) {
                                        ApplicationManager.getApplication().runReadAction(() ->
                                                editor.designer.setComponentProperty(activeComponent, property, newValue));
                                    }
                                }
                            }
                        }));


    }
}
