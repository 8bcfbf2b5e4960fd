package com.telsaria.studio.ui.sd.layout.gui;

/**
 * Interface for components, that does not support id. The value returned instead of the id names
 * the component in the hierarchy.
 */
public interface IdNotSupported {

    String getInsteadOfIdValue();
}
