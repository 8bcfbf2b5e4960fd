/*
 * Converts between a RestService and its XML form. Reading walks the method elements and marks
 * each service method equal to a listed one as allowed for REST invocation. Writing emits a
 * service element with the REST methods and their parameters, adding parameter types only where an
 * overload needs them.
 */
package com.telsaria.studio.backend.rest;

import com.google.common.base.Strings;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.RestMethod;
import com.telsaria.studio.common.model.RestParam;
import com.telsaria.studio.common.model.RestService;

import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

public class RestServiceXml {

    private Project project;

    public RestServiceXml(Project project) {
        this.project = project;
    }

    /**
     * Method and parameter elements with blank names are skipped, and an empty type becomes null.
     * The built method serves only as a lookup key: indexOf finds the match, so it relies on
     * RestMethod equality, and a listed method the service lacks is ignored.
     */
    public void readRestMethods(RestService restService, Element restServiceElement) {
        List<Element> methodElements = DomUtil.getChildren(restServiceElement, "method");
        for (Element methodElement : methodElements) {
            String methodName = methodElement.getAttribute("name");
            if (StringUtils.isBlank(methodName)) {
                continue;
            }
            RestMethod method = new RestMethod();
            method.setName(methodName);
            List<Element> paramElements = DomUtil.getChildren(methodElement, "param");
            for (Element paramElement : paramElements) {
                String paramName = paramElement.getAttribute("name");
                if (StringUtils.isBlank(paramName)) {
                    continue;
                }
                RestParam param = new RestParam();
                param.setName(paramName);
                String paramType = Strings.emptyToNull(paramElement.getAttribute("type"));
                param.setType(paramType);
                method.getParams().add(param);
            }
            int idx = restService.getMethods().indexOf(method);
            if (idx != -1) {
                RestMethod targetMethod = restService.getMethods().get(idx);
                targetMethod.setRestInvocationAllowed(true);
            }
        }
    }

    /**
     * A service with REST disabled gets null XML. Otherwise the overload flags are refreshed
     * first, because they decide which parameters get a type attribute.
     */
    public void writeRestXml(RestService restService) {
        if (!restService.isRestEnabled()) {
            restService.setXml(null);
            return;
        }
        markOverloadedParams(restService);
        Element root = DomUtil.newDocument("service");
        XmlUtils.setAttribute(root, "name", restService.getName());
        // Only REST methods are written, each as a method element holding one param element per
        // parameter.
        restService.getRestMethods().forEach(m -> {
            Element methodElement = DomUtil.appendChild(root, "method");
            XmlUtils.setAttribute(methodElement, "name", m.getName());
            for (RestParam param : m.getParams()) {
                Element paramElement = DomUtil.appendChild(methodElement, "param");
                XmlUtils.setAttribute(paramElement, "name", param.getName());
                if (param.isSaveType()) {
                    XmlUtils.setAttribute(paramElement, "type", param.getType());
                }
            }
        });
        restService.setXml(XmlUtils.toXml(root, project));
    }

    // Parameter types are written only for methods overloaded with the same parameter count
    private void markOverloadedParams(RestService restService) {
        // All service methods are compared, not just the REST ones, and a method never matches
        // itself. For example, find(String) and find(Long) both get saveType true, while
        // find(String) and find(String, int) both get false.
        restService.getMethods().forEach(m -> {
            boolean matched = restService.getMethods().stream()
                    .anyMatch(other -> other != m
                            && ObjectUtils.equals(other.getName(), m.getName())
                            && other.getParams().size() == m.getParams().size());
            m.getParams().forEach(p -> p.setSaveType(matched));
        });
    }
}
