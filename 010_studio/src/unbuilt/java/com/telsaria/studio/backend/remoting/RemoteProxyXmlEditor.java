/*
 * Edits the XML text of a bean-definition file that registers remote service proxies, taking XML
 * as a string and returning XML as a string, with no DOM kept between calls. Each editing method
 * parses the text, finds a proxy-creator bean whose remoteServices property holds a map of entry
 * elements (creating the missing parts when asked), changes the entries and serializes the
 * document through XmlUtils with the project. A bean counts as a proxy creator when its class
 * attribute equals one of three fixed class names. parseProxyMap reads entries from every such
 * bean, while add, remove and rename work only in the first one found.
 */
package com.telsaria.studio.backend.remoting;

import com.telsaria.studio.backend.pm.ProjectUtils;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.model.AbstractModule;
import com.telsaria.studio.common.model.BeanDefinition;
import com.telsaria.studio.common.model.PortalModule;
import com.telsaria.studio.common.model.Project;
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
    Logger log = LoggerFactory.getLogger(getClass());

    /**
     * These three class names are the only class attributes findProxyCreators accepts;
     * proxyCreatorClassName picks one of them by module type when a new creator bean has to be
     * built.
     */
    private static final String WEB_PROXY_CREATOR_CLASS = "com.telsaria.cuba.web.sys.remoting.WebRemoteProxyBeanCreator";
    private static final String PORTAL_PROXY_CREATOR_CLASS = "com.telsaria.cuba.portal.sys.remoting.PortalRemoteProxyBeanCreator";
    private static final String CORE_PROXY_CREATOR_CLASS = "com.telsaria.cuba.core.sys.remoting.RemoteProxyBeanCreator";

    /**
     * Passed to XmlUtils.toXmlString on every write, and read by createProxySelectorProperty to
     * choose the selector property of a new creator bean.
     */
    private Project project;

    public RemoteProxyXmlEditor(Project project) {
        this.project = project;
    }

    /**
     * Merges the map entries of all creator beans into one map, skipping beans with no
     * remoteServices property or no map; because HashMap.put overwrites, a key repeated later in
     * the document wins.
     */
    public Map<String, String> parseProxyMap(String xml) {
        Document document = XmlUtils.parseXmlNamespaceAware(xml);
        Element root = document.getDocumentElement();

        Map<String, String> proxyMap = new HashMap<>();

        List<Element> creatorBeans = findProxyCreators(root);

        for (Element creatorBean : creatorBeans) {
            Element remoteServicesProperty = findRemoteServicesProperty(creatorBean);
            if (remoteServicesProperty == null) continue;

            Element mapEl = DomUtil.getChild(remoteServicesProperty, "map");
            if (mapEl == null) continue;

            // Every child element of the map is read as an entry, and per DOM a missing key or
            // value attribute comes back as an empty string.
            List<Element> entries = DomUtil.getChildren(mapEl);
            for (Element entry : entries) {
                proxyMap.put(entry.getAttribute("key"), entry.getAttribute("value"));
            }
        }

        return proxyMap;
    }

    public String removeService(BeanDefinition bean, AbstractModule module, String xml) {
        return removeServiceEntry(bean.getName(), module, xml);
    }

    /**
     * Runs the lookup with create set to false, so nothing is added to the document; when the map
     * or the entry is absent the input string is returned untouched instead of being
     * re-serialized. Only the first entry with the given key is removed.
     */
    public String removeServiceEntry(String name, AbstractModule module, String xml) {
        Document document = XmlUtils.parseXmlNamespaceAware(xml);
        Element root = document.getDocumentElement();

        Element remoteServicesMap = findOrCreateServiceMap(root, proxyCreatorClassName(module), false);
        if (remoteServicesMap == null) return xml;
        Element entryEl = findChildByAttribute(remoteServicesMap, "entry", "key", name);
        if (entryEl == null) {
            return xml;
        } else {
            remoteServicesMap.removeChild(entryEl);
            return XmlUtils.toXmlString(document, project);
        }
    }

    /**
     * With create set to true the creator bean, property and map are built if missing. An entry
     * whose key equals the bean name has only its value replaced, with a warning; otherwise a new
     * entry is appended, so one call leaves at most one entry added.
     */
    public String addService(BeanDefinition bean, AbstractModule module, String xml) {
        Document document = XmlUtils.parseXmlNamespaceAware(xml);
        Element root = document.getDocumentElement();

        Element remoteServicesMap = findOrCreateServiceMap(root, proxyCreatorClassName(module), true);

        Element entryEl = findChildByAttribute(remoteServicesMap, "entry", "key", bean.getName());
        if (entryEl != null) {
            log.warn("Proxy for remote service {} already exists. It's going to be rewritten.", bean.getName());
            entryEl.setAttribute("value", bean.getInterfaceClassName().getFullName());
        } else {
            Element newEntry = DomUtil.appendChild(remoteServicesMap, "entry");
            newEntry.setAttribute("key", bean.getName());
            newEntry.setAttribute("value", bean.getInterfaceClassName().getFullName());
        }

        return XmlUtils.toXmlString(document, project);
    }

    /**
     * Looks for the entry under oldName, then under the new bean name, and appends a fresh entry
     * only if neither exists. For example, when oldName "a" is absent but "b" (the bean's name)
     * exists, the "b" entry is reused. Its key becomes the name expression when one is set,
     * otherwise the plain name.
     */
    public String renameService(String oldName, BeanDefinition bean, AbstractModule module, String xml) {
        Document document = XmlUtils.parseXmlNamespaceAware(xml);
        Element root = document.getDocumentElement();

        Element remoteServicesMap = findOrCreateServiceMap(root, proxyCreatorClassName(module), true);

        Element entryEl = findChildByAttribute(remoteServicesMap, "entry", "key", oldName);
        if (entryEl == null) {
            entryEl = findChildByAttribute(remoteServicesMap, "entry", "key", bean.getName());
            if (entryEl == null) {
                entryEl = DomUtil.appendChild(remoteServicesMap, "entry");
            }
        }

        entryEl.setAttribute("key", bean.getNameExpression() != null ? bean.getNameExpression() : bean.getName());
        entryEl.setAttribute("value", bean.getInterfaceClassName().getFullName());

        return XmlUtils.toXmlString(document, project);
    }

    /**
     * WebModule gives the web class and PortalModule the portal class; any other module, including
     * null (instanceof is false for null), gives the core class.
     */
    public String proxyCreatorClassName(AbstractModule module) {
        String proxyCreatorClassName;
        if (module instanceof WebModule) {
            proxyCreatorClassName = WEB_PROXY_CREATOR_CLASS;
        } else if (module instanceof PortalModule) {
            proxyCreatorClassName = PORTAL_PROXY_CREATOR_CLASS;
        } else {
            proxyCreatorClassName = CORE_PROXY_CREATOR_CLASS;
        }
        return proxyCreatorClassName;
    }

    /**
     * Walks three levels (creator bean, remoteServices property, map); at each level it reuses the
     * first existing element, creates one when create is true, or returns null. With several
     * creator beans the first in document order is used. A newly created bean already carries a
     * remoteServices property with a map, so the later lookups find them instead of adding
     * duplicates.
     */
    private Element findOrCreateServiceMap(Element Root, String proxyCreatorClassName, boolean create) {
        List<Element> creatorBeans = findProxyCreators(Root);
        Element creatorBean;
        if (!creatorBeans.isEmpty()) {
            creatorBean = creatorBeans.get(0);
            if (creatorBeans.size() > 1) {
                log.warn("Several proxy creator beans found. Service would be written inside {} bean",
                        creatorBean.getAttribute("id"));
            }
        } else {
            if (create) {
                creatorBean = createProxyCreatorBean(Root, proxyCreatorClassName);
            } else {
                return null;
            }
        }

        Element remoteServicesProperty = findRemoteServicesProperty(creatorBean);
        if (remoteServicesProperty == null) {
            if (create) {
                remoteServicesProperty = createRemoteServicesProperty(creatorBean);
            } else {
                return null;
            }
        }

        Element remoteServicesMap = DomUtil.getChild(remoteServicesProperty, "map");
        if (remoteServicesMap == null) {
            if (create) {
                remoteServicesMap = DomUtil.appendChild(remoteServicesProperty, "map");
            } else {
                return null;
            }
        }

        return remoteServicesMap;
    }

    /**
     * Only direct bean children of the root are checked, and the class attribute must match one of
     * the constants exactly.
     */
    private List<Element> findProxyCreators(Element Root) {
        List<Element> beans = DomUtil.getChildren(Root, "bean");
        List<Element> matchingBeans = new ArrayList<>();

        for (Element bean : beans) {
            String classAttr = bean.getAttribute("class");
            if (RemoteProxyXmlEditor.CORE_PROXY_CREATOR_CLASS.equals(classAttr) ||
                    RemoteProxyXmlEditor.WEB_PROXY_CREATOR_CLASS.equals(classAttr) ||
                    RemoteProxyXmlEditor.PORTAL_PROXY_CREATOR_CLASS.equals(classAttr)
            ) {
                matchingBeans.add(bean);
            }
        }

        return matchingBeans;
    }

    /**
     * The new bean gets no id attribute; the selector property is appended before the
     * remoteServices property, which fixes their order in the output.
     */
    private Element createProxyCreatorBean(Element Root, String proxyCreatorClassName) {
        Element corePropertiesBean = DomUtil.appendChild(Root, "bean");
        corePropertiesBean.setAttribute("class", proxyCreatorClassName);

        createProxySelectorProperty(corePropertiesBean);

        createRemoteServicesProperty(corePropertiesBean);

        return corePropertiesBean;
    }

    private Element createRemoteServicesProperty(Element creatorBean) {
        Element remoteServicesProperty = DomUtil.appendChild(creatorBean, "property");
        remoteServicesProperty.setAttribute("name", "remoteServices");
        DomUtil.appendChild(remoteServicesProperty, "map");
        return remoteServicesProperty;
    }

    private Element createProxySelectorProperty(Element creatorBean) {
        Element selectorProperty = DomUtil.appendChild(creatorBean, "property");

        boolean isCuba = ProjectUtils.isCubaGroup(project.getBaseProjectsGroup());

        // Both the property name and the bean it references switch together on whether the
        // project's base group is recognized by ProjectUtils.isCubaGroup.
        selectorProperty.setAttribute("name", isCuba ? "serverSelector" : "clusterInvocationSupport");
        selectorProperty.setAttribute("ref", isCuba ? "cuba_ServerSelector" : "cuba_clusterInvocationSupport");

        return selectorProperty;
    }

    private Element findRemoteServicesProperty(Element creatorBean) {
        return findChildByAttribute(creatorBean, "property", "name",
                "remoteServices");
    }

    /**
     * Returns the first child with the tag whose attribute equals attrValue, or null; attrValue
     * must not be null. A child lacking the attribute reads as an empty string, so it matches only
     * when attrValue is "".
     */
    private Element findChildByAttribute(Element parent, String tagName, String attrName, String attrValue) {
        List<Element> children = DomUtil.getChildren(parent, tagName);
        for (Element child : children) {
            if (attrValue.equals(child.getAttribute(attrName))) {
                return child;
            }
        }
        return null;
    }
}
