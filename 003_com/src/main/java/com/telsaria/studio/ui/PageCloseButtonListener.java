/*
 * Close button handler that calls closePage(false), so the close goes ahead even while the app is
 * disposing.
 */
package com.telsaria.studio.ui;

import com.vaadin.ui.Button;

class PageCloseButtonListener implements Button.ClickListener {
    final AbstractPage page;

    PageCloseButtonListener(AbstractPage page) {
        this.page = page;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        page.closePage(false);
    }
}
