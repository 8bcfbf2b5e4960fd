package com.telsaria.studio.intellij.ui;

import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper.SimpleAction;
import com.intellij.openapi.project.Project;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBList;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UnappliedScriptsDialog extends CubaDialogWrapper {

    public static final int UPDATE_DB_CODE = 2;
    public static final int CONTINUE_CODE = 3;

    private Map<String, List<String>> scriptsInfo;

    private JPanel mainPanel;
    protected JBLabel label;
    private JBList<String> list;
    private JScrollPane scrollPane;

    public UnappliedScriptsDialog(@Nullable Project project, @NotNull Map<String, List<String>> scriptsInfo) {
        super(project);

        this.scriptsInfo = scriptsInfo;

        setupUi();
        init();

        setTitle(EntityResourceBundle.message("UnappliedScriptsDialog.title"));
    }

    private void createUIComponents() {
        ArrayList<String> scriptsList = new ArrayList<>();
        scriptsInfo.forEach((s, scripts) -> {
            if (!scripts.isEmpty()) {
                scriptsList.add(s + " data store: ");
                scriptsList.addAll(scripts);
            }
        });
        list = new JBList<>(scriptsList);
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        this.label.setCopyable(true);
        return mainPanel;
    }

    @NotNull
    protected Action[] createActions() {
        Action updateDbAction = new SimpleAction(EntityResourceBundle.message("UnappliedScriptsDialog.updateDb"), UPDATE_DB_CODE);
        updateDbAction.putValue("DefaultAction", Boolean.valueOf(true));

        Action continueAction = new SimpleAction(EntityResourceBundle.message("UnappliedScriptsDialog.continueBtn"), CONTINUE_CODE);
        return new Action[]{updateDbAction, continueAction, this.getCancelAction()};
    }

    private void setupUi() {
        createUIComponents();

        JPanel mainPanel = new JPanel();
        this.mainPanel = mainPanel;
        mainPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        JBLabel jBLabel = new JBLabel();
        this.label = jBLabel;
        loadLabelText(jBLabel, ResourceBundle.getBundle("messages/EdBundle").getString("UnappliedScriptsDialog.message"));
        mainPanel.add(jBLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        final JScrollPane scrollPane1 = new JScrollPane();
        mainPanel.add(scrollPane1, new GridConstraints(1, 0, 1, 1, 0, 3, 7, 7, null, null, null));
        final JBList jBList1 = this.list;
        scrollPane1.setViewportView(jBList1);
        jBLabel.setLabelFor(jBList1);

    }

    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }

    // '&' marks the following character as the mnemonic, "&&" stands for a literal '&'
    private void loadLabelText(JLabel component, String text) {
        StringBuffer result = new StringBuffer();
        boolean haveMnemonic = false;
        char mnemonic = '\u0000';
        int mnemonicIndex = -1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '&') {
                i++;
                if (i == text.length())
                    break;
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
}
