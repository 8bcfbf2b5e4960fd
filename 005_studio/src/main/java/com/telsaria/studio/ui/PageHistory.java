/*
 * Lets a page supply a SearchItem that describes itself for page history.
 */
package com.telsaria.studio.ui;

import com.telsaria.studio.ui.app.SearchItem;

public interface PageHistory {

    SearchItem getPageHistoryItem();
}
