// Stand-in for com.vaadin.addon.contextmenu.ContextMenu of the Vaadin ContextMenu add-on (not
// served on Maven Central). Built on Vaadin's Window, Button and MenuBar so that it renders with the
// default widgetset: open(x, y) shows the visible items in a small undecorated window at that
// position; an item with sub-items is shown as a MenuBar drop-down.
package com.vaadin.addon.contextmenu;

import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Button;
import com.vaadin.ui.MenuBar;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.vaadin.ui.themes.ValoTheme;

import java.util.ArrayList;
import java.util.List;

public class ContextMenu implements Menu {

    private final AbstractComponent parent;
    private final List<MenuItem> items = new ArrayList<>();
    private Window window;

    public ContextMenu(AbstractComponent parent, boolean setAsContextMenuOfParent) {
        this.parent = parent;
        if (setAsContextMenuOfParent) {
            parent.addContextClickListener(event -> open(event.getClientX(), event.getClientY()));
        }
    }

    @Override
    public MenuItem addItem(String caption, Menu.Command command) {
        MenuItem item = new MenuItem(caption, command);
        items.add(item);
        return item;
    }

    @Override
    public List<MenuItem> getItems() {
        return items;
    }

    public void open(int x, int y) {
        UI ui = parent.getUI() != null ? parent.getUI() : UI.getCurrent();
        if (ui == null) {
            return;
        }
        close();

        VerticalLayout layout = new VerticalLayout();
        for (MenuItem item : items) {
            if (!item.isVisible()) {
                continue;
            }
            if (item.hasChildren()) {
                MenuBar menuBar = new MenuBar();
                menuBar.addStyleName(ValoTheme.MENUBAR_BORDERLESS);
                MenuBar.MenuItem top = menuBar.addItem(item.getText(), null);
                for (MenuItem child : item.getChildren()) {
                    if (child.isVisible()) {
                        top.addItem(child.getText(), selected -> select(child));
                    }
                }
                layout.addComponent(menuBar);
            } else {
                Button button = new Button(item.getText(), event -> select(item));
                button.addStyleName(ValoTheme.BUTTON_BORDERLESS);
                layout.addComponent(button);
            }
        }

        window = new Window(null, layout);
        window.setResizable(false);
        window.setDraggable(false);
        window.setPositionX(x);
        window.setPositionY(y);
        window.addStyleName("context-menu");
        ui.addWindow(window);
    }

    private void select(MenuItem item) {
        close();
        if (item.getCommand() != null) {
            item.getCommand().menuSelected(item);
        }
    }

    private void close() {
        if (window != null) {
            window.close();
            window = null;
        }
    }
}
