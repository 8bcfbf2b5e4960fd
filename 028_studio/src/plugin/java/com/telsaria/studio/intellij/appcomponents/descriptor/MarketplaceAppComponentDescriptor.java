/*
 * Marketplace variant of the base descriptor with a commercial flag. Jackson skips JSON fields
 * this class has no property for, instead of failing.
 */
package com.telsaria.studio.intellij.appcomponents.descriptor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MarketplaceAppComponentDescriptor extends AbstractAppComponentDescriptor {

    private boolean commercial;

    public boolean isCommercial() {
        return commercial;
    }

    public void setCommercial(boolean commercial) {
        this.commercial = commercial;
    }
}
