/*
 * Chains drag-and-drop events on a ComponentHierarchy. Each drag or drop callback is first passed
 * to an optional DropTarget given at construction, then handled by this target, whose listener is
 * a HierarchyDropTargetListener built for the same hierarchy. The target passed in therefore still
 * receives every event that reaches this one.
 */
package com.telsaria.studio.intellij.ui.sd.designer;

import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;

import org.jetbrains.annotations.Nullable;

public class HierarchyDropTarget extends DropTarget {
    /**
     * May be null; then every callback goes straight to the superclass handling.
     */
    private DropTarget prevDropTarget;

    public HierarchyDropTarget(
            ComponentHierarchy componentHierarchy,
            @Nullable DropTarget prevDropTarget) {
        super(componentHierarchy,
                new HierarchyDropTargetListener(componentHierarchy));


        this.prevDropTarget = prevDropTarget;
    }

    @Override
    public synchronized void dragEnter(final DropTargetDragEvent dropTargetDragEvent) {
        // Runs before the superclass call, so the passed target always sees the event before this
        // target's listener; every callback below keeps the same order.
        delegate(() -> prevDropTarget.dragEnter(dropTargetDragEvent));

        super.dragEnter(dropTargetDragEvent);
    }

    @Override
    public synchronized void dragOver(final DropTargetDragEvent dropTargetDragEvent) {
        delegate(() -> prevDropTarget.dragOver(dropTargetDragEvent));

        super.dragOver(dropTargetDragEvent);
    }

    @Override
    public synchronized void dropActionChanged(final DropTargetDragEvent dropTargetDragEvent) {
        delegate(() -> prevDropTarget.dropActionChanged(dropTargetDragEvent));

        super.dropActionChanged(dropTargetDragEvent);
    }

    @Override
    public synchronized void dragExit(final DropTargetEvent dropTargetEvent) {
        delegate(() -> prevDropTarget.dragExit(dropTargetEvent));

        super.dragExit(dropTargetEvent);
    }

    @Override
    public synchronized void drop(final DropTargetDropEvent dropTargetDropEvent) {
        delegate(() -> prevDropTarget.drop(dropTargetDropEvent));

        super.drop(dropTargetDropEvent);
    }

    /**
     * Skips the call when no earlier target was given, so each override can delegate without its
     * own null check.
     */
    private void delegate(Runnable runnable) {
        if (prevDropTarget != null) {
            runnable.run();
        }
    }
}
