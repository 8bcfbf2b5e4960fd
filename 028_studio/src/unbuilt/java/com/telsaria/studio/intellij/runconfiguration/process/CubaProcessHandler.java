/*
 * Represents a Tomcat run in the IDE console. Start and stop go to a TomcatProcessFacade, which
 * calls back onTomcatProcessStart and onTomcatProcessEnd. The handler writes status lines as
 * SYSTEM output. After start it checks ProjectControl every second until the project is running
 * and then prints the application URL. It also listens on the project's HotDeployLog topic and
 * echoes hot-deploy messages to the console.
 */
package com.telsaria.studio.intellij.runconfiguration.process;

import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.backend.pm.ProjectControl;
import com.telsaria.studio.backend.pm.RunningProjectWatcher;
import com.telsaria.studio.intellij.hotdeploy.HotDeployLog;
import com.telsaria.studio.intellij.runconfiguration.CubaRunConfiguration;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.util.Alarm;

import java.io.OutputStream;

import org.jetbrains.annotations.Nullable;

/**
 * ProcessHandler для запуска Tomcat
 */
@SuppressWarnings("deprecation")
public class CubaProcessHandler extends ProcessHandler implements HotDeployLog, TomcatProcessFacade.TomcatProcessListener, Disposable {

    private static final String DIRECTORY_ROOT = "ROOT";
    private static final String URL_BASE = "http://localhost:";
    private static final String URL_DELIMITER = "/";

    private TomcatProcessFacade tomcatProcessFacade;

    private ProjectControl projectControl;
    private StudioProject studioProject;

    /**
     * The alarm runs on a pooled thread and has this handler as its parent, so disposing the
     * handler cancels any pending URL retry.
     */
    private Alarm alarm = new Alarm(Alarm.ThreadToUse.POOLED_THREAD, this);
    private RunningProjectWatcher runningProjectWatcher;

    public CubaProcessHandler(ExecutionEnvironment environment) {
        Project project = environment.getProject();
        CubaRunConfiguration runProfile = (CubaRunConfiguration) environment.getRunProfile();

        runningProjectWatcher = RunningProjectWatcher.getInstance(project);
        studioProject = StudioProject.getInstance(project);
        projectControl = ProjectControl.getInstance(project);

        // The connection has this handler as its parent disposable, so the hot-deploy subscription
        // ends when the handler is disposed.
        project.getMessageBus().connect(this).subscribe(HotDeployLog.TOPIC, this);

        tomcatProcessFacade = new TomcatProcessFacade(StudioProject.getInstance(project), this, runProfile.getJdk());

        // The facade is a child of this handler, so disposing the handler also disposes the facade
        // and its alarm, which ends the log-reading loop.
        Disposer.register(this, tomcatProcessFacade);
    }

    @Override
    public void startNotify() {
        super.startNotify();
        pushLine(AppResourceBundle.message("CubaProcessHandler.startingServer"));
        tomcatProcessFacade.start();
    }

    private void notifyConnectedToServer() {
        // While the project is not running, this method reschedules itself every 1000 ms. It stops
        // once the project is running or once the alarm is disposed.
        if (projectControl.isRunning()) {
            String s = URL_BASE + studioProject.getTomcatPort() + URL_DELIMITER + getAppPath();
            pushLine(AppResourceBundle.message("CubaProcessHandler.serverStarted", s));
        } else {
            if (!alarm.isDisposed())
                alarm.addRequest(this::notifyConnectedToServer, 1000);
        }
    }

    private String getAppPath() {
        String modulePrefix = studioProject.getModulePrefix();

        // The match ignores case, so "root" also maps to an empty path.
        if (modulePrefix.equalsIgnoreCase(DIRECTORY_ROOT))
            modulePrefix = "";

        return modulePrefix;
    }

    @Override
    protected void destroyProcessImpl() {
        stopProject();
    }

    private void stopProject() {
        pushLine(AppResourceBundle.message("CubaProcessHandler.sentShutdownSignal"));

        // After the kill request, detachProcessImpl disposes the handler and reports detach at
        // once, without waiting for Tomcat to exit.
        tomcatProcessFacade.stop();

        detachProcessImpl();
    }

    @Override
    protected void detachProcessImpl() {
        Disposer.dispose(this);

        notifyProcessDetached();
    }

    @Override
    public void addInitiatorHotDeployLogMessage(String appPath) {
        addRootHotDeployLogMessage(AppResourceBundle.message("CubaProcessHandler.rootHotDeployPattern", appPath));
    }

    @Override
    public void addHotDeployLogMessage(String modulePrefix) {
        pushLine("    " + modulePrefix);
    }

    @Override
    public void addRootHotDeployLogMessage(String message) {
        pushLine(message);
    }

    private void pushLine(String line) {
        // A newline is added because notifyTextAvailable takes raw text chunks, and each status
        // message should be its own console line.
        notifyTextAvailable(line + "\n", ProcessOutputTypes.SYSTEM);
    }

    @Nullable
    @Override
    public OutputStream getProcessInput() {
        // There is no input stream, so the console cannot send input to Tomcat.
        return null;
    }

    @Override
    public boolean detachIsDefault() {
        // Returning false means that stopping the run goes through destroyProcessImpl, which kills
        // Tomcat, rather than detaching from it.
        return false;
    }

    @Override
    public void onTomcatProcessStart() {
        notifyConnectedToServer();
    }

    @Override
    public void onTomcatProcessEnd() {
        pushLine(AppResourceBundle.message("CubaProcessHandler.serverTerminated"));
        // Exit code 0 is reported however Tomcat ended, including when it failed to start.
        notifyProcessTerminated(0);
        Disposer.dispose(this);
    }

    @Override
    public void dispose() {

    }

    /**
     * The listener is passed to the facade, which starts reading output once both the listener and
     * the process streams exist.
     */
    public void setLogListener(TomcatProcessFacade.LogListener logListener) {
        tomcatProcessFacade.setLogListener(logListener);
    }
}
