/*
 * Click handler for the diff button: it shows the page's diff only when the page's commit returns
 * true.
 */
package com.telsaria.studio.ui;

import com.vaadin.ui.Button;

class DiffButtonListener implements Button.ClickListener {
    final AbstractPage page;

    DiffButtonListener(AbstractPage page) {
        this.page = page;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        if (page.commit()) {
            page.showDiff();
        }
    }
}
