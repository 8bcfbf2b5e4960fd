/*
 * Sets up a project in a given folder with the named modules. It wires the core, web, desktop and
 * portal properties loaders to one config, event engine, file processor, base sources and lock,
 * then hands all four to a facade. Tests write files through write and webXml, then call the
 * loaders or the facade. Because the lock runs work on the calling thread, each read or write has
 * finished when the call returns.
 */
package com.telsaria.studio.backend.appprops;

import com.telsaria.studio.backend.AppLock;
import com.telsaria.studio.backend.BaseSources;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.common.BeanProvider;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Test helper: a project in a folder with the app properties beans built as ProjectBeans builds
 * them, on a lock that runs work in the calling thread and a bean provider with no optional beans
 * (watch engine, VCS).
 */
public class ProjectFolder {

    public final Path dir;
    public final Project project;
    /**
     * One Config is shared by the file processor and every loader, so a test can switch read-only
     * mode once for all of them.
     */
    public final Config config = new Config();
    public final EventEngine eventEngine;
    public final FileProc fileProc;
    public final CoreAppPropertiesLoader core;
    public final WebAppPropertiesLoader web;
    public final DesktopAppPropertiesLoader desktop;
    public final AppPropertiesFacade facade;

    public ProjectFolder(Path dir, String... modules) {
        this.dir = dir;
        // The module names passed in decide which modules the project has; a test relies on the
        // desktop loader holding no value when desktop is not listed.
        project = new Project(dir.toString(), "demo", "demo", DbType.HSQL, List.of(modules), new DirectLock());
        // The root package com.demo matches the src/com/demo paths that tests write.
        project.setRootPackage("com.demo");
        project.setBaseProjectsGroup(new BaseProjectsGroup("cuba", "6.10.0", "6.10.0", List.of(), List.of(), dir));
        eventEngine = new EventEngine(project);
        fileProc = new FileProc(new NoBeans(), config);
        BaseSources baseSources = new BaseSources(project, null, eventEngine, null, null, config, null);
        AppLock lock = project.getAppLock();
        core = new CoreAppPropertiesLoader(config, project, baseSources, eventEngine, fileProc, lock);
        web = new WebAppPropertiesLoader(config, project, baseSources, eventEngine, fileProc, lock);
        desktop = new DesktopAppPropertiesLoader(config, project, baseSources, eventEngine, fileProc, lock);
        // The portal loader is kept in no field, so tests reach it only through the facade.
        facade = new AppPropertiesFacade(core, web, desktop,
                new PortalAppPropertiesLoader(config, project, baseSources, eventEngine, fileProc, lock));
    }

    /** Writes a file under the project folder, creating its directories. */
    public Path write(String relativePath, String text) {
        Path file = dir.resolve(relativePath);
        try {
            // createDirectories accepts folders that already exist, so several files can go under
            // one module, and writeString overwrites an existing file.
            Files.createDirectories(file.getParent());
            Files.writeString(file, text);
        } catch (IOException e) {
            // Wrapping the exception as unchecked spares callers a throws clause.
            throw new UncheckedIOException(e);
        }
        return file;
    }

    /** A module's web.xml naming its app properties files in the appPropertiesConfig context-param. */
    public void webXml(String module, String appPropertiesConfig) {
        // The value is inserted into the XML unescaped, so it must hold no characters that XML
        // would need escaped.
        write("modules/" + module + "/web/WEB-INF/web.xml",
                "<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\"><context-param>"
                        + "<param-name>appPropertiesConfig</param-name><param-value>" + appPropertiesConfig
                        + "</param-value></context-param></web-app>");
    }

    /**
     * Runs each task at once on the calling thread and provides no beans: getBean fails for any
     * type, while getBeanOrNull returns null.
     */
    static class DirectLock implements AppLock {
        @Override
        public void execute(Runnable runnable) {
            runnable.run();
        }

        @Override
        public <T> T execute(Callable<T> callable) {
            try {
                return callable.call();
            } catch (Exception e) {
                // Checked exceptions from the callable come back wrapped, so the method needs no
                // throws clause.
                throw new RuntimeException(e);
            }
        }

        @Override
        public <T> T getBean(Class<T> type) {
            throw new IllegalStateException("no bean " + type);
        }

        @Override
        public <T> T getBeanOrNull(Class<T> type) {
            return null;
        }
    }

    /**
     * FileProc gets this bean provider, which holds no beans at all; dispose has nothing to
     * release.
     */
    static class NoBeans implements BeanProvider {
        @Override
        public <T> T getBean(Class<T> type) {
            throw new IllegalStateException("no bean " + type);
        }

        @Override
        public <T> T getBeanOrNull(Class<T> type) {
            return null;
        }

        @Override
        public void dispose() {
        }
    }
}
