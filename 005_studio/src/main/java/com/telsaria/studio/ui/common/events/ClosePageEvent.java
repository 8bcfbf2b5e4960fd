package com.telsaria.studio.ui.common.events;

import com.telsaria.studio.ui.Page;

/**
 * Posted after a page has been closed and disposed.
 */
public class ClosePageEvent {

    private final Page page;

    public ClosePageEvent(Page page) {
        this.page = page;
    }

    public Page getPage() {
        return page;
    }
}
