package com.telsaria.studio.ui.dbfirst;

/**
 * A failed commit is reported by returning false, not by throwing.
 */
public interface GenerateModelPanel {
    /**
     * Saves changes to model
     * @return true if changes are saved successfully, else returns false
     */
    boolean commit();

    void activate();
}
