/*
 * Translates between a RestService model and its service XML element. checkRestInvocationAllowed
 * reads an element and marks the model's matching methods as REST-invocable; attributesToXml
 * builds a fresh service element from the model's REST methods, calling handleParamsTypeSaving
 * first so that parameter types are written only where needed to tell overloads apart.
 */
package com.telsaria.studio.backend.rest;

import com.google.common.base.Strings;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.RestMethod;
import com.telsaria.studio.common.model.RestMethodParam;
import com.telsaria.studio.common.model.RestService;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

public class RestServiceXmlParser {

    private Project project;

    public RestServiceXmlParser(Project project) {
        this.project = project;
    }

    /**
     * Each method element with a non-blank name becomes a RestMethod, with unnamed params skipped
     * and empty types stored as null, and is looked up in the model with indexOf, so matching
     * depends on RestMethod equality. Matches are only ever set to allowed here; elements without
     * a match are ignored, and denial is left to the caller.
     */
    public void checkRestInvocationAllowed(RestService restService, Element serviceElem) {
        for (Element methodElem : DomUtil.getChildren(serviceElem, "method")) {
            String methodName = methodElem.getAttribute("name");
            if (StringUtils.isBlank(methodName))
                continue;
            String anonymousAllowed = methodElem.getAttribute("anonymousAllowed");
            RestMethod allowedMethod = new RestMethod();
            allowedMethod.setName(methodName);
            // Boolean.parseBoolean is true only for a case-insensitive "true", so a missing
            // attribute means false.
            allowedMethod.setAnonymousAllowed(Boolean.parseBoolean(anonymousAllowed));

            for (Element paramElem : DomUtil.getChildren(methodElem, "param")) {
                String paramName = paramElem.getAttribute("name");
                if (StringUtils.isBlank(paramName))
                    continue;
                RestMethodParam param = new RestMethodParam();
                param.setName(paramName);
                param.setType(Strings.emptyToNull(paramElem.getAttribute("type")));
                allowedMethod.getParams().add(param);
            }

            int idx = restService.getMethods().indexOf(allowedMethod);
            if (idx != -1) {
                RestMethod restMethod = restService.getMethods().get(idx);
                restMethod.setRestInvocationAllowed(true);
                restMethod.setAnonymousAllowed(allowedMethod.isAnonymousAllowed());
            }
        }
    }

    public void attributesToXml(RestService restService) {
        // With no REST methods the XML becomes null, which the loader treats as removing the
        // service element.
        if (!restService.hasRestMethods()) {
            restService.setXml(null);
            return;
        }

        handleParamsTypeSaving(restService);

        // Built from scratch each time, so anything in the previous XML that is not in the model
        // is not kept.
        Element rootEl = DomUtil.newDocument("service");
        StudioXml.setAttribute(rootEl, "name", restService.getName());
        restService.getRestMethods().forEach(
                restMethod -> {
                    Element methodEl = DomUtil.appendChild(rootEl, "method");
                    StudioXml.setAttribute(methodEl, "name", restMethod.getName());
                    StudioXml.setAttribute(methodEl, "anonymousAllowed", restMethod.isAnonymousAllowed() ? "true" : null);
                    for (RestMethodParam methodParam : restMethod.getParams()) {
                        Element paramEl = DomUtil.appendChild(methodEl, "param");
                        StudioXml.setAttribute(paramEl, "name", methodParam.getName());
                        if (methodParam.isSaveType()) {
                            StudioXml.setAttribute(paramEl, "type", methodParam.getType());
                        }
                    }
                }
        );

        restService.setXml(StudioXml.print(rootEl, project));
    }

    // Parameter types are written only for overloaded methods (same name and parameter count)
    private void handleParamsTypeSaving(RestService restService) {
        // Overloads are counted across all methods, not only REST ones. Example: foo(a) and foo(b)
        // both get typed params, while foo(a) and foo(a, b) do not, since their counts differ.
        restService.getMethods().forEach(method -> {
            boolean overloadedMethod = restService.getMethods().stream()
                    .anyMatch(m -> m != method && ObjectUtils.equals(m.getName(), method.getName()) && (m.getParams().size() == method.getParams().size()));
            method.getParams().forEach(methodParam -> methodParam.setSaveType(overloadedMethod));
        });
    }
}
