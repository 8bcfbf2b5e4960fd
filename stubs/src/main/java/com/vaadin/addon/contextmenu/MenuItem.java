// Stand-in for com.vaadin.addon.contextmenu.MenuItem of the Vaadin ContextMenu add-on (not served
// on Maven Central): one entry of a ContextMenu, with its command and sub-items.
package com.vaadin.addon.contextmenu;

import java.util.ArrayList;
import java.util.List;

public class MenuItem implements Menu {

    private final String text;
    private final Menu.Command command;
    private final List<MenuItem> children = new ArrayList<>();
    private boolean visible = true;

    public MenuItem(String text, Menu.Command command) {
        this.text = text;
        this.command = command;
    }

    public String getText() {
        return text;
    }

    public Menu.Command getCommand() {
        return command;
    }

    @Override
    public MenuItem addItem(String caption, Menu.Command command) {
        MenuItem item = new MenuItem(caption, command);
        children.add(item);
        return item;
    }

    @Override
    public List<MenuItem> getItems() {
        return getChildren();
    }

    public List<MenuItem> getChildren() {
        return children;
    }

    public boolean hasChildren() {
        return !children.isEmpty();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }
}
