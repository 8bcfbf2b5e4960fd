/*
 * Builds one project on a temporary folder, with the chain of collaborators that parse its
 * sources, for parser and loader tests. The event engine and base sources feed the Java parser.
 * The type handler and both source parsers use that parser, and the entity loader receives the
 * enum loader. Every bean is a public final field that a test reads after construction. The
 * constructor order matters because each constructor takes beans built before it.
 */
package com.telsaria.studio.backend;

import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.backend.ast.java.JavaParser;
import com.telsaria.studio.backend.ed.EntityLoader;
import com.telsaria.studio.backend.ed.EntitySourceParser;
import com.telsaria.studio.backend.ed.TypeHandler;
import com.telsaria.studio.backend.ed.view.ViewController;
import com.telsaria.studio.backend.enumd.EnumLoader;
import com.telsaria.studio.backend.enumd.EnumSourceParser;
import com.telsaria.studio.common.Console;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;

import java.io.OutputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Test fixture: a project in a folder with the parsing beans wired as ProjectBeans wires them
 * (constructor arguments), with an app lock that runs the task at once and a silent console.
 * Collaborators that the parsing paths never reach are left null.
 */
public class StudioTestProject {

    public final Project project;
    /**
     * Discards all output, so parsing messages stay out of the test log.
     */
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
    public final EnumSourceParser enumSourceParser;
    public final EnumLoader enumLoader;
    public final EntitySourceParser entitySourceParser;
    public final EntityLoader entityLoader;

    public StudioTestProject(Path dir) {
        // The anonymous lock runs each task on the calling thread and wraps checked exceptions
        // from a callable in RuntimeException. getBean fails for every type, and getBeanOrNull
        // answers null for every type.
        project = new Project(dir.toString(), "demo", "demo", new AppLock() {
            public void execute(Runnable runnable) { runnable.run(); }
            public <T> T execute(Callable<T> callable) {
                try { return callable.call(); } catch (Exception e) { throw new RuntimeException(e); }
            }
            public <T> T getBean(Class<T> type) { throw new UnsupportedOperationException(); }
            public <T> T getBeanOrNull(Class<T> type) { return null; }
        });
        // platform 6.10, with no base projects to load
        project.setBaseProjectsGroup(new BaseProjectsGroup("6.10", "6.10.0", "6.10.0", List.of(), List.of(), dir));
        eventEngine = new EventEngine(project);
        baseSources = new BaseSources(project, console, eventEngine, null, null, null, null);
        javaParser = new JavaParser(astGenerator, console, baseSources, project);
        typeHandler = new TypeHandler(project, javaParser, null);
        enumSourceParser = new EnumSourceParser(astGenerator, javaParser, typeHandler, project);
        enumLoader = new EnumLoader(project, javaParser, astGenerator, eventEngine, baseSources, null, null,
                enumSourceParser);
        entitySourceParser = new EntitySourceParser(astGenerator, javaParser, typeHandler, project);
        // The entity loader takes the enum loader and the entity source parser built above, which
        // fixes them as the last beans created.
        entityLoader = new EntityLoader(project, null, eventEngine, null, enumLoader, entitySourceParser,
                baseSources, console, new ViewController(project));
    }
}
