/*
 * Translates between a service's REST XML and its model: applyRestMethods reads method and param
 * elements and marks the matching declared methods as callable over REST, while writeRestXml turns
 * the REST-enabled methods back into a service document stored on the service. Before writing,
 * markParamTypeSaving sets a flag on each parameter that decides whether its type attribute is
 * written, so that overloaded methods can be told apart. A service with no REST methods gets null
 * XML.
 */
package com.telsaria.studio.backend.rest;

import com.google.common.base.Strings;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.model.RestMethodParam;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ServiceDef;
import com.telsaria.studio.common.model.RestMethod;

import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

public class RestServiceXml {

    /**
     * Passed to StudioXml.print when the document is printed; not otherwise read here.
     */
    private Project project;

    public RestServiceXml(Project project) {
        this.project = project;
    }

    public void applyRestMethods(ServiceDef service, Element serviceEl) {
        List<Element> methodElements = DomUtil.getChildren(serviceEl, "method");
        for (Element methodEl : methodElements) {
            String name = methodEl.getAttribute("name");
            // getAttribute returns an empty string for a missing attribute, so isBlank skips both
            // absent and whitespace-only names.
            if (StringUtils.isBlank(name))
                continue;
            RestMethod method = new RestMethod();
            method.setName(name);
            List<Element> paramEls = DomUtil.getChildren(methodEl, "param");
            for (Element paramEl : paramEls) {
                String paramName = paramEl.getAttribute("name");
                if (StringUtils.isBlank(paramName))
                    continue;
                RestMethodParam param = new RestMethodParam();
                param.setName(paramName);
                String type = paramEl.getAttribute("type");
                // An absent type attribute comes back as an empty string and is stored as null.
                param.setType(Strings.emptyToNull(type));
                method.getParams().add(param);
            }
            // The parsed method serves only as a lookup key: indexOf finds the declared method
            // through RestMethod's equals. Only the first equal method is flagged, and a method
            // with no match is ignored without error.
            int index = service.getMethods().indexOf(method);
            if (index != -1) {
                RestMethod declaredMethod = service.getMethods().get(index);
                declaredMethod.setRestInvocationAllowed(true);
            }
        }
    }

    public void writeRestXml(ServiceDef service) {
        if (service.hasRestMethods()) {
            // Must run before the loop below, because it sets the isSaveType flags that decide
            // which params get a type attribute.
            markParamTypeSaving(service);
            Element serviceEl = DomUtil.newDocument("service");
            StudioXml.setAttribute(serviceEl, "name", service.getName());
            service.getRestMethods().forEach(
                    method -> {
                        Element methodEl = DomUtil.appendChild(serviceEl, "method");
                        StudioXml.setAttribute(methodEl, "name", method.getName());
                        for (RestMethodParam methodParam : method.getParams()) {
                            Element paramEl = DomUtil.appendChild(methodEl, "param");
                            StudioXml.setAttribute(paramEl, "name", methodParam.getName());
                            if (methodParam.isSaveType()) {
                                StudioXml.setAttribute(paramEl, "type", methodParam.getType());
                            }
                        }
                    }
            );
            service.setXml(StudioXml.print(serviceEl, project));
        } else {
            // Clearing the XML records that the service has no REST part.
            service.setXml(null);
        }
    }

    /**
     * A method's params keep their types when another method has the same name and the same param
     * count: find(a) beside find(b) gives both methods typed params, while find(a) beside find(a,
     * b) gives neither. The check runs over all methods, not only the REST ones.
     */
    private void markParamTypeSaving(ServiceDef service) {
        service.getMethods().forEach(method -> {
            boolean saveType = service.getMethods().stream().anyMatch(m ->
                    m != method && ObjectUtils.equals(m.getName(), method.getName()) && m.getParams().size() == method.getParams().size()
            );
            method.getParams().forEach(param -> param.setSaveType(saveType));
        });
    }
}
