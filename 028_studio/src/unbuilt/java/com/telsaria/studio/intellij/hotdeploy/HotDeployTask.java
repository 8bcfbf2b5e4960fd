/*
 * Collects hot-deploy requests and replays them against HotDeployService in a single run call. The
 * requests are file copies, deletions, class reloads, view repository clears, polymer shell
 * deploys and cache-clear flags. Recording a request only changes this object's state, and nothing
 * reaches the service until run. run works in fixed phases: copies, deletes, reloads, view
 * repositories and shells, then the requested cache clears.
 */
package com.telsaria.studio.intellij.hotdeploy;

import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.intellij.psi.PsiClass;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class HotDeployTask {

    /**
     * Paths already claimed through shouldProcess. Entries are never removed, so each path is
     * claimed at most once per task.
     */
    private Set<Path> processedTargets = new HashSet<>();
    private HotDeployService hotDeployService;
    private Path tomcatPath;

    /**
     * Cache-clear requests are booleans, so any number of requests leads to at most one clear call
     * in run.
     */
    private boolean clearMessagesCache;
    private boolean clearScreenConfigCache;
    private boolean clearMenuConfigCache;
    private boolean clearPortalViewsCache;

    /**
     * Insertion-ordered sets, so run replays each kind of request in the order it was added.
     */
    private Set<HotDeployFile> filesToHotDeploy = new LinkedHashSet<>();
    private Set<ReloadClassTask> classesToReload = new LinkedHashSet<>();
    private Set<CubaModule> modulesToClearViewRepositories = new LinkedHashSet<>();
    private Set<Path> unbundledPolymerShells = new LinkedHashSet<>();
    private Set<DeleteFile> filesToDelete = new LinkedHashSet<>();

    public HotDeployTask(HotDeployService hotDeployService, Path tomcatPath) {
        this.hotDeployService = hotDeployService;
        this.tomcatPath = tomcatPath;
    }

    public void run() {
        for (HotDeployFile file : filesToHotDeploy) {
            hotDeployService.hotDeployFile(file.dstDir, file.srcFile, file.target);
        }

        for (DeleteFile file : filesToDelete) {
            hotDeployService.deleteFile(file.dstDir, file.target);
        }

        for (ReloadClassTask task : classesToReload) {
            hotDeployService.reloadClass(task.beanClassFqn, task.appName);
        }

        for (CubaModule module : modulesToClearViewRepositories) {
            hotDeployService.clearViewRepository(module);
        }

        // The tomcatPath given to the constructor is passed along with every queued shell path.
        for (Path path : unbundledPolymerShells) {
            hotDeployService.deployUnbundledPolymerShell(path, tomcatPath);
        }

        // Cache clears come after every file, class, view repository and shell step above.
        if (clearMessagesCache) {
            hotDeployService.clearMessagesCache();
        }
        if (clearScreenConfigCache) {
            hotDeployService.clearScreenConfigCache();
        }
        if (clearMenuConfigCache) {
            hotDeployService.clearMenuConfigCache();
        }
        if (clearPortalViewsCache) {
            hotDeployService.clearPortalViewsCache();
        }
    }

    /**
     * Returns true the first time a path is offered and false after that; offering the same path
     * twice gives true, then false.
     */
    public boolean shouldProcess(Path path) {
        return processedTargets.add(path);
    }

    public void hotDeploy(Path dstDir, Path srcFile, Path target) {
        filesToHotDeploy.add(new HotDeployFile(dstDir, srcFile, target));
    }

    public void clearMessagesCache() {
        this.clearMessagesCache = true;
    }

    public void reloadClass(PsiClass beanClass, String appName) {
        classesToReload.add(new ReloadClassTask(beanClass, appName));
    }

    public void clearViewRepository(CubaModule module) {
        modulesToClearViewRepositories.add(module);
    }

    public void clearScreenConfigCache() {
        this.clearScreenConfigCache = true;
    }

    public void clearMenuConfigCache() {
        this.clearMenuConfigCache = true;
    }

    public void deployUnbundledPolymerShell(Path shellPath) {
        unbundledPolymerShells.add(shellPath);
    }

    public void clearPortalViewsCache() {
        this.clearPortalViewsCache = true;
    }

    /**
     * Takes target before dstDir, while run hands them to the service as dstDir, then target.
     */
    public void deleteFile(Path target, Path dstDir) {
        filesToDelete.add(new DeleteFile(target, dstDir));
    }
}
