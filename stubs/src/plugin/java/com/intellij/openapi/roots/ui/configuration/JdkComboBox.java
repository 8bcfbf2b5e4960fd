// Stand-in for IntelliJ's com.intellij.openapi.roots.ui.configuration.JdkComboBox (not in
// kotlin-compiler): a combo box of the model's JDKs that pass the code's filter; the set-up button
// asks for a JDK home folder, adds the JDK made from it to the model and selects it, then hands it to
// the code's callback.
package com.intellij.openapi.roots.ui.configuration;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.JavaSdk;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.projectRoots.SdkTypeId;
import com.intellij.openapi.roots.ui.configuration.projectRoot.ProjectSdksModel;
import com.intellij.openapi.util.Condition;
import com.intellij.util.Consumer;

import java.io.File;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Lists the model's JDKs that pass sdkFilter, read again after the set-up button adds one; the
 * stub's set-up button only asks for a folder and makes a Java JDK from it.
 */
public class JdkComboBox extends JComboBox<Sdk> {
    private final ProjectSdksModel model;
    private final Condition<? super Sdk> sdkFilter;

    public JdkComboBox(@NotNull ProjectSdksModel model) {
        this(null, model, null, null, null, null);
    }

    /**
     * This stub ignores project, sdkTypeFilter, creationFilter and onNewSdkAdded, so no type
     * filter applies and no callback runs for a JDK the button adds.
     */
    public JdkComboBox(@Nullable Project project, @NotNull ProjectSdksModel sdkModel,
                       @Nullable Condition<? super SdkTypeId> sdkTypeFilter, @Nullable Condition<? super Sdk> sdkFilter,
                       @Nullable Condition<? super SdkTypeId> creationFilter, @Nullable Consumer<? super Sdk> onNewSdkAdded) {
        this.model = sdkModel;
        this.sdkFilter = sdkFilter;
        reloadModel();
    }

    private void reloadModel() {
        DefaultComboBoxModel<Sdk> items = new DefaultComboBoxModel<>();
        for (Sdk sdk : model.getProjectSdks().keySet()) {
            if (sdkFilter == null || sdkFilter.value(sdk)) {
                items.addElement(sdk);
            }
        }
        setModel(items);
    }

    @Nullable
    public Sdk getSelectedJdk() {
        return (Sdk) getSelectedItem();
    }

    public void setSelectedJdk(@Nullable Sdk jdk) {
        setSelectedItem(jdk);
    }

    /**
     * This stub ignores project, firstItem and moduleJdkSetup.
     */
    public void setSetupButton(@NotNull JButton setUpButton, @Nullable Project project, @NotNull ProjectSdksModel jdksModel,
                               @Nullable JdkComboBoxItem firstItem, @Nullable Condition<? super Sdk> additionalSetup,
                               boolean moduleJdkSetup) {
        setUpButton.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser();
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            chooser.setDialogTitle("Select Home Directory for JDK");
            if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
                return;
            }
            File home = chooser.getSelectedFile();
            JavaSdk javaSdk = JavaSdk.getInstance();
            String name = javaSdk.suggestSdkName(home.getName(), home.getPath());
            Sdk jdk = javaSdk.createJdk(name == null ? home.getName() : name, home.getPath());
            jdksModel.addSdk(jdk);
            reloadModel();
            setSelectedJdk(jdk);
            if (additionalSetup != null) {
                additionalSetup.value(jdk);
            }
        });
    }

    /** An item of the combo box. */
    public abstract static class JdkComboBoxItem {
    }

    /** The item that stands for the project's JDK. */
    public static class ProjectJdkComboBoxItem extends JdkComboBoxItem {
    }
}
