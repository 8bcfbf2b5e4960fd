/*
 * Holds one page reference, fixed at construction, as an entry of a navigation history.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.ui.Page;

public class PageHolder {

    private final Page page;

    PageHolder(Page pageView) {
        page = pageView;
    }

    public Page getPage() {
        return page;
    }
}
