package com.telsaria.studio.backend;

import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.backend.ast.java.JavaParser;
import com.telsaria.studio.backend.ed.TypeHandler;
import com.telsaria.studio.common.Console;
import com.telsaria.studio.common.model.Project;

import java.io.OutputStream;
import java.nio.file.Path;
import java.util.concurrent.Callable;

/**
 * Test fixture: a project in a folder with the parsing beans wired as ProjectBeans wires them
 * (constructor arguments), with an app lock that runs the task at once and a silent console.
 * Collaborators that the parsing paths never reach are left null.
 */
public class StudioTestProject {

    public final Project project;
    public final Console console = new Console() {
        public OutputStream getOutputStream() { return OutputStream.nullOutputStream(); }
        public void println(String text) { }
        public void printlnHtml(String html) { }
    };
    public final EventEngine eventEngine;
    public final AstGenerator astGenerator = new AstGenerator();
    public final BaseSources baseSources;
    public final JavaParser javaParser;
    public final TypeHandler typeHandler;

    public StudioTestProject(Path dir) {
        project = new Project(dir.toString(), "demo", "demo", new AppLock() {
            public void execute(Runnable runnable) { runnable.run(); }
            public <T> T execute(Callable<T> callable) {
                try { return callable.call(); } catch (Exception e) { throw new RuntimeException(e); }
            }
            public <T> T getBean(Class<T> type) { throw new UnsupportedOperationException(); }
            public <T> T getBeanOrNull(Class<T> type) { return null; }
        });
        eventEngine = new EventEngine(project);
        baseSources = new BaseSources(project, console, eventEngine, null, null, null, null);
        javaParser = new JavaParser(astGenerator, console, baseSources, project);
        typeHandler = new TypeHandler(project, javaParser, null);
    }
}
