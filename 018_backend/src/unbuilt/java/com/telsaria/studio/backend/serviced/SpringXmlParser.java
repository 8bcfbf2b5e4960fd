/*
 * Reads and edits Spring XML configs for remote services and JMX beans. addService writes a
 * service entry into the remoteServices map of a proxy-creator bean, and addMBean writes an entry
 * into the beans map of an exporter bean. getRemoteServiceEntries lists the existing service
 * entries. Every path walks a bean, property, map chain through getOrCreate, which reuses the
 * first matching child and appends a tag built from a template when none matches. Edits run in a
 * WriteAction and reads in a ReadAction. The proxy-creator class depends on the module that owns
 * the XML file.
 */
package com.telsaria.studio.backend.serviced;

import com.telsaria.studio.backend.model.SpringConfig;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.util.NamingUtil;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.project.Project;
import com.intellij.patterns.ElementPattern;
import com.intellij.psi.PsiClass;
import com.intellij.psi.XmlElementFactory;
import com.intellij.psi.xml.XmlTag;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nullable;

import static com.intellij.patterns.XmlPatterns.xmlTag;

public class SpringXmlParser {
    private static final String WEB_PROXY_CREATOR_FQN =
            "com.telsaria.cuba.web.sys.remoting.WebRemoteProxyBeanCreator";
    private static final String PORTAL_PROXY_CREATOR_FQN =
            "com.telsaria.cuba.portal.sys.remoting.PortalRemoteProxyBeanCreator";
    private static final String REMOTE_PROXY_CREATOR_FQN =
            "com.telsaria.cuba.core.sys.remoting.RemoteProxyBeanCreator";
    /**
     * The placeholder is filled with the project namespace, so namespace "app" gives the bean id
     * "app_MBeanExporter".
     */
    private static final String MBEAN_EXPORTER_TEMPLATE = "<bean id=\"%s_MBeanExporter\" lazy-init=\"false\"\n" +
            "class=\"com.telsaria.cuba.core.sys.jmx.MBeanExporter\"/>";
    private final XmlElementFactory xmlElementFactory;
    private final StudioProject studioProject;

    public SpringXmlParser(StudioProject studioProject, XmlElementFactory xmlElementFactory) {
        this.xmlElementFactory = xmlElementFactory;
        this.studioProject = studioProject;
    }

    public static SpringXmlParser getInstance(Project project) {
        return ServiceManager.getService(project, SpringXmlParser.class);
    }

    public void addService(String serviceName, PsiClass serviceClass, SpringConfig config) {
        WriteAction.run(() -> {
            // With create set to true, any missing proxy bean, property or map is built before the
            // entry is looked up by its key attribute.
            XmlTag ref = getOrCreate(getServicesMap(config.getDocument().getRootTag(), true),
                    xmlTag().withName("entry").withAttributeValue("key", serviceName),
                    () -> xmlElementFactory.createTagFromText(String.format("<entry key=\"%s\"/>", serviceName))
            );
            // ref is null only when the document has no root tag, because getOrCreate propagates a
            // null parent.
            if (ref != null) {
                // An existing entry with the same key has its value overwritten, so adding a
                // service again retargets it to the new class.
                ref.setAttribute("value", serviceClass.getQualifiedName());
            }
        });
    }

    public void addMBean(String beanName, String beanClassName, SpringConfig config) {
        WriteAction.run(() -> {
            XmlTag tag = config.getDocument().getRootTag();
            // Without a root tag nothing can be written, so the user gets a warning and the config
            // stays unchanged.
            if (tag == null) {
                CubaNotificationsManager.showNotification(
                        null,
                        String.format("Cannot register JMX bean %s in %s config", beanName, config.getRealPath().toString()),
                        NotificationType.WARNING,
                        studioProject.getProject());
                return;
            }
            // The chain runs from the inside out: the exporter bean matched by class, then its
            // property named beans, then that property's map, each created if absent.
            XmlTag map = getOrCreate(getOrCreate(getOrCreate(tag,
                    xmlTag().withName("bean").withAttributeValue("class", ("com.telsaria.cuba.core.sys.jmx.MBeanExporter")),
                    () -> xmlElementFactory.createTagFromText(String.format(MBEAN_EXPORTER_TEMPLATE, studioProject.getNamespace())))
                    , xmlTag().withName("property").withAttributeValue("name", "beans"),
                    () -> xmlElementFactory.createTagFromText("<property name=\"beans\"/>")),
                    xmlTag().withName("map"), () -> xmlElementFactory.createTagFromText("<map/>"));
            // The key combines a web context name placeholder, the project namespace and the short
            // class name from NamingUtil.
            String entryKey = String.format("${cuba.webContextName}.%s:type=%s", studioProject.getNamespace(), NamingUtil.getShortClassName(beanClassName));
            // An entry that already has this key is left as it is, so its value-ref is not
            // updated, unlike the entry in addService.
            getOrCreate(map,
                    xmlTag().withName("entry").withAttributeValue("key", entryKey),
                    () -> xmlElementFactory.createTagFromText(String.format("<entry key=\"%s\"\n value-ref=\"%s\"/>",
                            entryKey, beanName)));

        });
    }

    public List<XmlTag> getRemoteServiceEntries(SpringConfig config) {
        return ReadAction.compute(() -> {
            // create is false, so reading never adds tags, and a missing level at any depth gives
            // an empty list.
            XmlTag servicesMap = getServicesMap(config.getDocument().getRootTag(), false);
            if (servicesMap == null) {
                return Collections.emptyList();
            }
            // Only the direct entry children of the map are returned.
            return Arrays.asList(servicesMap.findSubTags("entry"));
        });
    }

    public String getProxyCreatorFqn(Module module) {
        // A null module, or any kind other than WEB and PORTAL, falls back to the core remoting
        // proxy creator.
        CubaModule cubaModule = module != null ? CubaModule.fromModule(module) : null;
        if (cubaModule == CubaModule.WEB) {
            return WEB_PROXY_CREATOR_FQN;
        } else if (cubaModule == CubaModule.PORTAL) {
            return PORTAL_PROXY_CREATOR_FQN;
        } else {
            return REMOTE_PROXY_CREATOR_FQN;
        }
    }

    @Nullable
    @Contract("!null,true -> !null")
    private XmlTag getServicesMap(XmlTag rootTag, boolean create) {
        // The module is taken from the PSI element of the root tag, so the same code picks a
        // different creator class for web and portal configs.
        String proxyCreatorFqn = getProxyCreatorFqn(rootTag != null ? ModuleUtil.findModuleForPsiElement(rootTag) : null);
        // A newly created proxy bean gets the id "<namespace>_proxyCreator" and a serverSelector
        // property; with create false, a missing level returns null instead.
        return getOrCreate(
                getOrCreate(
                        getOrCreate(rootTag,
                                xmlTag().withName("bean").withAttributeValue("class", proxyCreatorFqn),
                                () -> xmlElementFactory.createTagFromText(
                                        String.format(
                                                "<bean id=\"%s_proxyCreator\" class=\"%s\">\n" +
                                                        "<property name=\"serverSelector\" ref=\"cuba_ServerSelector\"/>\n" +
                                                        "</bean>",
                                                studioProject.getNamespace(),
                                                proxyCreatorFqn
                                        )
                                ),
                                create),
                        xmlTag().withName("property").withAttributeValue("name", "remoteServices"),
                        () -> xmlElementFactory.createTagFromText("<property name=\"remoteServices\"/>"),
                        create),
                xmlTag().withName("map"),
                () -> xmlElementFactory.createTagFromText("<map/>"),
                create);

    }

    @Nullable
    @Contract("null,_,_,->null;!null,_,_-> !null")
    private XmlTag getOrCreate(@Nullable XmlTag parent, ElementPattern pattern, Supplier<XmlTag> creator) {
        // Convenience form that always creates the missing child.
        return getOrCreate(parent, pattern, creator, true);
    }

    @Nullable
    @Contract("null,_,_,_->null;!null,_,_,true -> !null")
    private XmlTag getOrCreate(@Nullable XmlTag parent, ElementPattern pattern, Supplier<XmlTag> subTagSupplier, boolean create) {
        if (parent == null) {
            return null;
        }
        // Only direct children are checked, in document order, and the first one the pattern
        // accepts is returned even if later siblings also match.
        for (XmlTag subTag : parent.getSubTags()) {
            if (pattern.accepts(subTag)) {
                return subTag;
            }
        }
        if (!create) {
            return null;
        }

        // The supplier is called only when no match exists, so no template tag is built for a
        // child that is already present.
        XmlTag newSubTag = subTagSupplier.get();
        // Passing false appends the child after its siblings; the tag returned by addSubTag is the
        // one in the document, and the next getOrCreate in a chain continues from it.
        return parent.addSubTag(newSubTag, false);
    }
}
