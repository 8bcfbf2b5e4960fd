/*
 * Reads and edits the remote-service registrations in a Spring beans XML document, where each
 * registration is an entry under a map inside the remoteServices property of a proxy-creator bean.
 * Every public edit parses the given XML string, gets the map through getMapElement, changes one
 * entry and prints the document back with StudioXml.print and the held project. A bean counts as a
 * proxy creator when its class attribute equals one of three fixed class names. Edits always go
 * into the first such bean, while getRemoteServices reads from all of them.
 */
package com.telsaria.studio.backend.serviced;

import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.practicalxml.DomUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ServiceXmlParser {

    /**
     * Used to warn when several proxy-creator beans exist and when an existing entry is
     * overwritten.
     */
    Logger log = LoggerFactory.getLogger(getClass());

    /**
     * These three class names are what getProxyCreatorBeans matches on; getProxyCreatorFqn picks
     * one of them when a new bean has to be created.
     */
    private static final String WEB_PROXY_CREATOR_FQN = "com.telsaria.cuba.web.sys.remoting.WebRemoteProxyBeanCreator";
    private static final String PORTAL_PROXY_CREATOR_FQN = "com.telsaria.cuba.portal.sys.remoting.PortalRemoteProxyBeanCreator";
    private static final String REMOTE_PROXY_CREATOR_FQN = "com.telsaria.cuba.core.sys.remoting.RemoteProxyBeanCreator";

    /**
     * Passed to StudioXml.print on every edit and read by addClusterInvocationSupport to choose
     * property names.
     */
    private Project project;

    public ServiceXmlParser(Project project) {
        this.project = project;
    }

    /**
     * Retrieves the remote service name to interface class mapping declared in the proxy creator beans.
     *
     * @param xml of spring.xml
     * @return <serviceName, interfaceClassName>
     */
    public Map<String, String> getRemoteServices(String xml) {
        // Scans every proxy-creator bean. Beans lacking the property or the map are skipped.
        // Entries with the same key in later beans replace earlier ones, because HashMap.put
        // overwrites.
        Document document = StudioXml.parse(xml);
        Element beansEl = document.getDocumentElement();
        Map<String, String> services = new HashMap<>();

        List<Element> proxyCreatorBeans = getProxyCreatorBeans(beansEl);
        for (Element elem : proxyCreatorBeans) {
            Element remoteServices = getRemoteServicesEl(elem);
            if (remoteServices == null)
                continue;

            Element map = DomUtil.getChild(remoteServices, "map");
            if (map == null)
                continue;

            // Every child element of the map is read as an entry, whatever its tag. A missing key
            // or value attribute reads as an empty string under the DOM getAttribute contract.
            for (Element entry : DomUtil.getChildren(map)) {
                services.put(entry.getAttribute("key"), entry.getAttribute("value"));
            }
        }

        return services;
    }

    public String removeService(Service service, Module module, String xml) {
        return removeService(service.getName(), module, xml);
    }

    public String removeService(String name, Module module, String xml) {
        Document document = StudioXml.parse(xml);
        Element rootElement = document.getDocumentElement();

        // With create=false nothing is built, so if the bean, property or map is missing, the
        // input string comes back as it was, without reprinting.
        Element map = getMapElement(rootElement, getProxyCreatorFqn(module), false);
        if (map == null)
            return xml;

        // Only the first entry whose key matches exactly is removed; any later duplicates stay.
        Element entry = getChildByAttribute(map, "entry", "key", name);
        if (entry != null) {
            map.removeChild(entry);
            return StudioXml.print(document, project);
        } else {
            return xml;
        }
    }

    public String addService(Service service, Module module, String xml) {
        Document document = StudioXml.parse(xml);
        Element rootElement = document.getDocumentElement();

        String proxyCreatorFqn = getProxyCreatorFqn(module);
        // Builds whichever of bean, property and map is missing. The given class name is used only
        // when no proxy-creator bean exists yet, so an existing bean of another creator class is
        // reused.
        Element map = getMapElement(rootElement, proxyCreatorFqn, true);

        Element entry = getChildByAttribute(map, "entry", "key", service.getName());
        if (entry != null) {
            // An entry with the same key keeps its place in the map and only has its value
            // replaced.
            log.warn("Proxy for remote service {} already exists. It's going to be rewritten.", service.getName());
            entry.setAttribute("value", service.getInterfaceClassName().getFull());
        } else {
            // A new key is appended as the last entry of the map.
            entry = DomUtil.appendChild(map, "entry");
            entry.setAttribute("key", service.getName());
            entry.setAttribute("value", service.getInterfaceClassName().getFull());
        }

        return StudioXml.print(document, project);
    }

    public String updateService(String name, Service service, Module module, String xml) {
        Document document = StudioXml.parse(xml);
        Element rootElement = document.getDocumentElement();

        String proxyCreatorFqn = getProxyCreatorFqn(module);
        Element map = getMapElement(rootElement, proxyCreatorFqn, true);

        // Looks up the old name first, so a rename rewrites the entry in place. For example, name
        // "a" with service name "b" finds key="a" and sets it to "b". If "a" is absent, it falls
        // back to an entry already keyed "b", and only then appends a new one.
        Element entry = getChildByAttribute(map, "entry", "key", name);

        if (entry == null) {
            entry = getChildByAttribute(map, "entry", "key", service.getName());
            if (entry == null) {
                entry = DomUtil.appendChild(map, "entry");
            }
        }

        // The key written prefers the name expression, while the fallback lookup above matches on
        // getName only.
        String key = service.getNameExpression() != null ? service.getNameExpression() : service.getName();
        entry.setAttribute("key", key);
        entry.setAttribute("value", service.getInterfaceClassName().getFull());

        return StudioXml.print(document, project);
    }

    /**
     * Only Web and Portal modules get their own creator class. Every other module, including null
     * since instanceof is false for null, gets the core remote creator.
     */
    public String getProxyCreatorFqn(Module module) {
        if (module instanceof Module.Web) {
            return WEB_PROXY_CREATOR_FQN;
        } else if (module instanceof Module.Portal){
            return PORTAL_PROXY_CREATOR_FQN;
        } else {
            return REMOTE_PROXY_CREATOR_FQN;
        }
    }

    /**
     * Walks bean, then remoteServices property, then map. With create false it returns null at the
     * first missing link. With create true it appends each missing link. A freshly added bean
     * already has its property and map, so the later steps find them.
     */
    private Element getMapElement(Element root, String proxyCreatorFqn, boolean create) {
        Element bean;

        List<Element> beans = getProxyCreatorBeans(root);
        if (!beans.isEmpty()) {
            bean = beans.get(0);
            // The first bean in document order wins. Its id in the warning is empty when the bean
            // has no id attribute.
            if (beans.size() > 1) {
                log.warn("Several proxy creator beans found. Service would be written inside {} bean", bean.getAttribute("id"));
            }
        } else {
            if (!create)
                return null;
            bean = addProxyCreatorBean(root, proxyCreatorFqn);
        }

        Element remoteServices = getRemoteServicesEl(bean);
        if (remoteServices == null) {
            if (!create)
                return null;
            remoteServices = addRemoteServices(bean);
        }

        Element map = DomUtil.getChild(remoteServices, "map");
        if (map == null) {
            if (!create)
                return null;
            map = DomUtil.appendChild(remoteServices, "map");
        }

        return map;
    }

    /**
     * Looks only at direct bean children of the root and compares the class attribute by exact
     * string.
     */
    private List<Element> getProxyCreatorBeans(Element rootElement) {
        List<Element> beans = DomUtil.getChildren(rootElement, "bean");
        List<Element> proxyCreators = new ArrayList<>();

        for (Element bean : beans) {
            String classStr = bean.getAttribute("class");
            if (REMOTE_PROXY_CREATOR_FQN.equals(classStr) ||
                    WEB_PROXY_CREATOR_FQN.equals(classStr) ||
                    PORTAL_PROXY_CREATOR_FQN.equals(classStr)) {

                proxyCreators.add(bean);
            }
        }

        return proxyCreators;
    }

    private Element addProxyCreatorBean(Element rootElement, String proxyCreatorFqn) {
        // The new bean is appended at the end of the root with no id. The cluster property is
        // added before remoteServices, so it comes first inside the bean.
        Element proxyCreatorBean = DomUtil.appendChild(rootElement, "bean");
        proxyCreatorBean.setAttribute("class", proxyCreatorFqn);

        addClusterInvocationSupport(proxyCreatorBean);
        addRemoteServices(proxyCreatorBean);

        return proxyCreatorBean;
    }

    private Element addRemoteServices(Element proxyCreatorBean) {
        Element remoteServices = DomUtil.appendChild(proxyCreatorBean, "property");
        remoteServices.setAttribute("name", "remoteServices");

        // The empty map is created here so that getMapElement finds it with getChild instead of
        // appending a second one.
        DomUtil.appendChild(remoteServices, "map");

        return remoteServices;
    }

    private Element addClusterInvocationSupport(Element proxyCreatorBean) {
        Element clusterInvocationSupport = DomUtil.appendChild(proxyCreatorBean, "property");

        // The property name and the bean it references both depend on the platform_6_5_plus check
        // of the project's base-projects group.
        boolean platform_6_5_plus = BaseProjectVersions.platform_6_5_plus(project.getBaseProjectsGroup());
        clusterInvocationSupport.setAttribute("name", platform_6_5_plus? "serverSelector": "clusterInvocationSupport");
        clusterInvocationSupport.setAttribute("ref", platform_6_5_plus? "cuba_ServerSelector": "cuba_clusterInvocationSupport");

        return clusterInvocationSupport;
    }

    private Element getRemoteServicesEl(Element elem) {
        return getChildByAttribute(elem, "property", "name", "remoteServices");
    }

    /**
     * Returns the first direct child named lcName whose attribute equals attributeValue, or null.
     * attributeValue must be non-null, since equals is called on it. A missing attribute reads as
     * an empty string and so matches only an empty value.
     */
    private Element getChildByAttribute(Element parent, String lcName, String attributeName, String attributeValue) {
        for (Element child : DomUtil.getChildren(parent, lcName)) {
            if (attributeValue.equals(child.getAttribute(attributeName))) {
                return child;
            }
        }

        return null;
    }

}
