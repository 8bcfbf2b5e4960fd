/*
 * Writes a changed descriptor in the project folder and a stale one in a WEB-INF/classes tree
 * under a separate temporary folder, then sets up one HotDeployTask to copy the first and delete
 * the second. The task gets the compile result of HotDeployCompilerService for an empty source
 * list and a compile task with nothing in it, and runs with the project's HotDeployService.
 * Afterwards the copy must hold the source's text and the stale file must be gone.
 */
package com.telsaria.studio.intellij.hotdeploy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.host.PluginHost;
import com.telsaria.studio.intellij.hotdeploy.compile.HotDeployCompilerService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One hot deploy task, with the compile result of the project's HotDeployCompilerService (declared in
 * plugin.xml) for a change without sources to compile, copies the changed file into the deployed
 * application and removes the deleted one.
 */
@Tag("ide")
class HotDeployTaskTest {
    @TempDir
    Path projectDir;

    /**
     * A second temporary folder, apart from the project folder, given to the task and holding the
     * deployed tree.
     */
    @TempDir
    Path tomcatDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    @Test
    void copiesTheChangedFileAndRemovesTheDeletedOne() throws Exception {
        Path src = projectDir.resolve("modules/web/src/com/demo/web/screens/customer-edit.xml");
        Files.createDirectories(src.getParent());
        Files.write(src, "<window caption=\"Customer\"/>".getBytes(StandardCharsets.UTF_8));
        Project project = new PluginHost(projectDir, root).getProject();

        Path dstDir = tomcatDir.resolve("webapps/app/WEB-INF/classes");
        Path target = dstDir.resolve("com/demo/web/screens/customer-edit.xml");
        // Exists only in the deployed tree and is created here so the task has a file to remove.
        Path deleted = dstDir.resolve("com/demo/web/screens/order-edit.xml");
        Files.createDirectories(deleted.getParent());
        Files.write(deleted, "<window/>".getBytes(StandardCharsets.UTF_8));

        // The calls below configure the task before run; the files are checked only after run
        // returns.
        HotDeployTask task = new HotDeployTask(tomcatDir);
        task.hotDeploy(dstDir, src, target);
        task.deleteFile(dstDir, deleted);
        // An empty list means there are no sources to compile.
        task.setCompileResult(HotDeployCompilerService.getInstance(project).compile(Collections.emptyList()));
        task.setCompileTask(new CompileTask(Collections.emptyList(), Collections.emptySet()));
        task.run(HotDeployService.getInstance(project), 5);

        assertEquals("<window caption=\"Customer\"/>", new String(Files.readAllBytes(target), StandardCharsets.UTF_8));
        // The deleted descriptor is gone, while its sibling directory still holds the copied
        // customer-edit.xml.
        assertFalse(Files.exists(deleted));
    }
}
