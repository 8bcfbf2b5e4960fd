/*
 * Describes a change of help context through a source, a page, and optional tab and control names,
 * plus optional content. All values are fixed at construction and read through getters. Only tab
 * and control are marked nullable.
 */
package com.telsaria.studio.common.events;

import javax.annotation.Nullable;

public class HelpContextChangeEvent {
    private Object source;
    private String page;
    private String tab;
    private String control;
    private String content;

    /**
     * Leaves content null; receivers that call getContent must handle that case.
     */
    public HelpContextChangeEvent(Object source, String page, @Nullable String tab, @Nullable String control) {
        this.source = source;
        this.page = page;
        this.tab = tab;
        this.control = control;
    }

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

    public String getContent() {
        return content;
    }

    /**
     * Prints source, page, tab and control but leaves out content, so two events that differ only
     * in content print the same.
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
