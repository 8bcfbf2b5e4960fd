/*
 * Event object describing a help context switch: the poster, a page id, optional tab and control
 * hints, and optional content text. Every field is set only through the two constructors and read
 * back through getters, with tab and control marked nullable.
 */
package com.telsaria.studio.backend.events;

import javax.annotation.Nullable;

public class HelpContextChangeEvent {

    private Object source;
    private String page;
    private String tab;
    private String control;
    private String content;

    /**
     * @param source defines who posts the event and receive result
     * @param page context help page id
     * @param tab   hint to switch tab
     * @param control hint to highlight /control
     */
    public HelpContextChangeEvent(Object source, String page,
                                  @Nullable String tab, @Nullable String control) {
        this.source = source;
        this.page = page;
        this.tab = tab;
        this.control = control;
    }

    /**
     * Full form that also sets content; the four-argument form leaves content null.
     */
    public HelpContextChangeEvent(Object source, String page,
                                  String tab, String control, String content) {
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

    @Override
    public String toString() {
        // Content is not part of this text, so two events that differ only in content print the
        // same.
        return "HelpContextChangeEvent{" +
                "source=" + source +
                ", page='" + page + '\'' +
                ", tab='" + tab + '\'' +
                ", control='" + control + '\'' +
                '}';
    }
}
