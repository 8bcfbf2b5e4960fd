/*
 * Hook that runs after a related attribute has been removed.
 */
package com.telsaria.studio.ui.explorer;

public interface RelatedRemovalCallback {

    void onRemoved();
}
