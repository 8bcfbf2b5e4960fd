package com.telsaria.studio.intellij.ui.settings;

import com.telsaria.studio.backend.config.PluginApplicationConfigState;
import com.telsaria.studio.backend.events.StatisticsSettingsChangedListener;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.backend.msg.SettingsBundle;
import com.telsaria.studio.intellij.studio.StudioIntegration;
import com.telsaria.studio.intellij.studio.StudioIntegrationConfig;
import com.telsaria.studio.intellij.ultimate.IdeaFeaturesController;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.ui.JBUI;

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
 * Form for application level settings.
 */
public class ApplicationLevelConfiguration extends SettingsPageController<PluginApplicationConfigState> {

    public static final String DISPLAY_NAME = SettingsBundle.message("SettingsPage.application.pageName");

    private JPanel mainPanel;

    private JBCheckBox askSaveDropScripts;
    private JBCheckBox sendStatistics;
    private JBCheckBox warningIfPortInUse;
    private JBCheckBox useEmbeddedBrowser;
    private JBCheckBox studioIntegrationBox;
    private JBCheckBox screenJpqlCompletion;

    private JFormattedTextField portTextField;

    private JPanel studioPanel;
    private JPanel pluginPanel;

    private ComboBox<PluginApplicationConfigState.BrowserZoomLevel> zoomComboBox;
    private JCheckBox scanDataSources;
    private JLabel integrationHelp;

    private Application application;

    public ApplicationLevelConfiguration() {
        $$$setupUI$$$();

        askSaveDropScripts.addActionListener(modifyListener);
        sendStatistics.addActionListener(modifyListener);
        warningIfPortInUse.addActionListener(modifyListener);
        useEmbeddedBrowser.addActionListener(modifyListener);
        studioIntegrationBox.addActionListener(modifyListener);
        screenJpqlCompletion.addActionListener(modifyListener);
        portTextField.getDocument().addDocumentListener(documentListener);
        zoomComboBox.addActionListener(modifyListener);

        zoomComboBox.addItemListener(e -> isModified = true);

        application = ApplicationManager.getApplication();

        if (!IdeaFeaturesController.isUltimate()) {
            scanDataSources.getParent().remove(scanDataSources);
        } else {
            scanDataSources.addActionListener(modifyListener);
        }
    }

    @Override
    protected PluginApplicationConfigState getState() {
        return PluginApplicationConfigState.getInstance();
    }

    @Override
    protected void saveToState(PluginApplicationConfigState state) {
        state.askSaveDropScripts = askSaveDropScripts.isSelected();
        state.sendStatistics = sendStatistics.isSelected();
        state.warningIfPortInUse = warningIfPortInUse.isSelected();
        state.useEmbeddedBrowser = useEmbeddedBrowser.isSelected();
        state.embeddedBrowserZoom = (PluginApplicationConfigState.BrowserZoomLevel) zoomComboBox.getSelectedItem();
        state.dataSourceDetectorEnabled = scanDataSources.isSelected();
        state.screenJpqlCompletionEnabled = screenJpqlCompletion.isSelected();

        applyStudioIntegrationConfig();
    }

    private void applyStudioIntegrationConfig() {
        StudioIntegrationConfig config = StudioIntegration.getInstance().getConfig();
        config.studioIntegration = studioIntegrationBox.isSelected();
        try {
            config.listeningPort = Integer.parseInt(portTextField.getText());
        } catch (NumberFormatException ignored) {
        }

        StudioIntegration.getInstance().applyConfig();
    }

    @Override
    protected void loadFromState(PluginApplicationConfigState state) {
        askSaveDropScripts.setSelected(state.askSaveDropScripts);
        sendStatistics.setSelected(state.sendStatistics);
        warningIfPortInUse.setSelected(state.warningIfPortInUse);
        useEmbeddedBrowser.setSelected(state.useEmbeddedBrowser);
        StudioIntegrationConfig config = StudioIntegration.getInstance().getConfig();

        studioIntegrationBox.setSelected(config.studioIntegration);
        portTextField.setText(String.valueOf(config.listeningPort));

        zoomComboBox.setSelectedItem(state.embeddedBrowserZoom);

        scanDataSources.setSelected(state.dataSourceDetectorEnabled);
        screenJpqlCompletion.setSelected(state.screenJpqlCompletionEnabled);
    }

    @Override
    protected JComponent getMainPanel() {
        boolean visible = Arrays.stream(ProjectManager.getInstance().getOpenProjects())
                .anyMatch(StudioProject::isCubaProjectParsed);
        studioPanel.setVisible(visible);
        return mainPanel;
    }

    @Nls
    @Override
    public String getDisplayName() {
        return DISPLAY_NAME;
    }

    private void createUIComponents() {
        //noinspection MagicConstant
        NumberFormat format = NumberFormat.getIntegerInstance();
        format.setGroupingUsed(false);
        NumberFormatter formatter = new NumberFormatter(format);
        formatter.setMinimum(0);
        formatter.setMaximum(65535);
        formatter.setAllowsInvalid(false);
        formatter.setCommitsOnValidEdit(true);
        portTextField = new JFormattedTextField(formatter);

        zoomComboBox = new ComboBox<>(PluginApplicationConfigState.BrowserZoomLevel.values());
        integrationHelp = new JLabel(AllIcons.General.ContextHelp);
        integrationHelp.setToolTipText(AppResourceBundle.message("ApplicationLevelConfiguration.integrationTooltip"));
        integrationHelp.setBorder(JBUI.Borders.empty(0, 5));
    }

    @Override
    public void apply() {
        PluginApplicationConfigState appState = getState();
        if (appState != null && appState.sendStatistics != sendStatistics.isSelected()) {
            StatisticsSettingsChangedListener listener = application.getMessageBus()
                    .syncPublisher(StatisticsSettingsChangedListener.STATISTICS_SETTINGS_CHANGED_TOPIC);
            if (sendStatistics.isSelected()) {
                listener.statisticsEnabled();
            } else {
                listener.statisticsDisabled();
            }
        }
        super.apply();
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        createUIComponents();
        JPanel panel1 = new JPanel();
        mainPanel = panel1;
        panel1.setLayout(new GridLayoutManager(4, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
        final Spacer spacer1 = new Spacer();
        panel1.add(spacer1, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        final JPanel panel2 = new JPanel();
        studioPanel = panel2;
        panel2.setLayout(new GridLayoutManager(6, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel1.add(panel2, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, 3, 3, null, null, null, 0, false));
        final JBCheckBox jBCheckBox1 = new JBCheckBox();
        askSaveDropScripts = jBCheckBox1;
        $$$loadButtonText$$$(jBCheckBox1, ResourceBundle.getBundle("messages/SettingsBundle").getString("SettingsPage.askExecuteRemoveScripts"));
        panel2.add(jBCheckBox1, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 3, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JBCheckBox jBCheckBox2 = new JBCheckBox();
        warningIfPortInUse = jBCheckBox2;
        $$$loadButtonText$$$(jBCheckBox2, ResourceBundle.getBundle("messages/SettingsBundle").getString("SettingsPage.showPortInUse"));
        panel2.add(jBCheckBox2, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 3, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JBCheckBox jBCheckBox3 = new JBCheckBox();
        useEmbeddedBrowser = jBCheckBox3;
        $$$loadButtonText$$$(jBCheckBox3, ResourceBundle.getBundle("messages/SettingsBundle").getString("SettingsPage.useEmbeddedBrowser"));
        panel2.add(jBCheckBox3, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 3, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JBCheckBox jBCheckBox4 = new JBCheckBox();
        sendStatistics = jBCheckBox4;
        $$$loadButtonText$$$(jBCheckBox4, ResourceBundle.getBundle("messages/PmBundle").getString("ConfigEditorLayout.sendStatistics"));
        panel2.add(jBCheckBox4, new GridConstraints(3, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 3, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JLabel jLabel1 = new JLabel();
        $$$loadLabelText$$$(jLabel1, ResourceBundle.getBundle("messages/SettingsBundle").getString("SettingsPage.browserZoomLevel"));
        panel2.add(jLabel1, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        panel2.add(zoomComboBox, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JBCheckBox jBCheckBox5 = new JBCheckBox();
        screenJpqlCompletion = jBCheckBox5;
        $$$loadButtonText$$$(jBCheckBox5, ResourceBundle.getBundle("messages/SettingsBundle").getString("SettingsPage.screenJpqlCompletion"));
        panel2.add(jBCheckBox5, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 3, 3, null, null, null, 0, false));
        final JPanel panel3 = new JPanel();
        pluginPanel = panel3;
        panel3.setLayout(new GridLayoutManager(1, 5, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel1.add(panel3, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, 3, 3, null, null, null, 0, false));
        final JBCheckBox jBCheckBox6 = new JBCheckBox();
        jBCheckBox6.setHorizontalAlignment(10);
        jBCheckBox6.setHorizontalTextPosition(11);
        studioIntegrationBox = jBCheckBox6;
        jBCheckBox6.setText("Enable integration");
        panel3.add(jBCheckBox6, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 3, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JLabel jLabel2 = new JLabel();
        jLabel2.setText("Listening port");
        panel3.add(jLabel2, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        panel3.add(portTextField, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 3, 3, null, new Dimension(45, -1), null, 0, false));
        final JLabel jLabel3 = integrationHelp;
        jLabel3.setText("");
        panel3.add(jLabel3, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final Spacer spacer2 = new Spacer();
        panel3.add(spacer2, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        final JCheckBox checkBox1 = new JCheckBox();
        scanDataSources = checkBox1;
        checkBox1.setText("Scan CUBA datasources");
        panel1.add(checkBox1, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 3, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final Spacer spacer3 = new Spacer();
        panel1.add(spacer3, new GridConstraints(0, 2, 3, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null, 0, false));
        final ButtonGroup buttonGroup1;
        buttonGroup1 = new ButtonGroup();
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$loadLabelText$$$(JLabel component, String text) {
        StringBuffer result = new StringBuffer();
        boolean haveMnemonic = false;
        char mnemonic = '\0';
        int mnemonicIndex = -1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '&') {
                i++;
                if (i == text.length()) {
                    break;
                }
                if (!haveMnemonic && text.charAt(i) != '&') {
                    haveMnemonic = true;
                    mnemonic = text.charAt(i);
                    mnemonicIndex = result.length();
                }
            }
            result.append(text.charAt(i));
        }
        component.setText(result.toString());
        if (haveMnemonic) {
            component.setDisplayedMnemonic(mnemonic);
            component.setDisplayedMnemonicIndex(mnemonicIndex);
        }
    }

    /**
     * @noinspection ALL
     */
    private void $$$loadButtonText$$$(AbstractButton component, String text) {
        StringBuffer result = new StringBuffer();
        boolean haveMnemonic = false;
        char mnemonic = '\0';
        int mnemonicIndex = -1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '&') {
                i++;
                if (i == text.length()) {
                    break;
                }
                if (!haveMnemonic && text.charAt(i) != '&') {
                    haveMnemonic = true;
                    mnemonic = text.charAt(i);
                    mnemonicIndex = result.length();
                }
            }
            result.append(text.charAt(i));
        }
        component.setText(result.toString());
        if (haveMnemonic) {
            component.setMnemonic(mnemonic);
            component.setDisplayedMnemonicIndex(mnemonicIndex);
        }
    }

}
