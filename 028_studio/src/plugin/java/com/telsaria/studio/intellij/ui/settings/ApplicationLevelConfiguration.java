/*
 * Builds and runs the application-level settings page: a form whose checkboxes, port field and
 * zoom combo box mirror PluginApplicationConfigState and the StudioIntegration configuration. The
 * constructor lays out the widgets with setupUI and then wires each one to listeners inherited
 * from SettingsPageController. loadFromState copies stored values into the widgets and saveToState
 * copies them back, with the integration flag and port going to StudioIntegration's own config
 * object rather than to the state parameter. getMainPanel also decides, on each call, whether the
 * studio panel is shown.
 */
package com.telsaria.studio.intellij.ui.settings;

import com.telsaria.studio.backend.config.PluginApplicationConfigState;
import com.telsaria.studio.backend.config.PluginApplicationConfigState.BrowserZoomLevel;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.SettingsBundle;
import com.telsaria.studio.intellij.studio.StudioIntegration;
import com.telsaria.studio.intellij.studio.StudioIntegrationConfig;
import com.telsaria.studio.intellij.ultimate.IdeaFeaturesController;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Dimension;
import java.awt.Insets;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.NumberFormatter;

import org.jetbrains.annotations.Nls;

/**
 * Settings page controller for application-wide options; the controller base class is
 * parameterised with the state type that getState, loadFromState and saveToState exchange.
 */
public class ApplicationLevelConfiguration extends SettingsPageController<PluginApplicationConfigState> {
    /**
     * Resolved once when the class loads, so every instance and getDisplayName return the same
     * string.
     */
    public static final String DISPLAY_NAME = SettingsBundle.message("SettingsPage.application.pageName");

    private JPanel mainPanel;
    private JBCheckBox askSaveDropScripts;
    private JBCheckBox sendStatistics;
    private JBCheckBox useJxBrowserField;
    private JBCheckBox suppressJxBrowserExceptionsNotification;
    private JBCheckBox warningIfPortInUse;
    private JBCheckBox useEmbeddedBrowser;
    private JBCheckBox studioIntegrationBox;
    private JFormattedTextField portTextField;
    /**
     * Kept as a field because getMainPanel toggles its visibility after layout.
     */
    private JPanel studioPanel;
    private JPanel pluginPanel;
    private ComboBox<BrowserZoomLevel> zoomComboBox;
    private JCheckBox scanDataSources;

    public ApplicationLevelConfiguration() {
        // Must run before any listener is attached, because the widget fields stay null until
        // setupUI assigns them.
        setupUI();

        askSaveDropScripts.addActionListener(modifyListener);
        sendStatistics.addActionListener(modifyListener);
        useJxBrowserField.addActionListener(modifyListener);
        suppressJxBrowserExceptionsNotification.addActionListener(modifyListener);
        warningIfPortInUse.addActionListener(modifyListener);
        useEmbeddedBrowser.addActionListener(modifyListener);
        studioIntegrationBox.addActionListener(modifyListener);
        // The port is a text field, so it reports edits through a document listener instead of an
        // action listener.
        portTextField.getDocument().addDocumentListener(documentListener);
        zoomComboBox.addActionListener(modifyListener);
        // Besides the action listener, any item change on the zoom combo marks the page as
        // modified directly.
        zoomComboBox.addItemListener(e -> isModified = true);

        // Outside Ultimate the checkbox is only detached from its parent, not discarded, so
        // loadFromState and saveToState still read and write it.
        if (!IdeaFeaturesController.isUltimate()) {
            scanDataSources.getParent().remove(scanDataSources);
        } else {
            scanDataSources.addActionListener(modifyListener);
        }
    }

    @Override
    protected PluginApplicationConfigState getState() {
        // Returns the shared application-wide state instance rather than a per-project one.
        return PluginApplicationConfigState.getInstance();
    }

    @Override
    protected void saveToState(PluginApplicationConfigState state) {
        state.askSaveDropScripts = askSaveDropScripts.isSelected();
        state.sendStatistics = sendStatistics.isSelected();
        state.useJxBrowser = useJxBrowserField.isSelected();
        state.suppressJxBrowserExceptionNotification = suppressJxBrowserExceptionsNotification.isSelected();
        state.warningIfPortInUse = warningIfPortInUse.isSelected();
        state.useEmbeddedBrowser = useEmbeddedBrowser.isSelected();
        // Stores whichever BrowserZoomLevel constant is selected; the combo only ever holds values
        // of that enum.
        state.embeddedBrowserZoom = (BrowserZoomLevel) zoomComboBox.getSelectedItem();
        state.dataSourceDetectorEnabled = this.scanDataSources.isSelected();

        // Runs after the state fields are written, so a single save updates both the stored state
        // and the integration settings.
        applyStudioIntegrationConfig();
    }

    private void applyStudioIntegrationConfig() {
        // The integration flag and port live in StudioIntegration's config, not in
        // PluginApplicationConfigState, and are written there in place.
        StudioIntegrationConfig config = StudioIntegration.getInstance().getConfig();
        config.studioIntegration = studioIntegrationBox.isSelected();

        // When the text does not parse as an integer, for example an empty field, the catch leaves
        // the previous listeningPort unchanged while the checkbox value is still applied.
        try {
            config.listeningPort = Integer.parseInt(portTextField.getText());
        } catch (NumberFormatException ignored) {
        }

        // Called only after both config fields are set, so the new flag and port take effect
        // together.
        StudioIntegration.getInstance().applyConfig();
    }

    @Override
    protected void loadFromState(PluginApplicationConfigState state) {
        askSaveDropScripts.setSelected(state.askSaveDropScripts);
        sendStatistics.setSelected(state.sendStatistics);
        useJxBrowserField.setSelected(state.useJxBrowser);
        suppressJxBrowserExceptionsNotification.setSelected(state.suppressJxBrowserExceptionNotification);
        warningIfPortInUse.setSelected(state.warningIfPortInUse);
        useEmbeddedBrowser.setSelected(state.useEmbeddedBrowser);


        // The integration values are read from StudioIntegration rather than from the state
        // argument, matching where applyStudioIntegrationConfig writes them.
        StudioIntegrationConfig config = StudioIntegration.getInstance().getConfig();
        studioIntegrationBox.setSelected(config.studioIntegration);
        // Written as a plain decimal string, so port 8080 appears as "8080", the same form the
        // formatter and Integer.parseInt accept.
        portTextField.setText(String.valueOf(config.listeningPort));

        zoomComboBox.setSelectedItem(state.embeddedBrowserZoom);

        scanDataSources.setSelected(state.dataSourceDetectorEnabled);
    }

    @Override
    protected JComponent getMainPanel() {
        // Recomputed on every call, so the studio panel appears only while at least one open
        // project satisfies StudioProject.isCubaProjectParsed; with no open projects it is hidden.
        boolean cubaProjectLoaded =
                Arrays.stream(ProjectManager.getInstance().getOpenProjects())
                        .anyMatch(p -> StudioProject.isCubaProjectParsed(p));
        studioPanel.setVisible(cubaProjectLoaded);

        return mainPanel;
    }

    @Nls(capitalization = Nls.Capitalization.Title)
    public String getDisplayName() {
        return DISPLAY_NAME;
    }

    /**
     * Builds the two widgets that need constructor arguments; setupUI calls it first so they exist
     * before being added to panels.
     */
    private void createUIComponents() {
        NumberFormat format = NumberFormat.getIntegerInstance();
        // Without grouping, 8080 displays as "8080" instead of "8,080", which Integer.parseInt in
        // applyStudioIntegrationConfig could not read.
        format.setGroupingUsed(false);

        NumberFormatter formatter = new NumberFormatter(format);
        // Together these limit the field to integers 0 through 65535, reject edits that would
        // leave an invalid value, and commit the value on every valid edit.
        formatter.setMinimum(0);
        formatter.setMaximum(65535);
        formatter.setAllowsInvalid(false);
        formatter.setCommitsOnValidEdit(true);
        portTextField = new JFormattedTextField(formatter);
        // Offers every BrowserZoomLevel constant in declaration order.
        zoomComboBox = new ComboBox<>(BrowserZoomLevel.values());
    }

    private void setupUI() {
        // Must come first: portTextField and zoomComboBox are added to panels further down and
        // would be null otherwise.
        createUIComponents();
        JPanel rootPanel = new JPanel();
        mainPanel = rootPanel;
        // Root grid of 4 rows by 2 columns: row 0 holds the studio panel, row 1 the integration
        // panel, row 2 the scan checkbox and row 3 a vertical spacer, while the spacer in column 1
        // spans rows 0 to 2 and keeps content pushed left.
        rootPanel.setLayout(new GridLayoutManager(4, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        final Spacer spacer1 = new Spacer();
        rootPanel.add(spacer1, new GridConstraints(3, 0, 1, 1, 0, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        JPanel studioSettingsPanel = new JPanel();
        studioPanel = studioSettingsPanel;
        // Rows 0 to 4 hold one checkbox each, row 5 the notification checkbox and row 6 the zoom
        // label beside its combo box.
        studioSettingsPanel.setLayout(new GridLayoutManager(7, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        rootPanel.add(studioSettingsPanel, new GridConstraints(0, 0, 1, 1, 0, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        final JBCheckBox askSaveDropScriptsBox = new JBCheckBox();
        askSaveDropScripts = askSaveDropScriptsBox;
        // Label strings come from resource bundles and go through loadButtonText so an ampersand
        // marker becomes the mnemonic.
        loadButtonText(askSaveDropScriptsBox, ResourceBundle.getBundle("messages/SettingsBundle").getString("SettingsPage.askExecuteRemoveScripts"));
        studioSettingsPanel.add(askSaveDropScriptsBox, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_WEST, 0, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, 0, null, null, null));
        final JBCheckBox warningIfPortInUseBox = new JBCheckBox();
        warningIfPortInUse = warningIfPortInUseBox;
        loadButtonText(warningIfPortInUseBox, ResourceBundle.getBundle("messages/SettingsBundle").getString("SettingsPage.showPortInUse"));
        studioSettingsPanel.add(warningIfPortInUseBox, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_WEST, 0, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, 0, null, null, null));
        final JBCheckBox useEmbeddedBrowserBox = new JBCheckBox();
        useEmbeddedBrowser = useEmbeddedBrowserBox;
        loadButtonText(useEmbeddedBrowserBox, ResourceBundle.getBundle("messages/SettingsBundle").getString("SettingsPage.useEmbeddedBrowser"));
        studioSettingsPanel.add(useEmbeddedBrowserBox, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_WEST, 0, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, 0, null, null, null));
        final JBCheckBox sendStatisticsBox = new JBCheckBox();
        sendStatistics = sendStatisticsBox;
        loadButtonText(sendStatisticsBox, ResourceBundle.getBundle("messages/PmBundle").getString("ConfigEditorLayout.sendStatistics"));
        studioSettingsPanel.add(sendStatisticsBox, new GridConstraints(3, 0, 1, 2, GridConstraints.ANCHOR_WEST, 0, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, 0, null, null, null));
        final JBCheckBox useJxBrowserBox = new JBCheckBox();
        useJxBrowserField = useJxBrowserBox;
        loadButtonText(useJxBrowserBox, ResourceBundle.getBundle("messages/PmBundle").getString("ConfigEditorLayout.useJxBrowser"));
        studioSettingsPanel.add(useJxBrowserBox, new GridConstraints(4, 0, 1, 2, GridConstraints.ANCHOR_WEST, 0, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, 0, null, null, null));
        final JLabel zoomLabel = new JLabel();
        loadLabelText(zoomLabel, ResourceBundle.getBundle("messages/SettingsBundle").getString("SettingsPage.browserZoomLevel"));
        studioSettingsPanel.add(zoomLabel, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JBCheckBox suppressNotificationBox = new JBCheckBox();
        suppressJxBrowserExceptionsNotification = suppressNotificationBox;
        loadButtonText(suppressNotificationBox, ResourceBundle.getBundle("messages/PmBundle").getString("ConfigEditorLayout.suppressJxBrowserExceptionNotification"));
        studioSettingsPanel.add(suppressNotificationBox, new GridConstraints(5, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        studioSettingsPanel.add(zoomComboBox, new GridConstraints(6, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        JPanel pluginSettingsPanel = new JPanel();
        pluginPanel = pluginSettingsPanel;
        // One row of three cells: integration checkbox, port label, port field.
        pluginSettingsPanel.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
        rootPanel.add(pluginSettingsPanel, new GridConstraints(1, 0, 1, 1, 0, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        final JBCheckBox studioIntegrationCheckBox = new JBCheckBox();
        studioIntegrationBox = studioIntegrationCheckBox;
        studioIntegrationCheckBox.setHorizontalAlignment(10);
        studioIntegrationCheckBox.setHorizontalTextPosition(11);
        studioIntegrationCheckBox.setText("Old Studio integration enabled");
        pluginSettingsPanel.add(studioIntegrationCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel portLabel = new JLabel();
        portLabel.setText("Listening port");
        pluginSettingsPanel.add(portLabel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        // The preferred width of 45 keeps the port field narrow instead of stretching across the
        // row.
        pluginSettingsPanel.add(portTextField, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(45, -1), null));
        final JCheckBox scanDataSourcesBox = new JCheckBox();
        scanDataSources = scanDataSourcesBox;
        scanDataSourcesBox.setText("Scan CUBA datasources");
        rootPanel.add(scanDataSourcesBox, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, 0, null, null, null));
        final Spacer spacer2 = new Spacer();
        rootPanel.add(spacer2, new GridConstraints(0, 1, 3, 1, 0, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        new ButtonGroup();
    }

    /**
     * Returns the same panel as getMainPanel but skips the studio panel visibility check.
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }

    /**
     * Strips ampersand markers from text and turns the first marked character into the label's
     * mnemonic; "&Zoom" becomes "Zoom" with mnemonic 'Z' at index 0.
     */
    private void loadLabelText(JLabel label, String text) {
        StringBuffer result = new StringBuffer();
        boolean haveMnemonic = false;
        char mnemonic = '\0';
        int mnemonicIndex = -1;
        for (int i = 0; i < text.length(); i++) {
            // A doubled ampersand yields one literal '&': for "A&&B" the second '&' is appended,
            // no mnemonic is set, and the text becomes "A&B".
            if (text.charAt(i) == '&') {
                i++;
                // A trailing lone ampersand is dropped, so "Save&" becomes "Save".
                if (i == text.length()) break;
                if (!haveMnemonic && text.charAt(i) != '&') {
                    haveMnemonic = true;
                    mnemonic = text.charAt(i);
                    // The index is taken before the character is appended, so it points at that
                    // character in the stripped text.
                    mnemonicIndex = result.length();
                }
            }
            result.append(text.charAt(i));
        }
        label.setText(result.toString());
        // Without any marker the label keeps its default mnemonic settings.
        if (haveMnemonic) {
            label.setDisplayedMnemonic(mnemonic);
            label.setDisplayedMnemonicIndex(mnemonicIndex);
        }
    }

    /**
     * Same parsing as loadLabelText, but applies the result to a button through setMnemonic; only
     * the first marked character counts, so "&Ask &Now" gives "Ask Now" with mnemonic 'A'.
     */
    private void loadButtonText(AbstractButton button, String text) {
        StringBuffer result = new StringBuffer();
        boolean haveMnemonic = false;
        char mnemonic = '\0';
        int mnemonicIndex = -1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '&') {
                i++;
                if (i == text.length()) break;
                if (!haveMnemonic && text.charAt(i) != '&') {
                    haveMnemonic = true;
                    mnemonic = text.charAt(i);
                    mnemonicIndex = result.length();
                }
            }
            result.append(text.charAt(i));
        }
        button.setText(result.toString());
        // Mnemonic settings are left untouched when the text has no marker.
        if (haveMnemonic) {
            button.setMnemonic(mnemonic);
            button.setDisplayedMnemonicIndex(mnemonicIndex);
        }
    }
}
