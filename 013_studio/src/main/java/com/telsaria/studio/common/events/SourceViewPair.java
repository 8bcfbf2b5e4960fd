package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Screen;

/**
 * Encapsulates a pair of a {@code source} and a {@link Screen}.
 */
public class SourceViewPair {

    private Screen view;
    private Object source;

    /**
     * Takes the source first, unlike ViewEntry, which takes the view first.
     */
    public SourceViewPair(Object source, Screen view) {
        this.source = source;
        this.view = view;
    }

    public Screen getView() {
        return view;
    }

    public Object getSource() {
        return source;
    }
}
