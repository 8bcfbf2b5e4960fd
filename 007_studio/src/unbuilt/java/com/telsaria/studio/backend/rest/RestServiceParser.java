/*
 * Fills a RestService from one service element: first its name, then one method per named method
 * element and one param per named param element.
 */
package com.telsaria.studio.backend.rest;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.RestService;
import com.telsaria.studio.common.model.RestServiceMethod;
import com.telsaria.studio.common.model.RestServiceMethodParam;

import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

public class RestServiceParser {

    public void parseService(RestService service, Element srvElem) {
        String name = srvElem.getAttribute("name");

        // A blank service name returns at once, leaving the service's name and methods untouched.
        if (StringUtils.isBlank(name))
            return;

        service.setName(name);
        // Old methods are dropped so that reparsing an existing service rebuilds them.
        service.getMethods().clear();

        List<Element> methodElements = DomUtil.getChildren(srvElem, "method");
        for (Element methodElement : methodElements) {
            String methodName = methodElement.getAttribute("name");

            if (StringUtils.isBlank(methodName))
                continue;

            RestServiceMethod method = new RestServiceMethod();
            method.setName(methodName);
            // The method joins the service before its params are read, and its params are then
            // filled in place.
            service.getMethods().add(method);

            List<Element> paramElements = DomUtil.getChildren(methodElement, "param");

            for (Element paramElement : paramElements) {
                String paramName = paramElement.getAttribute("name");

                if (StringUtils.isBlank(paramName))
                    continue;

                RestServiceMethodParam param = new RestServiceMethodParam();
                param.setName(paramName);
                // An absent or empty type attribute becomes null, since the DOM returns an empty
                // string for a missing attribute.
                param.setType(Strings.emptyToNull(paramElement.getAttribute("type")));

                method.getParams().add(param);
            }
        }
    }
}
