// Stand-in for IntelliJ's com.intellij.ui.awt.RelativePoint (not in kotlin-compiler): a point relative to
// a component, where a popup or balloon is shown.
package com.intellij.ui.awt;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.Nullable;

public class RelativePoint {
    private final Component component;
    private final Point point;

    public RelativePoint(@Nullable Component component, Point point) {
        this.component = component;
        this.point = point;
    }

    public RelativePoint(MouseEvent event) {
        this(event.getComponent(), event.getPoint());
    }

    /** A point on the screen. */
    public RelativePoint(Point screenPoint) {
        this(null, screenPoint);
    }

    public static RelativePoint getCenterOf(JComponent component) {
        return new RelativePoint(component, new Point(component.getWidth() / 2, component.getHeight() / 2));
    }

    @Nullable
    public Component getComponent() {
        return component;
    }

    public Point getPoint() {
        return point;
    }

    public Point getScreenPoint() {
        Point screen = new Point(point);
        if (component != null && component.isShowing()) {
            SwingUtilities.convertPointToScreen(screen, component);
        }
        return screen;
    }
}
