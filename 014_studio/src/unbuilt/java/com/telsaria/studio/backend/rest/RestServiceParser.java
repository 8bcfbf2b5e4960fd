/*
 * Copies one service XML element into a RestService, replacing its method list with one entry per
 * named method, each holding its named params.
 */
package com.telsaria.studio.backend.rest;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.RestService;
import com.telsaria.studio.common.model.RestServiceMethod;
import com.telsaria.studio.common.model.RestServiceParam;

import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

public class RestServiceParser {

    public void parse(RestService service, Element serviceElem) {
        String serviceName = serviceElem.getAttribute("name");
        // A blank service name returns before anything is written, so the object keeps whatever
        // name and methods it already had.
        if (StringUtils.isBlank(serviceName))
            return;

        service.setName(serviceName);

        // Clearing first lets the loader re-parse an existing service without duplicating its
        // methods.
        service.getMethods().clear();
        List<Element> methodElements = DomUtil.getChildren(serviceElem, "method");
        for (Element methodElem : methodElements) {
            String methodName = methodElem.getAttribute("name");
            // An unnamed method is skipped together with all its params; unnamed params are
            // skipped the same way below.
            if (StringUtils.isBlank(methodName))
                continue;
            RestServiceMethod method = new RestServiceMethod();
            method.setName(methodName);
            service.getMethods().add(method);

            List<Element> paramElements = DomUtil.getChildren(methodElem, "param");
            for (Element paramElem : paramElements) {
                String paramName = paramElem.getAttribute("name");
                if (StringUtils.isBlank(paramName))
                    continue;
                RestServiceParam param = new RestServiceParam();
                param.setName(paramName);
                // A missing or empty type attribute becomes null rather than an empty string.
                param.setType(Strings.emptyToNull(paramElem.getAttribute("type")));
                method.getParams().add(param);
            }
        }
    }
}
