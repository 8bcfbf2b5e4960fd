/*
 * Connects an IDE run session to a Tomcat process managed by TomcatProcessFacade, and writes
 * status and hot-deploy messages to the run console as system text. The constructor subscribes to
 * the project's hot-deploy topic and registers the facade as a child disposable, so disposing the
 * handler also ends the subscription and the facade. startNotify launches Tomcat. When the facade
 * reports the start, the handler polls once a second until the project control says the project is
 * running, then prints the URLs of the web modules that exist. Stopping kills Tomcat and then
 * detaches.
 */
package com.telsaria.studio.intellij.runconfiguration.process;

import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.backend.pm.ProjectControl;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.intellij.AppUrlService;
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

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;

public class CubaProcessHandler extends ProcessHandler implements HotDeployLog,
        TomcatProcessFacade.TomcatProcessListener, Disposable {

    private final TomcatProcessFacade tomcatProcessFacade;
    private final ProjectControl projectControl;
    /**
     * Owned by this handler, so disposing the handler cancels pending retries and makes isDisposed
     * return true.
     */
    private final Alarm alarm = new Alarm(Alarm.ThreadToUse.POOLED_THREAD, this);
    private final CubaModuleManager moduleManager;
    private final AppUrlService appUrlService;

    public CubaProcessHandler(ExecutionEnvironment environment) {
        Project project = environment.getProject();
        final CubaRunConfiguration runProfile = (CubaRunConfiguration) environment.getRunProfile();
        projectControl = ProjectControl.getInstance(project);
        moduleManager = CubaModuleManager.getInstance(project);
        appUrlService = AppUrlService.getInstance(project);

        // Connecting with this handler as parent ties the subscription to the handler's lifetime,
        // so hot-deploy text stops reaching the console once the handler is disposed.
        project.getMessageBus().connect(this).subscribe(HotDeployLog.TOPIC, this);
        tomcatProcessFacade = new TomcatProcessFacade(StudioProject.getInstance(project), this,
                runProfile.getJdk(), runProfile.getJvmArgs(), runProfile.getEnvironmentVariables());
        // The facade is disposed together with this handler, and with it the facade's alarm that
        // runs log reading.
        Disposer.register(this, tomcatProcessFacade);
    }

    @Override
    public void startNotify() {
        // The base call marks the handler as started and notifies its listeners before any text is
        // pushed or Tomcat is launched.
        super.startNotify();

        pushLine(AppResourceBundle.message("CubaProcessHandler.startingServer"));

        tomcatProcessFacade.start();
    }

    /**
     * The first call comes through the facade's invokeLater, and retries run on the alarm's pooled
     * thread. For example, if web and front module roots exist but portal does not, the message
     * receives "<web url>, <front url>".
     */
    private void notifyConnectedToServer() {
        if (projectControl.isRunning()) {
            String urls = StreamEx.of(CubaModule.WEB, CubaModule.PORTAL, CubaModule.FRONT)
                    .filter(this::moduleExists)
                    .map(appUrlService::getUrl)
                    .joining(", ");

            pushLine(AppResourceBundle.message("CubaProcessHandler.serverStarted", urls));
        } else if (!alarm.isDisposed()) {
            alarm.addRequest(this::notifyConnectedToServer, 1000);
        }
    }

    private boolean moduleExists(CubaModule cubaModule) {
        return moduleManager.getModuleRoot(cubaModule) != null;
    }

    @Override
    protected void destroyProcessImpl() {
        stopProject();
    }

    private void stopProject() {
        pushLine(AppResourceBundle.message("CubaProcessHandler.sentShutdownSignal"));

        tomcatProcessFacade.stop();

        // Detaching after the kill removes this handler's resources without waiting for Tomcat's
        // exit callback.
        detachProcessImpl();
    }

    @Override
    protected void detachProcessImpl() {
        // Disposal comes first, which drops the hot-deploy subscription, the pending URL retries
        // and the facade before listeners learn of the detach.
        Disposer.dispose(this);

        notifyProcessDetached();
    }

    @Override
    public void addInitiatorHotDeployLogMessage(String text) {
        // An empty line separates each initiator block from earlier output.
        addRootHotDeployLogMessage("");
        addRootHotDeployLogMessage(
                AppResourceBundle.message("CubaProcessHandler.rootHotDeployPattern", text));
    }

    @Override
    public void addHotDeployLogMessage(String text) {
        // The four-space indent nests ordinary hot-deploy lines under the preceding root message.
        pushLine("    " + text);
    }

    @Override
    public void addRootHotDeployLogMessage(String text) {
        pushLine(text);
    }

    private void pushLine(String text) {
        notifyTextAvailable(text + "\n", ProcessOutputTypes.SYSTEM);
    }

    @Nullable
    public OutputStream getProcessInput() {
        // Null means console input is not forwarded to Tomcat.
        return null;
    }

    @Override
    public boolean detachIsDefault() {
        // False makes the default stop action destroy the process rather than detach from it.
        return false;
    }

    @Override
    public void onTomcatProcessStart() {
        notifyConnectedToServer();
    }

    @Override
    public void onTomcatProcessEnd() {
        pushLine(AppResourceBundle.message("CubaProcessHandler.serverTerminated"));

        // Exit code 0 is reported however Tomcat ended, because the facade passes no exit status.
        notifyProcessTerminated(0);
        Disposer.dispose(this);
    }

    @Override
    public void dispose() {
        // nothing to do
    }

    /**
     * The facade begins reading Tomcat's output once both this listener and the output stream are
     * present, whichever arrives first.
     */
    public void setLogListener(TomcatProcessFacade.LogListener logListener) {
        tomcatProcessFacade.setLogListener(logListener);
    }
}
