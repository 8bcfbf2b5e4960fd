/*
 * Model view of one REST service element. Its method list is built by the project's
 * RestServiceParser and cached on the service's XML tag. The cache depends on the containing file,
 * so any edit to that file causes the list to be recomputed.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.dom.restservice.RestServiceElement;
import com.telsaria.studio.backend.rest.RestServiceParser;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.CachedValueProvider.Result;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.xml.XmlFile;

import java.util.List;

public class RestService {

    public static final String NAME = "name";
    public static final String METHODS = "methods";

    private RestServiceElement element;

    public RestService(RestServiceElement element) {
        this.element = element;
    }

    public String getName() {
        return MetadataUtil.ra(() -> element.getServiceName().getValue());
    }

    public List<RestMethod> getMethods() {
        PsiFile file = element.getXmlTag().getContainingFile();
        RestServiceParser restServiceParser = RestServiceParser.getInstance(file.getProject());
        // The provider captures this wrapper. A list cached through one wrapper is therefore
        // returned to any other wrapper over the same tag until the file changes.
        return CachedValuesManager.getCachedValue(element.getXmlTag(), () ->
                Result.create(restServiceParser.parseRestMethods(this), file));
    }

    public boolean hasRestMethods() {
        return !getMethods().isEmpty();
    }

    public RestServiceElement getElement() {
        return element;
    }

    public RestServiceConfig getConfig() {
        // Casts the containing file to XmlFile and builds a new config wrapper on each call.
        XmlFile xml = (XmlFile) element.getXmlTag().getContainingFile();
        return new RestServiceConfig(xml);
    }

    @Override
    public String toString() {
        return getName();
    }
}
