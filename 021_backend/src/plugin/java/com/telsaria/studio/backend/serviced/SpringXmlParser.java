/*
 * Reads and edits the project's Spring XML configs. It registers remote service entries in the
 * proxy creator bean's "remoteServices" map and JMX beans in an MBeanExporter's "beans" map. It
 * also lists existing service entries, extended bean classes and component-scan packages. Edits
 * walk a chain of getOrCreate calls: each level is looked up among the direct children by a tag
 * pattern or, if absent, built from a text template and appended. Repeated calls therefore reuse
 * tags that already exist. Edits run inside write actions and queries inside read actions, except
 * the DOM-based getExtendedBeansFqn. The proxy creator class is chosen from the module that
 * contains the config file.
 */
package com.telsaria.studio.backend.serviced;

import com.telsaria.studio.backend.dom.spring.Beans;
import com.telsaria.studio.backend.model.SpringConfig;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.util.NamingUtil;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.project.Project;
import com.intellij.patterns.ElementPattern;
import com.intellij.patterns.XmlPatterns;
import com.intellij.patterns.XmlTagPattern;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.XmlElementFactory;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.xml.DomFileElement;
import com.intellij.util.xml.DomManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SpringXmlParser {
    /**
     * Proxy creator bean classes: one for web modules, one for portal modules, and one for every
     * other or unknown module.
     */
    private static final String WEB_PROXY_CREATOR_FQN = "com.telsaria.cuba.web.sys.remoting.WebRemoteProxyBeanCreator";
    private static final String PORTAL_PROXY_CREATOR_FQN = "com.telsaria.cuba.portal.sys.remoting.PortalRemoteProxyBeanCreator";
    private static final String REMOTE_PROXY_CREATOR_FQN = "com.telsaria.cuba.core.sys.remoting.RemoteProxyBeanCreator";

    /**
     * The %s is filled with the project namespace, so the created bean id is
     * "<namespace>_MBeanExporter".
     */
    private static final String MBEAN_EXPORTER_TEMPLATE =
            "<bean id=\"%s_MBeanExporter\" lazy-init=\"false\"\n" +
                    "class=\"com.telsaria.cuba.core.sys.jmx.MBeanExporter\"/>";

    /**
     * Matches on the local name, so a component-scan tag with any namespace prefix counts, but
     * only if it has a base-package attribute.
     */
    private static final XmlTagPattern.Capture COMPONENT_SCAN_PATTERN =
            XmlPatterns.xmlTag().withLocalName("component-scan").withAnyAttribute("base-package");

    private final XmlElementFactory xmlElementFactory;
    private final StudioProject studioProject;
    private final DomManager domManager;

    public SpringXmlParser(Project project) {
        xmlElementFactory = XmlElementFactory.getInstance(project);
        studioProject = StudioProject.getInstance(project);
        domManager = DomManager.getDomManager(project);
    }

    public static SpringXmlParser getInstance(@NotNull Project project) {
        return ServiceManager.getService(project, SpringXmlParser.class);
    }

    /**
     * Maps an interface name to the implementation's qualified class name, creating the creator
     * bean, property and map when missing. An existing entry with the same key has its value
     * overwritten.
     */
    public void addService(String interfaceName, PsiClass service, SpringConfig springConfig) {
        WriteAction.run(() -> {
            XmlTag servicesMap = getServicesMap(springConfig.getDocument().getRootTag(), true);
            ElementPattern<XmlTag> tagPattern =
                    XmlPatterns.xmlTag().withName("entry").withAttributeValue("key", interfaceName);

            XmlTag entry = getOrCreate(servicesMap, tagPattern,
                    () -> xmlElementFactory.createTagFromText(String.format("<entry key=\"%s\"/>", interfaceName)));
            // The entry is null only when the document has no root tag. Then the null propagates
            // through the whole chain and nothing is written, with no notice.
            if (entry != null)
                entry.setAttribute("value", service.getQualifiedName());
        });
    }

    /**
     * Unlike addService, a missing root tag here is reported to the user as a warning
     * notification.
     */
    public void addMBean(String beanName, String className, SpringConfig springConfig) {
        WriteAction.run(() -> {
            XmlTag rootTag = springConfig.getDocument().getRootTag();

            if (rootTag == null) {
                String message = String.format("Cannot register JMX bean %s in %s config",
                        beanName, springConfig.getRealPath().toString());
                CubaNotificationsManager.showNotification(null, message, NotificationType.WARNING, studioProject.getProject());
                return;
            }

            ElementPattern<XmlTag> mBeanExporterPattern =
                    XmlPatterns.xmlTag().withName("bean").withAttributeValue("class","com.telsaria.cuba.core.sys.jmx.MBeanExporter");

            // An MBeanExporter bean is found by its class attribute alone, so an existing exporter
            // with any id is reused.
            XmlTag mBeanExporter = getOrCreate(rootTag, mBeanExporterPattern, () ->
                xmlElementFactory.createTagFromText(String.format(MBEAN_EXPORTER_TEMPLATE, studioProject.getNamespace())));

            ElementPattern<XmlTag> beansMapPattern =
                    XmlPatterns.xmlTag().withName("property").withAttributeValue("name","beans");

            XmlTag beansProperty = getOrCreate(mBeanExporter, beansMapPattern, () ->
                    xmlElementFactory.createTagFromText("<property name=\"beans\"/>"));

            ElementPattern<XmlTag> mapPattern = XmlPatterns.xmlTag().withName("map");

            XmlTag beansMap = getOrCreate(beansProperty, mapPattern, () ->
                    xmlElementFactory.createTagFromText("<map/>"));

            // The key combines the project namespace with the short class name. The
            // ${cuba.webContextName} placeholder is left in the XML as written.
            String key = String.format("${cuba.webContextName}.%s:type=%s", studioProject.getNamespace(),
                    NamingUtil.getShortClassName(className));
            ElementPattern<XmlTag> entryPattern =
                    XmlPatterns.xmlTag().withName("entry").withAttributeValue("key", key);

            // An existing entry with the same key is kept as it is, even if it refers to another
            // bean name.
            getOrCreate(beansMap, entryPattern, () -> xmlElementFactory.createTagFromText(
                    String.format("<entry key=\"%s\"\n value-ref=\"%s\"/>", key, beanName)));
        });
    }

    @NotNull
    public List<XmlTag> getRemoteServiceEntries(@NotNull SpringConfig springConfig) {
        // With create set to false, a missing creator bean, property or map yields an empty list
        // and leaves the file untouched.
        return ReadAction.compute(() -> {
            XmlTag servicesMap = getServicesMap(springConfig.getDocument().getRootTag(), false);

            if (servicesMap == null) {
                return Collections.emptyList();
            }
            // Only entry tags that are direct children of the map are returned.
            return Arrays.asList(servicesMap.findSubTags("entry"));
        });
    }

    @NotNull
    public String getProxyCreatorFqn(@Nullable Module module) {
        // A null module maps to the generic remote proxy creator, as does any module that is
        // neither web nor portal.
        CubaModule cubaModule = module != null ? CubaModule.fromModule(module) : null;

        if (cubaModule == CubaModule.WEB) {
            return WEB_PROXY_CREATOR_FQN;
        } else if (cubaModule == CubaModule.PORTAL) {
            return PORTAL_PROXY_CREATOR_FQN;
        } else {
            return REMOTE_PROXY_CREATOR_FQN;
        }
    }

    @NotNull
    public Set<String> getExtendedBeansFqn(@NotNull SpringConfig springConfig) {
        // Returns an empty set when the file has no Beans DOM root. Beans whose class value is
        // null are skipped.
        DomFileElement<Beans> fileElement = domManager.getFileElement(springConfig.getDocument(), Beans.class);

        if (fileElement == null) {
            return Collections.emptySet();
        }

        return StreamEx.of(fileElement.getRootElement().getBeans())
                .map(bean -> bean.getClassFqn().getValue())
                .nonNull()
                .toImmutableSet();
    }

    @Nullable
    @Contract("!null, true -> !null")
    private XmlTag getServicesMap(XmlTag rootTag, boolean create) {
        // The module is taken from the root tag's file. With a null root the generic creator is
        // chosen, but the chain below returns null anyway.
        String proxyCreatorBeanFqn = getProxyCreatorFqn(rootTag != null ? ModuleUtil.findModuleForPsiElement(rootTag) : null);

        ElementPattern<XmlTag> creatorBeanPattern =
                XmlPatterns.xmlTag().withName("bean").withAttributeValue("class", proxyCreatorBeanFqn);

        // A newly created creator bean gets the id "<namespace>_proxyCreator" and a serverSelector
        // reference to cuba_ServerSelector.
        XmlTag creatorBean = getOrCreate(rootTag, creatorBeanPattern, () ->
               xmlElementFactory.createTagFromText(String.format("<bean id=\"%s_proxyCreator\" class=\"%s\">\n" +
                        "<property name=\"serverSelector\" ref=\"cuba_ServerSelector\"/>\n" +
                        "</bean>", studioProject.getNamespace(), proxyCreatorBeanFqn)), create);

        ElementPattern<XmlTag> remoteServiceBeanPattern =
                XmlPatterns.xmlTag().withName("property").withAttributeValue("name", "remoteServices");

        XmlTag remoteServiceBean = getOrCreate(creatorBean, remoteServiceBeanPattern, () ->
                xmlElementFactory.createTagFromText("<property name=\"remoteServices\"/>"), create);

        ElementPattern<XmlTag> mapPattern = XmlPatterns.xmlTag().withName("map");

        // Returns the innermost map, or null if any level is missing while create is false.
        return getOrCreate(remoteServiceBean, mapPattern, () ->
                xmlElementFactory.createTagFromText("<map/>"), create);
    }

    @Nullable
    @Contract("null, _, _ ->null; !null, _, _ -> !null")
    private XmlTag getOrCreate(@Nullable XmlTag parent, ElementPattern<XmlTag> pattern, Supplier<XmlTag> creator) {
        return getOrCreate(parent, pattern, creator, true);
    }

    @Nullable
    @Contract("null, _, _, _ ->null; !null, _, _, true -> !null")
    private XmlTag getOrCreate(@Nullable XmlTag parent, ElementPattern<XmlTag> pattern, Supplier<XmlTag> creator, boolean create) {
        // A null parent yields null, which lets a chain of calls end in null as soon as one level
        // is missing.
        if (parent == null) {
            return null;
        }

        // Only direct children are searched, and the first match wins, so duplicate matching tags
        // after it are ignored.
        for (XmlTag child : parent.getSubTags()) {
            if (pattern.accepts(child))
                return child;
        }

        if (!create) {
            return null;
        }
        // The second argument false adds the new tag after the existing sub-tags rather than
        // before them.
        return parent.addSubTag(creator.get(), false);
    }

    /**
     * Adds every non-blank base-package value from component-scan tags anywhere in the file to the
     * caller's list. Duplicates are not removed, and the list is appended to, not cleared.
     */
    public void collectPackageScans(XmlFile file, List<String> packages) {
        ApplicationManager.getApplication().runReadAction(() -> {
            PsiElement[] elements = PsiTreeUtil.collectElements(file, COMPONENT_SCAN_PATTERN::accepts);
            for (PsiElement element : elements) {
                String attributeValue = ((XmlTag) element).getAttributeValue("base-package");
                if (StringUtils.isNotBlank(attributeValue)) {
                    packages.add(attributeValue);
                }
            }
        });
    }

}
