/*
 * A base panel that pairs a config path text field with a Generate button, for subclasses that
 * name a project-relative file and know how to produce it. Pressing Generate checks whether the
 * file exists under the project base path. If it does, a yes/no dialog asks for confirmation
 * before generateFile runs. Subclasses write their text through saveFile, which hands the optional
 * post-processor from setPostProcessor to the helper for the saved XML file. getText and setText
 * use the text field, and createError attaches validation messages to it.
 */
package com.telsaria.studio.intellij.ui.deployment;

import com.telsaria.studio.backend.msg.CdBundle;
import com.telsaria.studio.intellij.ui.StudioMigPanel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.psi.xml.XmlFile;
import com.intellij.ui.TextAccessor;
import com.intellij.ui.components.JBTextField;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JTextField;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractCustomConfigField extends StudioMigPanel implements TextAccessor {
    protected final Project project;
    private JButton generateButton = new JButton("Generate");
    private JTextField configFileField = new JBTextField();

    private Consumer<XmlFile> postProcessor;

    public AbstractCustomConfigField(@NotNull Project project) {
        // Two cells per row: the stretching text field, then the button.
        super(new LC().wrapAfter(2).insets("0px"));
        this.project = project;

        add(configFileField, new CC().growX().width("100%").gapAfter("10px"));
        add(generateButton);
        generateButton.addActionListener(e -> {
            if (fileExits(getFilePath())) {
                // Only a Yes answer (Messages.OK) regenerates; any other answer leaves the
                // existing file alone.
                if (Messages.showYesNoDialog(CdBundle.message("CloudDeploymentPropertiesPage.errorOnCreateFile", getFilePath()),
                        CdBundle.message("CloudDeploymentPropertiesPage.createFileTitle"), null) == Messages.OK) {
                    generateFile();
                }
            } else {
                generateFile();
            }
        });
    }

    protected abstract String getFilePath();
    protected abstract void generateFile();

    protected void saveFile(String content) {
        // The post-processor may be null, in which case the helper skips the callback.
        FileGenerationHelper.saveFile(project, content, getFilePath(), postProcessor);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        generateButton.setEnabled(enabled);
        configFileField.setEnabled(enabled);
    }

    @Override
    public String getText() {
        return  configFileField.getText();
    }

    @Override
    public void setText(String s) {
        configFileField.setText(s);
    }

    public boolean isDefaultFileExists() {
        return fileExits(getFilePath());
    }

    private boolean fileExits(String filePath) {
        // Resolved against the project base path, the same root the helper writes under.
        return Files.exists(Paths.get(project.getBasePath(), filePath));
    }

    public void setDefaultPath() {
        setText(getFilePath());
    }

    public ValidationInfo createError(String errLabel) {
        // Anchors the message to the text field so a dialog can highlight that field.
        return new ValidationInfo(errLabel, configFileField);
    }

    public void setPostProcessor(Consumer<XmlFile> postProcessor) {
        this.postProcessor = postProcessor;
    }
}
