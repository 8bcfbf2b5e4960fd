/*
 * Runnable that captures a view, an edit context and one property name and value pair, and when
 * run passes them to the view controller once for each property of the view.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.event.EditContext;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.ViewProperty;

class PropertyApplyTask implements Runnable {

    final View entity;
    final EditContext context;
    final String propertyName;
    final String propertyValue;
    final ViewController viewController;

    PropertyApplyTask(ViewController viewController, View entity, EditContext context,
                      String propertyName, String propertyValue) {
        this.viewController = viewController;
        this.entity = entity;
        this.context = context;
        this.propertyName = propertyName;
        this.propertyValue = propertyValue;
    }


    @Override
    public void run() {
        // The property list is read when run is called, not at construction; each call gets null
        // as its third argument and the context's data, and a view with no properties makes no
        // calls.
        for (ViewProperty property : entity.getProperties()) {
            viewController.applyProperty(
                    entity,
                    property,
                    null,
                    context.getData(),
                    propertyName,
                    propertyValue);
        }
    }
}
