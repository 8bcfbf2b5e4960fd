package com.telsaria.studio.intellij.appcomponents.descriptor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A marketplace category of MarketplaceViewDescriptor's categoryDescriptors, read from the
 * marketplace view JSON. Its name and addons are read by MarketplaceAddonsSearch, which is kept out
 * of the build; unknown JSON properties are skipped instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MarketplaceCategoryDescriptor {
}
