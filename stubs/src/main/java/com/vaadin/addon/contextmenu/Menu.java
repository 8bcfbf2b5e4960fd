// Stand-in for com.vaadin.addon.contextmenu.Menu of the Vaadin ContextMenu add-on (not served on
// Maven Central): a list of menu items and the command an item runs.
package com.vaadin.addon.contextmenu;

import java.io.Serializable;
import java.util.List;

public interface Menu extends Serializable {

    MenuItem addItem(String caption, Command command);

    List<MenuItem> getItems();

    interface Command extends Serializable {
        void menuSelected(MenuItem selectedItem);
    }
}
