package com.telsaria.studio.intellij.ui.appcomponents;

import com.intellij.openapi.util.SystemInfo;

import java.awt.Component;
import java.awt.event.KeyEvent;

/**
 * Selection and key handling of an add-ons panel's cells. This one does nothing (EMPTY): the
 * marketplace grids select nothing; MultiSelectionEventHandler selects list cells.
 */
public class EventHandler {

    public enum SelectionType {
        SELECTION, HOVER, NONE
    }

    static final int DELETE_CODE = SystemInfo.isMac ? KeyEvent.VK_BACK_SPACE : KeyEvent.VK_DELETE;

    static final EventHandler EMPTY = new EventHandler();

    void connect(AppComponentsPanel panel) {
    }

    /**
     * Called for each cell the panel adds, before its listeners are set.
     */
    void addCell(AppComponentCell cell) {
    }

    void removeCell(AppComponentCell cell) {
    }

    /**
     * Takes the component and its children into the handler's mouse and key handling.
     */
    void addAll(Component component) {
    }

    void setSelection(AppComponentCell cell) {
    }

    void initialSelection() {
    }

    void clear() {
    }
}
