/*
 * Reads and edits the Spring XML that registers remote service proxies for a module. Each public
 * method parses the given XML string and works on the remoteServices map of a proxy creator bean
 * found among the root's direct bean children. Edits are printed back through StudioXml with the
 * project, while a removal that finds nothing returns the input unchanged. getProxyMap is the
 * shared path to that map, and creates any missing bean, property or map only when asked to write.
 * The module type picks which creator class a newly created bean gets.
 */
package com.telsaria.studio.backend.service;

import com.telsaria.studio.common.StudioXml;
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

/*
 * Class helps to change Remote Proxy XML spring context storage files within Studio
 * Handles particular syntax of CUBA's beans (web, desktop, portal, core)
 */
public class RemoteProxyXmlEditor {
    Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Bean class names recognised as proxy creators; findProxyBeans matches any of the three,
     * whichever module the file belongs to.
     */
    private static final String webProxyCreatorClass = "com.telsaria.cuba.web.sys.remoting.WebRemoteProxyBeanCreator";
    private static final String portalProxyCreatorClass = "com.telsaria.cuba.portal.sys.remoting.PortalRemoteProxyBeanCreator";
    private static final String coreProxyCreatorClass = "com.telsaria.cuba.core.sys.remoting.RemoteProxyBeanCreator";

    private Project project;

    public RemoteProxyXmlEditor(Project project) {
        this.project = project;
    }

    /**
     * Collects each entry's key and value from the remoteServices maps of all proxy creator beans.
     * Beans lacking the property or the map are skipped, every child element of a map counts as an
     * entry, and a key seen twice keeps the value read last.
     */
    public Map<String, String> parseServiceMap(String xml) {
        Element document = StudioXml.parse(xml).getDocumentElement();

        Map<String, String> result = new HashMap<>();

        // parse existing services
        List<Element> proxyCreatorBeans = findProxyBeans(document);

        for (Element proxyCreatorBean : proxyCreatorBeans) {
            Element remoteServices = findRemoteServicesProperty(proxyCreatorBean);
            if (remoteServices == null) {
                continue;
            }
            Element map = DomUtil.getChild(remoteServices, "map");
            if (map == null) {
                continue;
            }
            List<Element> entries = DomUtil.getChildren(map);
            for (Element entry : entries) {
                result.put(entry.getAttribute("key"), entry.getAttribute("value"));
            }
        }
        return result;
    }

    public String removeServiceProxy(ServiceDescriptor descriptor, Module module, String xml) {
        return removeServiceProxy(descriptor.getName(), module, xml);
    }

    /**
     * Looks the map up without creating anything, so a file with no proxy bean, property, map or
     * matching key comes back as the same string; only an actual removal re-prints the document.
     */
    public String removeServiceProxy(String serviceName, Module module, String xml) {
        Document doc = StudioXml.parse(xml);
        Element root = doc.getDocumentElement();
        Element map = getProxyMap(root, proxyCreatorClass(module), false);
        if (map == null) {
            return xml;
        }
        Element entry = findChildByAttribute(map, "entry", "key", serviceName);
        if (entry != null) {
            map.removeChild(entry);
            return StudioXml.print(doc, project);
        }
        return xml;
    }

    /**
     * Creates the bean, property and map when absent, then either overwrites the value of an entry
     * already keyed by the service name or appends a new one; the value is always the interface's
     * qualified name.
     */
    public String addServiceProxy(ServiceDescriptor descriptor, Module module, String xml) {
        Document doc = StudioXml.parse(xml);
        Element root = doc.getDocumentElement();

        Element map = getProxyMap(root, proxyCreatorClass(module), true);
        Element entry = findChildByAttribute(map, "entry", "key", descriptor.getName());

        if (entry != null) {
            logger.warn("Proxy for remote service {} already exists. It's going to be rewritten.", descriptor.getName());
            entry.setAttribute("value", descriptor.getInterfaceClassName().getQualifiedName());
        } else {
            entry = DomUtil.appendChild(map, "entry");
            entry.setAttribute("key", descriptor.getName());
            entry.setAttribute("value", descriptor.getInterfaceClassName().getQualifiedName());
        }
        return StudioXml.print(doc, project);
    }

    /**
     * Finds the entry under the old name first, then under the new name, and appends one if
     * neither exists, so a rename edits in place: with oldName a_Svc and new name a_Svc2, the
     * entry keyed a_Svc ends keyed a_Svc2 with the current interface name.
     */
    public String updateServiceProxy(String oldName, ServiceDescriptor updatedDescriptor, Module module, String xml) {
        Document doc = StudioXml.parse(xml);
        Element root = doc.getDocumentElement();
        Element map = getProxyMap(root, proxyCreatorClass(module), true);
        Element entry = findChildByAttribute(map, "entry", "key", oldName);
        if (entry == null) {
            entry = findChildByAttribute(map, "entry", "key", updatedDescriptor.getName());
            if (entry == null) {
                entry = DomUtil.appendChild(map, "entry");
            }
        }
        entry.setAttribute("key", updatedDescriptor.getName());
        entry.setAttribute("value", updatedDescriptor.getInterfaceClassName().getQualifiedName());
        return StudioXml.print(doc, project);
    }

    /**
     * Web and portal modules get their own creator classes; any other module, including a desktop
     * one, gets the core creator class.
     */
    private String proxyCreatorClass(Module module) {
        if (module instanceof WebModule) {
            return webProxyCreatorClass;
        } else if (module instanceof PortalModule) {
            return portalProxyCreatorClass;
        } else {
            return coreProxyCreatorClass;
        }
    }

    // returns map inside nested structures, creating elements if needed, optionally
    private Element getProxyMap(Element root, String beanCreatorClass, boolean write) {
        // When several proxy creator beans exist, the first in document order is used whatever its
        // class, so beanCreatorClass only matters when no bean exists and one is created. In read
        // mode the first missing level returns null.
        List<Element> proxyCreatorBeans = findProxyBeans(root);

        Element proxyCreatorBean;
        if (!proxyCreatorBeans.isEmpty()) {
            proxyCreatorBean = proxyCreatorBeans.get(0);
            if (proxyCreatorBeans.size() > 1) {
                logger.warn("Several proxy creator beans found. Service would be written inside {} bean",
                        proxyCreatorBean.getAttribute("id"));
            }
        } else if (write) {
            proxyCreatorBean = createProxyBean(root, beanCreatorClass);
        } else {
            return null;
        }

        Element remoteServicesProperty = findRemoteServicesProperty(proxyCreatorBean);
        if (remoteServicesProperty == null) {
            if (write) {
                remoteServicesProperty = createRemoteServicesProperty(proxyCreatorBean);
            } else {
                return null;
            }
        }

        Element map = DomUtil.getChild(remoteServicesProperty, "map");
        if (map == null) {
            if (write) {
                map = DomUtil.appendChild(remoteServicesProperty, "map");
            } else {
                return null;
            }
        }
        return map;
    }

    /**
     * Only direct bean children of the root are examined; nested beans are not found.
     */
    private List<Element> findProxyBeans(Element root) {
        List<Element> beans = DomUtil.getChildren(root, "bean");
        List<Element> proxyCreatorBeans = new ArrayList<>();
        for (Element bean : beans) {
            String className = bean.getAttribute("class");
            if (coreProxyCreatorClass.equals(className)
                    || webProxyCreatorClass.equals(className)
                    || portalProxyCreatorClass.equals(className)) {
                proxyCreatorBeans.add(bean);
            }
        }
        return proxyCreatorBeans;
    }

    /**
     * The new bean has no id and gets the cluster property before remoteServices, whose created
     * map getProxyMap then finds.
     */
    private Element createProxyBean(Element root, String currentProxyCreatorClass) {
        Element proxyCreatorBean = DomUtil.appendChild(root, "bean");
        proxyCreatorBean.setAttribute("class", currentProxyCreatorClass);
        createClusterProperty(proxyCreatorBean);
        createRemoteServicesProperty(proxyCreatorBean);
        return proxyCreatorBean;
    }

    private Element createRemoteServicesProperty(Element root) {
        Element property = DomUtil.appendChild(root, "property");
        property.setAttribute("name", "remoteServices");
        DomUtil.appendChild(property, "map");
        return property;
    }

    private Element createClusterProperty(Element root) {
        Element property = DomUtil.appendChild(root, "property");
        property.setAttribute("name", "clusterInvocationSupport");
        property.setAttribute("ref", "cuba_clusterInvocationSupport");
        return property;
    }

    private Element findRemoteServicesProperty(Element proxyCreatorBean) {
        return findChildByAttribute(proxyCreatorBean, "property",
                "name", "remoteServices");
    }

    /**
     * Returns the first direct child with the tag whose attribute equals attrV; attrV must not be
     * null, as equals is called on it.
     */
    private Element findChildByAttribute(Element root, String elTag, String attr, String attrV) {
        List<Element> children = DomUtil.getChildren(root, elTag);
        for (Element child : children) {
            if (attrV.equals(child.getAttribute(attr))) {
                return child;
            }
        }
        return null;
    }
}
