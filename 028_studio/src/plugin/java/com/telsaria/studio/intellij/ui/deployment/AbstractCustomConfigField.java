/*
 * Provides a panel with a path text field and a generate button for a configuration file whose
 * location and contents subclasses define through getFilePath and generateFile. Pressing the
 * button checks whether that path exists under the project base path and, if it does, asks for
 * confirmation before calling generateFile. saveFile, available to subclasses, writes text inside
 * a write command, either into the existing file's document or into a newly created PSI file,
 * creating any missing parent directories. An optional post-processor set through setPostProcessor
 * sees the XML file on either path before the write command ends.
 */
package com.telsaria.studio.intellij.ui.deployment;

import com.telsaria.studio.backend.msg.CdBundle;
import com.telsaria.studio.backend.util.SearchHelper;
import com.intellij.ide.util.PackageUtil;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.vcs.VcsShowConfirmationOption;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.impl.file.PsiDirectoryFactory;
import com.intellij.psi.xml.XmlFile;
import com.intellij.ui.TextAccessor;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.util.ui.ConfirmationDialog;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;

/**
 * Subclasses supply the path, taken relative to the project base directory, and the generation
 * logic that produces the file content.
 */
public abstract class AbstractCustomConfigField extends JPanel implements TextAccessor {

    protected final Project project;

    private PsiFileFactory fileFactory;
    private SearchHelper searchHelper;

    private JButton generateButton;

    private JTextField configFileField;

    private JPanel centerPanel;

    /**
     * Optional hook applied to the XML file on every save, and null means none. For an existing
     * file it runs after the document is committed, and for a new file it runs before the file is
     * added to its directory.
     */
    private Consumer<XmlFile> postProcessor;

    public AbstractCustomConfigField(@NotNull Project project) {
        this.project = project;

        // The designer-built components must exist before the layout and the listener below use
        // centerPanel and generateButton.
        $$$setupUI$$$();

        fileFactory = PsiFileFactory.getInstance(project);
        searchHelper = SearchHelper.getInstance(project);

        this.setLayout(new GridLayout());
        this.add(centerPanel);

        // Declining the overwrite confirmation skips generation entirely, while a path with no
        // file behind it is generated without asking.
        generateButton.addActionListener(e-> {
            if (fileExits(getFilePath())) {
                if (ConfirmationDialog.requestForConfirmation(VcsShowConfirmationOption.STATIC_SHOW_CONFIRMATION, project,
                        CdBundle.message("CloudDeploymentPropertiesPage.errorOnCreateFile", getFilePath()),
                        CdBundle.message("CloudDeploymentPropertiesPage.createFileTitle"), null)) {
                    generateFile();
                }
            } else {
                generateFile();
            }
        });
    }

    protected abstract String getFilePath();

    protected abstract void generateFile();

    /**
     * Runs inside a write command action because PSI and document changes require write access.
     * Each part that searchHelper.splitPath returns for the parent path is found or created under
     * the project base directory in turn, and the file name is then looked up in the deepest
     * directory.
     */
    protected void saveFile(String content) {
        WriteCommandAction.runWriteCommandAction(project, "Save configuration file", null, () -> {
            Path configFile = Paths.get(getFilePath());
            PsiDirectory configDirToSave = PsiDirectoryFactory.getInstance(project).createDirectory(project.getBaseDir());
            configDirToSave = findOrCreateDirectories(configDirToSave, configFile.getParent().toString());

            PsiFile psiFile = configDirToSave.findFile(configFile.getFileName().toString());
            if (psiFile != null) {
                PsiDocumentManager documentManager = PsiDocumentManager.getInstance(project);
                Document cachedDocument = documentManager.getDocument(psiFile);
                // When the file already has a document, its text is replaced and committed so the
                // PSI tree matches the new text before the post-processor reads it, and the method
                // returns without creating another file.
                if (cachedDocument != null) { // update file content
                    cachedDocument.setText(content);
                    documentManager.commitDocument(cachedDocument);
                    if (postProcessor != null) postProcessor.accept((XmlFile) psiFile);
                    return;
                }
            }

            // Reached when the file is absent or has no document. The file type comes from the
            // file name, and a new PSI file is built from the content, post-processed and then
            // added to the directory.
            FileType type = FileTypeRegistry.getInstance().getFileTypeByFileName(getFilePath());
            XmlFile xmlFile = (XmlFile) fileFactory.createFileFromText(configFile.getFileName().toString(), type, content);
            if (postProcessor != null) postProcessor.accept(xmlFile);
            configDirToSave.add(xmlFile);
        });
    }

    @NotNull
    private PsiDirectory findOrCreateDirectories(PsiDirectory configDirToSave, String parentPath) {
        // Moves down one level per path part, so the returned directory is the deepest one. An
        // empty split leaves the starting directory unchanged.
        for (String pathPart : searchHelper.splitPath(parentPath)) {
            configDirToSave = PackageUtil.findOrCreateSubdirectory(configDirToSave, pathPart);
        }

        return configDirToSave;
    }

    /**
     * Passes the state on to both child controls, which would otherwise stay enabled when only the
     * panel is disabled.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        generateButton.setEnabled(enabled);
        configFileField.setEnabled(enabled);
    }

    @Override
    public String getText() {
        return configFileField.getText();
    }

    @Override
    public void setText(String text) {
        configFileField.setText(text);
    }

    public boolean isDefaultFileExists() {
        return fileExits(getFilePath());
    }

    private boolean fileExits(String path) {
        // Resolves against the project base path, the same root that saveFile writes under.
        return Files.exists(Paths.get(project.getBasePath(), path));
    }

    public void setDefaultPath() {
        setText(getFilePath());
    }

    public ValidationInfo createError(String error) {
        return new ValidationInfo(error, configFileField);
    }

    public void setPostProcessor(Consumer<XmlFile> postProcessor) {
        this.postProcessor = postProcessor;
    }

    /**
     * Builds the form layout; generated by IntelliJ IDEA GUI Designer.
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        centerPanel = new JPanel();
        // One row and two columns: the path field in column 0 fills horizontally with a preferred
        // width of 150, and the button sits in column 1.
        centerPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        generateButton = new JButton();
        this.$$$loadButtonText$$$(generateButton, ResourceBundle.getBundle("messages/CdBundle").getString("CloudDeploymentPropertiesPage.generate"));
        centerPanel.add(generateButton, new GridConstraints(0, 1, 1, 1, 0, 1, 0, 0, null, null, null));
        configFileField = new JTextField();
        centerPanel.add(configFileField, new GridConstraints(0, 0, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return centerPanel;
    }

    /**
     * @noinspection ALL
     */
    private void $$$loadButtonText$$$(AbstractButton component, String text) {
        // An ampersand marks the next character as the mnemonic and is itself dropped, and a
        // doubled ampersand yields one literal ampersand. For example, "&Generate" shows
        // "Generate" with mnemonic G at index 0. Only the first marker counts, and a trailing
        // ampersand is dropped.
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
        component.setText(result.toString());
        if (haveMnemonic) {
            component.setMnemonic(mnemonic);
            component.setDisplayedMnemonicIndex(mnemonicIndex);
        }
    }
}
