/*
 * Edits an entity's indexes and unique constraints in one Vaadin panel. activate stores the
 * entity, builds the name prefix and loads both kinds of index into a single bean container shown
 * as an editable table. The add buttons append new Index beans with generated names, the delete
 * button goes through a RemoveConstraintListener, and an IndexAttributesBuilder list edits the
 * columns of an index. commit validates every row against that prefix, the name rules and names
 * used by other entities, and only then splits the rows back into the entity's two lists by their
 * unique flag and regenerates the source. activate must run before adding or committing, because
 * entity, nameTemplate and the container contents all come from it.
 */
package com.telsaria.studio.ui.ed.unique;

import com.google.common.base.CaseFormat;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.EntitySourceParser;
import com.telsaria.studio.backend.ed.ddl.DbManager;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Index;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.ListBuilder;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.ed.EntityDesignPanel;
import com.telsaria.studio.ui.entity.constraint.RemoveConstraintListener;
import com.vaadin.data.Container;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.FieldEvents;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;
import com.vaadin.ui.TableFieldFactory;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * One panel instance is reused across entities: each activate call replaces the edited entity and
 * reloads the table.
 */
public class EntityIndexesPanel extends StudioPanel implements EntityDesignPanel {

    protected App app;
    protected Entity entity;
    protected Messages msg;
    protected EntitySourceParser entitySourceParser;
    protected final Project project;

    private static final String WIDTH_COMPONENT = "480px";

    public Table indexesTable;
    private Button addIndexButton;
    private Button addUniqueIndexButton;
    public Button deleteButton;
    private Label warnLabel;
    /**
     * Holds indexes and unique constraints together. Rows are told apart only by Index.isUnique,
     * and on commit that flag decides which entity list a row goes into.
     */
    private BeanItemContainer<Index> beans;
    /**
     * Set in activate to "IDX_" plus the upper-cased project namespace. It is both the prefix
     * every index name must carry and the stem of generated names.
     */
    private String nameTemplate = "";
    public ListBuilder nameAttributes;

    public EntityIndexesPanel(Messages msg, App app, EntitySourceParser entitySourceParser, Project project) {
        this.msg = msg;
        this.app = app;
        this.entitySourceParser = entitySourceParser;
        this.project = project;

        // A height of -1px leaves the content height undefined, so the layout grows with its
        // children.
        VerticalLayout content = new VerticalLayout();
        content.setSpacing(true);
        content.setMargin(true);
        content.setHeight("-1px");
        setContent(content);
        setSizeFull();
        setStyleName("light-bg");

        // createIndexesLayout must run first because it creates beans, the table and the buttons
        // that activate later uses.
        addComponent(createIndexesLayout());

        createNameAttributes();
        addComponent(nameAttributes);

        warnLabel = new Label(msg.get("EntityIndexesPanel.notTable"));
        warnLabel.setContentMode(ContentMode.HTML);
        addComponent(warnLabel);
    }

    private void createNameAttributes() {
        // Replaces the selected index's attributes with the chosen columns in list order.
        nameAttributes = new IndexAttributesBuilder(this, msg.get("EntityIndexesPanel.availableAttrs"), msg.get("EntityIndexesPanel.uniqueAttributes"));
        nameAttributes.setSingleMode(true);
        nameAttributes.setWidthUndefined();
        nameAttributes.setHeight(400, Sizeable.Unit.PIXELS);
        nameAttributes.setImmediate(true);
    }


    @Override
    public void activate(Entity entity) {
        this.entity = entity;
        // Clearing first keeps rows of a previously activated entity out of the table.
        beans.removeAllItems();

        boolean noTable = StringUtils.isBlank(entity.getTable());
        Entity parent = entity.getParent();
        // Unique indexes are blocked when the parent uses extended soft delete with JOINED
        // inheritance. The button is then disabled and its description carries the reason.
        boolean noDeleteTs = parent != null && parent.isSoftDeleteEx()
                && EntityDesignHelper.getInheritanceType(parent) == Entity.InheritanceType.JOINED;
        // An entity without a table name has nothing to index, so every editing control is hidden
        // and only the warning is shown.
        if (noTable) {
            indexesTable.setVisible(false);
            addIndexButton.setVisible(false);
            addUniqueIndexButton.setVisible(false);
            deleteButton.setVisible(false);
            nameAttributes.setVisible(false);

            warnLabel.setVisible(true);
        } else {
            indexesTable.setVisible(true);
            addIndexButton.setVisible(true);
            addUniqueIndexButton.setVisible(true);
            addUniqueIndexButton.setEnabled(!noDeleteTs);
            addUniqueIndexButton.setDescription(noDeleteTs ? msg.get("EntityIndexesPanel.noDeleteTs") : null);
            deleteButton.setVisible(true);
            nameAttributes.setVisible(true);

            warnLabel.setVisible(false);

            Project project = app.getBean(Project.class);
            // For example, namespace "shop" gives the prefix "IDX_SHOP".
            nameTemplate = "IDX_" + project.getNamespace().toUpperCase();

            nameAttributes.setVisible(false);

            // Plain indexes are added first and unique constraints after them, so the table keeps
            // that order.
            for (Index idx : entity.getIndexes()) {
                beans.addBean(idx);
            }
            for (Index uc : entity.getUniqueConstraints()) {
                beans.addBean(uc);
            }
            // Only disables: with at least one row, the delete button keeps whatever enabled state
            // it had before.
            if (beans.size() == 0)
                deleteButton.setEnabled(false);
        }
    }

    /**
     * Offers the upper-cased column names of the entity's table attributes. When a discriminator
     * is required it also offers that column, defaulting to "DTYPE" if the name is blank. With a
     * non-null selection it preselects those columns, upper-cased to match the offered items; with
     * null, no value is set.
     */
    public void initNameAttributes(Set<String> selected) {
        nameAttributes.removeAllItems();
        EntityDesignHelper entityDesignHelper = app.getBean(EntityDesignHelper.class);
        for (EntityAttribute attribute : entityDesignHelper.getAttributesForTable(entity)) {
            nameAttributes.addItem(attribute.getColumn().toUpperCase());
        }

        if (EntityDesignHelper.mustHaveDiscriminator(entity, project)) {
            String discriminatorColumnName = entity.getDiscriminatorColumnName();
            if (StringUtils.isBlank(discriminatorColumnName)) {
                discriminatorColumnName = "DTYPE";
            }

            nameAttributes.addItem(discriminatorColumnName.toUpperCase());
        }

        if (selected != null) {
            List<String> value = new ArrayList<>();
            for (String column : selected) {
                value.add(column.toUpperCase());
            }
            nameAttributes.setValue(value);
        }
    }


    @Override
    public boolean commit(Entity entity) {
        if (!isIndexValid()) {
            return false;
        }

        entryEntity();
        entitySourceParser.attributesToSource(entity, true);

        return true;
    }

    /**
     * Rebuilds both entity lists from the container in table order. The Index objects edited in
     * the table are the ones placed into the entity.
     */
    private void entryEntity() {
        Collection<Index> indexes = beans.getItemIds();
        entity.getIndexes().clear();
        entity.getUniqueConstraints().clear();
        for (Index uc : indexes) {
            if (uc.isUnique()) {
                entity.getUniqueConstraints().add(uc);
            } else {
                entity.getIndexes().add(uc);
            }
        }
    }

    /**
     * Checks each row in turn and stops at the first failure, showing a notification for it. Every
     * accepted name is added to existingIndexes, so a later row repeating it fails the duplicate
     * check. For example, "IDX_SHOP_A" followed by "idx_shop_a" fails on the second row.
     */
    private boolean isIndexValid() {
        Collection<Index> indexes = beans.getItemIds();

        // check name prefix & attributes
        Set<String> existingIndexes = getExistingIndexes();
        Project project = app.getBean(Project.class);
        for (Index idx : indexes) {
            String indexName = idx.getName();

            int templateLength = nameTemplate.length();
            // The prefix check ignores case, and the length test runs first so substring cannot
            // throw. With prefix "IDX_SHOP", "idx_shop_order" passes and "IX_ORDER" fails.
            if ((indexName.length() < templateLength) || !indexName.substring(0, templateLength).equalsIgnoreCase(nameTemplate)) {
                app.showWrapNotification("Validation error", String.format(msg.get("EntityIndexesPanel.errorPrefix"), nameTemplate));
                return false;
            }

            // \W matches any character other than a letter, digit or underscore, so "IDX_SHOP-A"
            // or a name containing a space is rejected.
            Pattern p = Pattern.compile("\\W");
            if (p.matcher(indexName).find()) {
                app.showWrapNotification("Validation error", String.format(msg.get("EntityIndexesPanel.errorRegex"), indexName));
                return false;
            }

            if (idx.getAttributes().isEmpty()) {
                app.showWrapNotification("Validation error", String.format(msg.get("EntityIndexesPanel.errorAttributes"), indexName));
                return false;
            }

            // The helper returns true when the name is allowed, hence the negation.
            if (!isReservedDbmsKeywordValidator(indexName)) {
                app.showWrapNotification("Validation error", String.format(msg.get("EntityIndexesPanel.errorReservedDBMS"), indexName));
                return false;
            }

            for (String exist : existingIndexes) {
                if (exist.equalsIgnoreCase(indexName)) {
                    app.showWrapNotification("Validation error", String.format(msg.get("EntityIndexesPanel.existingIndex"), indexName));
                    return false;
                }
            }

            DbType dbType = project.getMainDbProperties().getType();
            // Only Oracle (30 characters) and PostgreSQL (63 characters) get a length limit. A
            // 40-character name fails on Oracle, passes on PostgreSQL, and is not length-checked
            // for any other database type.
            if (dbType == DbType.ORACLE || dbType == DbType.POSTGRES) {
                int identifierMaxLength = dbType == DbType.ORACLE ? 30 : 63;
                if (indexName.length() > identifierMaxLength) {
                    app.showWrapNotification("Validation error", msg.format("EntityIndexesPanel.errorOracleName", dbType.getCaption(), identifierMaxLength));
                    return false;
                }
            }

            existingIndexes.add(indexName);
        }

        return true;
    }

    /**
     * Collects index and unique-constraint names from every other project entity. The current
     * entity is skipped by FQN because its own indexes are the rows being validated. The set is
     * mutable, and isIndexValid adds to it.
     */
    private Set<String> getExistingIndexes() {
        Set<String> result = new HashSet<>();
        // peek adds the plain index names as a side effect, and forEach then adds the unique
        // constraint names.
        project.getEntities().stream()
                .filter(e -> !entity.getFqn().equals(e.getFqn()))
                .peek(e -> e.getIndexes().forEach(uc -> result.add(uc.getName())))
                .forEach(e -> e.getUniqueConstraints().forEach(uc -> result.add(uc.getName())));
        return result;
    }

    private boolean isReservedDbmsKeywordValidator(String indexName) {
        // A null name counts as not reserved.
        return indexName == null || !DbManager.isReservedKeyword(indexName, project);
    }


    @Override
    public void deactivate() {
    }

    /**
     * Focuses the table and selects its first row, if any.
     */
    @Override
    public void openingFocus() {
        if (indexesTable != null) {
            indexesTable.focus();
            if (!indexesTable.getItemIds().isEmpty()) {
                // Clearing the selection first makes selecting the first row a real value change,
                // even when that row was already selected.
                indexesTable.select(null);
                indexesTable.select(indexesTable.getItemIds().iterator().next());
            }
        }
    }

    private VerticalLayout createIndexesLayout() {
        VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);

        indexesTable = new Table();
        indexesTable.setStyleName("table-editable");
        indexesTable.setWidth(WIDTH_COMPONENT);
        indexesTable.setHeight("182px");
        indexesTable.setSortEnabled(false);
        indexesTable.setSelectable(true);
        indexesTable.setMultiSelect(false);
        indexesTable.setImmediate(true);
        // The table is editable, but the field factory makes only the name column editable. Its
        // null return leaves the unique column shown as plain text.
        indexesTable.setEditable(true);

        beans = new BeanItemContainer<>(Index.class);
        indexesTable.setContainerDataSource(beans);
        // Only the name and unique properties of the Index beans are shown as columns.
        indexesTable.setVisibleColumns("name", "unique");
        indexesTable.setColumnWidth("unique", 60);

        indexesTable.setTableFieldFactory(new IndexesTableFieldFactory());

        indexesTable.addValueChangeListener(new IndexSelectionListener(this));

        layout.addComponent(indexesTable);
        createButtonsPanels(layout);
        // Gives the table all spare height in this layout, with the buttons below it.
        layout.setExpandRatio(indexesTable, 1);
        return layout;
    }


    private void createButtonsPanels(AbstractOrderedLayout layout) {
        HorizontalLayout buttonsLayout = new HorizontalLayout();
        buttonsLayout.setWidthUndefined();
        buttonsLayout.setSpacing(true);
        addIndexButton = createAddIndexButton(msg.get("EntityIndexesPanel.addIndex"), false);
        addIndexButton.setWidth(100, Sizeable.Unit.PIXELS);
        buttonsLayout.addComponent(addIndexButton);

        addUniqueIndexButton = createAddIndexButton(msg.get("EntityIndexesPanel.addUnique"), true);
        addUniqueIndexButton.setWidth(170, Sizeable.Unit.PIXELS);
        buttonsLayout.addComponent(addUniqueIndexButton);

        deleteButton = createDeleteIndexButton(msg.get(Messages.Common.DELETE));
        deleteButton.setWidth(65, Sizeable.Unit.PIXELS);
        buttonsLayout.addComponent(deleteButton);
        layout.addComponent(buttonsLayout);
    }

    private Button createAddIndexButton(String caption, final boolean unique) {
        Button addButton = new StudioButton(caption);
        addButton.setWidthUndefined();
        // The intersection cast makes the lambda Serializable as well as a ClickListener, so it
        // can be serialized with the component.
        addButton.addClickListener((Button.ClickListener & Serializable) (event -> addIndex(unique)));
        return addButton;
    }

    private Button createDeleteIndexButton(String caption) {
        Button deleteButton = new StudioButton(caption);
        deleteButton.setWidthUndefined();
        deleteButton.addClickListener(new RemoveConstraintListener(this));
        return deleteButton;
    }

    /**
     * Removes the selected row, then hides the column list and disables delete until another row
     * is selected.
     */
    public void deleteIndex() {
        Index selected = (Index) indexesTable.getValue();
        beans.removeItem(selected);
        nameAttributes.setVisible(false);
        deleteButton.setEnabled(false);
    }

    /**
     * The new index starts with an empty insertion-ordered column set. Making it the table value
     * selects it straight away.
     */
    public void addIndex(boolean unique) {
        Index index = new Index(generateUniqueName(unique), new LinkedHashSet<>(), unique);
        beans.addBean(index);
        indexesTable.setValue(index);
    }

    /**
     * Builds the name from the prefix and the class name converted from UpperCamel to
     * UPPER_UNDERSCORE. With prefix "IDX_SHOP" and class "OrderLine", this gives
     * "IDX_SHOP_ORDER_LINE", or "IDX_SHOP_ORDER_LINE_UNQ" for a unique index. If that name is
     * taken, "_1", then "_2" and so on are appended until a free name is found.
     */
    private String generateUniqueName(boolean uniqueIndex) {
        String suffix = CaseFormat.UPPER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, entity.getClassName());
        if (uniqueIndex) {
            suffix += "_UNQ";
        }

        String name = nameTemplate + "_" + suffix;

        int idx = 1;
        while (nameIsUsed(name)) {
            name = nameTemplate + "_" + suffix + "_" + (idx++);
        }
        return name;
    }

    /**
     * Compares names exactly, case included, and only against rows in this panel. Clashes with
     * other entities are caught later by isIndexValid.
     */
    private boolean nameIsUsed(String name) {
        for (Index index : beans.getItemIds()) {
            if (name.equals(index.getName())) {
                return true;
            }
        }

        return false;
    }

    private class IndexesTableFieldFactory implements TableFieldFactory {

        @Override
        public Field createField(Container container, final Object itemId, Object propertyId, Component uiContext) {
            if (!"name".equals(propertyId)) {
                return null;
            }

            TextField tx = new TextField();
            tx.setImmediate(true);
            tx.addFocusListener(new FieldEvents.FocusListener() {
                @Override
                public void focus(FieldEvents.FocusEvent event) {
                    Object selected = indexesTable.getValue();
                    if (selected == null || !selected.equals(itemId)) {
                        indexesTable.setValue(itemId);
                    }
                }
            });
            Property nameProperty = container.getItem(itemId).getItemProperty("name");
            // The field starts with the item's current name, or null if the item has no name
            // property.
            tx.setValue(nameProperty != null ? (String) nameProperty.getValue() : null);
            tx.setWidth(100, Sizeable.Unit.PERCENTAGE);
            return tx;
        }
    }
}
