// Stand-in for IntelliJ's com.intellij.ui.awt.RelativePoint (not in kotlin-compiler): a point given
// relative to a component (from a mouse event, or a component's centre), also as a screen point.
package com.intellij.ui.awt;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;

public class RelativePoint {
    private final Component component;
    private final Point point;

    public RelativePoint(@NotNull MouseEvent event) {
        this(event.getComponent(), event.getPoint());
    }

    public RelativePoint(@NotNull Component component, @NotNull Point point) {
        this.component = component;
        this.point = point;
    }

    @NotNull
    public static RelativePoint getCenterOf(@NotNull Component component) {
        return new RelativePoint(component, new Point(component.getWidth() / 2, component.getHeight() / 2));
    }

    public Component getComponent() {
        return component;
    }

    public Point getPoint() {
        return new Point(point);
    }

    public Point getScreenPoint() {
        Point screen = new Point(point);
        if (component.isShowing()) {
            SwingUtilities.convertPointToScreen(screen, component);
        }
        return screen;
    }
}
