/*
 * Forwards each click of the button it is attached to into the navigator's openFtsPage call,
 * holding only the navigator passed at construction and no state of its own.
 */
package com.telsaria.studio.ui.menunav;

import com.telsaria.studio.ui.md.OtherNavigatorContent;
import com.vaadin.ui.Button;

/**
 * The edit button opens the FTS designer through openFtsPage.
 */
public class FtsEditClickListener implements Button.ClickListener {

    final OtherNavigatorContent navigator;

    public FtsEditClickListener(OtherNavigatorContent outer) {
        this.navigator = outer;
    }

    @Override
    public void buttonClick(Button.ClickEvent clickEvent) {
        navigator.openFtsPage();
    }
}
