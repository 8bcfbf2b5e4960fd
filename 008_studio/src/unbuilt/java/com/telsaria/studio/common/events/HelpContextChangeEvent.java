/*
 * Describes a help location as a page, an optional tab and control, and an optional anchor,
 * together with the object that raised it.
 */
package com.telsaria.studio.common.events;

import javax.annotation.Nullable;

public class HelpContextChangeEvent {

    private Object source;

    private String page;

    private String tab;

    private String control;

    private String anchor;

    /**
     * This constructor leaves anchor null.
     */
    public HelpContextChangeEvent(Object source, String page, @Nullable String tab, @Nullable String control) {
        this.source = source;
        this.page = page;
        this.tab = tab;
        this.control = control;
    }

    /**
     * Sets all five fields, including the anchor.
     */
    public HelpContextChangeEvent(Object source, String page, String tab, String control, String anchor) {
        this.source = source;
        this.page = page;
        this.tab = tab;
        this.control = control;
        this.anchor = anchor;
    }

    public Object getSource() {
        return source;
    }

    public String getPage() {
        return page;
    }

    @Nullable
    public String getTab() {
        return tab;
    }

    @Nullable
    public String getControl() {
        return control;
    }

    public String getAnchor() {
        return anchor;
    }

    /**
     * Prints source, page, tab and control but not the anchor; a null tab or control prints as
     * 'null' inside quotes.
     */
    @Override
    public String toString() {
        return "HelpContextChangeEvent{" +
                "source=" + source +
                ", page='" + page + '\'' +
                ", tab='" + tab + '\'' +
                ", control='" + control + '\'' +
                '}';
    }
}
