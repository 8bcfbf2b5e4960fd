/*
 * Imports screen XML entered by the user into the screen's module under the name in the name
 * field, passing the caption field through an adapter.
 */
package com.telsaria.studio.ui.sd.listeners;

import com.telsaria.studio.ui.common.CaptionFieldAdapter;
import com.telsaria.studio.ui.common.TextActionListener;
import com.vaadin.ui.Button;

class ImportActionListener implements TextActionListener {
    final ScreenPanel panel;

    ImportActionListener(ScreenPanel panel) {
        this.panel = panel;
    }

    @Override
    public void actionPerformed(Button.ClickEvent event, String importedXml) {
        // The window applies the importer's result only when importScreen returns true.
        if (panel.importer.importScreen(panel.screen.getModule(), (String) panel.nameField.getValue(),
                importedXml, true, new CaptionFieldAdapter(panel.captionField))) {
            panel.window.applyImport(panel.importer);
        }
    }
}
