package com.telsaria.studio.intellij.ui.pm.moduledependencies;

import com.telsaria.studio.backend.model.ModuleDependencyModel;
import com.telsaria.studio.backend.model.ModuleDependencyType;
import com.telsaria.studio.backend.util.TempGroovyVirtualFile;
import com.telsaria.studio.backend.util.TempXmlVirtualFile;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.ex.DocumentEx;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.vfs.VirtualFile;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ItemEvent;
import java.io.IOException;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.eclipse.jetty.util.StringUtil;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.telsaria.studio.backend.msg.PmResourceBundle.message;

public class DependencyEditDialog extends CubaDialogWrapper {

    private static final String GRADLE = "GRADLE";
    private static final String MAVEN = "MAVEN";

    private static final String DEFAULT_TEXT = ModuleDependencyType.IMPLEMENTATION.getText() + " ''";

    private Project project;
    private String dependencyText;
    private JPanel editorHolder;
    private JPanel centerPanel;
    private JRadioButton gradleRadioButton;
    private JRadioButton mavenRadioButton;
    private CardLayout cardLayout;
    private EditorFactory editorFactory;
    private EditorEx gradleDependencyEditor;
    private EditorEx mavenDependencyEditor;
    private ModuleDependencyModel resultModel;

    DependencyEditDialog(Project project) {
        this(project, getDependencyTextFromClipboard(project));
    }

    DependencyEditDialog(Project project, String dependencyText) {
        super(project);
        this.project = project;
        $$$setupUI$$$();
        this.editorFactory = EditorFactory.getInstance();
        this.dependencyText = dependencyText;
        init();
    }

    public ModuleDependencyModel getResultModel() {
        return resultModel;
    }

    @Override
    protected void init() {
        super.init();

        setTitle(message("3rdPartyDependencies.dependencyEditor"));

        gradleDependencyEditor = createEditor(new TempGroovyVirtualFile("build", dependencyText, true));
        mavenDependencyEditor = createEditor(new TempXmlVirtualFile("pom", dependencyText, true));

        editorHolder.add(gradleDependencyEditor.getComponent(), GRADLE);
        editorHolder.add(mavenDependencyEditor.getComponent(), MAVEN);
        cardLayout = (CardLayout) editorHolder.getLayout();

        cardLayout.show(editorHolder, GRADLE);

        gradleRadioButton.addItemListener(this::onDependencyTypeChanged);
        if (StringUtil.startsWithIgnoreCase(dependencyText, "<dependency>")) {
            mavenRadioButton.setSelected(true);
        }
    }

    @Contract("_ -> new")
    private EditorEx createEditor(@NotNull VirtualFile virtualFile) {
        EditorEx editor = (EditorEx) editorFactory.createEditor(editorFactory.createDocument(dependencyText), project,
                virtualFile, false);
        editor.getSettings().setLineNumbersShown(false);
        return editor;
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        return centerPanel;
    }

    @Override
    @Nullable
    protected ValidationInfo doValidate() {
        String text = (isGradle() ? gradleDependencyEditor.getDocument() : mavenDependencyEditor.getDocument()).getText();
        resultModel = isGradle() ? ModuleDependencyModel.fromGradleText(project, text) :
                ModuleDependencyModel.fromMavenText(project, text);
        return resultModel != null && resultModel.isValid() ? null : new ValidationInfo(message("3rdPartyDependencies.table.validation.invalidDependency"));
    }

    private void onDependencyTypeChanged(ItemEvent ignored) {
        cardLayout.show(editorHolder, isGradle() ? GRADLE : MAVEN);

        DocumentEx oldDocument = isGradle() ? mavenDependencyEditor.getDocument() : gradleDependencyEditor.getDocument();
        DocumentEx newDocument = isGradle() ? gradleDependencyEditor.getDocument() : mavenDependencyEditor.getDocument();
        WriteAction.run(() -> newDocument.setText(oldDocument.getText()));
    }

    private boolean isGradle() {
        return gradleRadioButton.isSelected();
    }

    @Override
    protected void dispose() {
        editorFactory.releaseEditor(gradleDependencyEditor);
        editorFactory.releaseEditor(mavenDependencyEditor);
        super.dispose();
    }

    @Override
    protected String getDimensionServiceKey() {
        setSize(300, 180);
        return "com.telsaria.studio.intellij.ui.pm.moduledependencies.DependencyEditDialog";
    }

    @NotNull
    private static String getDependencyTextFromClipboard(Project project) {
        try {
            Transferable contents = CopyPasteManager.getInstance().getContents();
            if (contents == null) {
                return DEFAULT_TEXT;
            }

            String transferData = (String) contents.getTransferData(DataFlavor.stringFlavor);
            return  ModuleDependencyModel.fromMavenText(project, transferData) != null
                    || ModuleDependencyModel.fromGradleText(project, transferData) != null
                    ? transferData
                    : DEFAULT_TEXT;

        } catch (UnsupportedFlavorException | IOException ignored) {
        }

        return DEFAULT_TEXT;
    }

    // GEN-BEGIN
    // IMPORTANT!! DO NOT edit this method OR call it in your code!
    private void $$$setupUI$$$() {
        centerPanel = new JPanel();
        centerPanel.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(2, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
        gradleRadioButton = new JRadioButton();
        gradleRadioButton.setSelected(true);
        gradleRadioButton.setText("Gradle");
        centerPanel.add(gradleRadioButton, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        mavenRadioButton = new JRadioButton();
        mavenRadioButton.setText("Maven");
        centerPanel.add(mavenRadioButton, new com.intellij.uiDesigner.core.GridConstraints(0, 1, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final com.intellij.uiDesigner.core.Spacer spacer1 = new com.intellij.uiDesigner.core.Spacer();
        centerPanel.add(spacer1, new com.intellij.uiDesigner.core.GridConstraints(0, 2, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_HORIZONTAL, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
        editorHolder = new JPanel();
        editorHolder.setLayout(new CardLayout(0, 0));
        centerPanel.add(editorHolder, new com.intellij.uiDesigner.core.GridConstraints(1, 0, 1, 3, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_BOTH, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, new Dimension(240, 120), null, null));
        final ButtonGroup buttonGroup;
        buttonGroup = new ButtonGroup();
        buttonGroup.add(gradleRadioButton);
        buttonGroup.add(mavenRadioButton);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return centerPanel;
    }
    // GEN-END
}
