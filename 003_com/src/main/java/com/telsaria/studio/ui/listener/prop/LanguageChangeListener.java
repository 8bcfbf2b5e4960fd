/*
 * Handles a change of the language option. It reads the current package name from the form and
 * asks the owner's loader to refresh the listener source for that package and language. It then
 * switches the owner's parser to the same language.
 */
package com.telsaria.studio.ui.listener.prop;

import com.telsaria.studio.common.model.SourceType;
import com.vaadin.data.Property;

class LanguageChangeListener implements Property.ValueChangeListener {
    final EntityListenerPropertiesPanel owner;

    LanguageChangeListener(EntityListenerPropertiesPanel owner) {
        this.owner = owner;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        if (owner.activating) return;

        SourceType language = (SourceType) event.getProperty().getValue();
        // A null selection leaves both the source and the parser untouched.
        if (language == null)
            return;

        String packageName = (String)owner.form.getField("packageName").getValue();
        owner.listenerLoader.refreshSource(owner.listener, packageName, language);
        owner.listenerParser.setSourceType(language);
    }
}
