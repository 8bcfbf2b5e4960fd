/*
 * Callback for a change of the shown page; either argument is null when no page was, or is now,
 * shown.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.ui.PageView;

import javax.annotation.Nullable;

public interface PageChangeListener {
    void onPageChanged(@Nullable PageView previous, @Nullable PageView current);
}
