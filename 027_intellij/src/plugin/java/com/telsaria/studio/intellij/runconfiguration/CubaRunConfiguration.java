/*
 * Defines a run configuration that starts the application through CubaProcessHandler and stores a
 * JDK choice, JVM arguments and environment variables as attributes of its XML element.
 * readExternal and writeExternal are matching encodings of those three fields, and clone copies
 * them into a separate instance. Before a run, checkConfiguration validates the JDK, that the
 * project model has been parsed, and that no trial addons have expired, attaching quick fixes for
 * the last two. getState asks what to do when an instance is already running, then hands the
 * environment to CubaRunProfileState, which starts the process and wires it to a console.
 */
package com.telsaria.studio.intellij.runconfiguration;

import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.backend.pm.ProjectControl;
import com.telsaria.studio.backend.pm.RunningProjectWatcher;
import com.telsaria.studio.intellij.account.data.entity.DetailedSubscriptionInfoKt;
import com.telsaria.studio.intellij.account.service.StoreUrlManager;
import com.telsaria.studio.intellij.account.util.StoreApiUtils;
import com.telsaria.studio.intellij.appcomponents.trial.checker.TrialAddonExpirationChecker;
import com.telsaria.studio.intellij.appcomponents.util.AddonInfo;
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
import com.intellij.ide.BrowserUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.externalSystem.importing.ImportSpecBuilder;
import com.intellij.openapi.externalSystem.service.execution.ExternalSystemJdkException;
import com.intellij.openapi.externalSystem.service.execution.ExternalSystemJdkUtil;
import com.intellij.openapi.externalSystem.service.execution.ProgressExecutionMode;
import com.intellij.openapi.externalSystem.util.ExternalSystemUtil;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.options.SettingsEditorGroup;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.NlsContexts;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jdom.Attribute;
import org.jdom.AttributeType;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.gradle.util.GradleConstants;

public class CubaRunConfiguration extends RunConfigurationBase<RunConfigurationOptions> {
    /**
     * Key handed to ExternalSystemJdkUtil.getJdk in checkConfiguration; readExternal restores this
     * same value whenever the stored attribute is absent.
     */
    String jdk = "#USE_PROJECT_JDK";
    private String jvmArgs = "";

    /**
     * Replaced wholesale by the setter, cleared and refilled by readExternal, and given a fresh
     * HashMap in each clone.
     */
    private Map<String, String> environmentVariables = new HashMap<>();
    static final String CATALINA = "catalina";
    /**
     * Path passed with the catalina log options in getOptionsForPredefinedLogFile.
     */
    private static final String FAKE_PATH = "-?fake path?-";

    CubaRunConfiguration(@NotNull final Project project, @Nullable final ConfigurationFactory factory, @Nullable String name) {
        super(project, factory, name);
    }

    public Map<String, String> getEnvironmentVariables() {
        return environmentVariables;
    }

    /**
     * Keeps the caller's map itself, so later changes by the caller show through; it must not be
     * null, since readExternal, writeExternal and clone all dereference it.
     */
    public void setEnvironmentVariables(Map<String, String> environmentVariables) {
        this.environmentVariables = environmentVariables;
    }

    @Override
    public void readExternal(@NotNull Element element) {
        super.readExternal(element);
        // Missing attributes fall back to the same defaults as the field initializers, so an
        // element without them loads like a newly created configuration.
        jdk = element.getAttributeValue("jdk");
        if (jdk == null) {
            jdk = "#USE_PROJECT_JDK";
        }
        jvmArgs = element.getAttributeValue("jvmArgs");
        if (jvmArgs == null) {
            jvmArgs = "";
        }
        String envVars = element.getAttributeValue("environmentVariables");
        // Cleared first so keys from an earlier load do not survive when the stored string lacks
        // them.
        environmentVariables.clear();
        if (envVars != null) {
            // Decodes the format writeExternal produces, e.g. "A=1;B=2" becomes {A=1, B=2}. A pair
            // that does not split into exactly two parts is skipped, so "A=" and "A=x=y" are
            // dropped, and the empty string written for an empty map yields an empty map.
            String[] split = envVars.split(";");
            for (String s : split) {
                String[] ss = s.split("=");
                if (ss.length == 2) {
                    environmentVariables.put(ss[0], ss[1]);
                }
            }
        }
    }

    @Override
    public void writeExternal(@NotNull Element element) {
        super.writeExternal(element);
        element.setAttribute(new Attribute("jdk", jdk, AttributeType.UNDECLARED, Namespace.NO_NAMESPACE));
        element.setAttribute(new Attribute("jvmArgs", jvmArgs, AttributeType.UNDECLARED, Namespace.NO_NAMESPACE));
        // Pairs are written as key=value joined by ';', the format readExternal parses; an empty
        // map writes an empty attribute rather than omitting it.
        String envVars = environmentVariables.entrySet()
                .stream()
                .map(entry -> entry.getKey() + "=" + entry.getValue())
                .collect(Collectors.joining(";"));
        element.setAttribute(new Attribute("environmentVariables", envVars, AttributeType.UNDECLARED, Namespace.NO_NAMESPACE));
    }

    public String getJdk() {
        return jdk;
    }

    @Override
    public RunConfiguration clone() {
        // The map is copied so changing the clone's variables leaves the original's untouched; the
        // two strings are immutable and can be shared.
        CubaRunConfiguration clone = (CubaRunConfiguration) super.clone();
        clone.jdk = jdk;
        clone.jvmArgs = jvmArgs;
        clone.environmentVariables = new HashMap<>(environmentVariables);
        return clone;
    }

    @NotNull
    @Override
    public SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
        SettingsEditorGroup<CubaRunConfiguration> group = new SettingsEditorGroup<>();
        group.addEditor("Configuration", new CubaConfigurationSettingsEditor(getProject()));
        group.addEditor("Logs", new LogConfigurationPanel<>());
        return group;
    }

    @Override
    @Nullable
    public LogFileOptions getOptionsForPredefinedLogFile(PredefinedLogFile predefinedLogFile) {
        // Only the catalina id is handled here, returning options with a localized name and the
        // enabled flag set; every other id goes to the base class.
        if (CATALINA.equals(predefinedLogFile.getId())) {
            return new LogFileOptions(AppResourceBundle.message("CubaRunConfiguration.catalinaLogName"), FAKE_PATH, true);
        }
        return super.getOptionsForPredefinedLogFile(predefinedLogFile);
    }

    @Override
    public void checkConfiguration() throws RuntimeConfigurationException {
        // Checks run in this order and stop at the first failure: JDK, project parse state,
        // expired trial addons.
        Sdk sdk;
        try {
            // A library failure while resolving the JDK becomes a configuration error with the
            // same message, and a null result gets its own message.
            sdk = ExternalSystemJdkUtil.getJdk(getProject(), jdk);
        } catch (ExternalSystemJdkException e) {
            throw new RuntimeConfigurationError(e.getLocalizedMessage());
        }
        if (sdk == null) {
            throw new RuntimeConfigurationError("Specify correct jdk");
        }

        if (!StudioProject.isCubaProjectParsed(getProject())) {
            // The quick fix forces a Gradle re-import, started in the foreground asynchronously,
            // even when the project looks up to date.
            throw new RuntimeConfigurationError(AppResourceBundle.message("CubaRunConfiguration.projectNotParsedWarning"),
                    () -> ExternalSystemUtil.refreshProjects(new ImportSpecBuilder(getProject(), GradleConstants.SYSTEM_ID)
                            .forceWhenUptodate(true)
                            .use(ProgressExecutionMode.START_IN_FOREGROUND_ASYNC)));
        }

        List<AddonInfo> expiredAddons = TrialAddonExpirationChecker.getInstance(getProject()).getExpiredAddons();
        if (!expiredAddons.isEmpty()) {
            String addons = expiredAddons.stream().map(AddonInfo::getAddonName).collect(Collectors.joining(", "));
            // Names are joined with commas, e.g. addons A and B give "...trial addons: A, B"; the
            // attached fix opens the subscription page.
            throw new RuntimeConfigurationError("The project contains expired trial addons: " + addons, expiredAddonFix);
        }
    }

    /**
     * Built during construction and bound to this instance; running it starts a modal, cancellable
     * task titled "Opening Subscription Page".
     */
    private final Runnable expiredAddonFix = () -> ProgressManager.getInstance().run(new OpenSubscriptionPageTask(this, getProject(), "Opening Subscription Page", true));

    @Nullable
    @Override
    public RunProfileState getState(@NotNull Executor executor,
                                    @NotNull ExecutionEnvironment executionEnvironment) {
        // Prompts only when the watcher reports a running instance; returning null produces no
        // state, so the run does not start.
        if (RunningProjectWatcher.getInstance(getProject()).isNowRunning()) {
            if (!askIgnoreRunningInstance()) {
                return null;
            }
        }
        return new CubaRunProfileState(executionEnvironment);
    }

    private boolean askIgnoreRunningInstance() {
        // The default button is index 0, so "Try shutdown" is preselected; the message includes
        // the Tomcat port from the project model.
        int userChoice = Messages.showDialog(getProject(),
                AppResourceBundle.message("CubaRunConfiguration.anotherInstanceAlreadyRunning", StudioProject.getInstance(getProject()).getTomcatPort()),
                CommonBundle.message("title.warning"),
                new String[]{"Try shutdown", "Ignore", Messages.CANCEL_BUTTON}, 0,
                Messages.getErrorIcon());

        // Indexes follow the button array. 0 "Try shutdown" proceeds only if the shutdown
        // succeeded, 2 Cancel and -1 (dialog closed) abort, and 1 "Ignore" proceeds.
        switch (userChoice) {
            case 0:
                return ProjectControl.getInstance(getProject()).tryShutdownWithProgress();
            case -1:
            case 2:
                return false;
            case 1:
            default:
                return true;
        }
    }

    public String getJvmArgs() {
        return jvmArgs;
    }

    public void setJvmArgs(String jvmArgs) {
        this.jvmArgs = jvmArgs;
    }

    /**
     * Static, so it holds the configuration through an explicit field; run executes under a modal
     * progress indicator and then opens the browser.
     */
    static class OpenSubscriptionPageTask extends Task.Modal {

        final CubaRunConfiguration configuration;

        OpenSubscriptionPageTask(CubaRunConfiguration configuration, @Nullable Project project, @NlsContexts.ProgressTitle @NotNull String title, boolean canBeCancelled) {
            super(project, title, canBeCancelled);
            this.configuration = configuration;
        }

        @Override
        public void run(@NotNull ProgressIndicator indicator) {
            // Uses the manage link of the current subscription when details are available,
            // otherwise the purchase link; orElse evaluates the purchase URL on every call, even
            // when it goes unused.
            String url = Optional.ofNullable(StoreApiUtils.getCurrentSubscriptionDetailedInfo())
                            .map(DetailedSubscriptionInfoKt::getManageSubscriptionUrl)
                            .orElse(StoreUrlManager.getInstance().getPurchaseSubscriptionUrl());
            // Browsing is posted to the application's event queue with invokeLater instead of
            // running on the task thread.
            ApplicationManager.getApplication().invokeLater(() -> BrowserUtil.browse(url));
        }
    }

    /**
     * Inner class so createConsole can reach the enclosing configuration's project.
     */
    public class CubaRunProfileState extends CommandLineState {

        /**
         * Kept because startProcess builds the handler from the same environment given to the base
         * class.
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
            // Process first, then console, then attach, so the console receives the handler's
            // output; both are returned together as the execution result.
            ProcessHandler processHandler = startProcess();
            ConsoleView consoleView = createConsole(processHandler);
            consoleView.attachToProcess(processHandler);
            return new DefaultExecutionResult(consoleView, processHandler);
        }

        ConsoleView createConsole(ProcessHandler handler) {
            return new ConsoleViewImpl(CubaRunConfiguration.this.getProject(), false) {
                @Override
                public void attachToProcess(ProcessHandler processHandler) {
                    super.attachToProcess(processHandler);
                }
            };
        }
    }
}
