/*
 * Immutable event describing a help context: a source object, a page, and optional tab, control
 * and topic names. The four-argument constructor leaves topic null, and only the five-argument one
 * sets it.
 */
package com.telsaria.studio.common.events;

import javax.annotation.Nullable;

public class HelpContextChangeEvent {
    private Object source;
    private String page;
    private String tab;
    private String control;
    private String topic;

    public HelpContextChangeEvent(Object source, String page, @Nullable String tab, @Nullable String control) {
        this.source = source;
        this.page = page;
        this.tab = tab;
        this.control = control;
    }

    public HelpContextChangeEvent(Object source, String page, String tab, String control, String topic) {
        this.source = source;
        this.page = page;
        this.tab = tab;
        this.control = control;
        this.topic = topic;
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
     * Null unless the five-argument constructor was used.
     */
    public String getTopic() {
        return topic;
    }

    @Override
    public String toString() {
        // Prints source, page, tab and control; a null tab or control appears as 'null' inside the
        // quotes.
        return "HelpContextChangeEvent{" +
                "source=" + source +
                ", page='" + page + '\'' +
                ", tab='" + tab + '\'' +
                ", control='" + control + '\'' +
                '}';
    }
}
