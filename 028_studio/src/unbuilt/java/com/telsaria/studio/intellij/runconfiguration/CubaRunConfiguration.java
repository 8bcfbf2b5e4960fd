/*
 * Defines an IntelliJ run configuration that stores one JDK setting, checks it and the project's
 * parse state, and launches the project through a custom process handler shown in a console. The
 * jdk string is saved as an XML attribute, read back with a default, copied on clone, and resolved
 * to an Sdk during checkConfiguration. Before each launch, getState asks RunningProjectWatcher
 * whether an instance is already running; if so, the user can cancel, ignore it, or try stopping
 * it through ProjectControl. Only when that step allows the launch is a CubaRunProfileState built,
 * whose execute creates the handler and console and attaches them.
 */
package com.telsaria.studio.intellij.runconfiguration;

import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.backend.pm.ProjectControl;
import com.telsaria.studio.backend.pm.RunningProjectWatcher;
import com.telsaria.studio.intellij.runconfiguration.process.CubaProcessHandler;
import com.intellij.CommonBundle;
import com.intellij.diagnostic.logging.LogConfigurationPanel;
import com.intellij.execution.DefaultExecutionResult;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.CommandLineState;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.LogFileOptions;
import com.intellij.execution.configurations.PredefinedLogFile;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunConfigurationBase;
import com.intellij.execution.configurations.RunConfigurationOptions;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.externalSystem.importing.ImportSpecBuilder;
import com.intellij.openapi.externalSystem.service.execution.ExternalSystemJdkException;
import com.intellij.openapi.externalSystem.service.execution.ExternalSystemJdkUtil;
import com.intellij.openapi.externalSystem.service.execution.ProgressExecutionMode;
import com.intellij.openapi.externalSystem.util.ExternalSystemUtil;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.options.SettingsEditorGroup;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.ui.Messages;
import com.intellij.util.ui.UIUtil;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.gradle.util.GradleConstants;

public class CubaRunConfiguration extends RunConfigurationBase<RunConfigurationOptions> {

    /**
     * Log path handed to LogFileOptions for the catalina predefined log;
     * getOptionsForPredefinedLogFile is its only use here.
     */
    private static final String FAKE_PATH = "-?fake path?-";
    /**
     * Predefined log file id compared in getOptionsForPredefinedLogFile; package-visible, unlike
     * FAKE_PATH.
     */
    static final String CATALINA = "catalina";

    /**
     * JDK reference resolved by ExternalSystemJdkUtil.getJdk in checkConfiguration; the same
     * default is restored by readExternal when no attribute is stored.
     */
    String jdk = "#JAVA_HOME";

    CubaRunConfiguration(@NotNull Project project, @Nullable ConfigurationFactory factory,
                         @Nullable String name) {
        super(project, factory, name);
    }

    @Override
    public void readExternal(@NotNull Element element) {
        super.readExternal(element);
        // getAttributeValue gives null when the element has no jdk attribute, so the default is
        // put back and jdk is never left null after reading.
        this.jdk = element.getAttributeValue("jdk");
        if (jdk == null)
            jdk = "#JAVA_HOME";
    }

    @Override
    public void writeExternal(@NotNull Element element) {
        super.writeExternal(element);
        // Counterpart of readExternal; the attribute name must stay identical in both methods or
        // the setting is lost on reload.
        element.setAttribute("jdk", jdk);
    }

    public String getJdk() {
        return jdk;
    }

    @Override
    public RunConfiguration clone() {
        CubaRunConfiguration runConfiguration = (CubaRunConfiguration) super.clone();
        // Copies the JDK choice onto the clone explicitly so the copy resolves the same SDK;
        // sharing the String is harmless since it is immutable.
        runConfiguration.jdk = this.jdk;
        return runConfiguration;
    }

    @NotNull
    @Override
    public SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
        // Two tabs: the project's own settings editor and the standard log panel.
        SettingsEditorGroup<CubaRunConfiguration> group = new SettingsEditorGroup<CubaRunConfiguration>();
        group.addEditor("Configuration", new CubaConfigurationSettingsEditor(getProject()));

        LogConfigurationPanel logsTab = new LogConfigurationPanel();
        group.addEditor("Logs", logsTab);
        return group;
    }

    @Override
    @Nullable
    public LogFileOptions getOptionsForPredefinedLogFile(PredefinedLogFile predefinedLogFile) {
        // Only the catalina id gets a localized name, FAKE_PATH and enabled set to true; every
        // other id falls through to the base class.
        if (CATALINA.equals(predefinedLogFile.getId()))
            return new LogFileOptions(
                    AppResourceBundle.message("CubaRunConfiguration.catalinaLogName"),
                    FAKE_PATH, true);
        return super.getOptionsForPredefinedLogFile(predefinedLogFile);
    }

    @Override
    public void checkConfiguration() throws RuntimeConfigurationException {
        final Sdk jdk;
        try {
            // Resolution failures become configuration errors carrying the library's message; a
            // null result, meaning no SDK matched, is rejected separately below.
            jdk = ExternalSystemJdkUtil.getJdk(getProject(), this.jdk);
        } catch (ExternalSystemJdkException e) {
            throw new RuntimeConfigurationError(e.getLocalizedMessage());
        }
        if (jdk == null)
            throw new RuntimeConfigurationError("Specify correct jdk");
        // Checked after the JDK; the error carries a quick fix that starts a Gradle refresh in
        // foreground async mode, forced even when the project looks up to date.
        if (!StudioProject.isCubaProjectParsed(getProject()))
            throw new RuntimeConfigurationError(
                    AppResourceBundle.message("CubaRunConfiguration.projectNotParsedWarning"),
                    () -> ExternalSystemUtil.refreshProjects(new ImportSpecBuilder(getProject(), GradleConstants.SYSTEM_ID)
                            .forceWhenUptodate(true)
                            .use(ProgressExecutionMode.START_IN_FOREGROUND_ASYNC))
            );
    }

    @Nullable
    @Override
    public RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment environment) {
        // Returning null from getState stops the launch, which is how a Cancel in the dialog
        // aborts the run.
        if (RunningProjectWatcher.getInstance(getProject()).isNowRunning()) {
            boolean proceed = askIgnoreRunningInstance();
            if (!proceed) return null;
        }
        return new CubaRunProfileState(environment);
    }

    private boolean askIgnoreRunningInstance() {
        // Button indices are 0 Cancel, 1 Ignore, 2 Try shutdown, with Cancel as default; closing
        // the dialog yields -1, treated like Cancel. For example, choosing Try shutdown returns 2,
        // and the launch then proceeds only if tryShutdownRunningServer returns true.
        int res = Messages.showDialog(getProject(),
                AppResourceBundle.message("CubaRunConfiguration.anotherInstanceAlreadyRunning"),
                CommonBundle.getWarningTitle(),
                new String[]{"Cancel", "Ignore", "Try shutdown"}, 0, UIUtil.getErrorIcon());
        if (res == 0 || res == -1) { // cancel or dialog dismissed
            return false;
        } else if (res == 2) { // shutdown
            return tryShutdownRunningServer();
        } else { // ignore
            return true;
        }
    }

    private boolean tryShutdownRunningServer() {
        try {
            // Runs under a modal, cancellable progress dialog; cancelling throws
            // ProcessCanceledException, caught below as false. A project that is not running
            // returns true at once; a refused stop request returns false.
            boolean success = ProgressManager.getInstance().runProcessWithProgressSynchronously(() -> {
                                ProjectControl projectControl = ProjectControl.getInstance(getProject());
                                if (projectControl.isRunning()) {
                                    boolean stopRequested = projectControl.stopProject();
                                    if (!stopRequested)
                                        return false;
                                    else {
                                        // give the server time to stop before checking again
                                        try {
                                            // A single fixed two-second wait followed by one
                                            // recheck, with no retry loop; an interrupt only ends
                                            // the wait early.
                                            Thread.sleep(2000);
                                        } catch (InterruptedException ignored) {
                                        }
                                        return !projectControl.isRunning();
                                    }
                                } else {
                                    return true;
                                }
                            },
                    "Shutdown Running Server", true, getProject());
            // Shown only after a stop that failed or did not finish within the wait; the launch is
            // then refused.
            if (!success) {
                Messages.showErrorDialog("Unable to shutdown running server. " +
                        "Try to shutdown with your system Task Manager.", CommonBundle.getErrorTitle());
            }
            return success;
        } catch (ProcessCanceledException ignored) {
            return false;
        }
    }

    public class CubaRunProfileState extends CommandLineState {

        /**
         * Environment handed to CubaProcessHandler each time startProcess runs.
         */
        private ExecutionEnvironment environment;

        CubaRunProfileState(ExecutionEnvironment environment) {
            super(environment);
            this.environment = environment;
        }

        @NotNull
        @Override
        protected ProcessHandler startProcess() {
            return new CubaProcessHandler(environment);
        }

        @NotNull
        @Override
        public ExecutionResult execute(@NotNull Executor executor, @NotNull ProgramRunner runner) {
            // Replaces the inherited execute: the handler is created first, then a console is
            // built and attached, and the result pairs the two with no extra actions.
            ProcessHandler processHandler = startProcess();
            ConsoleView consoleView = createConsole(processHandler);
            consoleView.attachToProcess(processHandler);
            return new DefaultExecutionResult(consoleView, processHandler);
        }

        ConsoleView createConsole(ProcessHandler handler) {
            // The anonymous subclass only calls super in attachToProcess, so it behaves like a
            // plain ConsoleViewImpl tied to this configuration's project.
            return new ConsoleViewImpl(CubaRunConfiguration.this.getProject(), false) {
                @Override
                public void attachToProcess(ProcessHandler processHandler) {
                    super.attachToProcess(processHandler);
                }
            };
        }
    }
}
