/*
 * Settings form for the Java home, Gradle path, IDE port, offline mode, update and statistics
 * flags, locale and logging level. The constructor builds the fields, and loadSettings then fills
 * them from the stored settings. The proceed button runs saveJavaHome, then saveSettings, then
 * commitSettings, and invalid input stops the chain at any step. commitSettings checks Gradle and
 * commits on a background thread, returning to the UI through app.accessSynchronously.
 */
package com.telsaria.studio.ui.app;

import com.google.common.base.Strings;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.telsaria.studio.common.Captions;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.StudioPaths;
import com.telsaria.studio.common.StudioSettings;
import com.telsaria.studio.ui.common.UiContext;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.vaadin.data.Property;
import com.vaadin.server.FontAwesome;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.gradle.tooling.BuildLauncher;
import org.gradle.tooling.GradleConnectionException;
import org.gradle.tooling.GradleConnector;
import org.gradle.tooling.ProjectConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingsLayout extends VerticalLayout {

    /**
     * Log4j logger name whose level the logging-level combo reads and sets.
     */
    public static final String BASE_PACKAGE = "com.telsaria.studio";

    public static final String FIELD_WIDTH = "150px";

    private Logger logger = LoggerFactory.getLogger(getClass());

    protected final StudioSettings settings;

    protected final Messages messages;

    protected final App app;

    /**
     * Package-private so the picker actions and their OK listeners can write the chosen folder
     * straight into these fields.
     */
    PickerField javaHomeField;
    PickerField gradlePathField;

    private TextField idePortField;
    private CheckBox offlineCheckBox;
    private CheckBox checkForUpdatesBox;
    private CheckBox sendStatisticsBox;
    private ComboBox localeCombo;
    private ComboBox loggingLevelCombo;

    private FormLayout formLayout;

    /**
     * Optional; while it is null, nothing is notified after a commit.
     */
    private CommitListener commitListener;

    /**
     * Hidden until showFreezeDescription is called, and hidden again after each successful commit.
     */
    private Label freezeDescriptionLabel;

    /**
     * True only while reloadSettings runs, so values set by code there do not open the statistics
     * prompt.
     */
    private boolean refreshing;

    public SettingsLayout(App app, Messages messages, StudioSettings settings) {
        this.messages = messages;
        this.settings = settings;
        this.app = app;

        setSizeFull();
        addStyleName("config-editor");
        setSpacing(true);

        // Added before the form so the notice, when shown, appears above the fields.
        freezeDescriptionLabel = new Label(messages.getMessage("SettingsLayout.freezeDescr"));
        freezeDescriptionLabel.addStyleName("descr-label");
        freezeDescriptionLabel.setContentMode(ContentMode.HTML);
        freezeDescriptionLabel.setSizeUndefined();
        freezeDescriptionLabel.setVisible(false);
        addComponent(freezeDescriptionLabel);

        formLayout = new FormLayout();
        formLayout.setWidth("100%");
        formLayout.setMargin(true);
        formLayout.setHeightUndefined();
        formLayout.setSpacing(true);
        addComponent(formLayout);

        // The fields must exist before loadSettings writes into them. Passing true attaches the
        // value listeners once, after the first values are set.
        buildFields();
        loadSettings(true);
    }

    private void buildFields() {
        javaHomeField = new PickerField();
        javaHomeField.setImmediate(true);
        javaHomeField.setCaption(messages.getMessage("ConfigEditorLayout.javaHome"));
        AbstractPickerField.Action action = new JavaHomeAction(this,"javaHomeAction");
        action.setIcon(FontAwesome.ELLIPSIS_H);
        javaHomeField.addAction(action);

        formLayout.addComponent(javaHomeField);

        gradlePathField = new PickerField();
        gradlePathField.setImmediate(true);
        gradlePathField.setCaption(messages.getMessage("ConfigEditorLayout.gradlePath"));
        // The prompt names Gradle 3.4, the version checkGradleConnection downloads when this field
        // is left empty.
        gradlePathField.setInputPrompt(messages.getMessage("SettingsLayout.gradlePathPrompt", "3.4"));
        AbstractPickerField.Action gradlePathAction = new GradlePathAction(this,"gradlePathAction");
        gradlePathAction.setIcon(FontAwesome.ELLIPSIS_H);
        gradlePathField.addAction(gradlePathAction);

        formLayout.addComponent(gradlePathField);

        idePortField = new TextField(messages.getMessage("ConfigEditorLayout.idePort"));
        idePortField.setImmediate(true);
        idePortField.setWidth(FIELD_WIDTH);
        formLayout.addComponent(idePortField);

        offlineCheckBox = new CheckBox(messages.getMessage("ConfigEditorLayout.offline"));
        offlineCheckBox.setImmediate(true);
        formLayout.addComponent(offlineCheckBox);

        checkForUpdatesBox = new CheckBox(messages.getMessage("ConfigEditorLayout.checkForUpdates"));
        checkForUpdatesBox.setImmediate(true);
        formLayout.addComponent(checkForUpdatesBox);

        sendStatisticsBox = new CheckBox(messages.getMessage("ConfigEditorLayout.sendStatistics"));
        sendStatisticsBox.setImmediate(true);
        formLayout.addComponent(sendStatisticsBox);

        localeCombo = new ComboBox(messages.getMessage("ConfigEditorLayout.locale"));
        // With text input off and null selection disallowed, the user can only pick one of the
        // items that were added.
        localeCombo.setNullSelectionAllowed(false);
        localeCombo.setImmediate(true);
        localeCombo.setWidth(FIELD_WIDTH);
        localeCombo.setTextInputAllowed(false);
        formLayout.addComponent(localeCombo);

        loggingLevelCombo = new ComboBox(messages.getMessage("ConfigEditorLayout.loggingLevel"));
        loggingLevelCombo.setNullSelectionAllowed(false);
        loggingLevelCombo.setImmediate(true);
        loggingLevelCombo.setWidth(FIELD_WIDTH);
        loggingLevelCombo.setTextInputAllowed(false);
        formLayout.addComponent(loggingLevelCombo);

        buildBottomLayout();
    }

    public void showFreezeDescription() {
        freezeDescriptionLabel.setVisible(true);
    }

    public boolean isFreezeDescriptionVisible() {
        return freezeDescriptionLabel.isVisible();
    }

    private void buildBottomLayout() {
        HorizontalLayout bottomLayout = new HorizontalLayout();
        bottomLayout.addStyleName("bottom-layout");
        bottomLayout.setSpacing(true);
        bottomLayout.setMargin(true);
        bottomLayout.setSizeFull();
        addComponent(bottomLayout);
        // Expand ratio 1 gives the button row the vertical space left over after the label and the
        // form.
        setExpandRatio(bottomLayout, 1);

        Button proceedButton = new StudioButton(messages.getMessage("ConfigEditorLayout.applyAndProceed"));
        proceedButton.setImmediate(true);
        // The intersection cast makes the lambda Serializable, as Vaadin keeps listeners in
        // session state. A click starts the save chain.
        proceedButton.addClickListener((Button.ClickListener & Serializable) event -> {
            saveJavaHome();
        });
        bottomLayout.addComponent(proceedButton);
        bottomLayout.setComponentAlignment(proceedButton, Alignment.TOP_CENTER);
    }

    /**
     * Accepts the Java home only if the typed path exists. If bin/java (java.exe on Windows) is
     * missing, the user must confirm before the path is used. Once accepted, the path is stored
     * and saveSettings runs.
     */
    private void saveJavaHome() {
        String javaHome = null;
        try {
            Path path = Paths.get(javaHomeField.getValue());
            if (path.toFile().exists())
                javaHome = javaHomeField.getValue();
        } catch (InvalidPathException e) {
            // do nothing
        }

        // javaHome stays null both when the path does not exist and when Paths.get rejects the
        // text with InvalidPathException.
        if (javaHome == null) {
            app.showError(messages.getMessage(Captions.ERROR),
                    messages.getMessage("SettingsLayout.invalidJavaHome"));
        } else if (!Files.exists(javaBinaryPath(javaHome))) {
            final String selectedHome = javaHome;
            app.showConfirmDialog(messages.getMessage(Captions.ERROR),
                    messages.getMessage("SettingsLayout.javaHomeSeemsInvalid"),
                    new String[]{messages.getMessage(Captions.PROCEED), messages.getMessage(Captions.CANCEL)},
                    (ConfirmListener) option -> {
                        // Option 0 is Proceed, the first button in the array; Cancel (1) leaves
                        // the settings unchanged.
                        if (option == 0) {
                            settings.setJavaHome(selectedHome);
                            saveSettings();
                        }
                    });
        } else {
            settings.setJavaHome(javaHome);
            saveSettings();
        }
    }

    /**
     * Copies form values into settings in order, stopping on a bad port or on offline mode without
     * a Gradle cache. Values set before an early return, including the Java home, stay on the
     * settings object, but commitSettings is not reached.
     */
    private void saveSettings() {
        int idePort = parsePort((String) idePortField.getValue());
        // parsePort has already shown the invalid-port notification, so a 0 just ends the save.
        if (idePort == 0)
            return;
        settings.setIdePort(idePort);

        boolean offline = Boolean.TRUE.equals(offlineCheckBox.getValue());
        // Offline mode needs the Gradle cache directory: ticking offline with no cache shows a
        // notice and saves nothing further.
        if (offline && !Files.exists(StudioPaths.getGradleCacheDir())) {
            app.showNotification(messages.getMessage("SettingsLayout.cacheNotFound"));
            return;
        }
        settings.setOffline(offline);

        settings.setCheckForUpdates(Boolean.TRUE.equals(checkForUpdatesBox.getValue()));
        settings.setSendStatistics(Boolean.TRUE.equals(sendStatisticsBox.getValue()));

        // The combo holds the locale map's keys, so the selected key maps back to its Locale.
        Locale locale = settings.getLocales().get(localeCombo.getValue());
        settings.setLocale(locale);

        commitSettings();
    }

    /**
     * Each call makes a new single-thread executor that runs the Gradle check and then the commit
     * away from the UI thread, with a progress dialog shown meanwhile.
     */
    private void commitSettings() {
        final ProgressIndicator progress = app.startProgress("", (UiContext) null);
        progress.setIndeterminate(false);
        progress.show();

        ThreadFactory namedThreadFactory =
                new ThreadFactoryBuilder()
                        .setNameFormat("SettingsLayoutExecutor").build();

        final ExecutorService executor = Executors.newSingleThreadExecutor(namedThreadFactory);

        executor.submit(() -> {
            try {
                // The Gradle path is stored in settings inside the check, so commit runs only
                // after Gradle answered successfully.
                if (checkGradleConnection(progress)) {
                    settings.commit();
                    app.accessSynchronously(() -> {
                        freezeDescriptionLabel.setVisible(false);
                        if (commitListener != null)
                            commitListener.afterCommit(settings);

                        app.showNotification(messages.getMessage(Captions.SAVED));
                    });
                }

            } catch (Exception e) {
                // An exception from the check or from settings.commit is logged, and its message
                // is shown as a notification.
                logger.error("Exception during commit studio settings", e);
                app.accessSynchronously(() -> app.showNotification(e.getMessage()));
            } finally {
                // The finally block runs on success, failure or exception, so the executor is
                // always shut down and the dialog closed. shutdown only refuses new tasks and lets
                // this one finish.
                executor.shutdown();
                app.accessSynchronously(() -> {
                    progress.hide();
                    progress.close();
                    app.push();
                });
            }
        });
    }

    /**
     * Tests the configured Gradle by running the tasks task in a scratch directory under the
     * studio home. On success it stores the path, which may be empty, and returns true.
     * GradleConnectionException or IllegalStateException shows an error and returns false; other
     * exceptions reach the caller.
     */
    private boolean checkGradleConnection(ProgressIndicator progress) {
        final String gradlePath = gradlePathField.getValue();
        try {
            File dir = StudioPaths.getStudioHomeDir().resolve("tmp").toFile();
            dir.mkdirs();

            GradleConnector connector = GradleConnector.newConnector()
                    .forProjectDirectory(dir)
                    ;

            // A null or empty path means no local installation. The tooling API then fetches
            // Gradle 3.4, which can be slow, hence the progress message.
            if (!Strings.isNullOrEmpty(gradlePath)) {
                logger.debug("Checking Gradle in " + gradlePath + ", offline=" + settings.isOffline());
                connector.useInstallation(new File(gradlePath));
            } else {
                logger.debug("Checking Gradle wrapper 3.4" + ", offline=" + settings.isOffline());
                // This runs on the executor thread, so the message is set under the UI lock.
                app.accessSynchronously(() -> progress.setMessage("Downloading Gradle, please wait"));
                connector.useGradleVersion("3.4");
            }
            ProjectConnection conn = connector.connect();
            try {
                BuildLauncher task = conn.newBuild()
                        .forTasks("tasks");
                if (settings.isOffline()) {
                    task.withArguments("--offline");
                }
                task.run();
            } finally {
                // Closed in finally so a failing build does not leave the connection open.
                conn.close();
            }
            // Reached only if the build ran without throwing.
            settings.setGradlePath(gradlePath);
            return true;
        } catch (GradleConnectionException | IllegalStateException e) {
            logger.error("Gradle error", e);
            app.showError(messages.getMessage("SettingsLayout.gradleError"), e.getMessage());
            return false;
        }
    }

    /**
     * Returns 0 as the failure value. Only 1 to 65535 is accepted: "8080" gives 8080, while
     * "65536", "0" and "abc" all give 0.
     */
    private int parsePort(String s) {
        // Stays 0 if parsing fails, so the range check below also rejects text that is not a
        // number.
        int val = 0;
        try {
            val = Integer.parseInt(s);
        } catch (NumberFormatException e) {
            // do nothing
        }
        if (val <= 0 || val > 65535) {
            // The notification is shown here so callers only need to test for 0.
            app.showNotification(messages.getMessage("SettingsLayout.invalidPort"));
            return 0;
        }
        return val;
    }

    /**
     * Builds the expected java launcher path: "/opt/jdk" gives "/opt/jdk/bin/java", and on Windows
     * "C:\jdk" gives "C:\jdk\bin\java.exe".
     */
    private Path javaBinaryPath(String javaHome) {
        if (SystemUtils.IS_OS_WINDOWS)
            return Paths.get(javaHome, "bin", "java.exe");
        else
            return Paths.get(javaHome, "bin", "java");
    }

    /**
     * The constructor passes true and reloadSettings passes false, so listeners are attached only
     * once.
     */
    public void loadSettings(boolean addListeners) {
        String javaHome = settings.getJavaHome();
        if (StringUtils.isBlank(javaHome))
            javaHome = StudioPaths.getDefaultJavaHome();
        javaHomeField.setValue(javaHome);
        gradlePathField.setValue(settings.getGradlePath() == null ? null : settings.getGradlePath().toString());
        idePortField.setValue(String.valueOf(settings.getIdePort()));
        offlineCheckBox.setValue(settings.isOffline());
        checkForUpdatesBox.setValue(settings.isCheckForUpdates());
        sendStatisticsBox.setValue(settings.isSendStatistics());
        if (addListeners) {
            sendStatisticsBox.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
                if (!refreshing) {
                    // Only a change to false prompts, when the user unticks the box. Ticking it,
                    // or setting it during a reload, does nothing.
                    if (event.getProperty().getValue() instanceof Boolean && !Boolean.TRUE.equals(event.getProperty().getValue())) {
                        showStatisticsDialog();
                    }
                }
            });
        }

        Map<String, Locale> locales = settings.getLocales();
        Locale currentLocale = settings.getLocale();
        // Every key is added. The one selected is the entry whose locale has the current locale's
        // language, e.g. current en_US selects a key mapped to "en". If several match, the last
        // one in map order wins.
        for (Map.Entry<String, Locale> entry : locales.entrySet()) {
            localeCombo.addItem(entry.getKey());
            if (currentLocale.getLanguage().equals(entry.getValue().getLanguage()))
                localeCombo.setValue(entry.getKey());
        }

        loggingLevelCombo.addItems(Level.TRACE, Level.DEBUG, Level.INFO,
                Level.WARN, Level.ERROR, Level.FATAL);

        org.apache.log4j.Logger rootLogger = LogManager.getLogger(BASE_PACKAGE);
        // Log4j returns null here when no level was set explicitly on this logger.
        loggingLevelCombo.setValue(rootLogger.getLevel());
        if (addListeners) {
            loggingLevelCombo.addValueChangeListener((Property.ValueChangeListener & Serializable)
                    event -> {
                        Object value = event.getProperty().getValue();
                        // Null is passed through, and in log4j that makes the logger inherit its
                        // parent's level. Any value that is not a Level is rejected.
                        if (value instanceof Level || value == null) {
                            LogManager.getLogger(BASE_PACKAGE).setLevel((Level) value);
                        } else {
                            throw new IllegalStateException("Incorrect level type: " + value.getClass());
                        }
                    });
        }
    }

    /**
     * Choosing Yes (option 0) ticks the box again. That fires the listener with true, so this
     * dialog does not reopen; the other choice leaves the box unticked.
     */
    private void showStatisticsDialog() {
        app.showConfirmDialog(messages.getMessage("ConfigEditorLayout.sendStatisticsDialogTitle"),
                messages.getMessage("ConfigEditorLayout.sendStatisticsDialogDescr"),
                new String[]{messages.getMessage(Captions.YES),
                        messages.getMessage("ConfigEditorLayout.doNotSendStatistics")},
                (ConfirmListener) option -> {
                    if (option == 0)
                        sendStatisticsBox.setValue(true);
                });
    }


    public void setCommitListener(CommitListener commitListener) {
        this.commitListener = commitListener;
    }

    /**
     * Refreshes the fields without adding listeners again. refreshing is reset in finally, so a
     * failed reload cannot leave the statistics prompt muted.
     */
    public void reloadSettings() {
        refreshing = true;
        try {
            loadSettings(false);
        } finally {
            refreshing = false;
        }
    }

}
