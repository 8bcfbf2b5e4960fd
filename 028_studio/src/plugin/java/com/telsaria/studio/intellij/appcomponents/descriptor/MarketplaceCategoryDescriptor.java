package com.telsaria.studio.intellij.appcomponents.descriptor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Set;

/**
 * A marketplace category of MarketplaceViewDescriptor's categoryDescriptors, read from the
 * marketplace view JSON: the ids of the add-ons that a "category:" search by its name finds
 * (MarketplaceAddonsSearch). Unknown JSON properties are skipped instead of failing
 * deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MarketplaceCategoryDescriptor {

    private String name;
    private Set<String> addons;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Set<String> getAddons() {
        return addons;
    }

    public void setAddons(Set<String> addons) {
        this.addons = addons;
    }
}
