/*
 * Settings form for Java home, Gradle installation, IDE port, offline mode, update checks,
 * statistics, locale and logging level, filled from StudioSettings by initUi. The apply button
 * runs a chain: applyJavaHome checks the folder, checkGradle test-runs the chosen Gradle
 * installation, and applySettings checks the port and offline cache, then saves. Each check that
 * fails shows a notification and stops the chain, and save is only reached at its end. The logging
 * level is applied to log4j as soon as it is picked, not on save. reload refills the fields with
 * the updating flag set, so the statistics listener stays quiet.
 */
package com.telsaria.studio.ui.app;

import com.google.common.base.Strings;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.StudioPaths;
import com.telsaria.studio.common.StudioSettings;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField.Action;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.vaadin.data.Property.ValueChangeListener;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable.Unit;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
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
     * Logger name whose level the logging combo box shows and changes.
     */
    public static final String APP_PACKAGE = "com.telsaria.studio";
    /**
     * Shared width for the port field and both combo boxes.
     */
    public static final String FIELD_WIDTH = "150px";

    private Logger log = LoggerFactory.getLogger(getClass());

    protected final StudioSettings settings;
    protected final Messages messages;
    protected final App app;

    PickerField javaHomeField;
    PickerField gradlePathField;
    private TextField idePortField;
    private CheckBox offlineCheckBox;
    private CheckBox checkForUpdatesCheckBox;
    private CheckBox sendStatisticsCheckBox;
    private ComboBox localeComboBox;
    private ComboBox loggingLevelComboBox;
    private FormLayout formLayout;
    private VerticalLayout contentLayout;
    /**
     * Optional; when null, a successful save triggers no callback.
     */
    private CommitListener commitListener;
    /**
     * Hidden at start; showDescription reveals it, and a successful applySettings hides it again.
     */
    private Label freezeDescriptionLabel;

    /**
     * True only while reload runs, so programmatic value changes do not open the statistics
     * opt-out dialog.
     */
    private boolean updating;

    /**
     * Order matters: contentLayout and formLayout must exist before createFields adds into them,
     * and the fields must exist before initUi sets their values and adds listeners.
     */
    public SettingsLayout(App app, Messages messages, StudioSettings settings) {
        this.messages = messages;
        this.settings = settings;
        this.app = app;

        setSizeFull();
        addStyleName("config-editor");
        setSpacing(true);

        Panel centerPanel = new Panel();
        centerPanel.setSizeFull();

        contentLayout = new VerticalLayout();
        contentLayout.setMargin(true);
        contentLayout.setWidth(100, Unit.PERCENTAGE);

        centerPanel.setContent(contentLayout);
        addComponent(centerPanel);

        // The message is rendered as HTML, not escaped text.
        freezeDescriptionLabel = new Label(messages.getMessage("SettingsLayout.freezeDescr"));
        freezeDescriptionLabel.addStyleName("descr-label");
        freezeDescriptionLabel.setContentMode(ContentMode.HTML);
        freezeDescriptionLabel.setSizeUndefined();
        freezeDescriptionLabel.setVisible(false);
        contentLayout.addComponent(freezeDescriptionLabel);

        formLayout = new FormLayout();
        formLayout.setWidth("100%");
        formLayout.setMargin(true);
        formLayout.setHeightUndefined();
        formLayout.setSpacing(true);
        contentLayout.addComponent(formLayout);

        createFields();
        initUi(true);
    }

    /**
     * Creates the inputs in display order with captions only; their values are set later by
     * initUi.
     */
    private void createFields() {

        javaHomeField = new PickerField();
        javaHomeField.setImmediate(true);
        javaHomeField.setCaption(messages.getMessage("ConfigEditorLayout.javaHome"));
        Action pickerAction = new PrimaryPickerAction(this, "javaHomeAction");
        pickerAction.setIcon(FontAwesome.ELLIPSIS_H);
        javaHomeField.addAction(pickerAction);
        formLayout.addComponent(javaHomeField);

        gradlePathField = new PickerField();
        gradlePathField.setImmediate(true);
        gradlePathField.setCaption(messages.getMessage("ConfigEditorLayout.gradlePath"));
        // An empty Gradle path is allowed: checkGradle then clears the stored path instead of
        // testing an installation.
        gradlePathField.setInputPrompt(messages.getMessage("SettingsLayout.gradlePathPrompt"));
        pickerAction = new SecondaryPickerAction(this, "gradlePathAction");
        pickerAction.setIcon(FontAwesome.ELLIPSIS_H);
        gradlePathField.addAction(pickerAction);
        formLayout.addComponent(gradlePathField);

        // The port stays free text here and is parsed only when settings are applied.
        idePortField = new TextField(messages.getMessage("ConfigEditorLayout.idePort"));
        idePortField.setImmediate(true);
        idePortField.setWidth(FIELD_WIDTH);
        formLayout.addComponent(idePortField);

        offlineCheckBox = new CheckBox(messages.getMessage("ConfigEditorLayout.offline"));
        offlineCheckBox.setImmediate(true);
        formLayout.addComponent(offlineCheckBox);

        checkForUpdatesCheckBox = new CheckBox(messages.getMessage("ConfigEditorLayout.checkForUpdates"));
        checkForUpdatesCheckBox.setImmediate(true);
        formLayout.addComponent(checkForUpdatesCheckBox);

        sendStatisticsCheckBox = new CheckBox(messages.getMessage("ConfigEditorLayout.sendStatistics"));
        sendStatisticsCheckBox.setImmediate(true);
        formLayout.addComponent(sendStatisticsCheckBox);

        localeComboBox = new ComboBox(messages.getMessage("ConfigEditorLayout.locale"));
        // With no null selection and no typing, the user can only choose from the listed entries.
        localeComboBox.setNullSelectionAllowed(false);
        localeComboBox.setImmediate(true);
        localeComboBox.setWidth(FIELD_WIDTH);
        localeComboBox.setTextInputAllowed(false);
        formLayout.addComponent(localeComboBox);

        loggingLevelComboBox = new ComboBox(messages.getMessage("ConfigEditorLayout.loggingLevel"));
        loggingLevelComboBox.setNullSelectionAllowed(false);
        loggingLevelComboBox.setImmediate(true);
        loggingLevelComboBox.setWidth(FIELD_WIDTH);
        loggingLevelComboBox.setTextInputAllowed(false);
        formLayout.addComponent(loggingLevelComboBox);

        // Called after the form is added, so the separator and button appear below it.
        createBottomLayout();
    }


    public void showDescription() {
        freezeDescriptionLabel.setVisible(true);
    }

    public boolean isDescriptionVisible() {
        return freezeDescriptionLabel.isVisible();
    }

    /**
     * The click lambda is cast to an intersection with Serializable so the listener can be
     * serialized with the component tree.
     */
    private void createBottomLayout() {
        Label separator = new Label(" ");
        separator.setWidth("100%");
        separator.setStyleName("descriptor-separator-lab");
        contentLayout.addComponent(separator);

        Button applyBtn = new StudioButton(messages.getMessage("ConfigEditorLayout.applyAndProceed"));
        applyBtn.setImmediate(true);
        applyBtn.addClickListener((Button.ClickListener & Serializable) clickEvent -> applyJavaHome());

        contentLayout.addComponent(applyBtn);
        contentLayout.setComponentAlignment(applyBtn, Alignment.TOP_CENTER);
    }

    /**
     * First step of the apply chain: trims the entered path and requires it to exist. If the
     * folder has no bin/java (bin\java.exe on Windows), a Yes/No dialog asks whether to continue
     * anyway; choosing No stops without changing anything.
     */
    private void applyJavaHome() {
        String value = null;
        Path javaHomePath = null;
        try {
            // An unparsable path raises InvalidPathException, which leaves javaHomePath null and
            // leads to the invalid-Java-home warning below.
            value = StringUtils.trimToEmpty(javaHomeField.getValue());
            if (Files.exists(Paths.get(value)))
                javaHomePath = Paths.get(value);
        } catch (InvalidPathException ignored) {
        }

        if (StringUtils.isBlank(value) || javaHomePath == null) {
            app.showNotification(messages.getMessage(Messages.Common.WARNING), messages.getMessage("SettingsLayout.invalidJavaHome"));
        } else {
            Path javaExecutablePath = javaExecutable(value);
            if(!Files.exists(javaExecutablePath)) {
                // value is reassigned above, so the lambda needs this final copy.
                final String javaHome = value;

                app.showOptionDialog(messages.getMessage(Messages.Common.WARNING),
                        messages.formatMessage("SettingsLayout.javaHomeSeemsInvalid",
                                new Object[]{javaExecutablePath.toAbsolutePath().toString()}),
                        new String[] { messages.getMessage(Messages.Common.YES), messages.getMessage(Messages.Common.NO) },
                        index -> {
                            // Index 0 is the Yes button, the first entry in the option array.
                            if (index == 0) {
                                settings.setJavaHome(javaHome);
                                checkGradle();
                            }
                        });
            }else{
                settings.setJavaHome(value);
                checkGradle();
            }
        }
    }

    /**
     * Second step: with no Gradle path, the stored path is cleared and saving continues. Otherwise
     * it runs the "tasks" task with that installation against an empty scratch project. On success
     * the path is stored and applySettings runs; on a caught error a notification is shown and
     * nothing more is saved.
     */
    private void checkGradle() {
        String gradlePath = gradlePathField.getValue();

        if (Strings.isNullOrEmpty(gradlePath)) {
            settings.setGradlePath(null);
            applySettings();
            return;
        }

        try {
            // Create empty project
            File dir = StudioPaths.getDataDir().resolve("tmp").toFile();
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();

            // The scratch directory under the data dir's "tmp" gives Gradle a project to connect
            // to; mkdirs' result does not matter because an existing directory also works.
            GradleConnector connector = GradleConnector.newConnector()
                    .forProjectDirectory(dir);

            log.debug("Checking Gradle in " + gradlePath + ", offline=" + settings.isOffline());

            ProjectConnection connection = connector
                    .useInstallation(new File(gradlePath))
                    .connect();
            try {
                BuildLauncher buildLauncher = connection.newBuild().forTasks("tasks");
                // In offline mode the check runs with --offline, so it does not need network
                // access.
                if (settings.isOffline())
                    buildLauncher.withArguments("--offline");
                buildLauncher.run();
            } finally {
                // The connection is closed even when the build throws, before the error reaches
                // the catch below.
                connection.close();
            }

            settings.setGradlePath(gradlePath);
            applySettings();
        } catch (GradleConnectionException | IllegalStateException e) {
            log.error("Gradle error", e);
            app.showNotification(messages.getMessage("SettingsLayout.gradleError"), e.getMessage());
        }
    }

    /**
     * Last step: an invalid port, or offline mode without an existing cache directory, returns
     * before anything here is stored or saved.
     */
    private void applySettings() {
        int idePort = parsePort(idePortField.getValue());
        // parsePort has already shown the invalid-port notification.
        if (idePort == 0) return;
        settings.setIdePort(idePort);

        boolean offline = Boolean.TRUE.equals(offlineCheckBox.getValue());
        if (offline) {
            Path cachePath = StudioPaths.getCacheDir();

            if (!Files.exists(cachePath)) {
                app.showNotification(messages.getMessage("SettingsLayout.cacheNotFound"));
                return;
            }
        }
        settings.setOffline(offline);
        settings.setCheckForUpdates(Boolean.TRUE.equals(checkForUpdatesCheckBox.getValue()));
        settings.setSendStatistics(Boolean.TRUE.equals(sendStatisticsCheckBox.getValue()));
        // The combo box holds map keys, so the key is mapped back to its Locale.
        Locale locale = settings.getLocales().get(localeComboBox.getValue());
        settings.setLocale(locale);

        settings.save();

        freezeDescriptionLabel.setVisible(false);

        // Called after save, so the listener sees settings that are already persisted.
        if (commitListener != null) {
            commitListener.afterCommit(settings);
        }

        app.showNotification(messages.getMessage(Messages.Common.DONE));
    }

    /**
     * Returns 0 after showing a notification for non-numeric input or a value outside 1..65535.
     * E.g. "8080" gives 8080; "0", "65536" and "abc" give 0.
     */
    private int parsePort(String portStr) {
        // Starting at 0 sends unparsable input, including null, which parseInt rejects, into the
        // range check below.
        int idePort = 0;
        try {
            idePort = Integer.parseInt(portStr);
        } catch (NumberFormatException ignored) {
        }

        if (idePort <= 0 || idePort > 65535) {
            app.showNotification(messages.getMessage("SettingsLayout.invalidPort"));
            return 0;
        }
        return idePort;
    }

    /**
     * For example, a Java home of "/opt/jdk" gives "/opt/jdk/bin/java" on Linux and
     * "/opt/jdk/bin/java.exe" on Windows.
     */
    private Path javaExecutable(String javaHome) {
        if (SystemUtils.IS_OS_WINDOWS)
            return Paths.get(javaHome, "bin", "java.exe");
        else
            return Paths.get(javaHome, "bin", "java");
    }

    /**
     * Copies settings into the fields, falling back to the default Java home when none is stored.
     * initListeners is true only from the constructor; reload passes false so listeners are not
     * added a second time.
     */
    public void initUi(boolean initListeners) {
        String javaHome = settings.getJavaHome();
        if (StringUtils.isBlank(javaHome)) {
            javaHome = StudioPaths.getDefaultJavaHome();
        }
        javaHomeField.setValue(javaHome);

        // A null Gradle path leaves the field empty, so its input prompt shows.
        gradlePathField.setValue(settings.getGradlePath() == null ? null : settings.getGradlePath().toString());
        idePortField.setValue(String.valueOf(settings.getIdePort()));
        offlineCheckBox.setValue(settings.isOffline());
        checkForUpdatesCheckBox.setValue(settings.isCheckForUpdates());
        sendStatisticsCheckBox.setValue(settings.isSendStatistics());

        if (initListeners) {
            // Only unchecking by the user triggers the opt-out dialog; checking the box,
            // non-Boolean values and changes made during reload are ignored.
            sendStatisticsCheckBox.addValueChangeListener((ValueChangeListener & Serializable) valueChangeEvent -> {
                if (!updating && valueChangeEvent.getProperty().getValue() instanceof Boolean
                        && !Boolean.TRUE.equals(valueChangeEvent.getProperty().getValue())) {
                    confirmStatisticsOptOut();
                }
            });
        }

        Map<String, Locale> locales = settings.getLocales();
        Locale currentLocale = settings.getLocale();

        // Matching compares language only, so en_US and en_GB both match "en"; if several entries
        // match, the last one iterated stays selected.
        for (Map.Entry<String, Locale> entry : locales.entrySet()) {
            localeComboBox.addItem(entry.getKey());
            if (currentLocale.getLanguage().equals(entry.getValue().getLanguage())) {
                localeComboBox.setValue(entry.getKey());
            }
        }

        loggingLevelComboBox.addItems(Level.TRACE, Level.DEBUG, Level.INFO, Level.WARN, Level.ERROR, Level.FATAL);
        // log4j's getLevel returns null when this logger has no level of its own, which leaves the
        // combo box without a selection.
        loggingLevelComboBox.setValue(LogManager.getLogger(APP_PACKAGE).getLevel());

        if (initListeners) {
            // The chosen level is applied to the logger at once; null clears the logger's own
            // level, and any other value type is rejected with an exception.
            loggingLevelComboBox.addValueChangeListener((ValueChangeListener & Serializable) valueChangeEvent -> {
                Object value = valueChangeEvent.getProperty().getValue();
                if (value instanceof Level || value == null) {
                    LogManager.getLogger(APP_PACKAGE).setLevel((Level) value);
                } else {
                    throw new IllegalStateException("Incorrect level type: " + value.getClass());
                }
            });
        }
    }

    /**
     * Asks the user to confirm turning statistics off. Choosing OK (index 0) checks the box again,
     * which the listener ignores because the value is true; the other choice leaves it unchecked.
     */
    private void confirmStatisticsOptOut() {
        app.showOptionDialog(messages.getMessage("ConfigEditorLayout.sendStatisticsDialogTitle"),
                messages.getMessage("ConfigEditorLayout.sendStatisticsDialogDescr"),
                new String[]{
                        messages.getMessage(Messages.Common.OK),
                        messages.getMessage("ConfigEditorLayout.doNotSendStatistics")
                }, result -> {
                    if (result == 0) {
                        sendStatisticsCheckBox.setValue(true);
                    }
                });
    }

    public void setCommitListener(CommitListener commitListener) {
        this.commitListener = commitListener;
    }

    /**
     * The finally block resets updating even if initUi throws, so later user changes are not
     * silently ignored.
     */
    public void reload() {
        updating = true;
        try {
            initUi(false);
        } finally {
            updating = false;
        }
    }

}
