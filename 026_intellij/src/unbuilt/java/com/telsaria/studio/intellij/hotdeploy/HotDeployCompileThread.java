/*
 * Runs a background loop that takes HotDeployTask objects posted in hotDeployer.nextCompileTask,
 * compiles their files through HotDeployCompilerService, and passes successful non-empty results
 * to the UI thread for deployment. hotDeployer.lock is used as a one-slot mailbox: the producer
 * sets the field and notifies, this thread waits, takes the value and sets the field back to null.
 * The loop ends when hotDeployer is disposed or the thread is interrupted while waiting.
 */
package com.telsaria.studio.intellij.hotdeploy;

import com.telsaria.studio.intellij.hotdeploy.compile.HotDeployCompilationResult;
import com.telsaria.studio.intellij.hotdeploy.compile.HotDeployCompilerService;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.util.Disposer;

class HotDeployCompileThread extends Thread {

    final HotDeployer hotDeployer;

    public HotDeployCompileThread(HotDeployer hotDeployer) {
        super("CUBA Hot Deploy Compile Thread");
        this.hotDeployer = hotDeployer;
    }

    @Override
    public void run() {
        while (true) {
            HotDeployTask task;
            synchronized (hotDeployer.lock) {
                HotDeployer.log.debug("Waiting for compile task");

                // Waiting inside a loop means spurious wakeups and notifications that bring no
                // task recheck both conditions before going on.
                while (hotDeployer.nextCompileTask == null && !Disposer.isDisposed(hotDeployer)) {
                    try {
                        hotDeployer.lock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }

                if (Disposer.isDisposed(hotDeployer)) {
                    return;
                }

                // Clearing the slot under the lock lets the producer post the next task while this
                // one compiles.
                task = hotDeployer.nextCompileTask;
                hotDeployer.nextCompileTask = null;

                HotDeployer.log.debug("Compile task received");
            }

            long compileStart = System.currentTimeMillis();

            HotDeployCompilationResult compilationResult = null;
            try {
                compilationResult = HotDeployCompilerService.getInstance(hotDeployer.project)
                        .compile(task.getCompileTask().getFilesToCompile());
            } catch (Exception e) {
                HotDeployer.log.warn("Exception during hot deploy compilation", e);
                continue;
            }

            task.setCompileResult(compilationResult);

            long compilationTime = System.currentTimeMillis() - compileStart;
            task.setCompilationTime(compilationTime);
            HotDeployer.log.debug("[perf] HotDeploy compile finish. Time: " + compilationTime);

            // Compilation errors are reported on the HotDeployLog topic and the task is not
            // deployed.
            if (task.isCompilationFailed()) {
                String compilationError = task.getCompilationError();
                HotDeployLog hotDeployLog = hotDeployer.project.getMessageBus().syncPublisher(HotDeployLog.TOPIC);
                hotDeployLog.addRootHotDeployLogMessage("\nHot deploy compilation errors:\n" + compilationError);
                continue;
            }

            if (!task.isEmpty()) {
                HotDeployer.log.debug("Sent deploy task");
                // Deployment runs later on the event dispatch thread in a write action; running
                // and project disposal are rechecked there because they may have changed since
                // compilation. The elapsed time passed to run is collect time plus compile time.
                ApplicationManager.getApplication().invokeLater(() -> {
                    if (hotDeployer.running) {
                        WriteAction.run(() -> {
                            if (Disposer.isDisposing(hotDeployer.project) || hotDeployer.project.isDisposed()) {
                                return;
                            }
                            task.run(
                                    hotDeployer.hotDeployService,
                                    task.getCompilationTime() + task.getCollectTime()
                            );
                        });
                    }
                });
            } else {
                HotDeployer.log.debug("Hot deploy task is empty");
            }
        }
    }
}
