/*
 * Value-change listener that clears the page's componentClassNameModificationNeeded flag whenever
 * a change arrives while page.uiComponentAutoModification is zero.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.pm.DynamicPluginGenerationPage;
import com.vaadin.data.Property;

public class ClassNameChangeListener implements Property.ValueChangeListener {

    final DynamicPluginGenerationPage page;

    /**
     * Keeps the page whose counter this listener reads and whose flag it clears.
     */
    protected ClassNameChangeListener(DynamicPluginGenerationPage page) {
        this.page = page;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent valueChangeEvent) {
        // A manual edit stops auto-filling the class name
        if (page.uiComponentAutoModification == 0) {
            page.componentClassNameModificationNeeded = false;
        }
    }
}
