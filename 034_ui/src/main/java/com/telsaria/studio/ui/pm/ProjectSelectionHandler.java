/*
 * Receives the chosen selection result; returning true lets the selection window close.
 */
package com.telsaria.studio.ui.pm;

public interface ProjectSelectionHandler {

    boolean commit(Object selectionResult);
}
