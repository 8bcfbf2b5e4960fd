/*
 * Reads and edits the bean-definition XML that declares remote service proxies. In it, bean
 * elements whose class is one of three proxy creator classes hold a remoteServices property, and
 * that property holds a map of entry elements keyed by service name and valued by interface class
 * name. Each edit parses the given XML string and reaches the map through findProxyMap, building
 * missing levels when asked. It then changes one entry and serializes the whole document with the
 * project settings. The Module passed in only picks which creator class a newly created bean gets.
 */
package com.telsaria.studio.backend.remoting;

import com.telsaria.studio.backend.platform.PlatformVersions;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.PortalServiceTarget;
import com.telsaria.studio.common.model.WebServiceTarget;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ServiceDescriptor;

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

    Logger log = LoggerFactory.getLogger(getClass());

    private static final String WEB_PROXY_CREATOR = "com.telsaria.cuba.web.sys.remoting.WebRemoteProxyBeanCreator";
    private static final String PORTAL_PROXY_CREATOR = "com.telsaria.cuba.portal.sys.remoting.PortalRemoteProxyBeanCreator";
    private static final String CORE_PROXY_CREATOR = "com.telsaria.cuba.core.sys.remoting.RemoteProxyBeanCreator";

    /**
     * Supplies the serialization settings for XmlUtils.toXml and the base projects group that
     * decides how the server selector property of a new creator bean is written.
     */
    private Project config;

    public RemoteProxyXmlEditor(Project config) {
        this.config = config;
    }

    /**
     * Merges the entries of every creator bean, not just the first, into one map. A key repeated
     * across beans keeps the value from the last bean in document order. Beans without a
     * remoteServices property or without its map are skipped.
     */
    public Map<String, String> parseProxyMap(String xml) {
        Document document = XmlUtils.parse(xml);
        Element root = document.getDocumentElement();

        Map<String, String> map = new HashMap<>();

        List<Element> creatorBeans = findProxyCreatorBeans(root);
        for (Element bean : creatorBeans) {
            Element remoteServices = findRemoteServicesProperty(bean);
            if (remoteServices == null)
                continue;

            Element remoteServicesMap = DomUtil.getChild(remoteServices, "map");
            if (remoteServicesMap == null)
                continue;

            // Takes every child element of the map, whatever its tag, and a missing key or value
            // attribute reads as an empty string under DOM getAttribute.
            List<Element> entries = DomUtil.getChildren(remoteServicesMap);
            for (Element entry : entries) {
                String key = entry.getAttribute("key");
                String value = entry.getAttribute("value");

                map.put(key, value);
            }
        }

        return map;
    }

    /**
     * Removal is by plain service name only, so an entry stored under a name expression by
     * updateService is not matched here.
     */
    public String removeService(ServiceDescriptor descriptor, Module target, String xml) {
        return removeEntry(descriptor.getName(), target, xml);
    }

    /**
     * Runs findProxyMap with create false, so a missing bean, property or map means nothing to
     * remove. In that case, and when the key is absent, the input string is returned as is rather
     * than reserialized, which keeps its formatting.
     */
    public String removeEntry(String entryName, Module target, String xml) {
        Document document = XmlUtils.parse(xml);
        Element root = document.getDocumentElement();

        // The map belongs to the first creator bean in the document, whatever its class; the
        // target's creator class does not narrow the search.
        Element remoteServicesMap = findProxyMap(root, getProxyCreatorClass(target), false);
        if (remoteServicesMap == null) {
            return xml;
        }

        Element entryElement = findChildByAttribute(remoteServicesMap, "entry", "key", entryName);
        if (entryElement != null) {
            remoteServicesMap.removeChild(entryElement);
            return XmlUtils.toXml(document, config);
        }

        return xml;
    }

    /**
     * With create true, findProxyMap builds any missing bean, property or map and so never returns
     * null here. An existing entry with the same key keeps its place and only gets a new value.
     * The key is always the plain name, never the name expression.
     */
    public String addService(ServiceDescriptor descriptor, Module target, String xml) {
        Document document = XmlUtils.parse(xml);
        Element root = document.getDocumentElement();

        Element remoteServicesMap = findProxyMap(root, getProxyCreatorClass(target), true);
        Element serviceElement = findChildByAttribute(remoteServicesMap, "entry", "key", descriptor.getName());
        if (serviceElement != null) {
            log.warn("Proxy for remote service {} already exists. It's going to be rewritten.", descriptor.getName());
            serviceElement.setAttribute("value", descriptor.getInterfaceClassName().getFullName());
        } else {
            serviceElement = DomUtil.appendChild(remoteServicesMap, "entry");
            serviceElement.setAttribute("key", descriptor.getName());
            serviceElement.setAttribute("value", descriptor.getInterfaceClassName().getFullName());
        }

        return XmlUtils.toXml(document, config);
    }

    /**
     * Looks for the entry under the old name, then under the new name, and appends a fresh entry
     * only if neither exists, so one call covers rename, overwrite and insert. The key written is
     * the name expression when set, otherwise the name. For example, an expression
     * "#{T(com.example.OrderService).NAME}" becomes the key itself, and parseProxyMap later
     * returns it unresolved.
     */
    public String updateService(String oldServiceName, ServiceDescriptor descriptor, Module target, String xml) {
        Document document = XmlUtils.parse(xml);
        Element root = document.getDocumentElement();

        Element remoteServicesMap = findProxyMap(root, getProxyCreatorClass(target), true);
        Element serviceElement = findChildByAttribute(remoteServicesMap, "entry", "key", oldServiceName);
        if (serviceElement == null) {
            serviceElement = findChildByAttribute(remoteServicesMap, "entry", "key", descriptor.getName());
            if (serviceElement == null)
                serviceElement = DomUtil.appendChild(remoteServicesMap, "entry");
        }

        serviceElement.setAttribute("key", descriptor.getNameExpression() != null ?
                descriptor.getNameExpression() : descriptor.getName());
        serviceElement.setAttribute("value", descriptor.getInterfaceClassName().getFullName());

        return XmlUtils.toXml(document, config);
    }

    /**
     * Any module that is neither a web nor a portal target, including null, maps to the core
     * creator, since instanceof is false for null.
     */
    public String getProxyCreatorClass(Module target) {
        String proxyCreatorClass;

        if (target instanceof WebServiceTarget) {
            proxyCreatorClass = WEB_PROXY_CREATOR;
        } else if (target instanceof PortalServiceTarget) {
            proxyCreatorClass = PORTAL_PROXY_CREATOR;
        } else {
            proxyCreatorClass = CORE_PROXY_CREATOR;
        }

        return proxyCreatorClass;
    }

    private Element findProxyMap(Element root, String proxyCreatorClass, boolean create) {
        List<Element> creatorBeans = findProxyCreatorBeans(root);
        Element creatorBean;
        // When several creator beans exist, the first in document order wins even if its class
        // differs from proxyCreatorClass. The warning reads the id attribute, which beans built by
        // createProxyCreatorBean do not have.
        if (!creatorBeans.isEmpty()) {
            creatorBean = creatorBeans.get(0);
            if (creatorBeans.size() > 1) {
                log.warn("Several proxy creator beans found. Service would be written inside {} bean",
                        creatorBean.getAttribute("id"));
            }
        } else {
            if (create) {
                creatorBean = createProxyCreatorBean(root, proxyCreatorClass);
            } else {
                return null;
            }
        }

        // For each level, create false returns null at the first missing level and create true
        // appends it. After a new bean is created its property and empty map already exist, so
        // these lookups simply find them.
        Element remoteServices = findRemoteServicesProperty(creatorBean);
        if (remoteServices == null) {
            if (create) {
                remoteServices = createRemoteServicesProperty(creatorBean);
            } else {
                return null;
            }
        }

        Element remoteServicesMap = DomUtil.getChild(remoteServices, "map");
        if (remoteServicesMap == null) {
            if (create) {
                remoteServicesMap = DomUtil.appendChild(remoteServices, "map");
            } else {
                return null;
            }
        }

        return remoteServicesMap;
    }

    /**
     * Only direct children of the root whose class attribute exactly equals one of the three
     * creator names are matched; nested beans are not searched.
     */
    private List<Element> findProxyCreatorBeans(Element root) {
        List<Element> beans = DomUtil.getChildren(root, "bean");

        List<Element> creatorBeans = new ArrayList<>();
        for (Element bean : beans) {
            String beanClass = bean.getAttribute("class");
            if (CORE_PROXY_CREATOR.equals(beanClass) ||
                    WEB_PROXY_CREATOR.equals(beanClass) ||
                    PORTAL_PROXY_CREATOR.equals(beanClass)) {
                creatorBeans.add(bean);
            }
        }
        return creatorBeans;
    }

    /**
     * Appends the bean at the end of the root with no id. The server selector property goes first
     * and the remoteServices property, with an empty map, follows.
     */
    private Element createProxyCreatorBean(Element root, String proxyCreatorClass) {
        Element creatorBean;
        creatorBean = DomUtil.appendChild(root, "bean");
        creatorBean.setAttribute("class", proxyCreatorClass);
        createServerSelectorProperty(creatorBean);
        createRemoteServicesProperty(creatorBean);
        return creatorBean;
    }

    private Element createRemoteServicesProperty(Element creatorBean) {
        Element remoteServices;
        remoteServices = DomUtil.appendChild(creatorBean, "property");
        remoteServices.setAttribute("name", "remoteServices");
        DomUtil.appendChild(remoteServices, "map");
        return remoteServices;
    }

    /**
     * The property name and bean reference both follow PlatformVersions.usesServerSelector for the
     * project's base group. A true result writes the serverSelector pair, a false one the
     * clusterInvocationSupport pair.
     */
    private Element createServerSelectorProperty(Element creatorBean) {
        Element serverSelector;
        serverSelector = DomUtil.appendChild(creatorBean, "property");
        boolean isMajorVersion = PlatformVersions.usesServerSelector(config.getBaseProjectsGroup());
        serverSelector.setAttribute("name", isMajorVersion ? "serverSelector" : "clusterInvocationSupport");
        serverSelector.setAttribute("ref", isMajorVersion ? "cuba_ServerSelector" : "cuba_clusterInvocationSupport");
        return serverSelector;
    }

    private Element findRemoteServicesProperty(Element creatorBean) {
        return findChildByAttribute(creatorBean, "property", "name", "remoteServices");
    }

    /**
     * Returns the first child with the given tag whose attribute equals attrValue, or null.
     * attrValue must not be null, and a child lacking the attribute compares as an empty string.
     */
    private Element findChildByAttribute(Element parent, String elementTag, String attrName, String attrValue) {
        List<Element> propertyElements = DomUtil.getChildren(parent, elementTag);
        for (Element propertyElement : propertyElements) {
            String name = propertyElement.getAttribute(attrName);
            if (attrValue.equals(name)) {
                return propertyElement;
            }
        }
        return null;
    }
}
