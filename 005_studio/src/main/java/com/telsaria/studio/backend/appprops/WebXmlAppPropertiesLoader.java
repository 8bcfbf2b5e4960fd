/*
 * Base loader for modules whose properties files are listed in a web.xml context-param named
 * "appPropertiesConfig". load parses web.xml into the inherited properties and fileNames.
 * File-change events either reparse web.xml or reload a listed properties file and announce it.
 * Context-param values can be read and rewritten in place, and each lookup parses web.xml from
 * disk again.
 */
package com.telsaria.studio.backend.appprops;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.AppLock;
import com.telsaria.studio.backend.BaseSources;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.events.AppPropertiesSourceChangeEvent;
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

public abstract class WebXmlAppPropertiesLoader extends AbstractAppPropertiesLoader {

    /**
     * Bound as the default namespace in both XPath queries here, so elements in any other
     * namespace produce no match.
     */
    public static final String DEFAULT_NS = "http://java.sun.com/xml/ns/javaee";

    protected Path webXmlPath;

    public WebXmlAppPropertiesLoader(Config config, Project project, String moduleName,
                                     BaseSources sources, EventEngine eventEngine, FileProc fileProc, AppLock appLock) {
        super(config, project, moduleName, sources, eventEngine, fileProc, appLock);

        // For a project at /p and module "web", this resolves to
        // /p/modules/web/web/WEB-INF/web.xml.
        webXmlPath = Paths.get(project.getPath(), "modules", moduleName, "web", "WEB-INF", "web.xml");
    }

    @Override
    public void load() {
        // Without web.xml nothing is cleared or loaded, so previously held values stay as they
        // were.
        if (Files.exists(webXmlPath)) {
            loadFromWebXml();
        }
    }

    @PreDestroy
    public void stop() {
        eventEngine.unregister(this);
    }

    protected void loadFromWebXml() {
        // Both collections are emptied first so that entries dropped from web.xml disappear;
        // without appPropertiesConfig the loader ends up empty.
        properties.clear();
        fileNames.clear();

        String appPropertiesConfig = getContextParamValue("appPropertiesConfig");
        if (appPropertiesConfig == null) {
            return;
        }

        // Entries are separated by whitespace, and only those with the classpath: prefix are
        // loaded, each file once. For "classpath:a.properties classpath:a.properties
        // file:b.properties", only a.properties is loaded.
        String[] resourceNames = appPropertiesConfig.trim().split("\\s+");
        for (String resource : resourceNames) {
            if (resource.startsWith("classpath:")) {
                String fileName = resource.substring("classpath:".length());
                if (!fileNames.contains(fileName)) {
                    fileNames.add(fileName);
                    loadProperties(fileName);
                }
            }
        }
    }

    @Nullable
    public String getContextParamValue(String paramName) {
        Element contextParamValueElement = getContextParamValueElement(paramName);
        return contextParamValueElement == null ? null : DomUtil.getText(contextParamValueElement);
    }

    public void setContextParamValueAndSave(String paramName, String paramValue) {
        Element contextParamValueElement = getContextParamValueElement(paramName);
        // Only an existing context-param is updated; a missing one is not created and nothing is
        // written.
        if (contextParamValueElement == null) {
            return;
        }

        DomUtil.setText(contextParamValueElement, paramValue);

        // The whole document that owns the element is printed and written over web.xml.
        String str = StudioXml.print(contextParamValueElement.getOwnerDocument(), project);
        fileProc.writeString(webXmlPath, str);
    }

    @Nullable
    private Element getContextParamValueElement(String paramName) {
        if (!Files.exists(webXmlPath))
            return null;

        Document document = StudioXml.parse(webXmlPath);

        // The name is passed as an XPath variable rather than spliced into the expression, so
        // quotes in it cannot break the query.
        XPathWrapper xpWrapper = new XPathWrapper(
                "/:web-app/:context-param[:param-name=$paramName]/:param-value")
                .bindDefaultNamespace(DEFAULT_NS)
                .bindVariable("paramName", paramName);

        return xpWrapper.evaluateAsElement(document);
    }

    @Subscribe
    public void onFileChanged(FileChangeEvent event) {
        appLock.execute(new Runnable() {
            @Override
            public void run() {
                // A web.xml change reparses everything. Otherwise the event path is compared with
                // each listed file's path, and the first match triggers reloadProperties and an
                // AppPropertiesSourceChangeEvent carrying this loader and its scope.
                if (event.getPath().equals(webXmlPath)) {
                    loadFromWebXml();
                } else {
                    for (String fileName : fileNames) {
                        Path path = getPropertiesFilePath(fileName);
                        if (event.getPath().equals(path)) {
                            reloadProperties();

                            eventEngine.post(new AppPropertiesSourceChangeEvent(WebXmlAppPropertiesLoader.this,
                                    getPropertyScope()));
                            break;
                        }
                    }
                }
            }
        });
    }

    public Path getWebXmlPath() {
        return webXmlPath;
    }
}
