/*
 * Event pairing a QueryConfig with the object that raised it; the config can be replaced through
 * the setter, while the source stays fixed after construction.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.QueryConfig;

public class GeneratorSourceEvent {
    private QueryConfig generator;
    private Object source;

    public GeneratorSourceEvent(QueryConfig generator, Object source) {
        this.generator = generator;
        this.source = source;
    }

    public QueryConfig getGenerator() {
        return generator;
    }

    public void setGenerator(QueryConfig generator) {
        this.generator = generator;
    }

    public Object getSource() {
        return source;
    }
}
