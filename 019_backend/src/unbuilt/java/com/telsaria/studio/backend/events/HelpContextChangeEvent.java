/*
 * Holds the source and the page, tab and control of a new IDE help context, plus optional content
 * text; the fields are set only by the constructors.
 */
package com.telsaria.studio.backend.events;

import javax.annotation.Nullable;

/**
 * Event to notify that IDE help context have changed.
 */
public class HelpContextChangeEvent {

    private Object source;
    private String page;
    private String tab;
    private String control;
    private String content;

    /**
     * Leaves content null; tab and control may also be null here.
     */
    public HelpContextChangeEvent(Object source, String page, @Nullable String tab, @Nullable String control) {
        this.source = source;
        this.page = page;
        this.tab = tab;
        this.control = control;
    }

    /**
     * Also sets content, which toString leaves out.
     */
    public HelpContextChangeEvent(Object source, String page, String tab, String control, String content) {
        this.source = source;
        this.page = page;
        this.tab = tab;
        this.control = control;
        this.content = content;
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
     * Null when the four-argument constructor was used.
     */
    public String getContent() {
        return content;
    }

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
