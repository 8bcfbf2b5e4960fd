/*
 * A dialog that collects the settings for a new entity and turns them into an EntityModel. The
 * constructor builds the Swing form through setupUI and then calls init(), which calls
 * createCenterPanel to fill the entity-type choices, sync the dependent rows and attach listeners.
 * The rows form a chain: the entity type sets which id types are offered, the id type shows or
 * hides the string-id rows and the composite-key row, and the chosen parent sets whether the id
 * attribute and length rows appear. doValidateAll checks the current values, and createResult
 * passes them to EntityDesignHelper according to the selected entity type.
 */
package com.telsaria.studio.intellij.action.creation.entity;

import com.google.common.collect.ImmutableList;
import com.telsaria.studio.backend.ed.EntityCreationInfo;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.IdTypeHelper;
import com.telsaria.studio.backend.ed.IdTypeHelper.IdType;
import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityModel;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.intellij.ui.dialog.StudioElementCreationDialog;
import com.telsaria.studio.intellij.util.CubaDefaultPackagesUtil;
import com.telsaria.studio.intellij.util.CubaDefaultPackagesUtil.PackageType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiNameHelper;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.refactoring.ui.PackageNameReferenceEditorCombo;
import com.intellij.ui.JBIntSpinner;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBTextField;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EntityCreationDialog extends StudioElementCreationDialog<EntityModel> {

    /**
     * Passed as the recents key to the package selector combo built in createUIComponents.
     */
    private static final String RECENTS_KEY = "EntityCreationDialog.RecentsKey";
    /**
     * Class name seed used by the two-argument constructor and handed to generateName when the
     * form is first shown.
     */
    private static final String DEFAULT_NAME = "NewEntity";

    /**
     * Set once in the constructor and read only in createCenterPanel.
     */
    private String presettedClassName;
    private final StudioProject studioProject;
    /**
     * Module scope of the GLOBAL module; nameIsAvailable looks for clashing entities only inside
     * this scope.
     */
    private final GlobalSearchScope scope;
    private final EntitySearch entitySearch;
    private final PsiNameHelper psiNameHelper;

    /**
     * The form components below are all created in setupUI, and their visibility is switched at
     * runtime by the Logic region methods.
     */
    private JPanel mainPanel;
    private JBTextField classNameField;
    private PackageNameReferenceEditorCombo targetPackageField;
    private ComboBox<EntityType> entityTypeCombo;
    private ComboBox<IdType> idTypeCombo;
    private JBLabel idTypeLabel;
    private ComboBox<Entity> parentClassCombo;
    private JBLabel parentClassLabel;
    private JBTextField idAttributeNameField;
    private JBLabel lengthLabel;
    private JBIntSpinner attributeLengthField;
    private JBLabel idAttributeLabel;
    private JBLabel compositeKeyParentLabel;
    private ComboBox<Entity> compositeKeyParentCombo;

    /**
     * Uses DEFAULT_NAME as the class name seed.
     */
    public EntityCreationDialog(@NotNull Project project,
                                PsiDirectory directory) {
        this(project, directory, DEFAULT_NAME);
    }

    public EntityCreationDialog(@NotNull Project project,
                                PsiDirectory directory,
                                String presettedClassName) {
        // The superclass receives project and directory, which createUIComponents reads through
        // setupUI.
        super(project, directory);
        this.presettedClassName = presettedClassName;

        // setupUI runs before the final fields below are assigned, so it must not touch
        // studioProject, entitySearch, psiNameHelper or scope.
        setupUI();

        this.studioProject = StudioProject.getInstance(project);
        this.entitySearch = EntitySearch.getInstance(project);
        this.psiNameHelper = PsiNameHelper.getInstance(project);

        // Throws NullPointerException if the project has no main module for CubaModule.GLOBAL, so
        // the dialog cannot be built in that case.
        this.scope = GlobalSearchScope.moduleScope(
                Objects.requireNonNull(
                        CubaModuleManager.getInstance(project).getModuleMain(CubaModule.GLOBAL)
                )
        );

        // init() leads to createCenterPanel, which reads studioProject, so every field assignment
        // above must come first.
        init();

        setTitle(EntityResourceBundle.message("EntitySettingsWindow.title"));
    }

    //region UI

    private void createUIComponents() {
        // Seeds the package combo with the package that CubaDefaultPackagesUtil derives from the
        // target directory for entities.
        targetPackageField = new PackageNameReferenceEditorCombo(
                CubaDefaultPackagesUtil.getAppropriatePackageForDirectory(directory, PackageType.ENTITY),
                project,
                EntityCreationDialog.RECENTS_KEY,
                EntityResourceBundle.message("EntityPropertiesPanel.packageSelector.title"));

        // Length spinner starts at 10 and accepts 1 up to Integer.MAX_VALUE.
        attributeLengthField = new JBIntSpinner(
                /* value= */ 10, /* min= */ 1, /* max= */ Integer.MAX_VALUE);
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        // The name is generated against the package shown at this moment, which is the package
        // derived from the directory.
        classNameField.setText(this.generateName(targetPackageField.getText(), presettedClassName));

        EntityType[] types;
        EntityType defaultEntityType;
        // Core projects are offered every EntityType constant, with EntityType.getDefault()
        // preselected.
        if (studioProject.isCore()) {
            types = EntityType.values();
            defaultEntityType = EntityType.getDefault();
        } else {
            // non-core projects can only create not persistent entities
            types = new EntityType[]{EntityType.NOT_PERSISTENT};
            defaultEntityType = EntityType.NOT_PERSISTENT;
        }

        // Replaces the combo model, so the types offered are exactly the array chosen above.
        DefaultComboBoxModel<EntityType> model = new DefaultComboBoxModel<>(types);
        entityTypeCombo.setModel(model);
        entityTypeCombo.setSelectedItem(defaultEntityType);
        // These three calls sync the dependent rows with the initial selection by hand, because
        // the listeners are attached only afterwards. onIdTypeChanged ignores its event, so null
        // is accepted here.
        updateIdTypes();
        onIdTypeChanged(null);
        updateIdAttrVisibility();

        // Item listeners also fire on deselection, so a single change may run these handlers
        // twice. Each handler rebuilds its state from the current selection.
        entityTypeCombo.addItemListener(e -> updateIdTypes());
        idTypeCombo.addItemListener(this::onIdTypeChanged);
        parentClassCombo.addItemListener(e -> updateIdAttrVisibility());

        return mainPanel;
    }

    @Nullable
    @Override
    public JComponent getPreferredFocusedComponent() {
        return classNameField;
    }

    //endregion UI

    //region Validation and creation

    @NotNull
    @Override
    protected List<ValidationInfo> doValidateAll() {
        // Runs the four checks in order and drops the null results of checks that pass, so the
        // returned list holds only the failures. An empty list means the input is valid.
        List<ValidationInfo> validationInfos = StreamEx
                .of(validateCubaClassName(classNameField.getText(), classNameField),
                        validateElementUniqueness(
                                targetPackageField.getText(),
                                classNameField.getText(),
                                EntityResourceBundle.message("Validation.entityExists"),
                                classNameField),
                        validateParent(),
                        validateIdAttributeName())
                .nonNull()
                .collect(ImmutableList.toImmutableList());
        return validationInfos;
    }

    @Nullable
    @Override
    protected EntityModel createResult() {
        // Fetches the StudioProject again instead of reading the field, and the local name shadows
        // the field.
        StudioProject studioProject = StudioProject.getInstance(project);
        // Values from hidden rows are passed as well, such as a leftover parent or the length. The
        // length spinner value becomes a string, so 10 becomes "10".
        EntityCreationInfo info = new EntityCreationInfo(
                classNameField.getText(),
                targetPackageField.getText(),
                getSelectedInComboBox(idTypeCombo),
                getSelectedInComboBox(parentClassCombo),
                idAttributeNameField.getText(),
                String.valueOf(attributeLengthField.getNumber()),
                getSelectedInComboBox(compositeKeyParentCombo));

        // The NN helper is used because createCenterPanel always preselects an entity type.
        EntityType selectedEntityType = getSelectedInComboBoxNN(entityTypeCombo);

        switch (selectedEntityType) {
            case PERSISTENT:
                return EntityDesignHelper.createPersistentEntityModel(studioProject, info);
            case EMBEDDED:
                return EntityDesignHelper.createEmbeddedEntityModel(studioProject, info);
            case NOT_PERSISTENT:
                return EntityDesignHelper.createNotPersistentEntityModel(studioProject, info);
            default:
                // Reached only by an EntityType constant not listed above; the dialog then returns
                // no model.
                return null;
        }
    }

    @Override
    protected boolean nameIsAvailable(@Nullable String packageName, @NotNull String elementName) {
        // Joins package and name, so "com.a" and "Foo" give "com.a.Foo". With an empty or null
        // package, the name stands alone.
        String qualifiedName = StringUtil.getQualifiedName(packageName, elementName);
        PsiClass entityClass = entitySearch.findByQualifiedName(qualifiedName, scope);
        // The name is free only when EntitySearch finds no entity with that qualified name in the
        // GLOBAL module scope.
        return entityClass == null;
    }

    //endregion Validation and creation

    //region Logic

    private void updateIdTypes() {
        // The previous selection must be read before removeAllItems, because clearing the combo
        // also clears its selection.
        List<IdType> suitableIdTypes = getSelectedInComboBoxNN(entityTypeCombo).getSuitableIdTypes();
        IdType previouslySelected = getSelectedInComboBox(idTypeCombo);

        idTypeCombo.removeAllItems();
        for (IdType idType : suitableIdTypes) {
            idTypeCombo.addItem(idType);
        }

        // With no suitable id types, the id row is hidden and no selection is made.
        if (suitableIdTypes.isEmpty()) {
            setIdTypeVisible(false);
            return;
        } else {
            setIdTypeVisible(true);
        }

        // Keeps the previous id type when the new entity type still allows it. Otherwise it picks
        // IdType.getDefault() if allowed, or else the first suitable type. For example, with
        // suitable [STRING, EMBEDDED] and neither equal to the default, STRING is chosen.
        if (previouslySelected != null && suitableIdTypes.contains(previouslySelected)) {
            idTypeCombo.setSelectedItem(previouslySelected);
        } else {
            IdType selectedIdType = IdType.getDefault();
            if (!suitableIdTypes.contains(selectedIdType)) {
                selectedIdType = suitableIdTypes.get(0);
            }
            idTypeCombo.setSelectedItem(selectedIdType);
        }
    }

    private void setIdTypeVisible(boolean visible) {
        // Before hiding, the selection is set back to the default id type.
        if (!visible) {
            idTypeCombo.setSelectedItem(IdType.getDefault());
        }
        idTypeCombo.setVisible(visible);
        idTypeLabel.setVisible(visible);
    }

    /**
     * Called from the id-type item listener and once from createCenterPanel; the event argument is
     * never read.
     */
    private void onIdTypeChanged(@Nullable ItemEvent event) {
        setStringIdAssociatedFieldsVisible();
        // The composite-key row appears only for the EMBEDDED id type.
        setCompositeKeyVisible(idTypeCombo.getSelectedItem() == IdType.EMBEDDED);
    }

    private void setStringIdAssociatedFieldsVisible() {
        // The parent and id-attribute rows belong to the STRING id type. parentClassLabel
        // visibility is used as the current state, so a repeated call with no real change returns
        // early and does not refill the parent list.
        boolean visible = idTypeCombo.getSelectedItem() == IdType.STRING;
        if (parentClassLabel.isVisible() == visible) {
            return;
        }
        if (visible) {
            // Each time the string-id rows appear, the length resets to 10 and the parent list is
            // rebuilt from scratch.
            attributeLengthField.setNumber(10);
            parentClassCombo.removeAllItems();
            // The parent candidates are this project's entities followed by the suitable entities
            // of every base project, kept in that order and filtered to those whose id type is
            // STRING.
            StreamEx
                    .of(studioProject.getEntities())
                    .append(
                            StreamEx
                                    .of(studioProject.allBaseProjects())
                                    .flatCollection(baseProject -> baseProject.getSuitableEntities(studioProject))
                    )
                    .filterBy(IdTypeHelper::getIdType, IdType.STRING)
                    .forEachOrdered(parentClassCombo::addItem);
        }
        parentClassLabel.setVisible(visible);
        parentClassCombo.setVisible(visible);
        // The id attribute rows depend on parentClassLabel visibility, so they are refreshed after
        // it changes.
        updateIdAttrVisibility();
    }

    private void updateIdAttrVisibility() {
        // The id attribute rows are shown only while the parent row is visible and the chosen
        // parent has no id field of its own. A parent that already has an id therefore hides the
        // id name and length inputs.
        boolean visible = parentClassLabel.isVisible() && !isParentEntityHasId();
        idAttributeLabel.setVisible(visible);
        idAttributeNameField.setVisible(visible);
        lengthLabel.setVisible(visible);
        attributeLengthField.setVisible(visible);
    }

    private boolean isParentEntityHasId() {
        Entity parent = getSelectedInComboBox(parentClassCombo);
        // A null parent, or one that is not an EntityPsi, counts as having no id, which keeps the
        // id attribute rows visible.
        if (parent instanceof EntityPsi) {
            return MetadataUtil.getIdField(((EntityPsi) parent).getPsiClass()) != null;
        }

        return false;
    }

    private void setCompositeKeyVisible(boolean visible) {
        // Returns early when the visibility does not change, so repeated EMBEDDED events do not
        // refill the list. Hiding the row leaves its old items in the combo.
        if (compositeKeyParentCombo.isVisible() == visible) {
            return;
        }
        compositeKeyParentLabel.setVisible(visible);
        compositeKeyParentCombo.setVisible(visible);
        if (!visible) {
            return;
        }

        compositeKeyParentCombo.removeAllItems();
        // The candidates are only this project's entities, unlike the parent list, and only those
        // that are embeddable or have an EMBEDDED id.
        StreamEx
                .of(studioProject.getEntities())
                .filter(entity -> entity.isEmbeddable() || IdTypeHelper.getIdType(entity) == IdType.EMBEDDED)
                .forEachOrdered(compositeKeyParentCombo::addItem);
    }

    @Nullable
    private ValidationInfo validateParent() {
        // The visibility check matters because a hidden id-type combo still holds a selection. A
        // parent is required only when STRING is both visible and selected.
        if (idTypeCombo.isVisible()
                && getSelectedInComboBox(idTypeCombo) == IdType.STRING
                && getSelectedInComboBox(parentClassCombo) == null) {
            return new ValidationInfo(EntityResourceBundle.message("Validation.parentRequired"), parentClassCombo);
        }

        return null;
    }

    @Nullable
    private ValidationInfo validateIdAttributeName() {
        // Checks run only while the id attribute field is shown. An empty name is reported first,
        // so the identifier check sees only non-empty text, and at most one error is returned.
        if (idTypeCombo.isVisible()
                && getSelectedInComboBox(idTypeCombo) == IdType.STRING
                && idAttributeNameField.isVisible()) {
            if (idAttributeNameField.getText().isEmpty()) {
                return new ValidationInfo(EntityResourceBundle.message("Validation.idAttribute.required"), idAttributeNameField);
            }

            if (!psiNameHelper.isIdentifier(idAttributeNameField.getText())) {
                return new ValidationInfo(EntityResourceBundle.message("Validation.idAttribute.invalidName"), idAttributeNameField);
            }
        }

        return null;
    }

    //endregion

    //region Generated form

    private void setupUI() {
        // Must run first, because targetPackageField and attributeLengthField are created there
        // and added to the panel further down.
        createUIComponents();
        mainPanel = new JPanel();
        // Grid of 9 rows and 2 columns: labels go in column 0, inputs in column 1, and row 8 holds
        // a vertical spacer across both columns.
        mainPanel.setLayout(new GridLayoutManager(9, 2, new Insets(0, 0, 0, 0), -1, -1));
        final JLabel label1 = new JBLabel();
        // Label texts come from the messages/EdBundle resource bundle; getString throws
        // MissingResourceException if a key is absent.
        this.loadLabelText(
                label1,
                ResourceBundle.getBundle("messages/EdBundle")
                        .getString("EntityPropertiesPanel.className"));
        mainPanel.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        classNameField = new JBTextField();
        mainPanel.add(classNameField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JBLabel label2 = new JBLabel();
        this.loadLabelText(label2,
                ResourceBundle.getBundle("messages/EdBundle")
                        .getString("EntityPropertiesPanel.packageName"));
        mainPanel.add(label2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JLabel label3 = new JBLabel();
        this.loadLabelText(
                label3,
                ResourceBundle.getBundle("messages/EdBundle").getString("EntityPropertiesPanel.entityType"));
        mainPanel.add(label3, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        entityTypeCombo = new ComboBox<>();
        mainPanel.add(entityTypeCombo, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        idTypeLabel = new JBLabel();
        this.loadLabelText(
                idTypeLabel,
                ResourceBundle.getBundle("messages/EdBundle").getString("EntityPropertiesPanel.IdType"));
        mainPanel.add(idTypeLabel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        idTypeCombo = new ComboBox();
        mainPanel.add(idTypeCombo, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        parentClassLabel = new JBLabel();
        this.loadLabelText(
                parentClassLabel,
                ResourceBundle.getBundle("messages/EdBundle").getString("EntityPropertiesPanel.parent"));
        mainPanel.add(parentClassLabel, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        parentClassCombo = new ComboBox();
        mainPanel.add(parentClassCombo, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        idAttributeLabel = new JBLabel();
        this.loadLabelText(
                idAttributeLabel,
                ResourceBundle.getBundle("messages/EdBundle").getString("AttributePropertiesPanel.idAttribute"));
        mainPanel.add(idAttributeLabel, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        idAttributeNameField = new JBTextField();
        mainPanel.add(idAttributeNameField, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        lengthLabel = new JBLabel();
        this.loadLabelText(
                lengthLabel,
                ResourceBundle.getBundle("messages/EdBundle").getString("AttributePropertiesPanel.length"));
        mainPanel.add(lengthLabel, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        compositeKeyParentLabel = new JBLabel();
        this.loadLabelText(compositeKeyParentLabel,
                ResourceBundle.getBundle("messages/EdBundle")
                        .getString("EntityPropertiesPanel.compPkType"));
        mainPanel.add(compositeKeyParentLabel, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        compositeKeyParentCombo = new ComboBox<>();
        mainPanel.add(compositeKeyParentCombo, new GridConstraints(7, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        // The spinner is added late, but its GridConstraints put it in row 6, column 1, next to
        // lengthLabel. Add order does not set the position in the grid.
        mainPanel.add(attributeLengthField, new GridConstraints(6, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final Spacer spacer1 = new Spacer();
        // This spacer takes up the spare vertical space below the last row.
        mainPanel.add(spacer1, new GridConstraints(8, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        // The package selector goes in row 1, column 1, beside label2.
        mainPanel.add(targetPackageField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        // These links let a label's mnemonic move focus to its input. label2 and lengthLabel are
        // not linked.
        label1.setLabelFor(classNameField);
        label3.setLabelFor(entityTypeCombo);
        idTypeLabel.setLabelFor(idTypeCombo);
        parentClassLabel.setLabelFor(parentClassCombo);
        idAttributeLabel.setLabelFor(idAttributeNameField);
        compositeKeyParentLabel.setLabelFor(compositeKeyParentCombo);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }

    /**
     * Strips '&' mnemonic markers from text before setting it on the label. For example, "&Name"
     * shows "Name" with mnemonic 'N' at index 0, "A&&B" shows "A&B" with no mnemonic, and a
     * trailing '&' is dropped.
     */
    private void loadLabelText(JLabel label, String text) {
        StringBuffer result = new StringBuffer();
        boolean haveMnemonic = false;
        char mnemonic = '\0';
        int mnemonicIndex = -1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '&') {
                // Moves past the ampersand to the character it marks.
                i++;
                if (i == text.length()) {
                    break;
                }
                // Only the first marked character becomes the mnemonic. A doubled '&' appends one
                // literal ampersand and sets no mnemonic.
                if (!haveMnemonic && text.charAt(i) != '&') {
                    haveMnemonic = true;
                    mnemonic = text.charAt(i);
                    // The index is the position in the stripped text, which is what
                    // setDisplayedMnemonicIndex expects.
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

    //endregion
}
