/*
 * Editor tab for an entity's unique constraints. A single-select, editable table is backed by a
 * bean container of UniqueConstraint objects, with add and remove buttons and a two-list attribute
 * selector beneath it. load fills the container from the entity, or hides the editor and shows an
 * explanatory label when the entity has no table or its parent is soft-deleted in SOFT mode. save
 * first runs validateConstraints over the container. It copies the container back into the entity
 * only while the table is visible, and then persists. The name prefix computed in load drives both
 * generated names and the prefix check during validation.
 */
package com.telsaria.studio.ui.entity.constraint;

import com.google.common.base.CaseFormat;
import com.telsaria.studio.backend.entity.EntityPersister;
import com.telsaria.studio.backend.entity.MetadataService;
import com.telsaria.studio.backend.entity.validation.ConstraintNameValidator;
import com.telsaria.studio.common.CaptionKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.ColumnMapping;
import com.telsaria.studio.common.model.ConnectionContext;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.DeleteMode;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.UniqueConstraint;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.TwoListSelector;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.entity.EntityEditor;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class UniqueConstraintPanel extends StudioPanel implements EntityEditor {

    protected App app;
    protected Entity entity;
    protected Messages messages;
    protected EntityPersister entityPersister;
    /**
     * Model of all entities in the connection; validation reads it for names used by other
     * entities and for reserved-word checks.
     */
    protected final ConnectionContext dataModel;

    private static final String TABLE_WIDTH = "400px";

    Table constraintTable;
    private Button addButton;

    Button removeButton;

    private Label notTableLabel;
    private BeanItemContainer<UniqueConstraint> constraintContainer;
    /**
     * Stays empty until load reaches the table branch; with an empty prefix the prefix check in
     * validation accepts any name.
     */
    private String namePrefix = "";

    TwoListSelector attributeEditor;

    public UniqueConstraintPanel(Messages messages, App app, EntityPersister entityPersister,
                                 ConnectionContext dataModel) {
        this.messages = messages;
        this.app = app;
        this.entityPersister = entityPersister;
        this.dataModel = dataModel;
        VerticalLayout wrapper = new VerticalLayout();
        wrapper.setSpacing(true);
        wrapper.setMargin(true);
        wrapper.setHeight("-1px");

        setContent(wrapper);
        setSizeFull();
        setStyleName("light-bg");

        // The table, buttons and attribute selector must be created here because load uses
        // constraintTable, constraintContainer, the buttons and attributeEditor without null
        // checks.
        addComponent(createConstraintLayout());
        createAttributeEditor();
        addComponent(attributeEditor);

        // The label starts with the no-table text; load later replaces it with whichever message
        // applies.
        notTableLabel = new Label(messages.getMessage("EntityUniqueConstraintPanel.notTable"));
        notTableLabel.setContentMode(ContentMode.HTML);
        addComponent(notTableLabel);
    }

    private void createAttributeEditor() {
        attributeEditor = new AttributeEditor(this,
                messages.getMessage("EntityUniqueConstraintPanel.availableAttrs"),
                messages.getMessage("EntityUniqueConstraintPanel.uniqueAttributes"));
        // Reordering is allowed because the selected attributes keep their order in the
        // constraint's attribute set.
        attributeEditor.setAllowReorder(true);
        attributeEditor.setWidthUndefined();
        attributeEditor.setHeight(400, Sizeable.Unit.PIXELS);
        attributeEditor.setImmediate(true);
    }

    @Override
    public void load(Entity entity) {
        this.entity = entity;
        // The container is emptied before the branch, so on a hidden table it stays empty; save
        // relies on visibility to avoid writing that empty list back.
        constraintContainer.removeAllItems();
        boolean notTable = StringUtils.isBlank(entity.getTable());
        Entity parent = entity.getParent();
        // True when the parent is soft-delete enabled and its delete mode is SOFT; in that case a
        // different message is shown instead of the constraint editor.
        boolean isNotDirectInheritance = parent != null && parent.isSoftDeleteEx()
                && MetadataService.getDeleteMode(parent) == DeleteMode.SOFT;
        if (notTable || isNotDirectInheritance) {
            constraintTable.setVisible(false);
            addButton.setVisible(false);
            removeButton.setVisible(false);
            attributeEditor.setVisible(false);
            notTableLabel.setVisible(true);
            notTableLabel.setValue(notTable ? messages.getMessage("EntityUniqueConstraintPanel.notTable") :
                    messages.getMessage("EntityUniqueConstraintPanel.noDeleteTs"));
        } else {
            constraintTable.setVisible(true);
            addButton.setVisible(true);
            removeButton.setVisible(true);
            attributeEditor.setVisible(true);
            notTableLabel.setVisible(false);
            ConnectionContext connectionContext = app.getService(ConnectionContext.class);
            // For example, namespace "shop" gives the prefix "IDX_SHOP"; generated names then
            // start with "IDX_SHOP_".
            namePrefix = "IDX_" + connectionContext.getNamespace().toUpperCase();

            // The selector is hidden again right after being shown, so it appears only once a
            // constraint is selected.
            attributeEditor.setVisible(false);
            for (UniqueConstraint constraint : entity.getUniqueConstraints()) {
                constraintContainer.addBean(constraint);
            }

            // With no constraints nothing can be selected, so remove is disabled.
            if (constraintContainer.size() == 0) {
                removeButton.setEnabled(false);
            }
        }
    }

    /**
     * Rebuilds the selector: every mapped column of the current entity becomes an available
     * option, upper-cased. When attributes is non-null, those names (also upper-cased, e.g. "code"
     * becomes "CODE") become the selection; when it is null, nothing is selected after the clear.
     */
    void fillAttributeOptions(Set<String> attributes) {
        attributeEditor.clear();

        MetadataService metadataService = app.getService(MetadataService.class);
        List<ColumnMapping> mappings = metadataService.getColumnMappings(entity);

        for (ColumnMapping mapping : mappings) {
            attributeEditor.addAvailable(mapping.getColumn().toUpperCase());
        }
        if (attributes != null) {
            List<String> selected = new ArrayList<>();
            for (String attribute : attributes) {
                selected.add(attribute.toUpperCase());
            }
            attributeEditor.setSelected(selected);
        }
    }

    @Override
    public boolean save(Entity entity) {
        // Nothing is written or persisted when any constraint fails validation; the error message
        // has already been shown.
        if (validateConstraints()) {
            // When the table is hidden the container is empty, so skipping applyConstraints keeps
            // the entity's existing constraints instead of clearing them.
            if (constraintTable.isVisible()) {
                applyConstraints();
            }
            entityPersister.persist(entity, true);
            return true;
        }
        return false;
    }

    /**
     * Replaces the entity's constraint list with the container's beans in table order. This writes
     * to the entity passed to load, not to the one passed to save.
     */
    private void applyConstraints() {
        Collection constraints = constraintContainer.getItemIds();
        entity.getUniqueConstraints().clear();
        for (Object constraint : constraints) {
            entity.getUniqueConstraints().add((UniqueConstraint) constraint);
        }
    }

    /**
     * Checks each constraint in table order and stops at the first failure with one error message.
     * The checks run as prefix, word characters, attributes, reserved word, duplicate name and
     * then length. Names accepted so far are added to the duplicate set, so two constraints in
     * this table with the same name, ignoring case, also fail.
     */
    private boolean validateConstraints() {
        Collection constraints = constraintContainer.getItemIds();
        Set<String> existingConstraintNames = collectExistingNames();
        ConnectionContext connectionContext = app.getService(ConnectionContext.class);

        for (Object constraint : constraints) {
            UniqueConstraint uniqueConstraint = (UniqueConstraint) constraint;
            String name = uniqueConstraint.getName();
            int prefixLength = namePrefix.length();
            // The prefix is compared ignoring case: with prefix "IDX_SHOP", "idx_shop_a_unq"
            // passes, while "IDX_SH" fails because it is shorter than the 8-character prefix.
            if (name.length() < prefixLength ||
                    !name.substring(0, prefixLength).equalsIgnoreCase(namePrefix)) {
                app.showErrorMessage("Validation error", String.format(messages.getMessage("EntityUniqueConstraintPanel.errorPrefix"), namePrefix));
                return false;
            }

            // \W matches any character that is not a letter, digit or underscore, so
            // "IDX_SHOP_A-B" goes to the regex error branch.
            if (!Pattern.compile("\\W").matcher(name).find()) {
                if (uniqueConstraint.getAttributes().isEmpty()) {
                    app.showErrorMessage("Validation error", String.format(messages.getMessage(
                            "EntityUniqueConstraintPanel.errorAttributes"), name));
                    return false;
                }
                if (!isNotReservedWord(name)) {
                    app.showErrorMessage("Validation error", String.format(messages.getMessage(
                            "EntityUniqueConstraintPanel.errorReservedDBMS"), name));
                    return false;
                }
                for (String existingName : existingConstraintNames) {
                    if (existingName.equalsIgnoreCase(name)) {
                        app.showErrorMessage("Validation error", String.format(messages.getMessage(
                                "EntityUniqueConstraintPanel.existingConstraint"), name));
                        return false;
                    }
                }
                DbType dbType = connectionContext.getMainDbProperties().getType();
                // Only Oracle and PostgreSQL get a length limit, 30 and 63 characters
                // respectively. For example, a 31-character name fails on Oracle but passes on
                // PostgreSQL. Other database types skip this check.
                if (dbType == DbType.ORACLE || dbType == DbType.POSTGRES) {
                    int maxNameLength = dbType == DbType.ORACLE ? 30 : 63;
                    if (name.length() > maxNameLength) {
                        app.showErrorMessage("Validation error", messages.formatMessage(
                                "EntityUniqueConstraintPanel.errorOracleName", dbType.getCaption(), maxNameLength));
                        return false;
                    }
                }
                existingConstraintNames.add(name);
            } else {
                app.showErrorMessage("Validation error", String.format(messages.getMessage(
                        "EntityUniqueConstraintPanel.errorRegex"), name));
                return false;
            }
        }

        return true;
    }

    /**
     * Collects the constraint names of every entity in the model except the one whose fqn matches
     * the current entity. Without that exclusion, the entity's own saved constraints would count
     * as duplicates of themselves.
     */
    private Set<String> collectExistingNames() {
        HashSet<String> existingNames = new HashSet<>();
        dataModel.getEntities().stream().filter(e -> !entity.getFqn().equals(e.getFqn()))
                .forEach(e -> e.getUniqueConstraints().forEach(c -> existingNames.add(c.getName())));
        return existingNames;
    }

    private boolean isNotReservedWord(String name) {
        // A null name is treated as not reserved.
        return name == null || !ConstraintNameValidator.isReservedWord(name, dataModel);
    }

    @Override
    public void onDeselect() {
    }

    @Override
    public void focusEditor() {
        if (constraintTable != null) {
            constraintTable.focus();
            if (!constraintTable.getItemIds().isEmpty()) {
                // Clearing the selection first guarantees a value-change event when the first row
                // is reselected, even if it was already selected, so the selection listener
                // refreshes.
                constraintTable.select(null);
                constraintTable.select(constraintTable.getItemIds().iterator().next());
            }
        }
    }

    private VerticalLayout createConstraintLayout() {
        VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);

        constraintTable = new Table();
        constraintTable.setStyleName("table-editable");
        constraintTable.setWidth(TABLE_WIDTH);
        constraintTable.setHeight("175px");
        constraintTable.setSortEnabled(false);
        constraintTable.setSelectable(true);
        constraintTable.setMultiSelect(false);
        constraintTable.setImmediate(true);
        // Editable mode lets ConstraintFieldFactory supply a text field for each row's name, which
        // is the only visible column.
        constraintTable.setEditable(true);

        constraintContainer = new BeanItemContainer<>(UniqueConstraint.class);
        constraintTable.setContainerDataSource(constraintContainer);
        constraintTable.setVisibleColumns("name");
        constraintTable.setTableFieldFactory(new ConstraintFieldFactory(this));
        constraintTable.addValueChangeListener(new ConstraintSelectionListener(this));

        layout.addComponent(constraintTable);
        addButtons(layout);
        // The table takes the layout's spare space, and the button row keeps its own size.
        layout.setExpandRatio(constraintTable, 1);

        return layout;
    }

    private void addButtons(AbstractOrderedLayout layout) {
        HorizontalLayout buttons = new HorizontalLayout();
        buttons.setWidthUndefined();
        buttons.setSpacing(true);

        addButton = createAddButton(messages.getMessage(CaptionKeys.ADD));
        // This fixed 65px width replaces the undefined width set inside createAddButton; the same
        // applies to the remove button.
        addButton.setWidth(65, Sizeable.Unit.PIXELS);
        buttons.addComponent(addButton);

        removeButton = createRemoveButton(messages.getMessage(CaptionKeys.REMOVE));
        removeButton.setWidth(65, Sizeable.Unit.PIXELS);
        buttons.addComponent(removeButton);

        layout.addComponent(buttons);
    }

    private Button createAddButton(String caption) {
        Button addButton = new StudioButton(caption);
        addButton.setWidthUndefined();
        addButton.addClickListener(new AddConstraintListener(this));

        return addButton;
    }

    private Button createRemoveButton(String caption) {
        Button removeButton = new StudioButton(caption);
        removeButton.setWidthUndefined();
        removeButton.addClickListener(new RemoveConstraintListener(this));

        return removeButton;
    }

    /**
     * Removes the selected constraint. No row stays selected afterwards, so the selector is hidden
     * and remove is disabled.
     */
    final void removeConstraint() {
        UniqueConstraint constraint = (UniqueConstraint) constraintTable.getValue();
        constraintContainer.removeItem(constraint);
        attributeEditor.setVisible(false);
        removeButton.setEnabled(false);
    }

    final void addConstraint() {
        // A LinkedHashSet keeps the attributes in insertion order. The new row is selected right
        // away, which fires the table's value-change listener.
        UniqueConstraint constraint = new UniqueConstraint(generateConstraintName(), new LinkedHashSet<>());
        constraintContainer.addBean(constraint);
        constraintTable.setValue(constraint);
    }

    /**
     * Converts the class name from UpperCamel to UPPER_UNDERSCORE and adds "_UNQ". For example,
     * "OrderLine" with prefix "IDX_SHOP" gives "IDX_SHOP_ORDER_LINE_UNQ". While that name is
     * taken, it tries "_1", "_2" and so on. Only names in this table are checked, so a clash with
     * another entity can still be reported by validation.
     */
    private String generateConstraintName() {
        String constraintName = CaseFormat.UPPER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, entity.getClassName()) + "_UNQ";
        String name = namePrefix + "_" + constraintName;
        int i = 1;
        while (nameExists(name)) {
            name = namePrefix + "_" + constraintName + "_" + i;
            i++;
        }
        return name;
    }

    /**
     * Exact, case-sensitive comparison against every bean in the container.
     */
    private boolean nameExists(String name) {
        List<UniqueConstraint> existingConstraints = (List<UniqueConstraint>) constraintContainer.getItemIds();
        for (UniqueConstraint existingConstraint : existingConstraints) {
            if (name.equals(existingConstraint.getName())) {
                return true;
            }
        }
        return false;
    }
}
