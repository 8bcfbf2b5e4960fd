/*
 * Navigator tree node for one REST query under an entity node. NavigatorItem gets a null parent,
 * so the entity node is kept here and returned by getEntityNode for the container's getParent. The
 * label is "query : " followed by the query name.
 */
package com.telsaria.studio.ui.datamodel;

import com.telsaria.studio.common.model.NamedItem;
import com.telsaria.studio.ui.NavigatorItem;

import java.util.Objects;

class RestQueryNode extends NavigatorItem {
    private NamedItem restQuery;
    private EntityNode entityNode;

    protected RestQueryNode(NamedItem restQuery, EntityNode entityNode) {
        super(restQuery, null);
        this.restQuery = restQuery;
        this.entityNode = entityNode;
    }

    public NamedItem getRestQuery() {
        return restQuery;
    }

    public EntityNode getEntityNode() {
        return entityNode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        RestQueryNode that = (RestQueryNode) o;
        return Objects.equals(restQuery, that.restQuery) &&
                Objects.equals(entityNode, that.entityNode);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), restQuery, entityNode);
    }

    @Override
    public String toString() {
        return "query : " + restQuery.getName();
    }
}
