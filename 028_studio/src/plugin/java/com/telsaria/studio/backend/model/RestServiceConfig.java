/*
 * Reads a REST services XML document through the DOM model and exposes its services as RestService
 * wrappers. getRestServices caches the wrapped list on the file itself and recomputes it whenever
 * that file changes.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.dom.restservice.RestServicesElement;
import com.intellij.psi.util.CachedValueProvider.Result;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.xml.XmlFile;
import com.intellij.util.xml.DomFileElement;
import com.intellij.util.xml.DomManager;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;

public class RestServiceConfig extends CubaConfigImpl {

    public RestServiceConfig(XmlFile document) {
        super(document);
    }

    @Nullable
    public RestServicesElement getServicesElement() {
        DomFileElement<RestServicesElement> fileElement =
                DomManager.getDomManager(getDocument().getProject()).getFileElement(getDocument(), RestServicesElement.class);
        // The DOM file element is null when the document does not map to RestServicesElement. In
        // that case there is no root to return.
        if (fileElement != null) {
            return fileElement.getRootElement();
        }
        return null;
    }

    public List<RestService> getRestServices() {
        XmlFile file = getDocument();
        // A missing services root turns into an empty list rather than null, so callers can
        // iterate without checking.
        return CachedValuesManager.getCachedValue(file, () ->
            Result.create(StreamEx.of(
                    Optional.ofNullable(getServicesElement())
                            .map(RestServicesElement::getServices)
                            .orElse(Collections.emptyList())
                    )
                        .map(RestService::new)
                            .toList(),
                file
        ));
    }
}
