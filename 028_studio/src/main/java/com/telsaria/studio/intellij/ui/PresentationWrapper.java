/*
 * Pairs an arbitrary value with a display name; toString returns that name, so Swing lists and
 * combo boxes show the name while getSource hands back the value.
 */
package com.telsaria.studio.intellij.ui;

public class PresentationWrapper<T> {

    private T source;
    private String presentationName;

    public PresentationWrapper(T source, String presentationName) {
        this.source = source;
        this.presentationName = presentationName;
    }

    public T getSource() {
        return source;
    }

    public String getPresentationName() {
        return presentationName;
    }

    @Override
    public String toString() {
        return presentationName;
    }
}
