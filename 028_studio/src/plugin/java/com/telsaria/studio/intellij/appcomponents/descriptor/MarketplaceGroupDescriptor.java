package com.telsaria.studio.intellij.appcomponents.descriptor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A marketplace group of MarketplaceViewDescriptor's groupDescriptors, read from the marketplace
 * view JSON. Its name and queries are read by the add-ons dialog (AppComponentsUiManager), which is
 * kept out of the build; unknown JSON properties are skipped instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MarketplaceGroupDescriptor {
}
