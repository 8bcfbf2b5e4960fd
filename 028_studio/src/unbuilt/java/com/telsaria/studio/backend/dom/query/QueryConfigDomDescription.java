/*
 * Registers files whose root tag is queries with the DOM framework, binding that root to Queries.
 */
package com.telsaria.studio.backend.dom.query;

import com.intellij.util.xml.DomFileDescription;

public class QueryConfigDomDescription extends DomFileDescription<Queries> {
    public QueryConfigDomDescription() {
        super(Queries.class, "queries");
    }
}
