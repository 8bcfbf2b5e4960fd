/*
 * Holds one Page as an immutable entry; only same-package code can create one.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.ui.Page;

public class StackPage {
    private final Page page;

    StackPage(Page page) {
        this.page = page;
    }

    public Page getPage() {
        return page;
    }
}
