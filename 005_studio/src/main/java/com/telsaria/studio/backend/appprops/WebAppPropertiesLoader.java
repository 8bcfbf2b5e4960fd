/*
 * Reads the web module's application properties through the web.xml-driven parent loader. After
 * each reload it also takes the application class name from a servlet init-param named
 * "application". Writes through setPropertyAndSave are dropped unless the project is a web client,
 * and the loader reports the WEB property scope.
 */
package com.telsaria.studio.backend.appprops;

import com.telsaria.studio.backend.AppLock;
import com.telsaria.studio.backend.BaseSources;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.BaseProject;

import java.nio.file.Files;

import javax.annotation.Nullable;

import net.sf.practicalxml.xpath.XPathWrapper;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;

public class WebAppPropertiesLoader extends WebXmlAppPropertiesLoader {

    protected ClassName appClassName;

    public WebAppPropertiesLoader(Config config, Project project, BaseSources sources,
                                  EventEngine eventEngine, FileProc fileProc, AppLock appLock) {
        super(config, project, "web", sources, eventEngine, fileProc, appLock);
    }

    @Override
    public void setPropertyAndSave(String name, String value, @Nullable String comment) {
        // For a project that is not a web client, the call returns without saving anything.
        if (!project.isWebClient()) {
            return;
        }
        super.setPropertyAndSave(name, value, comment);
    }

    @Override
    protected void loadFromWebXml() {
        // The parent reparses the properties first, and then the class name is refreshed from the
        // same web.xml.
        super.loadFromWebXml();

        loadApplicationName();
    }

    private void loadApplicationName() {
        // Cleared up front, so a missing web.xml or an absent parameter leaves null rather than a
        // stale name.
        appClassName = null;
        
        if (!Files.exists(webXmlPath))
            return;

        Document document = StudioXml.parse(webXmlPath);

        XPathWrapper xpWrapper = new XPathWrapper(
                "/:web-app/:servlet/:init-param[:param-name='application']/:param-value")
                .bindDefaultNamespace(DEFAULT_NS);

        // With no matching node, XPath string conversion yields an empty string, which the blank
        // check filters out.
        String applicationFqn = xpWrapper.evaluateAsString(document);
        if (StringUtils.isNotBlank(applicationFqn))
            appClassName = ClassName.from(applicationFqn);
    }

    @Nullable
    public ClassName getAppClassName() {
        return appClassName;
    }

    @Override
    protected BaseProject.PropertyScope getPropertyScope() {
        return BaseProject.PropertyScope.WEB;
    }
}
