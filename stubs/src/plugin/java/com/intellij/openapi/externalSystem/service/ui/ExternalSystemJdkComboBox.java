// Stand-in for IntelliJ's com.intellij.openapi.externalSystem.service.ui.ExternalSystemJdkComboBox (not
// in kotlin-compiler): a combo box of JDK references for an external-system run: the project's JDK,
// JAVA_HOME, the IDE's own Java (unless JREs are left out) and the JDKs set up in the IDE; the set-up
// button adds a JDK from a home folder and selects it.
package com.intellij.openapi.externalSystem.service.ui;

import com.intellij.openapi.externalSystem.service.execution.ExternalSystemJdkUtil;
import com.intellij.openapi.projectRoots.JavaSdk;
import com.intellij.openapi.projectRoots.ProjectJdkTable;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.projectRoots.SdkTypeId;
import com.intellij.openapi.roots.ui.configuration.JdkComboBox;
import com.intellij.openapi.roots.ui.configuration.projectRoot.ProjectSdksModel;
import com.intellij.openapi.util.Condition;

import java.io.File;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExternalSystemJdkComboBox extends JComboBox<String> {
    private boolean suggestJre = true;

    @NotNull
    public ExternalSystemJdkComboBox withoutJre() {
        suggestJre = false;
        return this;
    }

    public void refreshData(@Nullable String selectedValue) {
        refreshData(selectedValue, null);
    }

    /**
     * The projectJdk argument is ignored in this stub, and every SDK set up in the IDE is listed
     * whatever its type, where IntelliJ's box lists only Java ones.
     */
    public void refreshData(@Nullable String selectedValue, @Nullable String projectJdk) {
        DefaultComboBoxModel<String> items = new DefaultComboBoxModel<>();
        items.addElement(ExternalSystemJdkUtil.USE_PROJECT_JDK);
        items.addElement(ExternalSystemJdkUtil.USE_JAVA_HOME);
        if (suggestJre) {
            items.addElement(ExternalSystemJdkUtil.USE_INTERNAL_JAVA);
        }
        for (Sdk sdk : ProjectJdkTable.getInstance().getAllJdks()) {
            items.addElement(sdk.getName());
        }
        if (selectedValue != null && items.getIndexOf(selectedValue) < 0) {
            items.addElement(selectedValue);
        }
        setModel(items);
        setSelectedItem(selectedValue);
    }

    @Nullable
    public String getSelectedValue() {
        return (String) getSelectedItem();
    }

    public void setSetupButton(@NotNull JButton setUpButton, @NotNull ProjectSdksModel jdksModel,
                               @Nullable JdkComboBox.JdkComboBoxItem firstItem,
                               @Nullable Condition<? super SdkTypeId> creationFilter) {
        // IntelliJ's set-up button offers a popup of SDK types to create; this stub opens a folder
        // chooser and makes a Java JDK from the chosen folder.
        setUpButton.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser();
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            chooser.setDialogTitle("Select Home Directory for JDK");
            if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
                return;
            }
            JavaSdk javaSdk = JavaSdk.getInstance();
            if (creationFilter != null && !creationFilter.value(javaSdk)) {
                return;
            }
            File home = chooser.getSelectedFile();
            String name = javaSdk.suggestSdkName(home.getName(), home.getPath());
            Sdk jdk = javaSdk.createJdk(name == null ? home.getName() : name, home.getPath());
            ProjectJdkTable.getInstance().addJdk(jdk);
            jdksModel.addSdk(jdk);
            refreshData(jdk.getName());
        });
    }
}
