/*
 * Edits one entity's database indexes and unique constraints in a single editable table.
 * loadEntity must run first: it stores the entity, fills the shared container with both kinds of
 * definition and computes the name prefix that generation and validation use. The add buttons
 * append generated rows, and helper listeners react to row selection and name focus. isEntityValid
 * checks every row, splits the container back into the entity's two lists by the unique flag, and
 * passes the entity to the data source.
 */
package com.telsaria.studio.ui.ed.unique;

import com.google.common.base.CaseFormat;
import com.telsaria.studio.backend.ed.EntityAttributeUtils;
import com.telsaria.studio.backend.ed.EntityDataSource;
import com.telsaria.studio.backend.ed.ddl.ReservedWords;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.IndexDefinition;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.ListBuilder;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.explorer.EntityEditorComponent;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;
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

public class EntityIndexesPanel extends StudioPanel implements EntityEditorComponent {

    protected App app;
    protected Entity entity;
    protected Messages messages;
    protected EntityDataSource saver;
    protected final Project model;

    private static final String TABLE_WIDTH = "480px";

    Table table;

    private Button addButton;
    private Button addUniqueButton;
    /**
     * Package-private because IndexSelectionListener enables and disables it as rows are selected.
     */
    Button deleteButton;
    private Label notTableLabel;
    private BeanItemContainer<IndexDefinition> indexContainer;
    /**
     * Empty until loadEntity sees a table name. While it is empty, the prefix check in
     * validateIndexes accepts any name.
     */
    private String indexPrefix = "";
    ListBuilder attributesBuilder;

    public EntityIndexesPanel(Messages messages, App app, EntityDataSource saver, Project model) {
        this.messages = messages;
        this.app = app;
        this.saver = saver;
        this.model = model;

        VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);
        layout.setMargin(true);
        layout.setHeight("-1px");
        setContent(layout);

        setSizeFull();
        setStyleName("light-bg");

        addComponent(buildTableLayout());
        createAttributesBuilder();
        addComponent(attributesBuilder);

        notTableLabel = new Label(messages.getMessage("EntityIndexesPanel.notTable"));
        notTableLabel.setContentMode(ContentMode.HTML);
        addComponent(notTableLabel);
    }

    private void createAttributesBuilder() {
        attributesBuilder = new IndexAttributesBuilder(
                this,
                messages.getMessage("EntityIndexesPanel.availableAttrs"),
                messages.getMessage("EntityIndexesPanel.uniqueAttributes")
        );
        attributesBuilder.setOrderable(true);
        attributesBuilder.setWidthUndefined();
        attributesBuilder.setHeight(400, Unit.PIXELS);
        attributesBuilder.setImmediate(true);
    }

    @Override
    public void loadEntity(Entity entity) {
        this.entity = entity;

        indexContainer.removeAllItems();

        boolean blank = StringUtils.isBlank(entity.getTable());
        Entity parent = entity.getParent();
        // unique constraints are not offered when the parent is soft-deleted with JOINED inheritance
        boolean parentJoined = (parent != null && parent.isSoftDeleteEx() &&
                Entity.InheritanceType.JOINED.equals(EntityAttributeUtils.getInheritanceType(parent)));
        // Without a table name, only the explanatory label is shown and no index controls.
        if (blank) {
            table.setVisible(false);
            addButton.setVisible(false);
            addUniqueButton.setVisible(false);
            deleteButton.setVisible(false);
            attributesBuilder.setVisible(false);
            notTableLabel.setVisible(true);
        } else {
            table.setVisible(true);
            addButton.setVisible(true);
            addUniqueButton.setVisible(true);
            // Only the unique button is disabled, so plain indexes stay available. The description
            // tells the user why the button is greyed out.
            addUniqueButton.setEnabled(!parentJoined);
            addUniqueButton.setDescription(parentJoined ? messages.getMessage("EntityIndexesPanel.noDeleteTs") : null);
            deleteButton.setVisible(true);
            attributesBuilder.setVisible(true);
            notTableLabel.setVisible(false);

            Project project = app.getBean(Project.class);
            // Example: namespace "demo" gives IDX_DEMO, which generateIndexName and
            // validateIndexes both build on.
            indexPrefix = "IDX_" + project.getNamespace().toUpperCase();

            // Although it was shown a few lines above, the builder ends up hidden for every entity
            // that has a table.
            attributesBuilder.setVisible(false);

            // Plain indexes and unique constraints share one container. The unique flag on each
            // row is what copyIndexesToEntity later splits on.
            for (IndexDefinition u : entity.getIndexes()) {
                indexContainer.addBean(u);
            }
            for (IndexDefinition u : entity.getUniqueConstraints()) {
                indexContainer.addBean(u);
            }
            // Delete is disabled when nothing was loaded. With rows present, its enabled state is
            // left unchanged here.
            if (indexContainer.size() == 0) {
                deleteButton.setEnabled(false);
            }
        }
    }

    /**
     * Rebuilds the options from the entity's column attributes, upper-cased, plus the
     * discriminator column when there is one, named DTYPE if its name is blank. Selected names are
     * upper-cased to match the options, so {"name"} selects NAME. A null set leaves the selection
     * untouched.
     */
    void refreshAttributes(Set<String> selectedAttributes) {
        attributesBuilder.clearOptions();

        for (EntityAttribute attribute : app.getBean(EntityAttributeUtils.class).getColumnAttributes(entity)) {
            attributesBuilder.addOption(attribute.getColumn().toUpperCase());
        }
        if (EntityAttributeUtils.hasDiscriminator(entity, model)) {
            String discriminatorColumnName = entity.getDiscriminatorColumnName();
            if (StringUtils.isBlank(discriminatorColumnName))
                discriminatorColumnName = "DTYPE";
            attributesBuilder.addOption(discriminatorColumnName.toUpperCase());
        }
        if (selectedAttributes != null) {
            List list = new ArrayList();
            for (String attr : selectedAttributes) {
                list.add(attr.toUpperCase());
            }
            attributesBuilder.setSelectedValues(list);
        }
    }

    @Override
    public boolean isEntityValid(Entity entity) {
        // Stops at the first failing row. In that case the entity is neither changed nor saved.
        if (!validateIndexes()) {
            return false;
        }
        // copyIndexesToEntity writes into the entity stored by loadEntity, while update receives
        // the argument.
        copyIndexesToEntity();
        saver.update(entity, true);
        return true;
    }

    /**
     * Replaces both of the entity's lists with the container rows, routing each row by its unique
     * flag. Changing a row's flag therefore moves it from one list to the other.
     */
    private void copyIndexesToEntity() {
        @SuppressWarnings("unchecked")
        Collection<IndexDefinition> indexes = (Collection<IndexDefinition>) indexContainer.getItemIds();
        entity.getIndexes().clear();
        entity.getUniqueConstraints().clear();
        for (IndexDefinition idx : indexes) {
            if (idx.isUnique()) {
                entity.getUniqueConstraints().add(idx);
            } else {
                entity.getIndexes().add(idx);
            }
        }
    }

    /**
     * Checks rows in container order and shows a notification for the first rule broken. usedNames
     * starts with other entities' names and grows with each accepted row. Comparison ignores case,
     * so rows IDX_DEMO_A and idx_demo_a fail on the second.
     */
    private boolean validateIndexes() {
        @SuppressWarnings("unchecked")
        Collection<IndexDefinition> indexes = (Collection<IndexDefinition>) indexContainer.getItemIds();
        Set<String> usedNames = collectExistingIndexNames();
        Project project = app.getBean(Project.class);

        for (IndexDefinition idx : indexes) {
            String idxName = idx.getName();

            int length = indexPrefix.length();
            // Case-insensitive prefix test with prefix IDX_DEMO: idx_demo_order passes. IDX_DEM is
            // shorter than the prefix, so it fails here before substring could throw.
            if ((idxName.length() < length) || !idxName.substring(0, length).equalsIgnoreCase(indexPrefix)) {
                app.showErrorNotification("Validation error", String.format(messages.getMessage("EntityIndexesPanel.errorPrefix"), indexPrefix));
                return false;
            }

            // \W matches anything other than a letter, digit or underscore, so IDX_DEMO-ORDER is
            // rejected.
            if (Pattern.compile("\\W").matcher(idxName).find()) {
                app.showErrorNotification("Validation error", String.format(messages.getMessage("EntityIndexesPanel.errorRegex"), idxName));
                return false;
            }

            if (idx.getAttributes().isEmpty()) {
                app.showErrorNotification("Validation error", String.format(messages.getMessage("EntityIndexesPanel.errorAttributes"), idxName));
                return false;
            }

            if (!isNotReservedName(idxName)) {
                app.showErrorNotification("Validation error", String.format(messages.getMessage("EntityIndexesPanel.errorReservedDBMS"), idxName));
                return false;
            }

            for (String name : usedNames) {
                if (name.equalsIgnoreCase(idxName)) {
                    app.showErrorNotification("Validation error", String.format(messages.getMessage("EntityIndexesPanel.existingIndex"), idxName));
                    return false;
                }
            }

            // Only Oracle and PostgreSQL get a length limit, 30 and 63 characters. A 31-character
            // name fails on Oracle but passes on PostgreSQL; other database types skip this check.
            DbType dbType = project.getMainDbProperties().getType();
            if (dbType == DbType.ORACLE || dbType == DbType.POSTGRES) {
                int fcnNameLen = 63; // POSTGRESQL
                if (dbType == DbType.ORACLE) {
                    fcnNameLen = 30; // ORACLE
                }
                if (idxName.length() > fcnNameLen) {
                    app.showErrorNotification("Validation error", messages.formatMessage("EntityIndexesPanel.errorOracleName",
                            dbType.getCaption(), fcnNameLen));
                    return false;
                }
            }

            usedNames.add(idxName);
        }

        return true;
    }

    /**
     * Gathers index and unique-constraint names from every model entity whose FQN differs from the
     * loaded one's. The entity's own saved names are left out so they don't clash with its edited
     * rows. The set is mutable because validateIndexes adds to it.
     */
    private Set<String> collectExistingIndexNames() {
        Set<String> usedNames = new HashSet<>();

        model.getEntities().stream()
                .filter(e -> !entity.getFqn().equals(e.getFqn()))
                .peek(e -> e.getIndexes().forEach(idx -> usedNames.add(idx.getName())))
                .forEach(e -> e.getUniqueConstraints().forEach(idx -> usedNames.add(idx.getName())));
        return usedNames;
    }

    /**
     * A null name counts as not reserved. Any other name is checked by ReservedWords against the
     * project model.
     */
    private boolean isNotReservedName(String name) {
        if (name == null)
            return true;
        else
            return !ReservedWords.isReserved(name, model);
    }

    @Override
    public void refresh() {
    }

    @Override
    public void save() {
        // Clearing the selection first makes selecting the first row a real change. The selection
        // listener then runs even when that row was already selected.
        if (table != null) {
            table.focus();
            if (!table.getItemIds().isEmpty()) {
                table.select(null);
                table.select(table.getItemIds().iterator().next());
            }
        }
    }

    /**
     * Builds a single-select, editable table over a bean container, showing only name and unique.
     * The field factory supplies name editors, the selection listener drives the attribute list
     * and Delete, and the button row follows.
     */
    private VerticalLayout buildTableLayout() {
        VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);

        table = new Table();
        table.setStyleName("table-editable");
        table.setWidth(TABLE_WIDTH);
        table.setHeight("182px");
        table.setSortEnabled(false);
        table.setSelectable(true);
        table.setMultiSelect(false);
        table.setImmediate(true);
        table.setEditable(true);
        indexContainer = new BeanItemContainer<>(IndexDefinition.class);
        table.setContainerDataSource(indexContainer);
        table.setVisibleColumns("name", "unique");
        table.setColumnWidth("unique", 60);
        table.setTableFieldFactory(new IndexFieldFactory(this));
        table.addValueChangeListener(new IndexSelectionListener(this));
        layout.addComponent(table);
        buildButtons(layout);
        layout.setExpandRatio(table, 1);

        return layout;
    }

    private void buildButtons(AbstractOrderedLayout layout) {
        HorizontalLayout buttonsBox = new HorizontalLayout();
        buttonsBox.setWidthUndefined();
        buttonsBox.setSpacing(true);

        addButton = createAddIndexButton(messages.getMessage("EntityIndexesPanel.addIndex"), false);
        addButton.setWidth(100, Unit.PIXELS);
        buttonsBox.addComponent(addButton);

        addUniqueButton = createAddIndexButton(messages.getMessage("EntityIndexesPanel.addUnique"), true);
        addUniqueButton.setWidth(170, Unit.PIXELS);
        buttonsBox.addComponent(addUniqueButton);

        deleteButton = createDeleteIndexButton(messages.getCommonMessage(Messages.Common.DELETE));
        deleteButton.setWidth(65, Unit.PIXELS);
        buttonsBox.addComponent(deleteButton);

        layout.addComponent(buttonsBox);
    }

    private Button createAddIndexButton(String caption, boolean unique) {
        Button button = new StudioButton(caption);
        button.setWidthUndefined();
        // The intersection cast makes the lambda serializable, since Vaadin keeps listeners in the
        // serializable session.
        button.addClickListener((Button.ClickListener & Serializable)
                (Button.ClickEvent event) -> addIndex(unique));
        return button;
    }

    private Button createDeleteIndexButton(String caption) {
        Button button = new StudioButton(caption);
        button.setWidthUndefined();
        button.addClickListener((Button.ClickListener & Serializable)
                (Button.ClickEvent event) -> deleteSelectedIndex());
        return button;
    }

    private void deleteSelectedIndex() {
        // Removes the selected row, then hides the attribute builder and disables Delete until
        // another row is selected.
        IndexDefinition value = (IndexDefinition) table.getValue();
        indexContainer.removeItem(value);
        attributesBuilder.setVisible(false);
        deleteButton.setEnabled(false);
    }

    /**
     * A new row starts with an empty, insertion-ordered attribute set. Selecting it through
     * table.setValue fires the selection listener just as a click would.
     */
    private void addIndex(boolean unique) {
        final IndexDefinition u = new IndexDefinition(
                generateIndexName(unique), new LinkedHashSet<>(), unique);
        indexContainer.addBean(u);
        table.setValue(u);
    }

    /**
     * Upper-underscores the class name, adds _UNQ for unique rows, then numbers the name until no
     * row has that exact name. Example: IDX_DEMO with OrderLine gives IDX_DEMO_ORDER_LINE_UNQ,
     * then IDX_DEMO_ORDER_LINE_UNQ_1 if that is taken. This needs loadEntity to have set entity
     * first.
     */
    private String generateIndexName(boolean unique) {
        String suffix = CaseFormat.UPPER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, entity.getClassName());
        if (unique) {
            suffix = suffix + "_UNQ";
        }
        String name = indexPrefix + "_" + suffix;
        int i = 1;
        while (isNameTaken(name)) {
            name = indexPrefix + "_" + suffix + "_" + i++;
        }
        return name;
    }

    /**
     * Uses an exact, case-sensitive comparison against this panel's rows only. validateIndexes, by
     * contrast, ignores case and also checks other entities.
     */
    private boolean isNameTaken(String name) {
        for (IndexDefinition u : indexContainer.getItemIds()) {
            if (name.equals(u.getName())) {
                return true;
            }
        }
        return false;
    }

}
