/*
 * Reads and edits the remote-services map inside a Spring XML config, under a proxy-creator bean
 * picked by the module that holds the config. getServicesMap walks the chain bean → property
 * remoteServices → map through getOrCreate, creating missing levels only when asked. addService
 * runs that walk in a write action with creation on and then updates or adds one entry.
 * getRemoteServiceEntries runs it in a read action with creation off, so reading never changes the
 * file.
 */
package com.telsaria.studio.backend.serviced;

import com.telsaria.studio.backend.model.ServiceConfig;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.project.Project;
import com.intellij.patterns.ElementPattern;
import com.intellij.patterns.XmlPatterns;
import com.intellij.psi.PsiClass;
import com.intellij.psi.XmlElementFactory;
import com.intellij.psi.xml.XmlTag;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nullable;

public class ServiceXmlParser {
    private static final String WEB_PROXY_CREATOR_FQN = "com.telsaria.cuba.web.sys.remoting.WebRemoteProxyBeanCreator";
    private static final String PORTAL_PROXY_CREATOR_FQN = "com.telsaria.cuba.portal.sys.remoting.PortalRemoteProxyBeanCreator";
    private static final String REMOTE_PROXY_CREATOR_FQN = "com.telsaria.cuba.core.sys.remoting.RemoteProxyBeanCreator";

    /**
     * Builds the tags that getOrCreate inserts when a level of the chain is missing.
     */
    private final XmlElementFactory xmlElementFactory;

    public ServiceXmlParser(XmlElementFactory xmlElementFactory) {
        this.xmlElementFactory = xmlElementFactory;
    }

    public static ServiceXmlParser getInstance(Project project) {
        return ServiceManager.getService(project, ServiceXmlParser.class);
    }

    /**
     * Any missing bean, property or map levels are created first; calling this twice with the same
     * serviceName finds the existing entry and overwrites its value instead of adding a second
     * entry.
     */
    public void addService(String serviceName, PsiClass service, ServiceConfig moduleConfig) {
        WriteAction.run(() -> {
            XmlTag serviceMap = getServicesMap(moduleConfig.getDocument().getRootTag(), true);
            XmlTag entryTag = getOrCreate(serviceMap, XmlPatterns.xmlTag().withName("entry")
                            .withAttributeValue("key", serviceName),
                    () -> xmlElementFactory.createTagFromText(String.format("<entry key=\"%s\"/>", serviceName)),
                    true);

            entryTag.setAttribute("value", service.getQualifiedName());
        });
    }

    /**
     * Yields an empty list when any level of the bean/property/map chain is absent, because
     * creation is switched off for this lookup.
     */
    public List<XmlTag> getRemoteServiceEntries(ServiceConfig moduleConfig) {
        return ReadAction.compute(() -> {
            XmlTag serviceMap = getServicesMap(moduleConfig.getDocument().getRootTag(), false);
            if (serviceMap == null) {
                return Collections.emptyList();
            }

            return Arrays.asList(serviceMap.findSubTags("entry"));
        });
    }

    /**
     * A null module, or any module kind other than WEB or PORTAL, falls back to the core remote
     * proxy creator; for example a DESKTOP module gets REMOTE_PROXY_CREATOR_FQN.
     */
    public String getProxyCreatorFqn(Module module) {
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
    private XmlTag getServicesMap(XmlTag beanTag, boolean createIfNotExist) {
        // A root tag that lies in no module gives a null module here, which selects the core proxy
        // creator.
        Module module = ModuleUtil.findModuleForPsiElement(beanTag);
        String proxyCreatorFqn = getProxyCreatorFqn(module);

        // root
        //  <bean class="com.telsaria.cuba.web.sys.remoting.WebRemoteProxyBeanCreator">
        //     <property name="remoteServices">
        //      <map>
        //       <entry key="demo_SampleService"
        //              value="com.company.demo.service.SampleService"/>

        beanTag = getOrCreate(beanTag,
                XmlPatterns.xmlTag().withName("bean")
                        .withAttributeValue("class", proxyCreatorFqn),
                () -> xmlElementFactory.createTagFromText(String.format("<bean class=\"%s\"/>", proxyCreatorFqn)),
                createIfNotExist);

        // beanTag is reused as the parent for the next level; a null from a missing level is
        // passed on, so every later getOrCreate also returns null.
        beanTag = getOrCreate(beanTag,
                XmlPatterns.xmlTag().withName("property")
                        .withAttributeValue("name", "remoteServices"),
                () -> xmlElementFactory.createTagFromText("<property name=\"remoteServices\"/>"),
                createIfNotExist);

        // Any map tag under the property matches, with no attribute checked, so only the first map
        // child is used.
        return getOrCreate(beanTag,
                XmlPatterns.xmlTag().withName("map"),
                () -> xmlElementFactory.createTagFromText("<map/>"),
                createIfNotExist);
    }

    /**
     * Returns the first direct child that the pattern accepts; when none matches, it returns null
     * if isCreate is false, and otherwise appends the supplied tag and returns what addSubTag
     * reports as added. A null parent short-circuits to null before any search.
     */
    @Nullable
    @Contract("null,_,_,_->null;!null,_,_,true -> !null")
    private XmlTag getOrCreate(@Nullable XmlTag parent, ElementPattern<XmlTag> pattern, Supplier<XmlTag> createner, boolean isCreate) {
        if (parent == null) {
            return null;
        }

        for (XmlTag subTag : parent.getSubTags()) {
            if (pattern.accepts(subTag)) {
                return subTag;
            }
        }

        if (!isCreate) {
            return null;
        }

        XmlTag newTag = createner.get();

        // Passing false appends the new tag after the existing children rather than placing it
        // first.
        return parent.addSubTag(newTag, false);
    }
}
