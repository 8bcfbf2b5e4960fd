/*
 * Describes a help context as a page with optional tab and control, plus an anchor that only the
 * five-argument constructor sets. All fields are fixed at construction and exposed through
 * getters.
 */
package com.telsaria.studio.common.events;

import javax.annotation.Nullable;

/**
 * Represents a change of the help context: page, tab and control.
 */
public class HelpContextChangeEvent {

    private Object source;
    private String page;
    private String tab;
    private String control;
    private String anchor;

    /**
     * The tab and control parameters may be null. The anchor stays null with this constructor, so
     * getAnchor on such an event returns null.
     */
    public HelpContextChangeEvent(Object source, String page, @Nullable String tab, @Nullable String control) {
        this.source = source;
        this.page = page;
        this.tab = tab;
        this.control = control;
    }

    /**
     * This constructor sets all five fields. Unlike the shorter one, it marks no parameter as
     * nullable, and null values are still stored as given.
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

    /**
     * This getter has no Nullable mark, yet it returns null for any event built with the
     * four-argument constructor.
     */
    public String getAnchor() {
        return anchor;
    }

    @Override
    public String toString() {
        // The output lists source, page, tab and control but not anchor, so two events that differ
        // only in anchor print the same.
        return "HelpContextChangeEvent{" +
                "source=" + source +
                ", page='" + page + '\'' +
                ", tab='" + tab + '\'' +
                ", control='" + control + '\'' +
                '}';
    }
}
