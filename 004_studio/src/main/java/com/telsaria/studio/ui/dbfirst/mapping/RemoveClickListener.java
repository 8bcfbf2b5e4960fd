/*
 * Forwards a click on the remove button to the mapping panel's removeSelectedMappingEntity; the
 * click event itself is not used.
 */
package com.telsaria.studio.ui.dbfirst.mapping;

import com.vaadin.ui.Button;

class RemoveClickListener implements Button.ClickListener {
        final MappingPanel mappingPanel;

        RemoveClickListener(MappingPanel mappingPanel) {
            this.mappingPanel = mappingPanel;
        }

        @Override
        public void buttonClick(Button.ClickEvent buttonClickEvent) {
            mappingPanel.removeSelectedMappingEntity();
        }
    }
