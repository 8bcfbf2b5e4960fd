/*
 * Groups the marketplace's category and group descriptors into one object that Jackson can bind
 * from JSON. Unknown fields are ignored. EMPTY offers a ready value with no entries.
 */
package com.telsaria.studio.intellij.appcomponents.descriptor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Collections;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MarketplaceViewDescriptor {

    /**
     * Both lists come from Collections.emptyList, so they are immutable and adding to them throws
     * UnsupportedOperationException.
     */
    public static final MarketplaceViewDescriptor EMPTY =
            new MarketplaceViewDescriptor(Collections.emptyList(), Collections.emptyList());

    private List<MarketplaceCategoryDescriptor> categoryDescriptors;
    private List<MarketplaceGroupDescriptor> groupDescriptors;

    /**
     * Jackson binding builds through this constructor and then the setters, so a field missing
     * from the JSON stays null rather than empty like in EMPTY.
     */
    public MarketplaceViewDescriptor() {
    }

    public MarketplaceViewDescriptor(List<MarketplaceCategoryDescriptor> categoryDescriptors,
                                     List<MarketplaceGroupDescriptor> groupDescriptors) {
        this.categoryDescriptors = categoryDescriptors;
        this.groupDescriptors = groupDescriptors;
    }

    public List<MarketplaceCategoryDescriptor> getCategoryDescriptors() {
        return categoryDescriptors;
    }

    public void setCategoryDescriptors(List<MarketplaceCategoryDescriptor> categoryDescriptors) {
        this.categoryDescriptors = categoryDescriptors;
    }

    public List<MarketplaceGroupDescriptor> getGroupDescriptors() {
        return groupDescriptors;
    }

    public void setGroupDescriptors(List<MarketplaceGroupDescriptor> groupDescriptors) {
        this.groupDescriptors = groupDescriptors;
    }
}
