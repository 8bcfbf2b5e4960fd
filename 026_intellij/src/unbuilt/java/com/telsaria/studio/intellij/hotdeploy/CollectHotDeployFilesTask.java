/*
 * Collects changed files for hot deploy inside an IDE read action and hands the resulting task to
 * the compile thread. computeInReadAction first stops early on a disposed project, a stopped
 * server or an unknown Tomcat path, and each of these exits clears hotDeployer.hotDeployScheduled
 * so a later change can schedule again. In dumb mode it throws ProcessCanceledException instead,
 * which reaches onCanceled and schedules a retry. The collected HotDeployTask is published through
 * hotDeployer.nextCompileTask under hotDeployer.lock, and the pending file map is cleared only
 * after a run that is not cancelled.
 */
package com.telsaria.studio.intellij.hotdeploy;

import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.util.ReadTask;
import com.intellij.openapi.project.DumbService;

import java.nio.file.Path;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

class CollectHotDeployFilesTask extends ReadTask {

    /**
     * Set once this instance has rescheduled, so repeated cancellations of the same task trigger
     * at most one new schedule.
     */
    private volatile boolean rescheduled;

    final HotDeployer hotDeployer;

    CollectHotDeployFilesTask(HotDeployer hotDeployer) {
        this.hotDeployer = hotDeployer;
    }

    @Override
    public void computeInReadAction(@NotNull ProgressIndicator indicator) {
        try {
            long start = System.currentTimeMillis();
            HotDeployer.log.debug("CollectHotDeployFilesTask start. Hot deploy files: " +
                    hotDeployer.hotDeployFiles.keySet().stream()
                            .map(Path::toString)
                            .collect(Collectors.joining(", ")));

            if (hotDeployer.project.isDisposed()) {
                hotDeployer.hotDeployScheduled = false;
                HotDeployer.log.debug("Project is disposed");
                return;
            }

            // Indexes are unavailable while dumb; cancelling rather than returning keeps
            // hotDeployScheduled true, so onCanceled schedules a retry.
            if (DumbService.getInstance(hotDeployer.project).isDumb()) {
                HotDeployer.log.debug("Dumb mode. Cancel");
                throw new ProcessCanceledException();
            }

            if (!hotDeployer.running) {
                HotDeployer.log.debug("Server already stopped");
                hotDeployer.hotDeployScheduled = false;
                return;
            }

            if (hotDeployer.tomcatPath == null) {
                HotDeployer.log.debug("Tomcat path not found");
                hotDeployer.hotDeployScheduled = false;
                return;
            }

            // Start collecting hot deploy files
            HotDeployCollector collector = new HotDeployCollector(
                    hotDeployer.project,
                    hotDeployer.directories,
                    hotDeployer.tomcatPath,
                    hotDeployer.searchScope
            );

            // Reads the pending files from hotDeployer.hotDeployFiles; the map is left intact at
            // this point, so a cancelled or failing run still sees them afterwards.
            HotDeployTask task = collector.collect(hotDeployer.hotDeployFiles);
            long totalTime = System.currentTimeMillis() - start;
            task.setCollectTime(totalTime);
            HotDeployer.log.debug("[perf] Hot Deploy collect finish. Time: " + totalTime);

            // Setting the slot and notifying happen under the same lock the compile thread waits
            // on, so it wakes and takes this task; a task still sitting in the slot is replaced.
            synchronized (hotDeployer.lock) {
                hotDeployer.nextCompileTask = task;
                hotDeployer.lock.notify();
            }

            // A cancellation detected here throws after the task was already handed off, sending
            // control to onCanceled with the files not yet cleared.
            indicator.checkCanceled();

            hotDeployer.hotDeployScheduled = false;
            hotDeployer.hotDeployFiles.clear();
        } catch (ProcessCanceledException e) {
            HotDeployer.log.debug("ProcessCanceledException");
            onCanceled(indicator);
            throw e;
        } catch (RuntimeException e) {
            HotDeployer.log.warn(e);
            hotDeployer.hotDeployScheduled = false;
        } catch (Throwable t) {
            HotDeployer.log.warn("What is this?", t);
            hotDeployer.project.getMessageBus().syncPublisher(HotDeployLog.TOPIC).addRootHotDeployLogMessage(
                    "Error is occured during the hot deploy. For more information see idea.log");
            hotDeployer.hotDeployScheduled = false;
        }
    }

    @Override
    public synchronized void onCanceled(@NotNull ProgressIndicator indicator) {
        // Reschedules only while a hot deploy is still marked as scheduled, which the early-exit
        // paths above have already cleared.
        if (!rescheduled) {
            if (hotDeployer.hotDeployScheduled) {
                rescheduled = true;
                hotDeployer.scheduleHotDeployTask();
            }
        }
    }
}
