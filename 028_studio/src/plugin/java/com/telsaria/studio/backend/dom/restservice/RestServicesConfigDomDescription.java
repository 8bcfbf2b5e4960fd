/*
 * Registers XML files whose root tag is services with the DOM framework, binding that root to
 * RestServicesElement.
 */
package com.telsaria.studio.backend.dom.restservice;

import com.intellij.util.xml.DomFileDescription;

public class RestServicesConfigDomDescription extends DomFileDescription<RestServicesElement> {
    public RestServicesConfigDomDescription() {
        super(RestServicesElement.class, "services");
    }
}
