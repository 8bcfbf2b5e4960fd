/*
 * Base for property sources whose property files are named in a web module's web.xml. The
 * constructor fixes the web.xml location, and init loads configs only when that file exists.
 * Loading reads the appPropertiesConfig context parameter and loads each distinct "classpath:"
 * entry once. Context parameters are read and written by parsing web.xml afresh on each call.
 * File-change events are handed to the executor as ReloadTask runs, which pick out the relevant
 * paths.
 */
package com.telsaria.studio.backend.appprops;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.BackendServices;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.backend.ProjectFileService;
import com.telsaria.studio.backend.SourcesLoader;
import com.telsaria.studio.common.StudioConfig;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.model.Project;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.annotation.Nullable;
import javax.annotation.PreDestroy;

import net.sf.practicalxml.DomUtil;
import net.sf.practicalxml.xpath.XPathWrapper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class AbstractWebXmlProperties extends PropertySource {

    public static final String NAMESPACE_URI = "http://java.sun.com/xml/ns/javaee";

    protected Path webXmlPath;

    public AbstractWebXmlProperties(StudioConfig studioConfig, Project project, String moduleName,
                                    SourcesLoader sourcesLoader, EventHub eventHub,
                                    ProjectFileService fileService, BackendServices services) {
        super(studioConfig, project, moduleName, sourcesLoader, eventHub, fileService, services);
        // For moduleName "web" this resolves to <project path>/modules/web/web/WEB-INF/web.xml.
        webXmlPath = Paths.get(project.getPath(), "modules", moduleName, "web", "WEB-INF",
                "web.xml");
    }

    @Override
    public void init() {
        // Without web.xml, init loads nothing at all.
        if(Files.exists(webXmlPath)) {
            loadConfigs();
        }
    }

    @PreDestroy
    public void destroy() {
        // Stops file-change events from reaching onFileChange once the bean is destroyed.
        eventHub.unregister(this);
    }

    // Loads the property files listed as "classpath:" entries in the appPropertiesConfig context parameter
    protected void loadConfigs() {
        // Clearing first means a reload drops entries no longer listed, and a missing parameter
        // leaves the source empty.
        properties.clear();
        classpathEntries.clear();

        String appPropertiesConfig = getContextParam("appPropertiesConfig");
        if (appPropertiesConfig == null)
            return;

        // Tokens are split on whitespace runs: " classpath:a.properties  file:b
        // classpath:a.properties" yields a.properties loaded once, and the file: token is ignored.
        for(String entry : appPropertiesConfig.trim().split("\\s+")) {
            if (entry.startsWith("classpath:")) {
                String path = entry.substring("classpath:".length());
                // The contains check keeps duplicates in the parameter from loading the same file
                // twice.
                if (!classpathEntries.contains(path)) {
                    classpathEntries.add(path);
                    loadProperties(path);
                }
            }
        }
    }

    @Nullable
    public String getContextParam(String paramName) {
        Element element = findContextParamElement(paramName);
        // Returns the param-value text, or null when web.xml or the parameter is absent.
        return element == null ? null : DomUtil.getText(element);
    }

    public void setContextParam(String paramName, String newValue) {
        Element paramValueElement = findContextParamElement(paramName);
        // A missing parameter is not created; the call writes nothing.
        if (paramValueElement == null)
            return;

        DomUtil.setText(paramValueElement, newValue);
        // The whole parsed document is serialized and written back, so the edit is persisted by
        // rewriting web.xml.
        projectFileService.writeFile(webXmlPath,
                XmlUtils.toXmlString(paramValueElement.getOwnerDocument(), studioConfig));
    }

    @Nullable
    private Element findContextParamElement(String paramName) {
        // A missing web.xml is reported as a missing parameter rather than parsed.
        if (!Files.exists(webXmlPath))
            return null;

        // Parsed on every lookup, so results follow the current file contents.
        Document webXml = XmlUtils.parseXmlFile(webXmlPath);

        // The default prefix is bound to the javaee namespace, and paramName is bound as an XPath
        // variable rather than spliced into the expression, so quotes in it cannot alter the
        // query.
        return new XPathWrapper("/:web-app/:context-param[:param-name=$paramName]/:param-value")
                    .bindDefaultNamespace(NAMESPACE_URI)
                    .bindVariable("paramName", paramName)
                    .evaluateAsElement(webXml);
    }

    @Subscribe
    public void onFileChange(FileChangeEvent event) {
        // The event is handled on the executor, not on the thread delivering it; ReloadTask
        // ignores paths that do not concern this source.
        executor.execute(new ReloadTask(this, event));
    }

    public Path getWebXmlPath() {
        return webXmlPath;
    }
}
