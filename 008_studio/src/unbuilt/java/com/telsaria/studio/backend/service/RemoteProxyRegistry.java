/*
 * Reads and edits a beans XML document in which remote-proxy creator beans carry a
 * "remoteServices" property whose map entries pair a service name (key) with an interface class
 * name (value). Each edit method parses the given XML string and gets the target map through
 * findProxyMap. It then changes one entry and serialises the document with XmlUtils.toXml using
 * the held Project. Only removeEntry can hand back the input string untouched, when there is
 * nothing to remove. parseProxyMap is read-only and merges entries from every creator bean it
 * finds.
 */
package com.telsaria.studio.backend.service;

import com.telsaria.studio.backend.baseprojects.BaseProjectUtils;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.model.AppModule;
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

public class RemoteProxyRegistry {

    Logger log = LoggerFactory.getLogger(this.getClass());

    /**
     * The three creator classes recognised in the XML; findCreatorBeans accepts a bean of any of
     * them, whatever the module being edited.
     */
    private static final String webRemoteProxyCreator = "com.telsaria.cuba.web.sys.remoting.WebRemoteProxyBeanCreator";
    private static final String portalRemoteProxyCreator = "com.telsaria.cuba.portal.sys.remoting.PortalRemoteProxyBeanCreator";
    private static final String remoteProxyCreator = "com.telsaria.cuba.core.sys.remoting.RemoteProxyBeanCreator";

    /**
     * Used both for serialising the edited document and for choosing the server-selector property
     * when a creator bean has to be created.
     */
    private Project context;

    public RemoteProxyRegistry(Project context) {

        this.context = context;
    }

    /**
     * Every child element of each map is read as an entry, so a key present in two creator beans
     * ends up with the value from the later bean in document order. Beans lacking the property or
     * map are skipped, and an empty document body yields an empty map.
     */
    public Map<String, String> parseProxyMap(String xml) {
        Document doc = XmlUtils.parseXml(xml);
        Element beansElement = doc.getDocumentElement();

        Map<String, String> proxyMap = new HashMap<>();
        List<Element> creatorBeans = findCreatorBeans(beansElement);

        for (Element bean : creatorBeans) {
            Element remoteServices = findRemoteServices(bean);
            if (remoteServices == null) continue;

            Element map = DomUtil.getChild(remoteServices, "map");
            if (map == null) continue;

            for (Element entry : DomUtil.getChildren(map)) {
                proxyMap.put(entry.getAttribute("key"), entry.getAttribute("value"));
            }
        }

        return proxyMap;
    }

    public String removeService(ServiceDescriptor service, AppModule module, String xml) {
        return removeEntry(service.getName(), module, xml);
    }

    /**
     * Looks the map up with creation disabled, so this never adds structure; a missing bean,
     * property, map or entry leaves the input string returned as given. Only the first entry with
     * a matching key is removed.
     */
    public String removeEntry(String serviceName, AppModule module, String xml) {
        Document doc = XmlUtils.parseXml(xml);
        Element beansElement = doc.getDocumentElement();

        // The module's creator class matters only when no creator bean exists, and with creation
        // off that case returns null here anyway.
        Element map = findProxyMap(beansElement, getCreatorClass(module), false);
        if (map == null) return xml;

        Element entry = findChildByAttribute(map, "entry", "key", serviceName);

        if (entry != null) {
            map.removeChild(entry);
            return XmlUtils.toXml(doc, context);
        }
        return xml;
    }

    /**
     * With creation enabled the map is never null. An existing entry with the same key keeps its
     * position and only gets its value replaced, so repeated calls do not duplicate keys.
     */
    public String addService(ServiceDescriptor service, AppModule module, String xml) {
        Document doc = XmlUtils.parseXml(xml);
        Element beansElement = doc.getDocumentElement();
        Element map = findProxyMap(beansElement, getCreatorClass(module), true);

        Element entry = findChildByAttribute(map, "entry", "key", service.getName());

        if (entry != null) {
            log.warn("Proxy for remote service {} already exists. It's going to be rewritten.", service.getName());
            entry.setAttribute("value", service.getInterfaceClassName().getFullName());
        } else {
            entry = DomUtil.appendChild(map, "entry");
            entry.setAttribute("key", service.getName());
            entry.setAttribute("value", service.getInterfaceClassName().getFullName());
        }
        return XmlUtils.toXml(doc, context);
    }

    /**
     * Entry lookup goes old name, then new name, then a fresh entry. Renaming "a" to "b" turns
     * key="a" into key="b" in place. If "a" is absent but "b" exists, that entry is overwritten.
     */
    public String updateService(String oldName, ServiceDescriptor service, AppModule module, String xml) {
        Document doc = XmlUtils.parseXml(xml);
        Element beansElement = doc.getDocumentElement();
        Element map = findProxyMap(beansElement, getCreatorClass(module), true);

        Element entry = findChildByAttribute(map, "entry", "key", oldName);
        if (entry == null) {
            entry = findChildByAttribute(map, "entry", "key", service.getName());
            if (entry == null)
                entry = DomUtil.appendChild(map, "entry");
        }

        entry.setAttribute("key", service.getName());
        entry.setAttribute("value", service.getInterfaceClassName().getFullName());
        return XmlUtils.toXml(doc, context);
    }

    /**
     * Non-web, non-portal modules, and null (instanceof is false for null), get the core creator
     * class.
     */
    public String getCreatorClass(AppModule module) {
        if (module instanceof WebModule) {
            return webRemoteProxyCreator;
        } else if (module instanceof PortalModule) {
            return portalRemoteProxyCreator;
        } else
            return remoteProxyCreator;
    }

    /**
     * Walks bean, then property, then map, creating each missing level only when add is true;
     * otherwise any missing level returns null.
     */
    private Element findProxyMap(Element beansElement, String creatorClass, boolean add) {
        Element bean;
        List<Element> creatorBeans = findCreatorBeans(beansElement);
        if (creatorBeans.isEmpty()) {
            if (add) {
                bean = createBean(beansElement, creatorClass);
            } else return null;
        } else {
            // The first matching bean in document order wins even when its class differs from the
            // one requested.
            bean = creatorBeans.get(0);
            if (creatorBeans.size() > 1) {
                log.warn("Several proxy creator beans found. Service would be written inside {} bean",
                        bean.getAttribute("id"));
            }
        }

        Element remoteServices = findRemoteServices(bean);
        if (remoteServices == null) {
            if (add) {
                // This also appends an empty map, so the lookup just below finds it instead of
                // creating a second one.
                remoteServices = createRemoteServicesProperty(bean);
            } else return null;
        }

        Element map = DomUtil.getChild(remoteServices, "map");
        if (map == null) {
            if (add) {
                map = DomUtil.appendChild(remoteServices, "map");
            } else return null;
        }
        return map;
    }

    /**
     * Only direct "bean" children are checked, and the class must match one of the constants
     * exactly.
     */
    private List<Element> findCreatorBeans(Element beansElement) {
        List<Element> allBeans = DomUtil.getChildren(beansElement, "bean");
        List<Element> requiredBeans = new ArrayList<>();
        for (Element bean : allBeans) {
            String className = bean.getAttribute("class");

            if (remoteProxyCreator.equals(className)
                    || webRemoteProxyCreator.equals(className)
                    || portalRemoteProxyCreator.equals(className)) {
                requiredBeans.add(bean);
            }
        }
        return requiredBeans;
    }

    /**
     * The server-selector property is appended before remoteServices, so that order is what the
     * written XML shows.
     */
    private Element createBean(Element beansElement, String className) {
        Element bean = DomUtil.appendChild(beansElement, "bean");
        bean.setAttribute("class", className);
        createServerSelectorProperty(bean);
        createRemoteServicesProperty(bean);
        return bean;
    }

    private Element createRemoteServicesProperty(Element bean) {
        Element remoteServices = DomUtil.appendChild(bean, "property");
        remoteServices.setAttribute("name", "remoteServices");
        DomUtil.appendChild(remoteServices, "map");
        return remoteServices;
    }

    private Element createServerSelectorProperty(Element bean) {
        Element serverSelector = DomUtil.appendChild(bean, "property");
        // The property name and bean reference both follow whether the project's base projects
        // group supports the server selector.
        boolean serverSelectorSupported = BaseProjectUtils.isServerSelectorSupported(context.getBaseProjectsGroup());
        serverSelector.setAttribute("name", serverSelectorSupported ? "serverSelector" : "clusterInvocationSupport");
        serverSelector.setAttribute("ref", serverSelectorSupported ? "cuba_ServerSelector" : "cuba_clusterInvocationSupport");
        return serverSelector;
    }

    private Element findRemoteServices(Element bean) {
        return findChildByAttribute(bean, "property", "name", "remoteServices");
    }

    /**
     * Returns the first direct child with the given tag whose attribute equals value. value must
     * be non-null because equals is called on it.
     */
    private Element findChildByAttribute(Element parent, String name, String attr, String value) {
        for (Element child : DomUtil.getChildren(parent, name)) {
            if (value.equals(child.getAttribute(attr))) {
                return child;
            }
        }
        return null;
    }
}
