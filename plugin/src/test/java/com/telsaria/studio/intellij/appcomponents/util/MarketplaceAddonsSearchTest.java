package com.telsaria.studio.intellij.appcomponents.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telsaria.studio.intellij.appcomponents.descriptor.AbstractAppComponentDescriptor;
import com.telsaria.studio.intellij.appcomponents.descriptor.MarketplaceAppComponentDescriptor;
import com.telsaria.studio.intellij.appcomponents.descriptor.MarketplaceCategoryDescriptor;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/**
 * The add-ons dialog's marketplace search (what its groups, "Show All" links and search field ask): the
 * attributes of a query (a quoted tag, the free and commercial categories, a category of the marketplace
 * view by its add-on ids) narrow the add-ons, and its words must all be in an add-on's name or description.
 */
@Tag("ide")
class MarketplaceAddonsSearchTest {

    private static MarketplaceAppComponentDescriptor addon(String id, String name, boolean commercial, String... tags) {
        MarketplaceAppComponentDescriptor addon = new MarketplaceAppComponentDescriptor();
        addon.setId(id);
        addon.setName(name);
        addon.setDescription(name + " for web applications");
        addon.setCommercial(commercial);
        addon.setTags(List.of(tags));
        return addon;
    }

    private static List<String> search(String query) {
        MarketplaceCategoryDescriptor featured = new MarketplaceCategoryDescriptor();
        featured.setName("Featured");
        featured.setAddons(Set.of("charts"));
        List<MarketplaceAppComponentDescriptor> addons = List.of(
                addon("charts", "Charts", false, "data view"),
                addon("reports", "Reports", true, "data view", "export"),
                addon("maps", "Maps", true, "geo"));
        return new MarketplaceAddonsSearch(addons, List.of(featured)).processQuery(query).stream()
                .map(AbstractAppComponentDescriptor::getId)
                .collect(Collectors.toList());
    }

    @Test
    void narrowsByAttributesAndWords() {
        assertEquals(List.of("charts", "reports"), search("tag:\"data view\" sortBy:name"));
        assertEquals(List.of("maps", "reports"), search("category:commercial sortBy:name"));
        assertEquals(List.of("charts"), search("category:free"));
        assertEquals(List.of("charts"), search("category:featured"));
        assertEquals(List.of("reports"), search("category:commercial web reports"));
        assertEquals(List.of(), search("tag:geo charts"));
    }

    @Test
    void keepsEveryAddonForASortWithoutComparator() {
        assertEquals(List.of("charts", "maps", "reports"),
                search("sortBy:rating").stream().sorted().collect(Collectors.toList()));
    }
}
