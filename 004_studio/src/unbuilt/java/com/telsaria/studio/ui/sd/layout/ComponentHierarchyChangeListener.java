/*
 * Reacts to selection changes in the component hierarchy by pointing the properties editor, the
 * layout editor and the context help at the chosen component. When the selection is null or the
 * root, it only disables property editing. It reads and drives the panels through the
 * package-visible fields of the EditorTools instance it holds.
 */
package com.telsaria.studio.ui.sd.layout;

import com.telsaria.studio.common.events.ContextHelpEvent;
import com.vaadin.data.Property;
import com.vaadin.ui.Component;
import com.vaadin.ui.TabSheet;

class ComponentHierarchyChangeListener implements Property.ValueChangeListener {

    final EditorTools editorTools;

    ComponentHierarchyChangeListener(EditorTools editorTools) {
        this.editorTools = editorTools;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        final Object value = event.getProperty().getValue();

        // A null or RootComponent selection only disables the properties editor, so the tab
        // caption, active component and help context keep their previous values.
        if (value != null && !(value instanceof RootComponent)) {
            final TabSheet.Tab tab =
                    editorTools.propertiesAndPalletTabSheet.getTab(editorTools.propertiesEditor);
            if (tab != null) {
                tab.setCaption("PROPERTIES (" + ComponentModelMapper
                        .getComponentSimpleName((Component) value) + ")");
            }
            editorTools.propertiesEditor.setEnabled(true);
            editorTools.propertiesEditor.setComponent((Component) value);
            editorTools.editor.setActiveComponent((Component) value);
            // When the selected component sits directly in a TabSheet, that sheet is switched to
            // the component's own tab so the designer shows it.
            if (((Component) value).getParent() instanceof TabSheet) {
                ((TabSheet) (((Component) value).getParent()))
                        .setSelectedTab(((Component) value));
            }

            editorTools.eventEngine.post(new ContextHelpEvent(this, "screen_page",
                    ComponentModelMapper.getComponentSimpleName((Component) value), null));
        } else {
            editorTools.propertiesEditor.setEnabled(false);
        }
    }
}
