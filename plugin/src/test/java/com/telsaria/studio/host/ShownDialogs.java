package com.telsaria.studio.host;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;

/** What the display tests drive: the dialog that a job shows, and the components in it. */
public final class ShownDialogs {
    private ShownDialogs() {
    }

    /** The dialog shown since the windows given were there, waited for up to 20 seconds; null if none shows. */
    public static JDialog shownDialog(List<Window> before) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing() && !before.contains(window)) {
                    return (JDialog) window;
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    /** The first component of the container (depth first) of the given type, with the given text if a button's. */
    public static <T extends Component> T find(Container container, Class<T> type, String text) {
        return findWhere(container, type, child -> text == null || text.equals(child instanceof AbstractButton
                ? ((AbstractButton) child).getText() : null));
    }

    /** The first component of the container (depth first) of the given type that the test accepts. */
    public static <T extends Component> T findWhere(Container container, Class<T> type, Predicate<? super T> test) {
        for (Component child : container.getComponents()) {
            if (type.isInstance(child) && test.test(type.cast(child))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = findWhere((Container) child, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
