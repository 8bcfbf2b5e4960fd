/*
 * Forwards a click on the refresh button to the mapping panel's refreshMapping; the click event
 * itself is not used.
 */
package com.telsaria.studio.ui.dbfirst.mapping;

import com.vaadin.ui.Button;

class RefreshClickListener implements Button.ClickListener {
        final MappingPanel mappingPanel;

        RefreshClickListener(MappingPanel mappingPanel) {
            this.mappingPanel = mappingPanel;
        }

        @Override
        public void buttonClick(Button.ClickEvent buttonClickEvent) {
            mappingPanel.refreshMapping();
        }
    }
