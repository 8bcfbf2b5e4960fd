/*
 * Describes XML files whose root tag is queries, in the given namespace, as a Queries DOM model.
 */
package com.telsaria.studio.backend.dom.query;

import com.intellij.util.xml.DomFileDescription;

public class QueryConfigDomDescription extends DomFileDescription<Queries> {

    public QueryConfigDomDescription() {
        super(Queries.class, "queries", "http://schemas.telsaria.com/cuba/rest-queries.xsd");
    }
}
