package com.telsaria.studio.intellij.appcomponents.descriptor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A marketplace group of MarketplaceViewDescriptor's groupDescriptors, read from the marketplace
 * view JSON: the add-ons dialog's Marketplace tab shows a group of the add-ons its urlQuery finds,
 * with a "Show All" link searching its query. Unknown JSON properties are skipped instead of
 * failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MarketplaceGroupDescriptor {

    private String name;
    private String urlQuery;
    private String query;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrlQuery() {
        return urlQuery;
    }

    public void setUrlQuery(String urlQuery) {
        this.urlQuery = urlQuery;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }
}
