/*
 * Builds the modal form that collects an enum's class name, target package and id type, validates
 * the name, and returns the values as an EnumerationCreationInfo. The constructor lays out the
 * Swing components in setupUI before init(), so createCenterPanel can fill in the default package
 * and a generated name. It also prepares the PSI facade and global-module scope used by the
 * uniqueness check. doValidateAll runs the name and uniqueness checks, and createResult reads the
 * three widgets into the result object.
 */
package com.telsaria.studio.intellij.action.creation.enumeration;

import com.google.common.collect.ImmutableList;
import com.telsaria.studio.backend.msg.EnumResourceBundle;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.intellij.ui.component.SPackageNameReferenceEditorCombo;
import com.telsaria.studio.intellij.ui.dialog.StudioElementCreationDialog;
import com.telsaria.studio.intellij.util.CubaDefaultPackagesUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBRadioButton;
import com.intellij.ui.components.JBTextField;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Dimension;
import java.awt.Insets;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EnumerationCreationDialog extends StudioElementCreationDialog<EnumerationCreationDialog.EnumerationCreationInfo> {

    /**
     * Key under which the package selector keeps its recent entries, separate from other
     * selectors.
     */
    private static final String RECENTS_KEY = "EnumerationCreationDialog.RecentsKey";

    /**
     * Preset name used by the two-argument constructor; generateName combines it with the target
     * package to produce the initial text.
     */
    private static final String DEFAULT_NAME = "NewEnum";
    private JPanel centerPanel;


    private JBTextField nameField;
    private SPackageNameReferenceEditorCombo targetPackageField;

    private JBRadioButton idTypeStringRadio;
    private JBRadioButton idTypeIntegerRadio;

    /**
     * Set in the constructor and read once, when createCenterPanel fills the name field.
     */
    private String presettedName;

    private JavaPsiFacade psiFacade;
    /**
     * Both are set before init() and used by nameIsAvailable; the scope limits class lookups to
     * the main module of GLOBAL.
     */
    private GlobalSearchScope scope;

    public EnumerationCreationDialog(Project project, PsiDirectory psiDir) {
        this(project, DEFAULT_NAME, psiDir);
    }

    public EnumerationCreationDialog(Project project, String elementName, PsiDirectory psiDir) {
        super(project, psiDir);

        presettedName = elementName;

        // Components must exist before init(), because init calls createCenterPanel, which writes
        // to nameField and targetPackageField.
        setupUI();

        psiFacade = JavaPsiFacade.getInstance(project);
        // requireNonNull makes construction fail with a NullPointerException when the project has
        // no main module for GLOBAL.
        scope = GlobalSearchScope.moduleScope(Objects.requireNonNull(CubaModuleManager.getInstance(project)
                .getModuleMain(CubaModule.GLOBAL)));

        init();
        setTitle(EnumResourceBundle.message("CreationDialog.title"));
    }

    private void createUIComponents() {
        // The combo starts with the default enum package for the invoking directory, as derived by
        // CubaDefaultPackagesUtil.
        targetPackageField = new SPackageNameReferenceEditorCombo(
                CubaDefaultPackagesUtil.getAppropriatePackageForDirectory(directory, CubaDefaultPackagesUtil.PackageType.ENUM),
                project,
                RECENTS_KEY,
                EnumResourceBundle.message("CreationDialog.packageSelector.title")
        );
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        // The package is set again from the same directory right before the name is generated, so
        // the generated name is based on that default package.
        targetPackageField.setText(
                CubaDefaultPackagesUtil.getAppropriatePackageForDirectory(directory, CubaDefaultPackagesUtil.PackageType.ENUM)
        );

        nameField.setText(generateName(targetPackageField.getText(), presettedName));

        return centerPanel;
    }

    @Nullable
    @Override
    public JComponent getPreferredFocusedComponent() {
        return nameField;
    }

    @NotNull
    @Override
    protected List<ValidationInfo> doValidateAll() {
        // Each check returns a ValidationInfo or null, and nulls are dropped, so an empty list
        // means the input is accepted. Both checks attach to nameField, so their errors show at
        // the name input.
        return StreamEx.of(
                validateCubaClassName(nameField.getText(), nameField),
                validateElementUniqueness(targetPackageField.getText(), nameField.getText(),
                        EnumResourceBundle.message("CreationDialog.validation.nameTaken"), nameField))
                .nonNull()
                .collect(ImmutableList.toImmutableList());
    }

    @Override
    protected boolean nameIsAvailable(@Nullable String packageString, @NotNull String elementName) {
        // A name is free when no class with the qualified name exists in the GLOBAL main-module
        // scope. For example, package com.example.model and name Status give
        // com.example.model.Status. Classes outside that scope do not block the name.
        return psiFacade.findClass(StringUtil.getQualifiedName(packageString, elementName), scope) == null;
    }


    @Nullable
    @Override
    protected EnumerationCreationInfo createResult() {
        String name = nameField.getText();
        String idType = getIdType();
        // The package is taken as typed; EnumCreator looks up or creates its directory later.
        String _package = targetPackageField.getText();

        return new EnumerationCreationInfo(name, idType, _package);
    }

    private String getIdType() {
        // Only the Integer radio is tested, so any other state, including the initial one, yields
        // "String".
        return idTypeIntegerRadio.isSelected() ? "Integer" : "String";
    }

    private void setupUI() {
        createUIComponents();

        centerPanel = new JPanel();
        // Four rows by two columns: row 0 holds the name, row 1 the package, row 2 the id-type
        // radios, and row 3 a vertical spacer that absorbs extra height.
        centerPanel.setLayout(new GridLayoutManager(4, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        final JBLabel label1 = new JBLabel();
        // Label texts come from the messages/EnumBundle bundle and go through loadLabelText, so an
        // '&' in them becomes the mnemonic.
        loadLabelText(label1, ResourceBundle.getBundle("messages/EnumBundle").getString("CreationDialog.className"));
        centerPanel.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final Spacer spacer1 = new Spacer();
        centerPanel.add(spacer1, new GridConstraints(3, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        final JBTextField jBTextField1 = new JBTextField();
        nameField = jBTextField1;
        jBTextField1.setText("");
        // The preferred width of 300 keeps the name field wide, while -1 leaves its height to the
        // layout.
        centerPanel.add(jBTextField1, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(300, -1), null));
        final JBLabel label2 = new JBLabel();
        loadLabelText(label2, ResourceBundle.getBundle("messages/EnumBundle").getString("CreationDialog.packageName"));
        centerPanel.add(label2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JBLabel label3 = new JBLabel();
        loadLabelText(label3, ResourceBundle.getBundle("messages/EnumBundle").getString("CreationDialog.idTypeName"));
        centerPanel.add(label3, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JPanel panel1 = new JPanel();
        // A nested one-row panel places the two radio buttons side by side in column 1 of row 2.
        panel1.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));               //Button Group
        centerPanel.add(panel1, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null));
        final JBRadioButton jBRadioButton1 = new JBRadioButton();
        idTypeStringRadio = jBRadioButton1;
        // The value 2 is SwingConstants.LEFT.
        jBRadioButton1.setHorizontalAlignment(2);
        // String is the initial choice, which matches the fallback in getIdType.
        jBRadioButton1.setSelected(true);
        jBRadioButton1.setText("String");
        panel1.add(jBRadioButton1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JBRadioButton jBRadioButton2 = new JBRadioButton();
        idTypeIntegerRadio = jBRadioButton2;
        jBRadioButton2.setEnabled(true);
        jBRadioButton2.setHorizontalAlignment(2);
        jBRadioButton2.setText("Integer");
        panel1.add(jBRadioButton2, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        centerPanel.add(targetPackageField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final ButtonGroup buttonGroup;
        // The button group makes the two radios mutually exclusive, so getIdType can test a single
        // button.
        buttonGroup = new ButtonGroup();
        buttonGroup.add(jBRadioButton1);
        buttonGroup.add(jBRadioButton2);
    }

    public JComponent $$$getRootComponent$$$() {
        // Returns the same panel that createCenterPanel hands to the dialog.
        return centerPanel;
    }

    /**
     * Strips '&' markers and takes the mnemonic from the first marked character; "&&" becomes a
     * literal '&' and a trailing '&' is dropped. For "&Class name" the text becomes "Class name"
     * with mnemonic 'C' at index 0; for "A&&B" it becomes "A&B" with no mnemonic.
     */
    private void loadLabelText(JLabel label, String text) {
        StringBuffer result = new StringBuffer();
        boolean haveMnemonic = false;
        char mnemonic = '\0';
        int mnemonicIndex = -1;

        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '&') {
                i++;
                if (i == text.length()) {
                    break;
                }
                // Only the first marker counts; a later "&X" still drops the '&' but keeps X as
                // plain text.
                if (!haveMnemonic && text.charAt(i) != '&') {
                    haveMnemonic = true;
                    mnemonic = text.charAt(i);
                    // The index is the position in the stripped text, not in the source string.
                    mnemonicIndex = result.length();
                }
            }
            result.append(text.charAt(i));
        }
        label.setText(result.toString());
        if (haveMnemonic) {
            label.setDisplayedMnemonic(mnemonic);
            label.setDisplayedMnemonicIndex(mnemonicIndex);
        }
    }

    /**
     * Immutable value passed from the dialog to EnumCreator, which uses the name and package to
     * place the file and all three values as template properties.
     */
    public static class EnumerationCreationInfo {

        public final String name;
        /**
         * When built by createResult, this is either "String" or "Integer", as returned by
         * getIdType.
         */
        public final String idType;
        public final String packageName;

        public EnumerationCreationInfo(String name, String idType, String packageName) {
            this.name = name;
            this.idType = idType;
            this.packageName = packageName;
        }
    }

}
