/*
 * Reacts to a new language choice in the properties form by refreshing the listener's source for
 * that language and switching the parser to it.
 */
package com.telsaria.studio.ui.transactionlistener;

import com.telsaria.studio.common.model.SourceType;
import com.vaadin.data.Property.ValueChangeEvent;
import com.vaadin.data.Property.ValueChangeListener;

class LanguageChangeListener implements ValueChangeListener {

    final TransactionListenerPropertiesPanel panel;

    LanguageChangeListener(TransactionListenerPropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void valueChange(ValueChangeEvent event) {
        // Nothing happens while the panel is activating, and a cleared selection (null) changes
        // nothing either.
        if (panel.activating)
            return;
        SourceType language = ((SourceType) event.getProperty().getValue());
        if (language == null)
            return;

        // The name handed to refreshSource is read from the packageName field.
        String className = (String) panel.form.getField("packageName").getValue();

        panel.listenerLoader.refreshSource(panel.listener, className, language);
        panel.listenerParser.setSourceType(language);
    }

}
