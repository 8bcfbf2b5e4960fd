/*
 * Exposes an optional documentation link for a component, possibly null.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.meta;

import org.jetbrains.annotations.Nullable;

public interface HasDocumentationURL {

    @Nullable
    String getDocumentationURL();
}
