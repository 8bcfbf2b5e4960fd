/*
 * Vaadin panel for editing an entity's unique constraints, with an editable table of constraint
 * names, Add and Remove buttons, and a two-list attribute selector for the selected constraint's
 * columns. setEntity loads the entity's constraints into a bean container shared by the table, the
 * package listeners and validation, and edits change those container beans in place. save
 * validates every container constraint, copies them into the entity and then persists. setEntity
 * must run before populateAttributes, addConstraint or save, since they read entity or
 * indexPrefix.
 */
package com.telsaria.studio.ui.editor.unique;

import com.google.common.base.CaseFormat;
import com.telsaria.studio.backend.entity.DbMetadataService;
import com.telsaria.studio.backend.entity.EntityPersister;
import com.telsaria.studio.backend.entity.db.DbChecker;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.EntityModel;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.SoftDeleteMode;
import com.telsaria.studio.common.model.UniqueConstraint;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.ListBuilder;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.datamodel.EntityEditor;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.server.Sizeable.Unit;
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

public class EntityUniqueConstraintPanel extends StudioPanel implements EntityEditor {

    protected App app;

    protected EntityModel entity;

    protected Messages messages;

    protected EntityPersister persister;

    protected final Project project;

    private static final String TABLE_WIDTH = "400px";

    /**
     * Package-visible so the selection and attribute listeners can read the selected constraint.
     */
    Table table;
    private Button removeButton;
    /**
     * Package-visible because the selection listener enables and disables it.
     */
    Button addButton;

    private Label notTableLabel;

    private BeanItemContainer<UniqueConstraint> container;

    /**
     * Empty until setEntity runs for a table-backed entity, and with an empty prefix validate's
     * prefix check passes for every name.
     */
    private String indexPrefix = "";

    ListBuilder attributeSelector;

    public EntityUniqueConstraintPanel(Messages messages, App app, EntityPersister persister, Project project) {
        this.messages = messages;
        this.app = app;
        this.persister = persister;
        this.project = project;

        VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);
        layout.setMargin(true);
        // In Vaadin, -1px means an undefined height, so the layout grows with its content.
        layout.setHeight("-1px");
        setContent(layout);
        setSizeFull();
        setStyleName("light-bg");

        addComponent(createTable());

        createAttributeSelector();
        addComponent(attributeSelector);

        notTableLabel = new Label(messages.getMessage("EntityUniqueConstraintPanel.notTable"));
        notTableLabel.setContentMode(ContentMode.HTML);
        addComponent(notTableLabel);
    }

    private void createAttributeSelector() {
        attributeSelector = new AttributesSelector(this,
                messages.getMessage("EntityUniqueConstraintPanel.availableAttrs"),
                messages.getMessage("EntityUniqueConstraintPanel.uniqueAttributes"));
        attributeSelector.setExclusive(true);
        attributeSelector.setWidthUndefined();
        attributeSelector.setHeight(400, Unit.PIXELS);
        attributeSelector.setImmediate(true);
    }

    @Override
    public void setEntity(EntityModel entity) {
        this.entity = entity;
        // Clearing first keeps constraints of a previously shown entity out of the table.
        container.removeAllItems();
        boolean isTable = !StringUtils.isBlank(entity.getTable());
        EntityModel parent = entity.getParent();
        // Editing is blocked when the parent uses soft delete in NO_DELETE_TS mode, as well as
        // when the entity has no table.
        boolean noDeletedTs = parent != null
                && parent.isSoftDeleteEx()
                && DbMetadataService.getSoftDeleteMode(parent) == SoftDeleteMode.NO_DELETE_TS;
        if (!isTable || noDeletedTs) {
            table.setVisible(false);
            removeButton.setVisible(false);
            addButton.setVisible(false);
            attributeSelector.setVisible(false);
            notTableLabel.setVisible(true);
            // A table-backed entity can only reach this branch through noDeletedTs, so the label
            // shows that reason instead of the no-table one.
            notTableLabel.setValue(isTable ? messages.getMessage("EntityUniqueConstraintPanel.noDeleteTs") :
                    messages.getMessage("EntityUniqueConstraintPanel.notTable"));
        } else {
            table.setVisible(true);
            removeButton.setVisible(true);
            addButton.setVisible(true);
            attributeSelector.setVisible(true);
            notTableLabel.setVisible(false);
            Project project = app.getBean(Project.class);
            // For example, namespace "demo" gives the prefix "IDX_DEMO", which new names and
            // validation both use.
            indexPrefix = "IDX_" + project.getNamespace().toUpperCase();
            // The selector is hidden again until a row is selected, and the selection listener
            // then shows it.
            attributeSelector.setVisible(false);
            for (UniqueConstraint constraint : entity.getUniqueConstraints()) {
                container.addBean(constraint);
            }
            // With no constraints the Add button is enabled here; otherwise the selection listener
            // enables it when a row is selected.
            if (container.size() == 0) {
                addButton.setEnabled(true);
            }
        }
    }

    /**
     * The available side lists the entity's database columns, upper-cased. Chosen names are
     * upper-cased too so they match the available items, for example "name" becomes "NAME". A null
     * set leaves the chosen side empty.
     */
    void populateAttributes(Set<String> selected) {
        attributeSelector.clearItems();
        DbMetadataService dbMetadataService = app.getBean(DbMetadataService.class);
        List<Attribute> dbAttributes = dbMetadataService.getColumnAttributes(entity);
        for (Attribute attribute : dbAttributes) {
            attributeSelector.addAvailableItem(attribute.getColumn().toUpperCase());
        }
        if (selected != null) {
            ArrayList<String> list = new ArrayList<>();
            for (String item : selected) {
                list.add(item.toUpperCase());
            }
            attributeSelector.setItems(list);
        }
    }

    @Override
    public boolean save(EntityModel selectedEntity) {
        // Validation stops at the first failing constraint after showing a notification, and
        // nothing is copied or persisted.
        if (!validate()) {
            return false;
        }
        syncConstraints();
        persister.persist(selectedEntity, true);
        return true;
    }

    private void syncConstraints() {
        // The container holds the same UniqueConstraint objects the table edited, so the entity
        // receives the edited names and attribute sets in container order.
        Collection<UniqueConstraint> uniqueConstraints = container.getItemIds();
        entity.getUniqueConstraints().clear();
        for (UniqueConstraint constraint : uniqueConstraints) {
            entity.getUniqueConstraints().add(constraint);
        }
    }

    /**
     * Checks each constraint in container order and returns false at the first failure. The name
     * must start with indexPrefix, contain only word characters and not be a reserved word. It
     * needs at least one attribute and must not clash with another constraint name. On Oracle or
     * Postgres it must also fit the identifier length limit.
     */
    private boolean validate() {
        Collection<UniqueConstraint> uniqueConstraints = container.getItemIds();
        Set<String> uniqueIndexes = collectExistingNames();
        Project project = app.getBean(Project.class);
        for (UniqueConstraint constraint : uniqueConstraints) {
            String name = constraint.getName();
            int prefixLength = indexPrefix.length();
            // The length test runs first so substring cannot go past the end. With the prefix
            // "IDX_DEMO" (8 chars), "idx_demo_user_unq" passes because the comparison ignores
            // case.
            if (name.length() < prefixLength || !name.substring(0, prefixLength).equalsIgnoreCase(indexPrefix)) {
                app.showTrayNotificationWithDescription("Validation error", String.format(messages.getMessage("EntityUniqueConstraintPanel.errorPrefix"), indexPrefix));
                return false;
            }
            // \W matches any character other than a letter, digit or underscore, so a hyphen or
            // space fails.
            if (Pattern.compile("\\W").matcher(name).find()) {
                app.showTrayNotificationWithDescription("Validation error", String.format(messages.getMessage("EntityUniqueConstraintPanel.errorRegex"), name));
                return false;
            }
            if (constraint.getAttributes().isEmpty()) {
                app.showTrayNotificationWithDescription("Validation error", String.format(messages.getMessage("EntityUniqueConstraintPanel.errorAttributes"), name));
                return false;
            }
            if (!isNotReservedName(name)) {
                app.showTrayNotificationWithDescription("Validation error", String.format(messages.getMessage("EntityUniqueConstraintPanel.errorReservedDBMS"), name));
                return false;
            }
            // Comparison ignores case, so "IDX_A" clashes with "idx_a".
            for (String index : uniqueIndexes) {
                if (index.equalsIgnoreCase(name)) {
                    app.showTrayNotificationWithDescription("Validation error",
                            String.format(messages.getMessage("EntityUniqueConstraintPanel.existingConstraint"), name));
                    return false;
                }
            }
            DbType dbType = project.getMainDbProperties().getType();
            if (dbType == DbType.ORACLE || dbType == DbType.POSTGRES) {
                // For example, a 31-character name is rejected on Oracle but accepted on Postgres.
                final int maxIdentifierLength = (dbType == DbType.ORACLE) ? 30 : 63;
                if (name.length() > maxIdentifierLength) {
                    app.showTrayNotificationWithDescription("Validation error",
                            messages.format("EntityUniqueConstraintPanel.errorOracleName", dbType.getCaption(), maxIdentifierLength));
                    return false;
                }
            }

            // Adding the name after its checks makes a repeated name within this entity fail on
            // its second occurrence.
            uniqueIndexes.add(name);
        }
        return true;
    }

    /**
     * Collect names of unique constraints of all other entities to catch duplicates
     */
    private Set<String> collectExistingNames() {
        //Indexes of other entities to ensure index names uniqueness
        Set<String> uniqueIndexes = new HashSet<>();
        // The current entity is skipped by FQN so its stored constraints are not reported as
        // duplicates of the ones being edited.
        project.getEntities()
                .stream()
                .filter(e -> !entity.getFqn().equals(e.getFqn()))
                .forEach(e -> e.getUniqueConstraints().forEach(c -> uniqueIndexes.add(c.getName())));
        return uniqueIndexes;
    }

    /**
     * A null name counts as not reserved.
     */
    private boolean isNotReservedName(String name) {
        if (name == null)
            return true;

        return !DbChecker.isReservedWord(name, project);
    }

    @Override
    public void reset() {

    }

    /**
     * Clearing the selection before reselecting the first row makes the table report a value
     * change even if that row was already selected, so the selection listener refreshes the
     * attribute selector.
     */
    @Override
    public void focusEditor() {
        if (table != null) {
            table.focus();
            if (!table.getItemIds().isEmpty()) {
                table.select(null);
                table.select(table.getItemIds().iterator().next());
            }
        }
    }

    private VerticalLayout createTable() {
        VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);

        table = new Table();
        table.setStyleName("table-editable");
        table.setWidth(TABLE_WIDTH);
        table.setHeight("175px");
        table.setSortEnabled(false);
        table.setSelectable(true);
        table.setMultiSelect(false);
        // Immediate mode sends selection changes to the server at once, which lets the selection
        // listener update the selector and Add button as the user clicks.
        table.setImmediate(true);
        table.setEditable(true);
        container = new BeanItemContainer<>(UniqueConstraint.class);
        table.setContainerDataSource(container);
        // Only the name column is shown, while attributes are edited through the separate
        // selector.
        table.setVisibleColumns("name");

        table.setTableFieldFactory(new ConstraintFieldFactory(this));
        table.addValueChangeListener(new ConstraintSelectionListener(this));

        layout.addComponent(table);

        addButtons(layout);

        layout.setExpandRatio(table, 1.0f);
        return layout;
    }

    private void addButtons(AbstractOrderedLayout layout) {
        HorizontalLayout buttonLayout = new HorizontalLayout();
        buttonLayout.setWidthUndefined();
        buttonLayout.setSpacing(true);

        removeButton = createRemoveButton(messages.getMessage(MessageKeys.REMOVE));
        removeButton.setWidth(65, Unit.PIXELS);
        buttonLayout.addComponent(removeButton);

        addButton = createAddButton(messages.getMessage(MessageKeys.ADD));
        addButton.setWidth(65, Unit.PIXELS);
        buttonLayout.addComponent(addButton);

        layout.addComponent(buttonLayout);
    }

    private Button createRemoveButton(String caption) {
        Button button = new StudioButton(caption);
        button.setWidthUndefined();
        button.addClickListener(new RemoveClickListener(this));
        return button;
    }

    private Button createAddButton(String caption) {
        Button button = new StudioButton(caption);
        button.setWidthUndefined();
        button.addClickListener(new AddClickListener(this));
        return button;
    }

    /**
     * Add is re-enabled only when no constraints remain, and otherwise a later row selection
     * enables it.
     */
    final void removeConstraint() {
        UniqueConstraint selectedConstraint = (UniqueConstraint) table.getValue();
        container.removeItem(selectedConstraint);
        attributeSelector.setVisible(false);
        addButton.setEnabled(container.size() == 0);
    }

    final void addConstraint() {
        // The empty LinkedHashSet keeps attributes in the order they are added. Setting the table
        // value selects the new row, so the selection listener shows and fills the selector.
        UniqueConstraint constraint = new UniqueConstraint(newConstraintName(), new LinkedHashSet<String>());
        container.addBean(constraint);
        table.setValue(constraint);
    }

    /**
     * Converts <code>MyEntityClass</code> to <code>IDX_NAMESPACE_MY_ENTITY_CLASS_UNQ</code>
     * if no such name exists. Adds progressive numeration if needed.
     */
    private String newConstraintName() {
        // For example, with the prefix "IDX_DEMO", className "MyEntity" converts to "MY_ENTITY"
        // and gives "IDX_DEMO_MY_ENTITY_UNQ".
        String entityNameUnderScore = CaseFormat.UPPER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, entity.getClassName());
        String baseName = entityNameUnderScore + "_UNQ";
        String name = indexPrefix + "_" + baseName;
        int counter = 1;
        // If that name is taken, the loop tries "..._UNQ_1" and then "..._UNQ_2" until a free one
        // is found. Only this panel's constraints are checked, so validate can still reject a name
        // used by another entity.
        while (hasConstraintNamed(name)) {
            name = indexPrefix + "_" + baseName + "_" + counter++;
        }
        return name;
    }

    /**
     * Exact, case-sensitive match against the container's constraints only.
     */
    private boolean hasConstraintNamed(String name) {
        for (UniqueConstraint existing : container.getItemIds()) {
            if (name.equals(existing.getName())) {
                return true;
            }
        }
        return false;
    }

}
