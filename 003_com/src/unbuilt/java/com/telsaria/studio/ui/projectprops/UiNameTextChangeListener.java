/*
 * On each keystroke in the name field, sets the page's class name field to the capitalized text
 * and its model class name field to that text plus Model, each only while its flag is set.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.pm.DynamicPluginGenerationPage;
import com.vaadin.event.FieldEvents;

import org.apache.commons.lang.StringUtils;

public class UiNameTextChangeListener implements FieldEvents.TextChangeListener {

    final DynamicPluginGenerationPage page;

    protected UiNameTextChangeListener(DynamicPluginGenerationPage page) {
        this.page = page;
    }

    @Override
    public void textChange(FieldEvents.TextChangeEvent event) {
        String text = event.getText();
        // Raised around the writes so that the class and model name listeners, which act only at
        // zero, keep their flags. Typing gauge gives Gauge and GaugeModel.
        page.uiComponentAutoModification++;
        if (page.componentClassNameModificationNeeded) {
            page.uiComponentClassName.setValue(StringUtils.capitalize(text));
        }
        if (page.componentModelClassNameModificationNeeded) {
            page.uiComponentModelClassName.setValue(StringUtils.capitalize(text) + "Model");
        }
        page.uiComponentAutoModification--;
    }
}
