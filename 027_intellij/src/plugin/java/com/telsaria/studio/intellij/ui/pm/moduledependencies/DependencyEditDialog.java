/*
 * A modal dialog for typing one module dependency in either Gradle or Maven form, with an editor
 * for each, a radio-button pair choosing which one is shown and text copied over when the choice
 * flips. The starting text comes from the caller or from the clipboard, when the clipboard parses
 * as a dependency. Validation parses the visible editor's text into a ModuleDependencyModel and
 * keeps it as the result. The editors are created in init and released in dispose, so both must
 * run for each instance.
 */
package com.telsaria.studio.intellij.ui.pm.moduledependencies;

import com.telsaria.studio.backend.model.ModuleDependencyModel;
import com.telsaria.studio.backend.model.ModuleDependencyType;
import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.util.TempGroovyVirtualFile;
import com.telsaria.studio.backend.util.TempXmlVirtualFile;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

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

public class DependencyEditDialog extends CubaDialogWrapper {
    private static final String GRADLE = "GRADLE";

    private static final String MAVEN = "MAVEN";

    /**
     * The implementation keyword followed by an empty single-quoted coordinate, used whenever the
     * clipboard gives nothing usable.
     */
    private static final String DEFAULT_TEXT = ModuleDependencyType.IMPLEMENTATION.getText() + " ''";
    private Project project;

    private String dependencyText;
    private JPanel centerPanel;
    private JPanel editorHolder;

    private JRadioButton gradleRadioButton;
    private JRadioButton mavenRadioButton;

    private CardLayout cardLayout;
    private EditorFactory editorFactory;
    private EditorEx gradleDependencyEditor;
    private EditorEx mavenDependencyEditor;

    /**
     * Set as a side effect of each doValidate call, so it holds the model parsed at the latest
     * validation and may be null or invalid if validation failed.
     */
    private ModuleDependencyModel resultModel;

    public ModuleDependencyModel getResultModel() {
        return resultModel;
    }

    public JComponent $$$getRootComponent$$$() {
        return centerPanel;
    }

    /**
     * Seeds the editors from the clipboard; see getDependencyTextFromClipboard for when the
     * default text is used instead.
     */
    DependencyEditDialog(Project project) {
        this(project, getDependencyTextFromClipboard(project));
    }

    DependencyEditDialog(Project project, String dependencyText) {
        super(project);
        this.project = project;
        // The panels and radio buttons must exist before init, because init adds the editors to
        // editorHolder and registers the listener.
        $$$setupUI$$$();
        this.editorFactory = EditorFactory.getInstance();
        // Both fields are read by createEditor inside init, so they are assigned before it.
        this.dependencyText = dependencyText;
        init();
    }

    @Override
    protected void init() {
        super.init();
        setTitle(PmResourceBundle.message("3rdPartyDependencies.dependencyEditor"));

        // Both editors start with the same text; only the visible one is read at validation time.
        gradleDependencyEditor = createEditor(new TempGroovyVirtualFile("build", dependencyText, true));
        mavenDependencyEditor = createEditor(new TempXmlVirtualFile("pom", dependencyText, true));

        editorHolder.add(gradleDependencyEditor.getComponent(), GRADLE);
        editorHolder.add(mavenDependencyEditor.getComponent(), MAVEN);
        cardLayout = (CardLayout) editorHolder.getLayout();
        // Gradle is shown first to match the Gradle button being selected by default in the UI
        // setup.
        cardLayout.show(editorHolder, GRADLE);

        // Only the Gradle button is listened to: in a button group it changes state on every
        // switch, so the handler fires once per switch either way.
        gradleRadioButton.addItemListener(this::onDependencyTypeChanged);
        // Selecting Maven here goes through the listener just added, which shows the Maven card
        // and copies the Gradle text into the Maven document.
        if (StringUtil.startsWithIgnoreCase(dependencyText, "<dependency>")) {
            mavenRadioButton.setSelected(true);
        }
    }

    @Contract("_ -> new")
    private EditorEx createEditor(@NotNull VirtualFile virtualFile) {
        // The document is filled from dependencyText rather than from the virtual file, which only
        // gives the editor its file type.
        Document gradleDocument = editorFactory.createDocument(dependencyText);
        EditorEx editor = (EditorEx) editorFactory.createEditor(gradleDocument, project, virtualFile, false);
        editor.getSettings().setLineNumbersShown(false);
        return editor;
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        return centerPanel;
    }

    @Nullable
    @Override
    protected ValidationInfo doValidate() {
        // evaluate the dependency from the selected document
        Document evaluatedDocument = isGradle() ? gradleDependencyEditor.getDocument() : mavenDependencyEditor.getDocument();
        String evaluatedText = evaluatedDocument.getText();

        resultModel = isGradle() ? ModuleDependencyModel.fromGradleText(project, evaluatedText)
                : ModuleDependencyModel.fromMavenText(project, evaluatedText);
        // A model that parses but reports itself invalid is rejected the same way as text that
        // does not parse.
        if (resultModel == null || !resultModel.isValid()) {
            return new ValidationInfo(PmResourceBundle.message("3rdPartyDependencies.table.validation.invalidDependency"));
        }
        return null;
    }

    /**
     * Runs after the selection has changed, so isGradle already reports the new choice; the copy
     * goes from the editor just hidden to the one now shown, overwriting its text.
     */
    private void onDependencyTypeChanged(ItemEvent e) {
        // show the editor of the selected build system
        cardLayout.show(editorHolder, isGradle() ? GRADLE : MAVEN);

        // synchronize text
        final Document from = isGradle() ? mavenDependencyEditor.getDocument() : gradleDependencyEditor.getDocument();
        final Document to = isGradle() ? gradleDependencyEditor.getDocument() : mavenDependencyEditor.getDocument();

        // Document changes must happen inside a write action.
        WriteAction.run(() -> to.setText(from.getText()));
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

    @NotNull
    private static String getDependencyTextFromClipboard(Project project) {
        try {
            Transferable contents = CopyPasteManager.getInstance().getContents();
            if (contents == null) {
                return DEFAULT_TEXT;
            }

            // Any text is accepted here when either parser returns a non-null model; validity is
            // only checked later by doValidate.
            String text = (String) contents.getTransferData(DataFlavor.stringFlavor);

            if (ModuleDependencyModel.fromMavenText(project, text) != null
                    || ModuleDependencyModel.fromGradleText(project, text) != null) {
                return text;
            }

            return DEFAULT_TEXT;

        } catch (UnsupportedFlavorException | IOException e) {
            return DEFAULT_TEXT;
        }
    }

    protected String getDimensionServiceKey() {
        // Sets a starting size of 300 by 180 and returns the key under which the dialog's bounds
        // are remembered.
        setSize(300, 180);
        return "com.telsaria.studio.intellij.ui.pm.moduledependencies.DependencyEditDialog";
    }

    private void $$$setupUI$$$() {
        centerPanel = new JPanel();
        // Two rows by three columns: the radio buttons and a stretching spacer on top, the editor
        // cards below across all three columns.
        centerPanel.setLayout(new GridLayoutManager(2, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
        gradleRadioButton = new JRadioButton();
        gradleRadioButton.setSelected(true);
        gradleRadioButton.setText("Gradle");
        centerPanel.add(gradleRadioButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        mavenRadioButton = new JRadioButton();
        mavenRadioButton.setText("Maven");
        centerPanel.add(mavenRadioButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final Spacer spacer1 = new Spacer();
        centerPanel.add(spacer1, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        editorHolder = new JPanel();
        editorHolder.setLayout(new CardLayout(0, 0));
        // The editor card area has a minimum size of 240 by 120 and can grow both ways.
        centerPanel.add(editorHolder, new GridConstraints(1, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, new Dimension(240, 120), null, null, 0, false));
        final ButtonGroup buttonGroup;
        // Grouping makes the two radio buttons mutually exclusive.
        buttonGroup = new ButtonGroup();
        buttonGroup.add(gradleRadioButton);
        buttonGroup.add(mavenRadioButton);
    }
}
