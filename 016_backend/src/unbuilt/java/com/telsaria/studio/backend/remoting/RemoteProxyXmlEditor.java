/*
 * Edits a beans XML document held as a string by finding a remote-services map inside a proxy
 * creator bean and changing its entry elements. Each public method parses the source, works on the
 * DOM, and writes it back through XmlUtils with the project context. Reading merges entries from
 * every recognized creator bean. Writes always go to the first creator bean found, and add and
 * update create the bean, its remoteServices property and the map when they are absent. Removal
 * creates nothing and hands back the unchanged source string when nothing matches.
 */
package com.telsaria.studio.backend.remoting;

import com.telsaria.studio.backend.project.ProjectUtils;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.PortalModule;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ServiceDescriptor;
import com.telsaria.studio.common.model.WebModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.practicalxml.DomUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RemoteProxyXmlEditor {
    Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * A bean counts as a proxy creator only when its class attribute equals one of these three
     * names exactly; the module type picks which one a newly created bean gets.
     */
    private static final String WEB_PROXY_CREATOR = "com.telsaria.cuba.web.sys.remoting.WebRemoteProxyBeanCreator";
    private static final String PORTAL_PROXY_CREATOR = "com.telsaria.cuba.portal.sys.remoting.PortalRemoteProxyBeanCreator";
    private static final String PLAIN_PROXY_CREATOR = "com.telsaria.cuba.core.sys.remoting.RemoteProxyBeanCreator";

    /**
     * Passed to XmlUtils.write on every change, and consulted for its base projects group when a
     * new bean's server selector property is built.
     */
    private Project projectContext;

    public RemoteProxyXmlEditor(Project projectContext) {
        this.projectContext = projectContext;
    }

    /**
     * Only direct bean children of the root are scanned, and beans lacking the remoteServices
     * property or its map are skipped. Because all beans feed one HashMap, a key repeated in a
     * later bean or entry overwrites the earlier value. A missing key or value attribute is read
     * as an empty string, as DOM getAttribute returns for absent attributes.
     */
    public Map<String, String> parseRemoteServices(String source) {
        Document document = XmlUtils.parse(source);
        Element root = document.getDocumentElement();

        Map<String, String> remoteServicesMap = new HashMap<>();

        List<Element> proxyCreatorBeans = getProxyCreatorBeans(root);
        for (Element proxyCreatorBean : proxyCreatorBeans) {
            Element remoteServicesProperty = findRemoteServicesProperty(proxyCreatorBean);
            if (remoteServicesProperty == null) continue;

            Element map = DomUtil.getChild(remoteServicesProperty, "map");
            if (map == null) continue;

            List<Element> entries = DomUtil.getChildren(map);
            for (Element entry : entries) {
                remoteServicesMap.put(entry.getAttribute("key"), entry.getAttribute("value"));
            }
        }

        return remoteServicesMap;
    }

    /**
     * Entries are keyed by service name, so only the descriptor's name is used here.
     */
    public String removeService(ServiceDescriptor service, Module module, String source) {
        return removeServiceEntry(service.getName(), module, source);
    }

    /**
     * Passing false means nothing is created. The same source string comes back when the map or
     * the entry is missing, and only the first entry with this key is removed.
     */
    public String removeServiceEntry(String serviceName, Module module, String source) {
        Document document = XmlUtils.parse(source);
        Element root = document.getDocumentElement();

        Element remoteServicesMap = getProxyMapElement(root, getProxyCreatorClass(module), false);
        if (remoteServicesMap == null ) return source;

        Element serviceProxyEntry = findChildByAttribute(remoteServicesMap, "entry", "key", serviceName);
        if (serviceProxyEntry != null) {
            remoteServicesMap.removeChild(serviceProxyEntry);
            return XmlUtils.write(document, projectContext);
        } else {
            return source;
        }
    }

    /**
     * A key that already exists has its value overwritten with a logged warning, so repeated adds
     * never produce duplicate entries. For service "app_OrderService" with interface
     * com.example.OrderService, the entry gets key "app_OrderService" and value
     * "com.example.OrderService".
     */
    public String addService(ServiceDescriptor service, Module module, String source) {
        Document document = XmlUtils.parse(source);
        Element root = document.getDocumentElement();

        Element remoteServicesMap = getProxyMapElement(root, getProxyCreatorClass(module), true);

        Element existedServiceProxy = findChildByAttribute(remoteServicesMap, "entry", "key", service.getName());
        if (existedServiceProxy != null) {
            logger.warn("Proxy for remote service {} already exists. It's going to be rewritten.", service.getName());
            existedServiceProxy.setAttribute("value", service.getInterfaceClassName().getName());
        } else {
            Element serviceProxy = DomUtil.appendChild(remoteServicesMap, "entry");
            serviceProxy.setAttribute("key", service.getName());
            serviceProxy.setAttribute("value", service.getInterfaceClassName().getName());
        }

        return XmlUtils.write(document, projectContext);
    }

    /**
     * The entry is looked up first by the old name, then by the new name, and only when neither
     * exists is a new one appended; its key and value are then always set. Renaming "a_Old" to
     * "a_New" rewrites the a_Old entry in place, and if only a_New exists, that entry is updated
     * instead of being duplicated.
     */
    public String updateService(String oldName, ServiceDescriptor service, Module module, String source) {
        Document document = XmlUtils.parse(source);
        Element root = document.getDocumentElement();

        Element remoteServicesMap = getProxyMapElement(root, getProxyCreatorClass(module), true);

        Element serviceProxy = findChildByAttribute(remoteServicesMap, "entry", "key", oldName);
        if (serviceProxy == null) {
            serviceProxy = findChildByAttribute(remoteServicesMap, "entry", "key", service.getName());
            if (serviceProxy == null) {
                serviceProxy = DomUtil.appendChild(remoteServicesMap, "entry");
            }
        }
        serviceProxy.setAttribute("key", service.getName());
        serviceProxy.setAttribute("value", service.getInterfaceClassName().getName());

        return XmlUtils.write(document, projectContext);
    }

    /**
     * WebModule is tested before PortalModule; any other module type, including null, gets the
     * plain creator.
     */
    public String getProxyCreatorClass(Module module) {
        if (module instanceof WebModule) {
            return WEB_PROXY_CREATOR;
        } else if (module instanceof PortalModule) {
            return PORTAL_PROXY_CREATOR;
        } else {
            return PLAIN_PROXY_CREATOR;
        }
    }

    /**
     * The chain is walked bean, then property, then map. At each missing level it either creates
     * that level or returns null, depending on the flag. The first creator bean is used whatever
     * its class, so proxyCreatorBeanClass only matters when a bean has to be created.
     */
    private Element getProxyMapElement(Element beans, String proxyCreatorBeanClass, boolean createIfNotExists) {
        Element proxyCreatorBean;
        List<Element> proxyCreatorBeans = getProxyCreatorBeans(beans);

        if (!proxyCreatorBeans.isEmpty()) {
            proxyCreatorBean = proxyCreatorBeans.get(0);
            if (proxyCreatorBeans.size() > 1) {
                logger.warn("Several proxy creator beans found. Service would be written inside {} bean", proxyCreatorBean.getAttribute("id"));
            }
        } else {
            // A created bean already holds a remoteServices property with an empty map, so the
            // lookups below find them instead of adding second copies.
            if (createIfNotExists) proxyCreatorBean = createProxyCreatorBean(beans, proxyCreatorBeanClass);
            else return null;
        }

        Element remoteServicesProperty = findRemoteServicesProperty(proxyCreatorBean);
        if (remoteServicesProperty == null) {
            if (createIfNotExists) remoteServicesProperty = createRemoteServicesProperty(proxyCreatorBean);
            else return null;
        }

        Element remoteServicesMap = DomUtil.getChild(remoteServicesProperty, "map");
        if (remoteServicesMap == null) {
            if (createIfNotExists) remoteServicesMap = DomUtil.appendChild(remoteServicesProperty, "map");
            else return null;
        }

        return remoteServicesMap;
    }

    /**
     * Only direct bean children are checked, so creator beans nested deeper in the document are
     * not seen.
     */
    private List<Element> getProxyCreatorBeans(Element beans) {
        List<Element> beanElements = DomUtil.getChildren(beans, "bean");

        List<Element> result = new ArrayList<>();
        for (Element bean : beanElements) {
            String beanClass = bean.getAttribute("class");
            if (PORTAL_PROXY_CREATOR.equals(beanClass)
                    || WEB_PROXY_CREATOR.equals(beanClass)
                    || PLAIN_PROXY_CREATOR.equals(beanClass)) {
                result.add(bean);
            }
        }

        return result;
    }

    /**
     * The new bean is appended at the end of the given element without an id attribute. Its server
     * selector property is added before the remoteServices property.
     */
    private Element createProxyCreatorBean(Element beans, String proxyCreatorBeanClass) {
        Element proxyCreatorBean = DomUtil.appendChild(beans, "bean");
        proxyCreatorBean.setAttribute("class", proxyCreatorBeanClass);

        createServerSelectorProperty(proxyCreatorBean);
        createRemoteServicesProperty(proxyCreatorBean);

        return proxyCreatorBean;
    }

    private Element createRemoteServicesProperty(Element proxyCreatorBean) {
        Element remoteServicesProperty = DomUtil.appendChild(proxyCreatorBean, "property");
        remoteServicesProperty.setAttribute("name", "remoteServices");
        DomUtil.appendChild(remoteServicesProperty, "map");
        return remoteServicesProperty;
    }

    /**
     * Both the property name and the referenced bean depend on whether ProjectUtils reports the
     * base projects group as a CUBA project.
     */
    private Element createServerSelectorProperty(Element proxyCreatorBean) {
        Element serverSelectorProperty = DomUtil.appendChild(proxyCreatorBean, "property");
        boolean isCubaProject = ProjectUtils.isCubaProject(projectContext.getBaseProjectsGroup());
        serverSelectorProperty.setAttribute("name", isCubaProject ? "serverSelector" : "clusterInvocationSupport");
        serverSelectorProperty.setAttribute("ref", isCubaProject ? "cuba_ServerSelector" : "cuba_clusterInvocationSupport");
        return serverSelectorProperty;
    }

    private Element findRemoteServicesProperty(Element proxyCreatorBean) {
        return findChildByAttribute(proxyCreatorBean, "property", "name", "remoteServices");
    }

    /**
     * Matching is an exact string comparison and the first match wins; value must not be null,
     * since equals is called on it.
     */
    private Element findChildByAttribute(Element element, String tag, String attribute, String value) {
        List<Element> children = DomUtil.getChildren(element, tag);
        for (Element child : children) {
            if (value.equals(child.getAttribute(attribute))) {
                return child;
            }
        }
        return null;
    }

}
