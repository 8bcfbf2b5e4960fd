/*
 * Collects the hot deploy actions found for one change set and later replays them against a
 * HotDeployService. Callers first queue work through hotDeploy, deleteFile, reloadClass and the
 * cache methods, then set the compile task and its result, and finally call run, which hands each
 * queued item to the service in one fixed order. isEmpty lets a caller skip run when nothing was
 * queued and compilation produced no instructions.
 */
package com.telsaria.studio.intellij.hotdeploy;

import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.intellij.hotdeploy.compile.HotDeployCompilationError;
import com.telsaria.studio.intellij.hotdeploy.compile.HotDeployCompilationResult;
import com.telsaria.studio.intellij.hotdeploy.compile.HotDeployCompilationSuccess;
import com.intellij.psi.PsiClass;

import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;

public class HotDeployTask {
    /**
     * These are insertion-ordered sets, so run replays actions in the order they were queued. Path
     * entries collapse on duplicates, but HotDeployFile, ReloadClassTask and DeleteFile define no
     * equals, so every add of them is kept.
     */
    private final Set<HotDeployFile> filesToHotDeploy = new LinkedHashSet<>();
    private final Set<ReloadClassTask> classesToReload = new LinkedHashSet<>();
    private final Set<CubaModule> modulesToClearViewRepositories = new LinkedHashSet<>();
    private final Set<Path> unbundledPolymerShells = new LinkedHashSet<>();
    private final Set<DeleteFile> filesToDelete = new LinkedHashSet<>();
    private Path tomcatPath;
    /**
     * The cache flags are only ever set to true here, and run checks them last, after all files,
     * classes and shells are handled.
     */
    private boolean clearMessagesCache, clearScreenConfigCache, clearMenuConfigCache, clearPortalViewsCache;

    /**
     * Starts as an empty set so run can log even if setInitiatorFiles is never called; the setter
     * keeps the caller's set itself, not a copy.
     */
    private Set<Path> initiatorFiles = new LinkedHashSet<>();
    private HotDeployCompilationResult compilationResult;
    private CompileTask compileTask;

    private long compilationTime;
    private long collectTime;

    /**
     * Needs a HotDeployCompilationSuccess result and a compile task set beforehand, because the
     * cast and the getPathsToCompile call rely on both. Steps run as log entry, file copies,
     * deletions, compiled output, class reloads, view repositories, polymer shells, then caches.
     */
    public void run(HotDeployService service, long currTime) {
        service.addRootHotDeployLogMessage(initiatorFiles, currTime);

        for (HotDeployFile file : filesToHotDeploy) {
            service.hotDeployFile(file.dstDir, file.srcFile, file.target);
        }
        for (DeleteFile file : filesToDelete) {
            service.deleteFile(file.dstDir, file.target);
        }
        service.deployCompiled(((HotDeployCompilationSuccess) compilationResult).getDeployInstructions(), compileTask.getPathsToCompile());
        for (ReloadClassTask task : classesToReload) {
            service.reloadClass(task.beanClassFqn.getQualifiedName(), task.appName, task.type.template);
        }
        for (CubaModule module : modulesToClearViewRepositories) {
            service.clearViewRepository(module);
        }
        for (Path path : unbundledPolymerShells) {
            // Every shell is deployed against the single Tomcat path given to the constructor.
            service.deployUnbundledPolymerShell(path, tomcatPath);
        }
        if (clearMessagesCache)
            service.clearMessagesCache();

        if (clearScreenConfigCache)
            service.clearScreenConfigCache();

        if (clearMenuConfigCache)
            service.clearMenuConfigCache();

        if (clearPortalViewsCache)
            service.clearPortalViewsCache();
    }

    public HotDeployTask(Path tomcatPath) {
        this.tomcatPath = tomcatPath;
    }

    public boolean isEmpty() {
        // True only when every queue is empty, no cache flag is set and compilation succeeded with
        // no deploy instructions; a missing or failed compile result makes it false.
        return filesToHotDeploy.isEmpty()
                && isCompilationResultEmpty()
                && filesToDelete.isEmpty()
                && classesToReload.isEmpty()
                && modulesToClearViewRepositories.isEmpty()
                && unbundledPolymerShells.isEmpty()
                && !clearMessagesCache
                && !clearScreenConfigCache
                && !clearMenuConfigCache
                && !clearPortalViewsCache;
    }

    /**
     * A null result or a HotDeployCompilationError both give false, since instanceof fails; a
     * success with zero instructions gives true.
     */
    boolean isCompilationResultEmpty() {
        return (compilationResult instanceof HotDeployCompilationSuccess
                && ((HotDeployCompilationSuccess) compilationResult).getDeployInstructions().isEmpty());
    }

    boolean isCompilationFailed() {
        return (compilationResult instanceof HotDeployCompilationError);
    }

    /**
     * Only valid after isCompilationFailed returned true; otherwise the cast throws
     * ClassCastException.
     */
    String getCompilationError() {
        return ((HotDeployCompilationError) compilationResult).getCause();
    }

    public void hotDeploy(Path dstDir, Path srcFile, Path target) {
        filesToHotDeploy.add(new HotDeployFile(dstDir, srcFile, target));
    }

    public void clearMessagesCache() {
        clearMessagesCache = true;
    }

    public void reloadClass(PsiClass fqn, String appName, ReloadClassTaskType type) {
        classesToReload.add(new ReloadClassTask(fqn, appName, type));
    }

    public void clearViewRepository(CubaModule module) {
        modulesToClearViewRepositories.add(module);
    }

    public void clearScreenConfigCache() {
        clearScreenConfigCache = true;
    }

    public void clearMenuConfigCache() {
        clearMenuConfigCache = true;
    }

    public void deployUnbundledPolymerShell(Path path) {
        unbundledPolymerShells.add(path);
    }

    public void clearPortalViewsCache() {
        clearPortalViewsCache = true;
    }

    public void deleteFile(Path dstDir, Path file) {
        filesToDelete.add(new DeleteFile(dstDir, file));
    }

    public void setInitiatorFiles(Set<Path> initiatorFiles) {
        this.initiatorFiles = initiatorFiles;
    }

    public void setCompileResult(HotDeployCompilationResult compilationResult) {
        this.compilationResult = compilationResult;
    }

    public CompileTask getCompileTask() {
        return compileTask;
    }

    public void setCompileTask(CompileTask compileTask) {
        this.compileTask = compileTask;
    }

    /**
     * The two timing values are only stored and returned here; nothing in this class reads them.
     */
    public void setCompilationTime(long compilationTime) {
        this.compilationTime = compilationTime;
    }

    public long getCompilationTime() {
        return compilationTime;
    }

    public void setCollectTime(long collectTime) {
        this.collectTime = collectTime;
    }

    public long getCollectTime() {
        return collectTime;
    }

    private static class HotDeployFile {
        Path dstDir;
        Path srcFile;
        Path target;

        public HotDeployFile(Path dstDir, Path srcFile, Path target) {
            this.dstDir = dstDir;
            this.srcFile = srcFile;
            this.target = target;
        }
    }

    private static class ReloadClassTask {
        PsiClass beanClassFqn;
        String appName;
        ReloadClassTaskType type;

        public ReloadClassTask(PsiClass beanClassFqn, String appName, ReloadClassTaskType type) {
            this.beanClassFqn = beanClassFqn;
            this.appName = appName;
            this.type = type;
        }
    }

    /**
     * Each constant's template is the text run passes as the third argument of reloadClass.
     */
    static enum ReloadClassTaskType {
        DESCRIPTOR("Descriptor is hot deployed / Entity class reloaded"),
        UI_CONTROLLER("Screen controller is hot deployed"),
        SERVICE("Service is hot deployed"),
        WEB_MODULE("Web module is hot deployed");

        private String template;

        ReloadClassTaskType(String template) {
            this.template = template;
        }
    }

    static class DeleteFile {
        Path dstDir;
        Path target;

        public DeleteFile(Path dstDir, Path target) {
            this.dstDir = dstDir;
            this.target = target;
        }
    }

}
