package com.telsaria.studio.common.events;

/**
 * The navigator state a task acts on: the item selected when the task was made.
 */
public interface NavigatorContext {
    Object getSelectedItem();
}
