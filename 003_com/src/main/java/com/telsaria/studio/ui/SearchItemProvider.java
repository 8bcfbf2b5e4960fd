/*
 * Contract for objects that supply a SearchItem through one getter.
 */
package com.telsaria.studio.ui;

import com.telsaria.studio.ui.app.SearchItem;

public interface SearchItemProvider {
    SearchItem getSearchItem();
}
