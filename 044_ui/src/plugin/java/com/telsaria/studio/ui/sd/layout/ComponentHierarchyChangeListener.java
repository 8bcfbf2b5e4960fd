/*
 * Reacts to a change in the set of selected components by updating the properties editor. For a
 * single editable component it binds the editor to it, adds the component's simple name to the tab
 * caption, makes it the editor's active component and, if it sits in a tab sheet, selects its tab.
 * InternalGridLayout and InternalHorizontalLayout leave the editor's state and caption as they
 * were.
 */
package com.telsaria.studio.ui.sd.layout;

import com.telsaria.studio.ui.sd.layout.components.InternalGridLayout;
import com.telsaria.studio.ui.sd.layout.components.InternalHorizontalLayout;
import com.vaadin.data.Property;
import com.vaadin.ui.Component;
import com.vaadin.ui.TabSheet;

import java.util.Set;

class ComponentHierarchyChangeListener implements Property.ValueChangeListener {

    final EditorTools tools;

    ComponentHierarchyChangeListener(EditorTools tools) {
        this.tools = tools;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        @SuppressWarnings("unchecked")
        Set<Component> selected = (Set<Component>) event.getProperty().getValue();

        // This runs before any early return, so the editor hides for zero or several components
        // even when the first of them is an InternalGridLayout or InternalHorizontalLayout.
        tools.propertiesEditor.setVisible(selected.size() == 1);

        // An empty selection gives null here, which falls into the disabled branch below.
        Component component = selected.stream().findFirst().orElse(null);

        TabSheet.Tab propertyEditorTab = tools.propertiesAndPalletTabSheet.getTab(tools.propertiesEditor);

        //gridLayout and horizontalLayout do not open the properties editor
        if (component instanceof InternalGridLayout || component instanceof InternalHorizontalLayout) {
            return;
        }

        // Empty, root or multiple selections disable the editor and reset the caption to the bare
        // label.
        if (component == null || component instanceof RootComponent || selected.size() > 1) {
            tools.propertiesEditor.setEnabled(false);
            if (propertyEditorTab != null) {
                propertyEditorTab.setCaption("PROPERTIES");
            }
            return;
        }

        if (propertyEditorTab != null) {
            propertyEditorTab.setCaption(String.format("%s (%s)",
                    "PROPERTIES",
                    ComponentModelMapper.getComponentSimpleName(component)));
        }

        tools.propertiesEditor.setEnabled(true);
        tools.propertiesEditor.setComponent(component);

        tools.editor.setActiveComponent(component);
        if (component.getParent() instanceof TabSheet) {
            ((TabSheet) component.getParent()).setSelectedTab(component);
        }
    }
}
