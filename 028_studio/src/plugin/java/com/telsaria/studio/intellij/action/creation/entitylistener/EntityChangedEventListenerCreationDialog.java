package com.telsaria.studio.intellij.action.creation.entitylistener;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.EntityListenerBundle;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.intellij.action.creation.entitylistener.EntityListenerModel.Phase;
import com.telsaria.studio.intellij.action.insight.CodeGenerationUtils;
import com.telsaria.studio.intellij.ui.component.SPackageNameReferenceEditorCombo;
import com.telsaria.studio.intellij.ui.dialog.StudioElementCreationDialog;
import com.telsaria.studio.intellij.ui.entity.SGroupEntityCombo;
import com.telsaria.studio.intellij.util.CubaDefaultPackagesUtil;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiDirectory;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBTextField;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Insets;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EntityChangedEventListenerCreationDialog extends StudioElementCreationDialog<EntityListenerModel> {

    private static final String RECENT_KEY = "EntityChangedEventListenerCreationDialog.targetPackageField.recent";
    private static final String NAME_SUFFIX = "ChangedListener";

    @Nullable
    private final Entity entity;

    private JPanel mainPanel;
    private JBTextField classNameField;
    private SPackageNameReferenceEditorCombo packageNameField;
    private SGroupEntityCombo<EntityPsi> entityComboBox;
    private JBCheckBox beforeCommitCheckBox;
    private JBCheckBox afterCommitCheckBox;
    private JBCheckBox afterRollbackCheckBox;
    private JBCheckBox afterCompletionCheckBox;

    private JavaPsiFacade psiFacade;


    protected EntityChangedEventListenerCreationDialog(@NotNull Project project, @Nullable Entity entity, @NotNull PsiDirectory directory) {
        super(project, directory, EntityListenerBundle.message("Dialog.title"));

        this.entity = entity;
        $$$setupUI$$$();
        init();
    }

    private void createUIComponents() {
        psiFacade = JavaPsiFacade.getInstance(project);
        packageNameField = new SPackageNameReferenceEditorCombo(getDefaultPackage(),
                project, RECENT_KEY, EntityListenerBundle.message("Dialog.packageName.chooserTitle"));
        entityComboBox = new SGroupEntityCombo<>();
        entityComboBox.setItems(StreamEx.of(StudioProject.getInstance(project).getAllEntities())
                .filter(EntityPsi::isHasUuidEx).toList());
    }

    private String getDefaultPackage() {
        Module coreModule = CubaModule.CORE.getMain(project);
        //noinspection ConstantConditions
        if (coreModule == null || coreModule.getModuleScope().accept(directory.getVirtualFile())) {
            return CubaDefaultPackagesUtil.getAppropriatePackageForDirectory(directory, CubaDefaultPackagesUtil.PackageType.ENTITY_LISTENER);
        } else {
            return StudioProject.getInstance(project).getRootPackage() + "." + CubaDefaultPackagesUtil.PackageType.ENTITY_LISTENER.getPostfix();
        }
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        beforeCommitCheckBox.setSelected(true);

        if (entity != null) {
            entityComboBox.selectItem((EntityPsi) entity);
        }
        classNameField.setText(generateClassName());
        entityComboBox.addActionListener(e -> classNameField.setText(generateClassName()));


        return mainPanel;
    }

    @Nullable
    @Override
    public JComponent getPreferredFocusedComponent() {
            return classNameField;
    }

    @NotNull
    @Override
    protected List<ValidationInfo> doValidateAll() {
        return StreamEx.of(
                        validateCubaClassName(
                                StringUtil.getQualifiedName(packageNameField.getText(), classNameField.getText()),
                                classNameField
                        ),
                        validateElementUniqueness(
                                packageNameField.getText(), classNameField.getText(),
                                EntityListenerBundle.message("Dialog.validations.nameTaken"), classNameField
                        ),
                        validatePhaseIsRequired())
                .nonNull().toList();

    }

    @Nullable
    private ValidationInfo validatePhaseIsRequired() {
        if (getActivePhases().isEmpty()) {
            return new ValidationInfo(EntityListenerBundle.message("Dialog.validations.phaseRequired"));
        }
        return null;
    }

    @Override
    protected boolean nameIsAvailable(@Nullable String packageFqn, @NotNull String elementName) {
        return CodeGenerationUtils.isJavaClassNameAvailable(packageFqn, elementName, project);
    }

    @Nullable
    @Override
    protected EntityListenerModel createResult() {
        return new EntityListenerModel(
                classNameField.getText(),
                packageNameField.getText(),
                entityComboBox.getSelectedObject(),
                getActivePhases());
    }

    @NotNull
    private Set<Phase> getActivePhases() {
        Set<Phase> res = EnumSet.noneOf(Phase.class);
        if (beforeCommitCheckBox.isSelected()) {
            res.add(Phase.BEFORE_COMMIT);
        }
        if (afterCommitCheckBox.isSelected()) {
            res.add(Phase.AFTER_COMMIT);
        }
        if (afterRollbackCheckBox.isSelected()) {
            res.add(Phase.AFTER_ROLLBACK);
        }
        if (afterCompletionCheckBox.isSelected()) {
            res.add(Phase.AFTER_COMPLETION);
        }
        return Collections.unmodifiableSet(res);
    }

    @NotNull
    private String generateClassName() {
        String entityName = entityComboBox.getSelectedObject() != null
                ? entityComboBox.getSelectedObject().getClassName()
                : entity.getClassName();
        return generateName(packageNameField.getText(), entityName + NAME_SUFFIX);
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
        final JPanel panel1 = new JPanel();
        mainPanel = panel1;
        panel1.setLayout(new GridLayoutManager(8, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
        final JLabel label1 = new JBLabel();
        this.$$$loadLabelText$$$(label1, ResourceBundle.getBundle("messages/ListenerBundle").getString("Dialog.className"));
        panel1.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JBTextField _jbTextField1;
        _jbTextField1 = new JBTextField();
        classNameField = _jbTextField1;
        panel1.add(_jbTextField1, new GridConstraints(0, 1, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final Spacer spacer1 = new Spacer();
        panel1.add(spacer1, new GridConstraints(7, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        final JLabel label2 = new JBLabel();
        this.$$$loadLabelText$$$(label2, ResourceBundle.getBundle("messages/ListenerBundle").getString("Dialog.packageName"));
        panel1.add(label2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        panel1.add(packageNameField, new GridConstraints(1, 1, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel label3 = new JBLabel();
        this.$$$loadLabelText$$$(label3, ResourceBundle.getBundle("messages/ListenerBundle").getString("Dialog.entity"));
        panel1.add(label3, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        panel1.add(entityComboBox, new GridConstraints(2, 1, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JBCheckBox _jbCheckBox1;
        _jbCheckBox1 = new JBCheckBox();
        beforeCommitCheckBox = _jbCheckBox1;
        this.$$$loadButtonText$$$(_jbCheckBox1, ResourceBundle.getBundle("messages/ListenerBundle").getString("Dialog.phase.beforeCommit"));
        panel1.add(_jbCheckBox1, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JBCheckBox _jbCheckBox2;
        _jbCheckBox2 = new JBCheckBox();
        afterCommitCheckBox = _jbCheckBox2;
        this.$$$loadButtonText$$$(_jbCheckBox2, ResourceBundle.getBundle("messages/ListenerBundle").getString("Dialog.phase.afterCommit"));
        panel1.add(_jbCheckBox2, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JBCheckBox _jbCheckBox3;
        _jbCheckBox3 = new JBCheckBox();
        afterRollbackCheckBox = _jbCheckBox3;
        this.$$$loadButtonText$$$(_jbCheckBox3, ResourceBundle.getBundle("messages/ListenerBundle").getString("Dialog.phase.afterRollback"));
        panel1.add(_jbCheckBox3, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JBCheckBox _jbCheckBox4;
        _jbCheckBox4 = new JBCheckBox();
        afterCompletionCheckBox = _jbCheckBox4;
        this.$$$loadButtonText$$$(_jbCheckBox4, ResourceBundle.getBundle("messages/ListenerBundle").getString("Dialog.phase.afterCompletion"));
        panel1.add(_jbCheckBox4, new GridConstraints(6, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JBLabel _jbLabel1;
        _jbLabel1 = new JBLabel();
        this.$$$loadLabelText$$$(_jbLabel1, ResourceBundle.getBundle("messages/ListenerBundle").getString("Dialog.phase"));
        panel1.add(_jbLabel1, new GridConstraints(3, 0, 4, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final Spacer spacer2 = new Spacer();
        panel1.add(spacer2, new GridConstraints(3, 2, 4, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        label1.setLabelFor(_jbTextField1);
        label2.setLabelFor(packageNameField);
        label3.setLabelFor(entityComboBox);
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
