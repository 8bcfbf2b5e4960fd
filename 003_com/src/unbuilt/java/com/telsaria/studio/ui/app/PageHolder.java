package com.telsaria.studio.ui.app;

import com.telsaria.studio.ui.PageView;

/**
 * Holds one history entry. No equals override, so removal from a list goes by identity.
 */
public class PageHolder {

    private final PageView page;

    PageHolder(PageView pageView) {
        page = pageView;
    }

    public PageView getPage() {
        return page;
    }
}
