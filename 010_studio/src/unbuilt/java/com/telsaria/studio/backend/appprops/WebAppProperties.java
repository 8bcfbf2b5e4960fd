/*
 * Property source for the project's "web" module. Besides the base loading of property files, it
 * reads the application class names from a servlet init parameter in web.xml. Property writes are
 * dropped unless the studio config reports a web client, and reloads are tagged with the WEB
 * scope.
 */
package com.telsaria.studio.backend.appprops;

import com.telsaria.studio.backend.BackendServices;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.backend.ProjectFileService;
import com.telsaria.studio.backend.SourcesLoader;
import com.telsaria.studio.common.ClassNames;
import com.telsaria.studio.common.StudioConfig;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.BaseProject;

import java.nio.file.Files;

import javax.annotation.Nullable;

import net.sf.practicalxml.xpath.XPathWrapper;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;

public class WebAppProperties extends AbstractWebXmlProperties {

    /**
     * Stays null when web.xml or the "application" parameter is missing or blank.
     */
    protected ClassNames appConfig;

    public WebAppProperties(StudioConfig studioConfig, Project project, SourcesLoader sourcesLoader,
                            EventHub eventHub, ProjectFileService fileService, BackendServices services) {
        super(studioConfig, project, "web", sourcesLoader, eventHub, fileService, services);
    }

    @Override
    public void setProperty(String name, String value, @Nullable String profile) {
        // When not a web client the call returns silently and no property changes.
        if(!studioConfig.isWebClient()) {
            return;
        }
        super.setProperty(name, value, profile);
    }

    @Override
    protected void loadConfigs() {
        // Base loading runs first, so each reload refreshes both the property files and the
        // application classes.
        super.loadConfigs();
        loadAppConfig();
    }

    // Reads the "application" init parameter of the servlet declared in web.xml
    private void loadAppConfig() {
        // Reset before reading so a removed parameter leaves no stale value.
        appConfig = null;

        if (!Files.exists(webXmlPath))
            return;

        Document webXml = XmlUtils.parseXmlFile(webXmlPath);
        // Matches an init-param named 'application' under any servlet; the string result is the
        // first match's text, or empty if none.
        String appParam = new XPathWrapper("/:web-app/:servlet/:init-param[:param-name='application']/:param-value")
                .bindDefaultNamespace(NAMESPACE_URI)
                .evaluateAsString(webXml);

        // A blank value such as "  " leaves appConfig null instead of parsing.
        if (StringUtils.isNotBlank(appParam))
            appConfig = ClassNames.parse(appParam);
    }

    @Nullable
    public ClassNames getAppConfig() {
        return appConfig;
    }

    @Override
    protected BaseProject.PropertyScope getPropertyScope() {
        // ReloadTask posts this scope with its event after property files are reloaded.
        return BaseProject.PropertyScope.WEB;
    }
}
