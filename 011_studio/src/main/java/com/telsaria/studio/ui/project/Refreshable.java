/*
 * Contract for tab contents that TabChangeListener refreshes whenever their tab becomes selected.
 */
package com.telsaria.studio.ui.project;

public interface Refreshable {

    public abstract void refresh();
}
