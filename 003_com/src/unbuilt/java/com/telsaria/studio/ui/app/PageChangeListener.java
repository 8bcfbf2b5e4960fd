/*
 * Told of each current-page change; either argument may be null.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.ui.PageView;

import javax.annotation.Nullable;

public interface PageChangeListener {

    void onPageChanged(@Nullable PageView previousPage, @Nullable PageView currentPage);

}
