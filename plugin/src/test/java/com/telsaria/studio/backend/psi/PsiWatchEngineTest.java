/*
 * Drives PsiWatchEngine inside an IntelliJ core environment built over a temporary source folder
 * holding one class, Foo. PSI tree change events are fired by hand through the project's
 * PsiManagerImpl inside write actions. The test collects what the engine republishes on
 * ProjectChangeListener.TOPIC, and in one test on PsiTreeAnyChangeEvent.PSI_TREE_CHANGE_TOPIC, as
 * short labels. The mock application stores invokeLater work in a queue instead of running it.
 * Each test can therefore check that nothing is published until runUiQueue drains that queue. The
 * order is openProject, then engine.projectOpened, then fired changes and queue runs, then
 * engine.projectClosed.
 */
package com.telsaria.studio.backend.psi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.intellij.core.CoreApplicationEnvironment;
import com.intellij.core.JavaCoreApplicationEnvironment;
import com.intellij.core.JavaCoreProjectEnvironment;
import com.intellij.mock.MockApplication;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.TransactionGuard;
import com.intellij.openapi.application.TransactionGuardImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiTreeChangeListener;
import com.intellij.psi.impl.PsiManagerImpl;
import com.intellij.psi.impl.PsiTreeChangeEventImpl;
import com.intellij.psi.impl.PsiTreeChangePreprocessor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs PsiWatchEngine in the IntelliJ core environment over a small Java project folder: PSI tree
 * changes of the project's PsiManager come out on ProjectChangeListener.TOPIC once the host's UI
 * queue has run.
 */
@Tag("ide")
class PsiWatchEngineTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();
    /** What the host application was asked to run later on its UI thread. */
    private final List<Runnable> uiQueue = new ArrayList<>();
    /**
     * Labels of received notifications in arrival order, such as "file Foo.java", "dir example" or
     * "modified Foo.java".
     */
    private final List<String> published = new ArrayList<>();

    /**
     * The project, the PSI file and the virtual file of Foo are set only by openProject, so each
     * test calls it first.
     */
    private Project project;
    private PsiJavaFile fooFile;
    private VirtualFile fooVirtualFile;

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    /**
     * Writes Foo.java with one empty method before the environment is built, so the local file
     * system finds it when the sources are added.
     */
    private void openProject() throws Exception {
        Path pkg = Files.createDirectories(projectDir.resolve("src/com/example"));
        Files.write(pkg.resolve("Foo.java"),
                "package com.example;\n\npublic class Foo {\n    void bar() {\n    }\n}\n".getBytes(StandardCharsets.UTF_8));

        // The overridden invokeLater only queues the runnable, which holds back any UI-thread work
        // until the test drains the queue.
        JavaCoreApplicationEnvironment appEnv = new JavaCoreApplicationEnvironment(root) {
            @Override
            protected MockApplication createApplication(Disposable parentDisposable) {
                return new MockApplication(parentDisposable) {
                    @Override
                    public void invokeLater(Runnable runnable) {
                        uiQueue.add(runnable);
                    }
                };
            }
        };
        // the host's guard for write actions, which PSI change events go through
        appEnv.registerApplicationService(TransactionGuard.class, new TransactionGuardImpl());
        JavaCoreProjectEnvironment projectEnv = new JavaCoreProjectEnvironment(root, appEnv);
        // The src folder is the source root, so Foo sits in package com.example under the
        // directory named example.
        VirtualFile src = appEnv.getLocalFileSystem().findFileByIoFile(projectDir.resolve("src").toFile());
        assertNotNull(src);
        projectEnv.addSourcesToClasspath(src);
        project = projectEnv.getProject();
        // the extension points that the PsiManager consults when it fires a change
        CoreApplicationEnvironment.registerExtensionPoint(project.getExtensionArea(),
                PsiTreeChangePreprocessor.EP.getName(), PsiTreeChangePreprocessor.class);
        CoreApplicationEnvironment.registerExtensionPoint(project.getExtensionArea(),
                PsiTreeChangeListener.EP.getName(), PsiTreeChangeListener.class);

        fooVirtualFile = appEnv.getLocalFileSystem().findFileByIoFile(new File(pkg.toFile(), "Foo.java"));
        assertNotNull(fooVirtualFile);
        PsiFile psiFile = PsiManager.getInstance(project).findFile(fooVirtualFile);
        // assertInstanceOf both checks and casts, so fooFile is non-null and typed as a Java file
        // from here on.
        fooFile = assertInstanceOf(PsiJavaFile.class, psiFile);

        // The connection is tied to root, so the subscription ends when tearDown disposes it.
        project.getMessageBus().connect(root).subscribe(ProjectChangeListener.TOPIC, new ProjectChangeListener() {
            @Override
            public void directoryStructureChanged(Project p, PsiDirectory directory) {
                published.add("dir " + directory.getName());
            }

            @Override
            public void filePsiStructureChanged(Project p, VirtualFile file) {
                published.add("file " + file.getName());
            }
        });
    }

    /** Fires a PSI tree change through the project's PsiManager, as a PSI write does. */
    private void firePsiChange(Consumer<PsiTreeChangeEventImpl> setUp,
                               BiConsumer<PsiManagerImpl, PsiTreeChangeEventImpl> fire) {
        // The childAdded, childMoved and childrenChanged entry points used by the tests are
        // methods of the implementation class, hence the cast.
        PsiManagerImpl manager = (PsiManagerImpl) PsiManager.getInstance(project);
        ApplicationManager.getApplication().runWriteAction(() -> {
            // A fresh event per call; setUp fills its file, parent or child, then fire hands it to
            // the manager inside the write action.
            PsiTreeChangeEventImpl event = new PsiTreeChangeEventImpl(manager);
            setUp.accept(event);
            fire.accept(manager, event);
        });
    }

    /**
     * Runs queued work in the order it was queued; removing from the head until empty also runs
     * anything a runnable queues while running.
     */
    private void runUiQueue() {
        while (!uiQueue.isEmpty()) {
            uiQueue.remove(0).run();
        }
    }

    @Test
    void republishesPsiChangesOfTheOpenedProject() throws Exception {
        openProject();
        PsiClass foo = fooFile.getClasses()[0];
        PsiWatchEngine engine = new PsiWatchEngine(project);
        engine.projectOpened();

        // a changed method body: published for the file, after the UI queue has run
        firePsiChange(e -> {
            e.setFile(fooFile);
            e.setParent(foo);
        }, PsiManagerImpl::childrenChanged);
        // Nothing arrives before the queue runs, so the engine publishes only from work posted
        // through invokeLater.
        assertEquals(List.of(), published);
        runUiQueue();
        assertEquals(List.of("file Foo.java"), published);

        // two additions to the same file in a row are published once
        published.clear();
        // Two childAdded events for the same file fired before the queue runs; the expected single
        // "file Foo.java" shows they are published once.
        for (int i = 0; i < 2; i++) {
            firePsiChange(e -> {
                e.setFile(fooFile);
                e.setParent(fooFile);
                e.setChild(foo);
            }, PsiManagerImpl::childAdded);
        }
        runUiQueue();
        assertEquals(List.of("file Foo.java"), published);

        // a moved file: published for its directory
        published.clear();
        // Only the child is set here, with no file; the expected label names the directory
        // example, the folder holding Foo.java.
        firePsiChange(e -> e.setChild(fooFile), PsiManagerImpl::childMoved);
        runUiQueue();
        assertEquals(List.of("dir example"), published);

        // after projectClosed the engine no longer listens
        published.clear();
        // After projectClosed the same childrenChanged event as before leads to no label even once
        // the queue has run.
        engine.projectClosed();
        firePsiChange(e -> {
            e.setFile(fooFile);
            e.setParent(foo);
        }, PsiManagerImpl::childrenChanged);
        runUiQueue();
        assertEquals(List.of(), published);
    }

    @Test
    void publishesAFilesChangedChildrenOnceWithinTheDelay() throws Exception {
        openProject();
        PsiClass foo = fooFile.getClasses()[0];
        // Subscribed before projectOpened so the modified callback is recorded alongside the
        // ProjectChangeListener labels in one list.
        project.getMessageBus().connect(root).subscribe(PsiTreeAnyChangeEvent.PSI_TREE_CHANGE_TOPIC,
                new PsiTreeAnyChangeEvent() {
                    @Override
                    public void modified(VirtualFile file) {
                        published.add("modified " + file.getName());
                    }
                });
        PsiWatchEngine engine = new PsiWatchEngine(project);
        engine.projectOpened();

        // two changes of the same file in a row (the screen designers' watcher reloads on this topic)
        for (int i = 0; i < 2; i++) {
            firePsiChange(e -> {
                e.setFile(fooFile);
                e.setParent(foo);
            }, PsiManagerImpl::childrenChanged);
        }
        runUiQueue();
        // The two childrenChanged events yield two file labels but a single modified label between
        // them.
        assertEquals(List.of("file Foo.java", "modified Foo.java", "file Foo.java"), published);
        engine.projectClosed();
    }
}
