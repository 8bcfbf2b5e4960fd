/*
 * Edits studio settings in a scrollable form and saves them to Config through a chained commit
 * that the save button starts. commitComponents checks the Java home, _commitComponents probes
 * Gradle by running a build, and __commitComponents checks the port and offline cache, writes the
 * rest, saves and notifies the AfterCommitListener; a failing stage shows a notification and ends
 * the chain. initUi copies Config into the fields, and activate reruns it with activating raised
 * so reloading values does not open the statistics dialog. The logging level goes to log4j as soon
 * as it changes, outside the commit.
 */
package com.telsaria.studio.ui.app;

import com.google.common.base.Strings;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Studio;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.telsaria.studio.ui.pm.WorkspaceBrowseWindow;
import com.vaadin.data.Property;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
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
     * Name of the log4j logger whose level the logging-level combo reads and sets.
     */
    public static final String STUDIO_LOG = "com.telsaria.studio";

    /**
     * Shared width for the port, locale and logging-level fields.
     */
    public static final String FIELD_WIDTH = "150px";

    private Logger log = LoggerFactory.getLogger(getClass());

    protected final Config config;
    protected final Messages msg;
    protected final App app;

    PickerField javaHomeField;
    PickerField gradlePathField;
    private TextField idePortField;
    private CheckBox offlineCb;
    private CheckBox checkForUpdatesField;
    private CheckBox sendStatisticsCb;
    private ComboBox localeField;
    private ComboBox loggingLevelCombo;

    private FormLayout form;
    private VerticalLayout panelContent;
    private AfterCommitListener afterCommitListener;

    /**
     * Shown by freezeUntilSave and hidden again after a successful save; its visibility is the
     * only record of the frozen state, and isFreeze reads it.
     */
    private Label freezeLab;

    /**
     * Raised only while activate runs initUi, so the statistics listener ignores value changes
     * that come from Config rather than from the user.
     */
    private boolean activating;

    /**
     * Callback run after each successful save with the saved Config; only one is held at a time,
     * set by setAfterCommitListener.
     */
    public interface AfterCommitListener {
        void afterCommit(Config config);
    }

    public SettingsLayout(App app, Messages msg, Config config) {
        this.msg = msg;
        this.config = config;
        this.app = app;

        setSizeFull();
        addStyleName("config-editor");
        setSpacing(true);

        // The form grows with its fields inside a full-size panel, which scrolls when the form is
        // taller than the view.
        Panel scrollPanel = new Panel();
        scrollPanel.setSizeFull();

        panelContent = new VerticalLayout();
        panelContent.setMargin(true);
        panelContent.setWidth(100, Sizeable.Unit.PERCENTAGE);
        scrollPanel.setContent(panelContent);

        addComponent(scrollPanel);

        // Hidden until freezeUntilSave is called; rendered as HTML so the message text may contain
        // markup.
        freezeLab = new Label(msg.get("SettingsLayout.freezeDescr"));
        freezeLab.addStyleName("descr-label");
        freezeLab.setContentMode(ContentMode.HTML);
        freezeLab.setSizeUndefined();
        freezeLab.setVisible(false);
        panelContent.addComponent(freezeLab);

        form = new FormLayout();
        form.setWidth("100%");
        form.setMargin(true);
        form.setHeightUndefined();
        form.setSpacing(true);
        panelContent.addComponent(form);

        // The components must exist before initUi fills them from Config; passing true also
        // registers the value listeners, which happens only on this call.
        createUi();
        initUi(true);
    }

    private void createUi() {
        javaHomeField = new PickerField();
        javaHomeField.setImmediate(true);
        javaHomeField.setCaption(msg.get("ConfigEditorLayout.javaHome"));
        AbstractPickerField.Action javaHomeAction = new JavaHomeAction(this, "javaHomeAction");
        javaHomeAction.setIcon(FontAwesome.ELLIPSIS_H);
        javaHomeField.addAction(javaHomeAction);
        form.addComponent(javaHomeField);

        gradlePathField = new PickerField();
        gradlePathField.setImmediate(true);
        gradlePathField.setCaption(msg.get("ConfigEditorLayout.gradlePath"));
        gradlePathField.setInputPrompt(msg.get("SettingsLayout.gradlePathPrompt"));
        AbstractPickerField.Action gradlePathAction = new GradlePathAction(this, "gradlePathAction");
        gradlePathAction.setIcon(FontAwesome.ELLIPSIS_H);
        gradlePathField.addAction(gradlePathAction);
        form.addComponent(gradlePathField);

        idePortField = new TextField(msg.get("ConfigEditorLayout.idePort"));
        idePortField.setImmediate(true);
        idePortField.setWidth(FIELD_WIDTH);
        form.addComponent(idePortField);

        offlineCb = new CheckBox(msg.get("ConfigEditorLayout.offline"));
        offlineCb.setImmediate(true);
        form.addComponent(offlineCb);

        checkForUpdatesField = new CheckBox(msg.get("ConfigEditorLayout.checkForUpdates"));
        checkForUpdatesField.setImmediate(true);
        form.addComponent(checkForUpdatesField);

        sendStatisticsCb = new CheckBox(msg.get("ConfigEditorLayout.sendStatistics"));
        sendStatisticsCb.setImmediate(true);
        form.addComponent(sendStatisticsCb);

        localeField = new ComboBox(msg.get("ConfigEditorLayout.locale"));
        // The locale and level combos forbid typing and empty selection, so a value can only be
        // one of the items initUi adds.
        localeField.setNullSelectionAllowed(false);
        localeField.setImmediate(true);
        localeField.setWidth(FIELD_WIDTH);
        localeField.setTextInputAllowed(false);
        form.addComponent(localeField);

        loggingLevelCombo = new ComboBox(msg.get("ConfigEditorLayout.loggingLevel"));
        loggingLevelCombo.setNullSelectionAllowed(false);
        loggingLevelCombo.setImmediate(true);
        loggingLevelCombo.setWidth(FIELD_WIDTH);
        loggingLevelCombo.setTextInputAllowed(false);
        form.addComponent(loggingLevelCombo);

        createBottomLayout();
    }

    public void freezeUntilSave() {
        freezeLab.setVisible(true);
    }

    public boolean isFreeze() {
        return freezeLab.isVisible();
    }

    private void createBottomLayout() {
        Label separatorLab = new Label(" ");
        separatorLab.setWidth("100%");
        separatorLab.setStyleName("descriptor-separator-lab");
        panelContent.addComponent(separatorLab);

        Button saveBtn = new StudioButton(msg.get("ConfigEditorLayout.applyAndProceed"));
        saveBtn.setImmediate(true);
        // The lambda is also cast to Serializable so the listener can be serialised with the rest
        // of the component tree.
        saveBtn.addClickListener((Button.ClickListener & Serializable) event -> commitComponents());
        panelContent.addComponent(saveBtn);
        panelContent.setComponentAlignment(saveBtn, Alignment.TOP_CENTER);
    }

    /**
     * First commit stage. Only a path that parses and exists on disk is accepted as the Java home;
     * an unparsable path leaves javaHome null and a blank entry fails the isBlank check, and both
     * show a warning and end the commit.
     */
    private void commitComponents() {
        String javaHome = null;
        try {
            String javaHomeFieldValue = StringUtils.trimToEmpty(javaHomeField.getValue());
            Path path = Paths.get(javaHomeFieldValue);
            if (Files.exists(path)) {
                javaHome = javaHomeFieldValue;
            }
        } catch (InvalidPathException ignored) { }

        if (StringUtils.isBlank(javaHome)) {
            app.showWrapNotification(msg.get(Messages.Common.WARNING),
                    msg.get("SettingsLayout.invalidJavaHome"));
        } else {
            // An existing directory with no bin/javac is still accepted, but only after the user
            // confirms the warning dialog.
            Path javaCompilerPath = getJavaCompiler(javaHome);
            if (!Files.exists(javaCompilerPath)) {
                // Copied to an effectively final local so the dialog callback can capture it.
                String finalJavaHome = javaHome;
                app.showOptionsDialog(msg.get(Messages.Common.WARNING),
                        msg.format("SettingsLayout.javaHomeSeemsInvalid", javaCompilerPath.toAbsolutePath().toString()),
                        new String[]{
                                msg.get(Messages.Common.YES),
                                msg.get(Messages.Common.NO)
                        },
                        result -> {
                            // Index 0 is the first option, YES; any other result leaves Config
                            // untouched and the commit stops.
                            if (result == 0) {
                                config.setJavaHome(finalJavaHome);
                                _commitComponents();
                            }
                        });
            } else {
                config.setJavaHome(javaHome);
                _commitComponents();
            }
        }
    }
    
    /**
     * Second stage. An empty Gradle path clears the setting; otherwise the installation is
     * accepted only if it can run the tasks task against a scratch project directory under the
     * conf path. The Java home is already set on Config and stays set if this or the next stage
     * stops, though nothing is saved until __commitComponents reaches config.save.
     */
    private void _commitComponents() {
        String gradlePath = gradlePathField.getValue();
        if (Strings.isNullOrEmpty(gradlePath)) {
            config.setGradlePath(null);
            __commitComponents();
        } else {
            try {
                // The scratch directory is created if missing; mkdirs reports false when it
                // already exists, so its result is not checked.
                File tmpDir = Studio.getConfPath().resolve("tmp").toFile();
                //noinspection ResultOfMethodCallIgnored
                tmpDir.mkdirs();
                GradleConnector connector = GradleConnector.newConnector().forProjectDirectory(tmpDir);
                log.debug("Checking Gradle in " + gradlePath + ", offline=" + config.isOfflineMode());
                connector = connector.useInstallation(new File(gradlePath));
                ProjectConnection connection = connector.connect();
                try {
                    BuildLauncher tasks = connection.newBuild().forTasks("tasks");
                    // Uses the offline mode already held in Config, not the checkbox, which is
                    // only committed in the next stage.
                    if (config.isOfflineMode()) {
                        tasks.withArguments("--offline");
                    }
                    // Blocks until the build finishes; a failed build throws before the Gradle
                    // path is stored.
                    tasks.run();
                } finally {
                    // Closed on both the success and failure paths so the connection is always
                    // released.
                    connection.close();
                }
                config.setGradlePath(gradlePath);
                __commitComponents();
            } catch (GradleConnectionException | IllegalStateException e) {
                log.error("Gradle error", e);
                app.showWrapNotification(msg.get("SettingsLayout.gradleError"), e.getMessage());
            }
        }
    }
    
    /**
     * Last stage. The port is set before the offline check, so a missing cache stops the save but
     * leaves the new port on the in-memory Config.
     */
    private void __commitComponents() {
        int port = parsePort(idePortField.getValue());
        if (port == 0)
            return;
        config.setIdePort(port);

        boolean isOffline = Boolean.TRUE.equals(offlineCb.getValue());
        // Offline mode can be turned on only while the base projects version cache path exists.
        if (isOffline && !Files.exists(Studio.getBaseProjectsVersionCachePath())) {
            app.showWrapNotification(msg.get("SettingsLayout.cacheNotFound"));
            return;
        }

        config.setOfflineMode(isOffline);

        config.setCheckForUpdates(Boolean.TRUE.equals(checkForUpdatesField.getValue()));
        config.setSendStatistics(Boolean.TRUE.equals(sendStatisticsCb.getValue()));
        // The combo holds the map keys, so the chosen key is turned back into a Locale through the
        // same map initUi used.
        Locale locale = config.getAvailableLocales().get(localeField.getValue());
        config.setLocale(locale);

        // Reached only after every check in all three stages has passed.
        config.save();

        freezeLab.setVisible(false);
        if (afterCommitListener != null) {
            afterCommitListener.afterCommit(config);
        }

        app.showWrapNotification(msg.get(Messages.Common.DONE));
    }

    /**
     * Returns the port, or 0 after showing a warning when the text is not an integer or lies
     * outside 1 to 65535: "8080" gives 8080, while "70000", "0" or "abc" give 0. A null value also
     * gives 0, because Integer.parseInt throws NumberFormatException for it.
     */
    private int parsePort(String value) {
        int port = 0;
        try {
            port = Integer.parseInt(value);
        } catch (NumberFormatException ignored) { }
        if (port > 0 && port <= 65535)
            return port;

        app.showWrapNotification(msg.get("SettingsLayout.invalidPort"));
        return 0;
    }

    /**
     * Builds the expected javac location under bin, adding .exe on Windows; a Java home of
     * /opt/jdk gives /opt/jdk/bin/javac on other systems.
     */
    private Path getJavaCompiler(String javaHome) {
        return SystemUtils.IS_OS_WINDOWS ? Paths.get(javaHome, "bin", "javac.exe") : Paths.get(javaHome, "bin", "javac");
    }

    /**
     * Copies Config into the fields. With isInit true it also registers the statistics and logging
     * listeners after their first values are set, so those values do not fire them; activate
     * passes false so listeners are never added twice.
     */
    public void initUi(boolean isInit) {
        String javaHome = config.getJavaHome();
        // A blank stored Java home falls back to one found by Studio.findJavaHome, which is shown
        // but not stored until a commit.
        if (StringUtils.isBlank(javaHome)) {
            javaHome = Studio.findJavaHome();
        }
        javaHomeField.setValue(javaHome);
        gradlePathField.setValue(config.getGradlePath() == null ? null : config.getGradlePath().toString());
        idePortField.setValue(String.valueOf(config.getIdePort()));
        offlineCb.setValue(config.isOfflineMode());
        checkForUpdatesField.setValue(config.getCheckForUpdates());

        sendStatisticsCb.setValue(config.getSendStatistics());
        if (isInit) {
            // Unchecking the box asks the user to confirm through showSendStatisticsDialog;
            // changes made while activating are ignored.
            sendStatisticsCb.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
                if (activating)
                    return;
                if (event.getProperty().getValue() instanceof Boolean) {
                    if (!Boolean.TRUE.equals(event.getProperty().getValue())) {
                        showSendStatisticsDialog();
                    }
                }
            });
        }

        Map<String, Locale> locales = config.getAvailableLocales();
        Locale locale = config.getLocale();
        // Each key is added as an item, and the one whose Locale shares Config's language is
        // selected; with several matches the last one wins. A stored en_US selects an entry whose
        // Locale language is en.
        for (Map.Entry<String, Locale> entry : locales.entrySet()) {
            localeField.addItem(entry.getKey());
            if (locale.getLanguage().equals(entry.getValue().getLanguage()))
                localeField.setValue(entry.getKey());
        }

        loggingLevelCombo.addItems(Level.TRACE, Level.DEBUG, Level.INFO, Level.WARN, Level.ERROR, Level.FATAL);
        // Logger.getLevel returns null when the logger has no explicit level, and the combo then
        // shows no selection.
        loggingLevelCombo.setValue(LogManager.getLogger(STUDIO_LOG).getLevel());

        if (isInit) {
            loggingLevelCombo.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
                Object value = event.getProperty().getValue();
                // Null is passed on as well; in log4j a null level makes the logger inherit its
                // parent's level.
                if (value instanceof Level || value == null) {
                    LogManager.getLogger(STUDIO_LOG).setLevel((Level) value);
                } else {
                    throw new IllegalStateException("Incorrect level type: " + value.getClass());
                }
            });
        }
    }

    /**
     * Asks the user to keep sending statistics; OK, the first option, checks the box again, and
     * the other choice leaves it unchecked. Rechecking fires the listener again, but a true value
     * does not open the dialog.
     */
    private void showSendStatisticsDialog() {
        app.showOptionsDialog(
                msg.get("ConfigEditorLayout.sendStatisticsDialogTitle"),
                msg.get("ConfigEditorLayout.sendStatisticsDialogDescr"),
                new String[]{
                        msg.get(Messages.Common.OK),
                        msg.get("ConfigEditorLayout.doNotSendStatistics")},
                result -> {
                    if (result == 0) {
                        sendStatisticsCb.setValue(true);
                    }
                }
        );
    }

    /**
     * Replaces any earlier listener; null stops notifications, since the commit checks for null.
     */
    public void setAfterCommitListener(AfterCommitListener listener) {
        this.afterCommitListener = listener;
    }

    /**
     * The flag is reset in finally so a failing initUi cannot leave the statistics listener muted.
     */
    public void activate() {
        activating = true;
        try {
            initUi(false);
        } finally {
            activating = false;
        }
    }
}
