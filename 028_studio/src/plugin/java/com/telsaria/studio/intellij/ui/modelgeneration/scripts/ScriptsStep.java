package com.telsaria.studio.intellij.ui.modelgeneration.scripts;

import com.telsaria.studio.backend.dbfirst.DbMappingManager;
import com.telsaria.studio.backend.ed.ddl.DbManager;
import com.telsaria.studio.backend.events.ExceptionEvent;
import com.telsaria.studio.backend.msg.DbFirstResourceBundle;
import com.telsaria.studio.backend.util.TempSqlVirtualFile;
import com.telsaria.studio.intellij.ui.modelgeneration.GenerateModelStep;
import com.telsaria.studio.intellij.ui.modelgeneration.GenerateModelWizard;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.fileEditor.impl.text.PsiAwareTextEditorImpl;
import com.intellij.openapi.fileEditor.impl.text.PsiAwareTextEditorProvider;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.JBSplitter;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.components.JBList;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import one.util.streamex.EntryStream;
import one.util.streamex.StreamEx;

public class ScriptsStep extends GenerateModelStep {
    private JPanel mainPanel;
    private JBSplitter splitter;
    private JButton runAllScripts;
    private JButton runScript;

    private DbMappingManager dbMappingManager;
    private DbManager dbManager;
    private JBList<String> list;
    private Map<String, String> updateScripts;
    private Map<String, TextEditor> textEditors;
    private TextEditor stubEditor;
    private JComponent decoratedStubEditor;
    private Set<String> unappliedScripts;


    public ScriptsStep(Project project, GenerateModelWizard wizard) {
        super(project, wizard);

        dbMappingManager = DbMappingManager.getInstance(project);
        dbManager = DbManager.getInstance(project);
        stubEditor = createTextEditor("stub file", "", false);
        decoratedStubEditor = new ComponentWithLabel(DbFirstResourceBundle.message("ScriptsPanel.scriptSource"), stubEditor.getComponent()).getComponent();

        list = new JBList<>(JBList.createDefaultListModel(Collections.emptyList()));
        list.addListSelectionListener(e -> {
            JComponent component = list.getSelectedValue() == null ? decoratedStubEditor :
                    new ComponentWithLabel(DbFirstResourceBundle.message("ScriptsPanel.scriptSource"), textEditors.get(list.getSelectedValue()).getComponent()).getComponent();
            splitter.setSecondComponent(component);
            updateRunScriptButton();
        });
        splitter.setFirstComponent(new ComponentWithLabel(DbFirstResourceBundle.message("ScriptsPanel.updateScripts"), decorateList(list)).getComponent());
        splitter.setSecondComponent(decoratedStubEditor);

        runAllScripts.setText(DbFirstResourceBundle.message("GenerateModelFromDbPage.runAllScripts"));
        runAllScripts.addActionListener(e -> {
            for (String script : new ArrayList<>(unappliedScripts)) {
                executeScript(script, textEditors.get(script));
            }
            runAllScripts.setEnabled(false);
        });
        runScript.setText(DbFirstResourceBundle.message("GenerateModelFromDbPage.runScript"));
        runScript.addActionListener(e -> {
            String selectedValue = list.getSelectedValue();
            executeScript(selectedValue, textEditors.get(selectedValue));
            runScript.setEnabled(false);
        });
        updateRunScriptButton();
    }

    public ScriptsStep(Project project, GenerateModelWizard wizard, Map<String, String> updateScripts) {
        this(project, wizard);
        this.updateScripts = updateScripts;
    }

    @Override
    public boolean inputIsValid() {
        return true;
    }

    public void _init() {
        if (updateScripts == null) {
            try {
                updateScripts = dbMappingManager.generateUpdates(wizard.getEntities());
            } catch (SQLException e) {
                new ExceptionEvent(this, e, true, false).post(project);
                updateScripts = Collections.emptyMap();
            }
        }

        textEditors = StreamEx.of(updateScripts.entrySet())
                .toMap(Map.Entry::getKey, e -> createTextEditor(e.getKey(), e.getValue(), true));
        list.setListData(StreamEx.of(textEditors.keySet())
                .sorted()
                .toArray(String.class));
        unappliedScripts = new HashSet<>(textEditors.keySet());
        updateRunAllScriptsButton();
    }

    @Override
    public void commitOnNextAction(boolean forward) {
        Map<String, String> scripts = EntryStream.of(textEditors)
                .mapValues(switcherEditor -> switcherEditor.getEditor().getDocument().getText())
                .toMap();
        wizard.setScripts(scripts);
    }

    public JComponent getComponent() {
        return mainPanel;
    }

    private JPanel decorateList(JBList list) {
        ToolbarDecorator decorator = ToolbarDecorator.createDecorator(list);
        list.setEmptyText(DbFirstResourceBundle.message("ScriptsPanel.scriptsList.emptyText"));
        decorator.disableRemoveAction();
        decorator.disableAddAction();
        decorator.disableUpDownActions();
        return decorator.createPanel();
    }

    private PsiAwareTextEditorImpl createTextEditor(String title, String content, boolean writeAction) {
        return new PsiAwareTextEditorImpl(project, new TempSqlVirtualFile(title, content, writeAction), PsiAwareTextEditorProvider.getInstance());
    }

    private void executeScript(String script, TextEditor textEditor) {
        ProgressManager.getInstance().runProcessWithProgressSynchronously(() -> {
            try {
                String scriptText = textEditor.getEditor().getDocument().getText();
                dbManager.executeScript(dbMappingManager.getDbProperties(), scriptText,
                        !scriptText.contains("^"));
                ApplicationManager.getApplication().invokeLater(() -> {
                    unappliedScripts.remove(script);
                    updateRunScriptButton();
                    updateRunAllScriptsButton();
                });
            } catch (Exception ex) { // executeScript throws its SQLException unchecked (@SneakyThrows)
                new ExceptionEvent(this, ex, true, false).post(project);
            }
        }, DbFirstResourceBundle.message("GenerateModelFromDbPage.scriptExecuting"), true, project);
    }

    private void updateRunScriptButton() {
        String selectedValue = list.getSelectedValue();
        runScript.setEnabled(selectedValue != null && unappliedScripts.contains(selectedValue));
    }

    private void updateRunAllScriptsButton() {
        runAllScripts.setEnabled(!unappliedScripts.isEmpty());
    }

    @Override
    public void dispose() {
        Disposer.dispose(stubEditor);
        if (textEditors != null) {
            textEditors.values().forEach(Disposer::dispose);
        }
    }

    {
// GUI initializer generated by IntelliJ IDEA GUI Designer
// >>> IMPORTANT!! <<<
// DO NOT EDIT OR ADD ANY CODE HERE!
$$$setupUI$$$();
}

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout(0, 0));
        splitter = new JBSplitter();
        splitter.setOrientation(true);
        mainPanel.add(splitter, BorderLayout.CENTER);
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
        mainPanel.add(panel1, BorderLayout.SOUTH);
        runAllScripts = new JButton();
        runAllScripts.setText("Button");
        panel1.add(runAllScripts, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        runScript = new JButton();
        runScript.setText("Button");
        panel1.add(runScript, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final Spacer spacer1 = new Spacer();
        panel1.add(spacer1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }

}
