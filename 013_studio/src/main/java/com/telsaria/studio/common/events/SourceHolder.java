package com.telsaria.studio.common.events;

import com.telsaria.studio.common.MarkerAnnotation;

/**
 * Contains a {@code source} reference for an arbitrary model object.
 */
@MarkerAnnotation
public class SourceHolder {

    /**
     * Protected, so subclasses may reassign it; there is no public setter.
     */
    protected Object source;

    public SourceHolder(Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }
}
