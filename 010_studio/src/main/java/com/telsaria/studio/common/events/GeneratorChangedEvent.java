/*
 * Mutable event holding one QueryConfig under the name generator, readable through the getter and
 * replaceable through the setter.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.QueryConfig;

public class GeneratorChangedEvent {
    private QueryConfig generator;

    public GeneratorChangedEvent(QueryConfig generator) {
        this.generator = generator;
    }

    public QueryConfig getGenerator() {
        return generator;
    }

    public void setGenerator(QueryConfig generator) {
        this.generator = generator;
    }
}
