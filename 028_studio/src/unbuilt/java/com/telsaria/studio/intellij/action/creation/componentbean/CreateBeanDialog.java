package com.telsaria.studio.intellij.action.creation.componentbean;

import com.google.common.collect.ImmutableList;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.CubaTreeBundle;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.intellij.ui.DocumentAdapter;
import com.telsaria.studio.intellij.ui.component.ClassWithPackageBrowser;
import com.telsaria.studio.intellij.ui.dialog.StudioElementCreationDialog;
import com.telsaria.studio.intellij.util.CubaDefaultPackagesUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScopes;
import com.intellij.ui.components.JBTextField;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Dimension;
import java.awt.Insets;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CreateBeanDialog extends StudioElementCreationDialog<CreateBeanDialog.ComponentBeanCreationInfo> {
    private static final String DEFAULT_BEAN_NAME = "NewBean";
    private static final String BEAN_NAME_SEPARATOR = "_";

    private StudioProject studioProject;
    private JavaPsiFacade psiFacade;

    private JPanel mainPanel;
    private ClassWithPackageBrowser classField;
    private JBTextField beanNameField;

    CreateBeanDialog(@NotNull Project project, @NotNull PsiDirectory callDirectory) {
        super(project, callDirectory);

        $$$setupUI$$$();

        studioProject = StudioProject.getInstance(project);
        psiFacade = JavaPsiFacade.getInstance(project);

        init();
        setTitle(CubaTreeBundle.message("Actions.new.bean.dialog.title"));
    }

    private void createUIComponents() {
        classField = new ClassWithPackageBrowser(
                CubaTreeBundle.message("Actions.new.bean.dialog.beanClassPackage"),
                project,
                CubaModuleManager.getInstance(project).getModuleMain(CubaModule.CORE)
        );
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        String srcPackage = CubaDefaultPackagesUtil.getAppropriatePackageForDirectory(
                directory,
                CubaDefaultPackagesUtil.PackageType.COMPONENT
        );
        String beanName = generateName(srcPackage, DEFAULT_BEAN_NAME);

        setClassNameInBeanName(beanName);
        classField.setClassName(beanName);
        classField.setPackageName(srcPackage);
        classField.selectClassName();
        classField.addDocumentListener((DocumentAdapter) e -> beanQualifiedNameChanged());
        beanNameField.getDocument().addDocumentListener((DocumentAdapter) e -> beanNameChanged());

        mainPanel.setMinimumSize(new Dimension(400, 55));
        return mainPanel;
    }

    @Override
    protected boolean nameIsAvailable(@Nullable String packageName, @NotNull String elementName) {
        String fqn = StringUtil.getQualifiedName(packageName, elementName);
        PsiClass psiClass = psiFacade.findClass(fqn, GlobalSearchScopes.projectProductionScope(project));
        return psiClass == null;
    }

    @Nullable
    @Override
    public JComponent getPreferredFocusedComponent() {
        return classField;
    }

    @Nullable
    @Override
    protected ComponentBeanCreationInfo createResult() {
        return new ComponentBeanCreationInfo(classField.getPackageName(), classField.getClassName());
    }

    @NotNull
    @Override
    protected List<ValidationInfo> doValidateAll() {
        ValidationInfo nameValidation = validateName(beanNameField.getText(), beanNameField);
        if (nameValidation != null) {
            return Collections.singletonList(nameValidation);
        }

        return StreamEx.of(
                validateCubaClassName(getClassNameFromBeanName(), classField),
                validateBeanUnique()
        )
                .nonNull()
                .collect(ImmutableList.toImmutableList());
    }

    @Nullable
    private ValidationInfo validateBeanUnique() {
        PsiClass bean = psiFacade.findClass(classField.getClassFqn(), GlobalSearchScope.allScope(project));
        return bean != null ? new ValidationInfo(
                CubaTreeBundle.message("Actions.new.bean.dialog.validation.beanAlreadyExists"),
                classField
        ) : null;
    }

    private String getClassNameFromBeanName() {
        return Optional.ofNullable(
                StringUtil.substringAfter(beanNameField.getText(), BEAN_NAME_SEPARATOR)
        ).orElse("");
    }

    private void setClassNameInBeanName(String className) {
        beanNameField.setText(studioProject.getNamespace() + BEAN_NAME_SEPARATOR + className);
    }

    private void beanQualifiedNameChanged() {
        if (StringUtil.isNotEmpty(classField.getClassName())
                && StringUtils.isNotEmpty(beanNameField.getText())
                && !getClassNameFromBeanName().equals(classField.getClassName())) {
            setClassNameInBeanName(classField.getClassName());
        }
    }

    private void beanNameChanged() {
        String className = getClassNameFromBeanName();
        if (StringUtil.isNotEmpty(className) && !classField.getClassName().equals(className)) {
            classField.setClassName(className);
            classField.selectClassName();
        }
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
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1));
        final JLabel label1 = new JLabel();
        this.$$$loadLabelText$$$(label1, ResourceBundle.getBundle("messages/CubaTree").getString("Actions.new.bean.dialog.class"));
        mainPanel.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final Spacer spacer1 = new Spacer();
        mainPanel.add(spacer1, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        mainPanel.add(classField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JLabel label2 = new JLabel();
        this.$$$loadLabelText$$$(label2, ResourceBundle.getBundle("messages/CubaTree").getString("Actions.new.bean.dialog.name"));
        mainPanel.add(label2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        beanNameField = new JBTextField();
        mainPanel.add(beanNameField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }

    /**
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
            component.setDisplayedMnemonic(mnemonic);
            component.setDisplayedMnemonicIndex(mnemonicIndex);
        }
    }

    public static class ComponentBeanCreationInfo {
        public final String beanPackage;
        public final String beanName;

        ComponentBeanCreationInfo(String beanPackage, String beanName) {
            this.beanPackage = beanPackage;
            this.beanName = beanName;
        }
    }
}
