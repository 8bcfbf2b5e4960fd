/*
 * Click handler that closes the peer notice window it was built for.
 */
package com.telsaria.studio.ui.peer;

import com.vaadin.ui.Button;

class PeerNoticeCloseListener implements Button.ClickListener {

    final PeerNoticeWindow window;

    PeerNoticeCloseListener(PeerNoticeWindow window) {
        this.window = window;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        window.close();
    }
}
