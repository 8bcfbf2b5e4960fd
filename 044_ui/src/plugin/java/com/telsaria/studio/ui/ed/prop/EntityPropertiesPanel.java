/*
 * Edits one entity's properties and its attribute list in a two-pane split view. The left pane
 * holds a collapsible entity form and an attribute table with New, Copy, Delete, Up and Down
 * buttons. The right pane shows a cached AttributePropertiesPanel for the selected row. activate()
 * binds the entity to the form, builds a bean container of its attributes and records a change
 * tracker for each attribute. Edits then go to that container, the form's bound item and the side
 * maps, until commit() validates them, writes them back to the entity and its PSI class, and
 * rebuilds the container. The nested FormFieldFactory creates the form's fields and attaches
 * listeners that keep the inheritance, data store, DDL and interface attributes consistent; the
 * activating flag mutes most of them while activate() fills the form, and activate() must run
 * before commit() or any method that reads entity or attrs.
 */
package com.telsaria.studio.ui.ed.prop;

import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.telsaria.studio.backend.LocMessageLoader;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.EntityParser;
import com.telsaria.studio.backend.ed.IdTypeHelper;
import com.telsaria.studio.backend.ed.Implementation;
import com.telsaria.studio.backend.ed.ImplementationGenerator;
import com.telsaria.studio.backend.ed.ddl.BaseProjectLightWrapper;
import com.telsaria.studio.backend.events.Changes;
import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.DbIdentifierHelper;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.common.model.Entity.DiscriminatorType;
import com.telsaria.studio.common.model.Entity.InheritanceType;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityAttribute.Cardinality;
import com.telsaria.studio.backend.model.EntityAttribute.MappingType;
import com.telsaria.studio.backend.model.EntityAttributeModel;
import com.telsaria.studio.backend.model.EntityModel;
import com.telsaria.studio.backend.model.Index;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseEntity;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.ui.app.MainUi;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.ed.CustomBeanContainer;
import com.telsaria.studio.ui.ed.EntityEditorPanel;
import com.telsaria.studio.ui.ed.RelatedAttributeRemover;
import com.telsaria.studio.ui.ed.attr.AttributePropertiesPanel;
import com.telsaria.studio.ui.ed.attr.CreateAttributeWindow;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.Validator.InvalidValueException;
import com.vaadin.data.util.BeanItem;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable.Unit;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.HorizontalSplitPanel;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.telsaria.studio.backend.ed.datatypes.DatatypeManager;
import com.vaadin.data.Property.ValueChangeEvent;
import com.vaadin.data.Property.ValueChangeListener;
import com.vaadin.data.util.AbstractProperty;
import org.apache.commons.lang.ObjectUtils;
import com.telsaria.studio.ui.ed.attr.AddAttributeToEditedEntityHandler;
import com.telsaria.studio.backend.model.annotation.AnnotationDefaults;
import com.vaadin.data.validator.AbstractStringValidator;
import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.JavaDirectoryService;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiPackage;
import com.intellij.refactoring.rename.PsiElementRenameHandler;
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.telsaria.studio.ui.ed.DbIdentifierLengthValidator;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.ui.AbstractField;
import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.DefaultFieldFactory;
import com.telsaria.studio.backend.model.Datatypes;
import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.vaadin.ui.Form;
import java.util.function.Consumer;
import static com.telsaria.studio.backend.ed.IdTypeHelper.IdType.STRING;

public class EntityPropertiesPanel extends VerticalLayout implements EntityEditorPanel {

    final StudioProject studioProject;
    final CubaModuleManager moduleManager;
    protected Project project;
    MainUi mainUi;

    /**
     * Writes the edited entity into its PSI class during commit(); it is also handed to every
     * AttributePropertiesPanel this class creates.
     */
    protected final EntityParser entityParser;

    /**
     * The entity being edited, assigned in activate(); most methods dereference it, so they can
     * only run after the first activation.
     */
    protected EntityModel entity;
    /**
     * Smart pointer to the entity's PSI class, created in activate(), so the package-rename action
     * can still resolve the class after the PSI tree has changed; getElement() returns null once
     * the class is gone.
     */
    protected SmartPsiElementPointer<PsiClass> entityPointer;

    protected EntityPropertiesForm form;

    protected Table attributesTable;
    /**
     * Rows of the attribute table, keyed by Integer ids taken from lastAttrsId; the row order here
     * is the order written back into the entity's attribute list on commit().
     */
    protected CustomBeanContainer<Integer, EntityAttribute> attrs;
    /**
     * Attributes added during this session by New, Copy or the add handler; deleteAttribute
     * removes entries by identity, and the list is passed by reference to attribute panels and the
     * create-attribute window.
     */
    protected List<EntityAttribute> newAttrs = new ArrayList<>();

    /**
     * Snapshot of the parent, table and discriminator column name, taken at activation and updated
     * by the parent and table listeners; warnings and name-pattern cleanup compare against its
     * parent, and commit() compares its discriminator column.
     */
    protected EntityModel entityPrev;

    protected Logger log = LoggerFactory.getLogger(getClass());

    private final Button togglePropertiesBtn;

    protected HorizontalSplitPanel split;

    /**
     * Attribute panels cached per table row, created lazily on selection; commit() commits every
     * cached panel and then clears the map, and deactivate() also clears it.
     */
    protected Map<BeanItem, AttributePropertiesPanel> attributePanels = new HashMap<>();

    LocMessageLoader messageLoader;

    private RelatedAttributeRemover relatedAttributeRemover;

    /**
     * True only while activate() is binding the form; the data store, table, dbView and parent
     * listeners and manageSystemAttributes return early when it is set, so binding values does not
     * trigger their side effects.
     */
    protected boolean activating;

    private boolean firstActivating = true;

    /**
     * Next row id handed out by the container's id resolver, which returns the current value and
     * then increments it; this class only ever increments it, so row ids stay distinct across
     * rebuilt containers.
     */
    private int lastAttrsId = 0;

    protected Button upButton;
    protected Button downButton;
    protected Button deleteButton;
    protected Button copyButton;

    /**
     * Change tracker per attribute, created at activation and for each added attribute;
     * getAttrInitName reads a tracker's previous name, and commit() collects the trackers to find
     * renamed columns.
     */
    private Map<EntityAttribute, Changes> attributeChangeMap = new HashMap<>();

    /**
     * InterfaceChangeListener per form property id, registered by the field factory for
     * softDelete, creatable, updatable, versioned and hasUuid; checkInterface looks a listener up
     * here to mute it.
     */
    Map<Object, InterfaceChangeListener> interfaceChangeListenerMap = new HashMap<>();

    protected Button addButton;
    protected final AddAttributeHandler addAttributeHandler = new AddAttributeHandler(this);

    /**
     * Names of attributes deleted in this session; this class only ever adds to it, and callers
     * read it through getRemoveAttributeNames().
     */
    private Set<String> removeAttributeNames = new HashSet<>();

    /**
     * Builds the whole layout once; form data and table rows are bound later by activate(). The
     * left pane stacks the toggle button, the entity form and the attribute table, and the table's
     * layout takes the remaining height.
     */
    public EntityPropertiesPanel(Project project, MainUi mainUi) {
        this.project = project;
        this.relatedAttributeRemover = RelatedAttributeRemover.getInstance(project);
        studioProject = StudioProject.getInstance(project);
        this.mainUi = mainUi;
        entityParser = EntityParser.getInstance(project);
        messageLoader = LocMessageLoader.getInstance(project);
        moduleManager = CubaModuleManager.getInstance(project);

        entityPrev = new EntityModel();
        split = new HorizontalSplitPanel();
        addComponent(split);
        setSizeFull();

        split.setSizeFull();
        // Puts the divider at 50 percent; the reverse flag measures the position from the second
        // (right) component's side.
        split.setSplitPosition(50f, Unit.PERCENTAGE, true);

        Panel leftPanel = new Panel();
        leftPanel.setStyleName("entity-properties-layout");

        VerticalLayout leftPanelLayout = new VerticalLayout();
        leftPanelLayout.setSpacing(true);
        // MarginInfo takes top, right, bottom and left, so the layout has margins everywhere
        // except the top.
        leftPanelLayout.setMargin(new MarginInfo(false, true, true, true));
        leftPanelLayout.setWidth("100%");

        leftPanel.setContent(leftPanelLayout);

        togglePropertiesBtn = new StudioButton();
        togglePropertiesBtn.addStyleName("borderless");
        togglePropertiesBtn.addStyleName("toggle-entity-props");
        // Flips form visibility and updates the caption; the collapsed caption includes
        // entity.toString(), so a click needs activate() to have run.
        togglePropertiesBtn.addClickListener((Button.ClickListener) clickEvent -> {
            form.setVisible(!form.isVisible());
            updateTogglePropertiesBtn(!form.isVisible());
        });
        leftPanelLayout.addComponent(togglePropertiesBtn);

        // The expanded (false) branch reads neither form nor entity, which lets it run here before
        // the form is created and before any activation.
        updateTogglePropertiesBtn(false);

        form = new EntityPropertiesForm(this, null);
        // Validation markers stay hidden in the form itself; commit() reports an
        // InvalidValueException through a notification.
        form.setValidationVisible(false);
        form.setValidationVisibleOnCommit(false);
        leftPanelLayout.addComponent(form);

        VerticalLayout attrsVerticalLayout = createAttributesLayout();
        attrsVerticalLayout.setSizeFull();

        leftPanelLayout.addComponent(attrsVerticalLayout);
        // Expand ratio 1 gives the attribute table all height left over after the toggle button
        // and the form.
        leftPanelLayout.setExpandRatio(attrsVerticalLayout, 1);
        leftPanelLayout.setHeight("100%");

        leftPanel.setSizeFull();
        split.setFirstComponent(leftPanel);
        split.setHeight("100%");
    }

    /**
     * Collapsed shows a right caret and a caption naming the entity, which needs entity to be set;
     * expanded shows a down caret and a fixed caption.
     */
    private void updateTogglePropertiesBtn(boolean collapsed) {
        if (collapsed) {
            togglePropertiesBtn.setCaption(EntityResourceBundle.message("EntityPropertiesPanel.showEntityProperties", entity.toString()));
            togglePropertiesBtn.setIcon(FontAwesome.CARET_RIGHT);
        } else {
            togglePropertiesBtn.setCaption(EntityResourceBundle.message("EntityPropertiesPanel.hideEntityProperties"));
            togglePropertiesBtn.setIcon(FontAwesome.CARET_DOWN);
        }
    }

    /**
     * Creates the attribute table, its selection listener, its cell styles and the button row; the
     * container is attached later by initAttributesTableDatasource().
     */
    private VerticalLayout createAttributesLayout() {
        VerticalLayout attrsVerticalLayout = new VerticalLayout();
        attrsVerticalLayout.setSpacing(true);

        attributesTable = new Table();
        attributesTable.setSizeFull();
        attributesTable.setCaptionAsHtml(true);
        attributesTable.setCaption("<b>Attributes</b>");
        attributesTable.setSortEnabled(false);
        attributesTable.setSelectable(true);
        attributesTable.setMultiSelect(false);
        attributesTable.setImmediate(true);
        // Runs on every selection change: it sets the buttons' enabled state and shows the
        // selected row's attribute panel in the right pane, or clears the right pane when nothing
        // is selected.
        attributesTable.addValueChangeListener(new Property.ValueChangeListener() {
            @Override
            public void valueChange(Property.ValueChangeEvent event) {
                // Takes a snapshot of the container's current row order, so the selected row's
                // position can decide whether Up and Down make sense.
                LinkedList<Integer> idxList = new LinkedList<>(attrs.getItemIds());

                Integer itemId = (Integer) attributesTable.getValue();
                // Delete is enabled only when a row is selected and no other entity uses this one
                // as a primary key; the check shows no notification here because this is only a
                // selection change.
                if (itemId != null)
                    setEnabledDeleteButton(checkModifyAttributes(false));
                else
                    setEnabledDeleteButton(false);

                if (itemId == null) {
                    upButton.setEnabled(false);
                    downButton.setEnabled(false);
                    copyButton.setEnabled(false);
                    if (split.getSecondComponent() != null)
                        split.removeComponent(split.getSecondComponent());
                } else {
                    BeanItem<EntityAttribute> row = attrs.getItem(itemId);
                    AttributePropertiesPanel attributePanel = attributePanels.get(row);
                    // Panels are created lazily and cached per BeanItem, so edits made in a panel
                    // survive switching between rows until commit or deactivate.
                    if (attributePanel == null) {
                        attributePanel = new AttributePropertiesPanel(project, mainUi, entity, row, messageLoader, newAttrs,
                                getActualAttrs(), DatatypeManager.getInstance(project), entityParser,
                                getAttrInitName(row.getBean()), false);
                        attributePanels.put(row, attributePanel);
                    }
                    split.setSecondComponent(attributePanel);
                    copyButton.setEnabled(checkModifyAttributes(false));

                    // Position decides the arrows: with three rows, selecting position 0 disables
                    // Up, and selecting position 2 (size minus one) disables Down.
                    int idx = idxList.indexOf(itemId);
                    if (idx == 0)
                        upButton.setEnabled(false);
                    else
                        upButton.setEnabled(true);

                    if (idx == attrs.size() - 1)
                        downButton.setEnabled(false);
                    else
                        downButton.setEnabled(true);

                }
            }
        });

        // Rows that isEditableAttr rejects get the "muted" style; for example, system attributes,
        // id attributes and transient non-meta attributes are shown dimmed.
        attributesTable.setCellStyleGenerator((table, itemId, propertyId) -> {
            EntityAttribute attribute = attrs.getItem(itemId).getBean();
            if (!isEditableAttr(attribute)) {
                return "muted";
            }
            return "";
        });

        attrsVerticalLayout.addComponent(attributesTable);

        createButtonsPanels(attrsVerticalLayout);

        attrsVerticalLayout.setExpandRatio(attributesTable, 1);

        return attrsVerticalLayout;
    }

    /**
     * Finds the tracker by walking every entry with Objects.equals instead of a hash lookup, so a
     * match does not depend on the key's hash code at lookup time. It returns the tracker's
     * previous name when the tracker reports the name changed, for example "title" for an
     * attribute renamed to "caption", and otherwise the current name, including when no tracker
     * exists.
     */
    @Nullable
    final String getAttrInitName(EntityAttribute attribute) {
        Changes changes = null;
        for (Map.Entry<EntityAttribute, Changes> entry : attributeChangeMap.entrySet()) {
            if (Objects.equals(attribute, entry.getKey())) {
                changes = entry.getValue();
                break;
            }
        }

        if (changes == null) {
            return attribute.getName();
        } else {
            return changes.isChanged("name") ? (String) changes.getPrev("name") : attribute.getName();
        }
    }

    /**
     * Lays out New, Copy and Delete on the left and Up and Down on the right, each 65 pixels wide;
     * all but New start disabled until the selection listener enables them.
     */
    private void createButtonsPanels(AbstractOrderedLayout layout) {

        HorizontalLayout panel = new HorizontalLayout();
        panel.setWidth("100%");

        int buttonWidth = 65;

        HorizontalLayout leftPanel = new HorizontalLayout();
        leftPanel.setWidthUndefined();
        leftPanel.setSpacing(true);
        panel.addComponent(leftPanel);
        panel.setComponentAlignment(leftPanel, Alignment.MIDDLE_LEFT);

        addButton = createAddAttributeButton(MainResourceBundle.message(MainResourceBundle.Common.NEW));
        addButton.setWidth(buttonWidth, Unit.PIXELS);
        leftPanel.addComponent(this.addButton);

        this.copyButton = createCopyAttributeButton(MainResourceBundle.message(MainResourceBundle.Common.COPY));
        this.copyButton.setWidth(buttonWidth, Unit.PIXELS);
        this.copyButton.setEnabled(false);
        leftPanel.addComponent(this.copyButton);

        deleteButton = createDeleteAttributeButton(MainResourceBundle.message(MainResourceBundle.Common.DELETE));
        deleteButton.setWidth(buttonWidth, Unit.PIXELS);
        deleteButton.setEnabled(false);
        leftPanel.addComponent(deleteButton);

        HorizontalLayout rightPanel = new HorizontalLayout();
        rightPanel.setWidthUndefined();
        rightPanel.setSpacing(true);

        panel.addComponent(rightPanel);
        panel.setComponentAlignment(rightPanel, Alignment.BOTTOM_RIGHT);

        upButton = createMoveUpAttributeButton(EntityResourceBundle.message("up"));
        upButton.setWidth(buttonWidth, Unit.PIXELS);
        upButton.setEnabled(false);
        rightPanel.addComponent(upButton);

        downButton = createMoveDownAttributeButton(EntityResourceBundle.message("down"));
        downButton.setWidth(buttonWidth, Unit.PIXELS);
        downButton.setEnabled(false);
        rightPanel.addComponent(downButton);

        layout.addComponent(panel);
    }

    /**
     * Attributes cannot be changed while other entities use this one as a primary key, according
     * to EntityDesignHelper. With notification on, the user sees the blocking names quoted and
     * comma-joined; for entities A and B the text contains "'A', 'B'".
     */
    final boolean checkModifyAttributes(boolean showNotification) {
        List<String> entityNames = EntityDesignHelper.usingAsPrimaryKeyEntities(entity, project);
        if (!entityNames.isEmpty()) {
            if (showNotification) {
                String names = entityNames.stream().map(s -> ("'" + s + "'")).
                        collect(Collectors.joining(", "));

                CubaNotificationsManager.showNotification(EntityResourceBundle.message("EntityPropertiesPanel.modifyCompEmbeddedKey", names));
            }
            return false;
        }
        return true;
    }

    /**
     * Moves the selected row one place down by removing it and inserting it at the next index
     * under the same id; the last row and an empty selection leave the container unchanged.
     */
    private Button createMoveDownAttributeButton(String caption) {
        final Button moveDown = new StudioButton(caption);
        moveDown.setWidthUndefined();
        moveDown.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                Integer curItemId = (Integer) attributesTable.getValue();
                final LinkedList<Integer> idxList = new LinkedList<>(attrs.getItemIds());
                int idx = idxList.indexOf(curItemId);
                // idx is -1 when nothing is selected and size-1 for the last row, so both cases
                // fall through. Example: with ids [4, 7, 9] and 7 selected, idx 1 becomes 2 after
                // removal and re-insertion, giving [4, 9, 7].
                if (idx >= 0 && idx < idxList.size() - 1) {
                    EntityAttribute bean = attrs.getItem(curItemId).getBean();
                    attrs.removeItem(curItemId);
                    idxList.remove(curItemId);
                    idx++;
                    attrs.addItemAt(idx, curItemId, bean);
                    // Selects the moved row again under its unchanged id, so the table keeps
                    // highlighting it in its new place.
                    attributesTable.setValue(curItemId);
                }
            }
        });
        return moveDown;
    }

    /**
     * Returns null when nothing is selected, when the selected id is no longer in the container,
     * or when its bean is null.
     */
    @Nullable
    public String getSelectedAttrName() {
        Integer id = (Integer) attributesTable.getValue();
        if (id != null && attrs.containsId(id)) {
            EntityAttribute attr = attrs.getItem(id).getBean();
            return attr == null ? null : attr.getName();
        } else {
            return null;
        }
    }

    /**
     * Checks every row without stopping at the first match, so if several rows share the name, the
     * last one ends up selected.
     */
    public void selectAttribute(@NotNull String attrName) {
        for (Object item : attributesTable.getItemIds()) {
            BeanItem<EntityAttribute> beanItem = attrs.getItem(item);
            EntityAttribute entityAttr = beanItem.getBean();
            if (entityAttr != null && attrName.equals(entityAttr.getName()))
                attributesTable.setValue(item);
        }
    }

    /**
     * Mirror of move-down: with ids [4, 7, 9] and 7 selected, idx 1 becomes 0 after removal and
     * re-insertion, giving [7, 4, 9]; the first row and an empty selection do nothing.
     */
    private Button createMoveUpAttributeButton(String caption) {
        final Button moveUp = new StudioButton(caption);
        moveUp.setWidthUndefined();
        moveUp.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                Integer curItemId = (Integer) attributesTable.getValue();
                final LinkedList<Integer> idxList = new LinkedList<>(attrs.getItemIds());
                int idx = idxList.indexOf(curItemId);
                if (idx > 0) {
                    EntityAttribute bean = attrs.getItem(curItemId).getBean();
                    attrs.removeItem(curItemId);
                    idxList.remove(curItemId);
                    idx--;
                    attrs.addItemAt(idx, curItemId, bean);
                    attributesTable.setValue(curItemId);
                }
            }
        });
        return moveUp;
    }

    /**
     * Delete does nothing without a selection or when checkModifyAttributes blocks it, and in that
     * case it shows why.
     */
    private Button createDeleteAttributeButton(String caption) {
        Button b = new StudioButton(caption);
        b.setWidthUndefined();
        b.addClickListener((Button.ClickListener) event -> {
            final Integer itemId = (Integer) attributesTable.getValue();
            if (itemId == null || !checkModifyAttributes(true)) {
                return;
            }

            final BeanItem<EntityAttribute> beanItem = attrs.getItem(itemId);
            EntityAttribute bean = beanItem.getBean();

            // Collects the entity attributes whose meta-property related properties list the
            // deleted attribute's name; if there are any, the deletion waits for the user to
            // confirm in a dialog that lists them.
            List<String> relatedAttributeList = entity.getAttributes().stream()
                    .filter(attribute -> attribute.getMetaPropertyRelatedProperties().contains(bean.getName()))
                    .map(EntityAttribute::getName)
                    .collect(Collectors.toList());

            if (relatedAttributeList.isEmpty()) {
                deleteAttribute(itemId, beanItem);
            } else {
                String messageBundle = EntityResourceBundle.message("EntityPropertiesPanel.deleteRelatedAttribute",
                        Joiner.on(", ").join(relatedAttributeList));
                mainUi.showConfirmDialog(messageBundle, (confirmed) -> {
                    if (confirmed) {
                        deleteAttribute(itemId, beanItem);
                    }
                });
            }
        });
        return b;
    }

    /**
     * Removes one row together with everything derived from it: the cached panel, the container
     * row, the newAttrs entry, the name pattern reference, the index columns and the entity
     * attribute. It then clears the right pane, offers related-attribute cleanup, records the name
     * and refreshes dependent UI.
     */
    private void deleteAttribute(Integer itemId, BeanItem<EntityAttribute> beanItem) {

        attributePanels.remove(beanItem);

        attrs.removeItem(itemId);

        // When the BeanItem is null, only the cache entry and the container row are removed.
        if (beanItem == null) {
            return;
        }

        // Removal uses identity, so a different but equal attribute object in newAttrs stays in
        // the list.
        removeFromCollection(newAttrs, beanItem.getBean());

        EntityAttribute attribute = beanItem.getBean();

        EntityDesignHelper.removeAttributeFromNamePattern(entity, attribute.getName());
        // Indexes refer to column names, so the attribute is removed from them by its column
        // rather than by its name.
        removeAttributeFromIndex(entity, attribute.getColumn());
        entity.getAttributes().remove(attribute);

        if (split.getSecondComponent() != null) {
            split.removeComponent(split.getSecondComponent());
        }

        // RelatedAttributeRemover decides whether the attribute is referenced elsewhere and, if
        // so, shows its own dialog about it.
        if (relatedAttributeRemover.isRelatedAttributeExists(entity, attribute)) {
            relatedAttributeRemover.showDeleteRelatedAttributeDialog(entity, attribute);
        }

        processDeletePersistRelatedIdAttr(attribute);

        removeAttributeNames.add(attribute.getName());

        // The deleted attribute may have been the only one whose entity type lives outside the
        // common data store, so the data store field may become enabled again.
        updateDataStoreField();

        // The selection is gone after removal, so every selection-dependent button is switched
        // off.
        setEnabledDeleteButton(false);
        upButton.setEnabled(false);
        downButton.setEnabled(false);
        copyButton.setEnabled(false);

    }

    public Set<String> getRemoveAttributeNames() {
        return removeAttributeNames;
    }

    /**
     * Copies the regular indexes and the unique constraints into one list, then rebuilds each
     * column set without the given column, comparing names with
     * DbIdentifierHelper.compareIdentifier. LinkedHashSet keeps the remaining order, so an index
     * on (NAME, CODE) becomes (NAME) when CODE is removed. An index whose only column is removed
     * is kept with an empty set.
     */
    public void removeAttributeFromIndex(Entity entity, String attributeColumn) {
        List<Index> allIndices = new ArrayList<>(entity.getIndexes());
        allIndices.addAll(entity.getUniqueConstraints());
        for (Index index : allIndices) {
            LinkedHashSet<String> indexedAttributeColumns = index.getAttributes().stream()
                    .filter(ic -> !DbIdentifierHelper.compareIdentifier(ic, attributeColumn))
                    .collect(Collectors.toCollection(LinkedHashSet::new));
            index.setAttributes(indexedAttributeColumns);
        }
    }

    /**
     * Applies only when the deleted attribute has exactly one related property and its type is an
     * entity with a non-blank data store different from this entity's. When the related attribute
     * still exists on the entity, a dialog names the entity and that attribute.
     */
    private void processDeletePersistRelatedIdAttr(EntityAttribute bean) {
        if (bean.getMetaPropertyRelatedProperties().size() == 1 && bean.getType() instanceof Entity) {
            Entity datatype = (Entity) bean.getType();
            if (!StringUtils.isBlank(datatype.getDataStoreName()) && !datatype.getDataStoreName().equals(entity.getDataStoreName())) {
                String removedRelatedId = bean.getMetaPropertyRelatedProperties().iterator().next();

                if (entity.getAttribute(removedRelatedId) == null) {
                    return;
                }

                String messageBundle = EntityResourceBundle.message("RelatedAttributeRemover.dialogMessage",
                        entity.getName(), removedRelatedId);
                mainUi.showConfirmDialog(messageBundle, (confirmed) -> {
                    // The callback iterates over a copy of the ids because deleteAttribute changes
                    // the container; it deletes the first row whose name matches the related
                    // attribute and stops.
                    for (Integer itemId : new ArrayList<>(attrs.getItemIds())) {
                        BeanItem<EntityAttribute> beanItem = attrs.getItem(itemId);
                        if (beanItem == null) {
                            continue;
                        }
                        if (Objects.equals(removedRelatedId, beanItem.getBean().getName())) {
                            deleteAttribute(itemId, beanItem);
                            break;
                        }
                    }
                });
            }
        }
    }

    private void setEnabledDeleteButton(boolean setEnabled) {
        this.deleteButton.setEnabled(setEnabled);
    }

    private Button createAddAttributeButton(String caption) {
        final Button newAttribute = new StudioButton(caption);
        newAttribute.setWidthUndefined();
        newAttribute.addClickListener((Button.ClickListener) event -> addNewAttribute());
        return newAttribute;
    }

    /**
     * Returns early, with a notification, when attributes are locked. Otherwise it opens a modal
     * create window for a fresh model whose embedded parameter is marked not nullable.
     */
    public void addNewAttribute() {
        if (!checkModifyAttributes(true)) {
            return;
        }

        String caption = EntityResourceBundle.message("EntityPropertiesPanel.createAttributeCaption");
        EntityAttributeModel attribute = new EntityAttributeModel();
        attribute.setEmbeddedParamNullAllowed(false);

        CreateAttributeWindow attributeWindow = new CreateAttributeWindow(mainUi, project, messageLoader,
                entity, attribute, caption, false, newAttrs, getActualAttrs());
        // Lets the window add further attributes straight to this panel; the handler appends them
        // to the end of the table.
        attributeWindow.setAddAttributeToEditedEntityHandler(addAttributeHandler);

        attributeWindow.addCloseListener(new Window.CloseListener() {
            @Override
            public void windowClose(Window.CloseEvent e) {
                // Whatever attribute the window holds when it closes is appended to the end of the
                // table, and addAttribute throws when that attribute is null.
                addAttribute(attributeWindow.getAttr(), false);
            }
        });

        attributeWindow.setModal(true);
        UI.getCurrent().addWindow(attributeWindow);
        attributeWindow.focus();
    }

    /**
     * Adds a row and selects it. It inserts after the selected row only when asked to and when the
     * selected id still resolves to an item; otherwise it appends at the end.
     */
    final void addAttribute(EntityAttribute attribute, boolean insertAfterSelected) {
        if (attribute != null) {
            // The id resolver returns lastAttrsId and then increments it, so the value read before
            // adding is the id the new row receives; with lastAttrsId at 12, the row gets id 12
            // and the counter becomes 13.
            int mark = lastAttrsId;
            Integer selectedId = (Integer) attributesTable.getValue();

            BeanItem<EntityAttribute> beanItem;

            if (!insertAfterSelected || selectedId == null || attrs.getItem(selectedId) == null) {
                beanItem = attrs.addBean(attribute);
            } else {
                beanItem = attrs.addBeanAfter(selectedId, attribute);
            }
            newAttrs.add(attribute);
            // Selecting the new row triggers the selection listener, which may create and cache
            // the row's panel; that is why the lookup below can find a panel for a row added just
            // before.
            attributesTable.setValue(mark);

            // The tracker is created when the attribute is added, so a later getAttrInitName or
            // commit sees the name and column it had at that moment.
            attributeChangeMap.put(attribute, new Changes(attribute));

            AttributePropertiesPanel attributePanel = attributePanels.get(beanItem);
            if (attributePanel != null) {
                attributePanel.checkNotNullAnnotation();
            }
        } else {
            throw new IllegalStateException("Null attribute in committed CreateAttributeWindow");
        }
    }

    /**
     * Registers an attribute added outside this panel as new and gives it a tracker, without
     * adding a table row.
     */
    public void addNewAttrChangeEvent(EntityAttribute bean) {
        newAttrs.add(bean);
        attributeChangeMap.put(bean, new Changes(bean));
    }

    /**
     * Copy requires a selection and passes the same modification check as Delete, which explains
     * itself with a notification when it blocks.
     */
    private Button createCopyAttributeButton(String caption) {
        Button b = new StudioButton(caption);
        b.addClickListener((Button.ClickListener) event -> {
            final Integer itemId = (Integer) attributesTable.getValue();
            if (itemId == null || !checkModifyAttributes(true)) {
                return;
            }

            EntityAttribute attribute = attrs.getItem(itemId).getBean();
            copyAttribute(attribute);
        });
        return b;
    }

    /**
     * Copies every property into a new model and gives it a unique name. The column name is
     * regenerated from the new name only when the attribute is not transient and the entity is
     * persistent; otherwise the copied column stays. The copy goes directly below the selected
     * row.
     */
    private void copyAttribute(EntityAttribute attribute) {
        EntityAttributeModel copyAttr = (EntityAttributeModel) new EntityAttributeModel().copyFrom(attribute);
        String attrName = generateAttrName(attribute.getName());
        copyAttr.setName(attrName);
        if (!attribute.isTransient() && !entity.isNonPersistent()) {
            copyAttr.setColumn(
                    EntityDesignHelper.generateAttributeColumnName(
                            attrName, copyAttr.getMappingType(), copyAttr.getCardinality(), copyAttr.getType(), copyAttr.isOwner()));
        }
        addAttribute(copyAttr, true);
    }

    /**
     * Appends "Copy" and then a counter to that base: "name" becomes "nameCopy", or "nameCopy1" if
     * that is taken, then "nameCopy2", and so on. The counter never stacks onto an earlier suffix.
     */
    private String generateAttrName(String name) {
        name = name + "Copy";
        String newAttrName = name;
        int copyNumber = 1;
        while (nameIsUsed(newAttrName)) {
            newAttrName = name + copyNumber++;
        }
        return newAttrName;
    }

    /**
     * Checks only the table's current rows, with case-sensitive equality; inherited attribute
     * names are not considered.
     */
    private boolean nameIsUsed(String name) {
        for (Integer itemId : new ArrayList<>(attrs.getItemIds())) {
            EntityAttribute attribute = attrs.getItem(itemId).getBean();
            if (name.equals(attribute.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses == rather than equals and keeps iterating, so it removes every occurrence of that exact
     * object and leaves equal but distinct objects alone.
     */
    private void removeFromCollection(Collection collection, Object obj) {
        Iterator iterator = collection.iterator();
        while (iterator.hasNext()) {
            if (iterator.next() == obj) {
                iterator.remove();
            }
        }
    }

    public List<EntityAttribute> getNewAttrs() {
        return newAttrs;
    }

    /**
     * Runs under the UI lock from accessSynchronously. activating is set first so the listeners
     * fired while the form is bound do nothing, and it is cleared only after all fields have been
     * initialised.
     */
    @Override
    public void activate(EntityModel entity, PsiClass psiClass) {
        mainUi.accessSynchronously(() -> {
            activating = true;

            this.entity = entity;

            entityPointer = MetadataUtil.ra(() -> {
                SmartPointerManager smartPointerManager = SmartPointerManager.getInstance(project);
                return smartPointerManager.createSmartPsiElementPointer(psiClass);
            });

            BeanItem<EntityModel> item = new BeanItem<>(entity);
            // Only these properties are bound, in this order; the field factory creates a field
            // for each one, and later code looks fields up by these ids.
            form.setItemDataSource(item, Arrays.asList("className", "packageName", "name", "namePattern", "dataStore",
                    "table", "generateDdl", "creatable", "hasUuid", "updatable", "dbView", "softDelete", "versioned",
                    "replaceParent", "mappedSuperclass", "inheritanceType",
                    "discriminatorColumnName", "discriminatorType", "parent",
                    "discriminator", "primaryKeyJoinColumnName", "primaryKeyReferencedColumnName"));

            // The container has to exist before the table is bound to it and before the trackers
            // are reset from the entity's attributes.
            initAttrsBeanContainer(entity);


            form.setImmediate(true);
            initAttributesTableDatasource();
            resetAttributeChangeEventMap();

            boolean showDialog = true;

            // firstActivating is cleared only on an activation where the entity's class name
            // matches no entity in the project.
            for (Entity e : studioProject.getEntities()) {
                if (e.getClassName().equals(entity.getClassName())) {
                    showDialog = false;
                    break;
                }
            }

            if (showDialog && firstActivating) {
                firstActivating = false;
            }

            attributesTable.focus();

            // Hides the data store choice when there is nothing to pick: a persistent entity with
            // only one RDBMS store, or a non-persistent entity with no custom stores.
            if ((EntityDesignHelper.isPersistent(entity) && DataStore.getAllRdbms(studioProject).size() == 1) ||
                    (!EntityDesignHelper.isPersistent(entity) && DataStore.getAllCustom(studioProject).isEmpty())) {
                setFormFieldVisible(form.getField("dataStore"), false);
            }

            // Visibility and required flags come first, then the inheritance strategy options,
            // then the mapped-superclass state; the data store and DDL fields depend on values
            // those steps may reset.
            initInheritanceFields();
            initInheritanceTypeOptions();
            initMappedSuperclassField();

            updateDataStoreField();
            // Called with true, this only switches generateDdl off when it is not allowed, and
            // keeps the stored value otherwise.
            updateGenerateDdlField(true);

            // Records the values the parent and table listeners and commit() compare against
            // later.
            entityPrev.setParent(entity.getParent());
            entityPrev.setTable(entity.getTable());
            entityPrev.setDiscriminatorColumnName(entity.getDiscriminatorColumnName());

            activating = false;
        });
    }

    /**
     * An attribute is editable when it is not a system attribute, not an id and not of unknown
     * type, and is either persistent or a transient meta-property; a plain transient field is not
     * editable.
     */
    final boolean isEditableAttr(EntityAttribute attr) {
        return !attr.isSystem() && !attr.isId() && (!attr.isTransient() || attr.isMetaProperty()) && !attr.isUnknownType();
    }

    /**
     * Returns false without changing anything if there is no container yet or validation fails.
     * Otherwise it applies form and panel edits, resolves parent traits and non-persistent flags,
     * validates names, writes the attributes in table order to the entity and its PSI class, and
     * rebuilds the container.
     */
    @Override
    public boolean commit(EntityModel entity, PsiClass psiClass) {

        if (attrs == null) {
            CubaNotificationsManager.error("Incorrect commit Entity Designer. \nProbably commit happened before activation",
                    (String) null, project);
            return false;
        }

        try {
            // Commits the form into the entity through its BeanItem, then every cached attribute
            // panel; the cache is cleared only when all of them succeed.
            form.commit();
            for (Map.Entry<BeanItem, AttributePropertiesPanel> entry : attributePanels.entrySet()) {
                entry.getValue().commit();
            }
            attributePanels.clear();
        } catch (InvalidValueException e) {
            CubaNotificationsManager.showNotification("Validation error", e.getMessage());
            return false;
        }

        // When the parent reports a trait through its Ex getter, the entity's own flag is cleared,
        // so the trait is not declared a second time on the child.
        Entity parent = entity.getParent();
        if (parent != null) {
            if (parent.isUpdatableEx())
                entity.setUpdatable(false);

            if (parent.isCreatableEx())
                entity.setCreatable(false);

            if (parent.isHasUuidEx())
                entity.setHasUuid(false);

            if (parent.isVersionedEx())
                entity.setVersioned(false);

            if (parent.isSoftDeleteEx())
                entity.setSoftDelete(false);
        }

        // A row whose name matches an attribute the entity inherits aborts the commit with a
        // notification naming that attribute.
        Set<String> interfProps = new HashSet<>();
        for (EntityAttribute attr : entity.getInheritedAttributes()) {
            interfProps.add(attr.getName());
        }

        // Transient and non-persistent settings are applied to the rows first, so the list copied
        // into the entity already carries them.
        commitAttrNotPersistent();

        List<EntityAttribute> currentAttrs = new ArrayList<>(attrs.size() * 2);
        for (Integer itemId : new ArrayList<>(attrs.getItemIds())) {
            EntityAttribute attr = attrs.getItem(itemId).getBean();
            if (interfProps.contains(attr.getName())) {
                CubaNotificationsManager.showNotification("Validation error", EntityResourceBundle.message("EntityPropertiesPanel.attributeExists", attr.getName()));
                return false;
            }
            currentAttrs.add(attr);
        }

        // An entity whose class name equals its parent's class name is rejected before anything is
        // written to the entity.
        if (classNameEqualsParent(entity.getClassName())) {
            CubaNotificationsManager.showNotification("Validation error", EntityResourceBundle.message("EntityPropertiesPanel.classNameMatchParent"));
            return false;
        }

        // Replacing the whole list is what makes additions, deletions and Up or Down moves take
        // effect in the entity.
        entity.getAttributes().clear();
        entity.getAttributes().addAll(currentAttrs);

        entityParser.commitEntityToPsi(entity, psiClass, false);

        // The rebuilt container assigns new ids from the running counter, so any row id or
        // BeanItem held from before this commit no longer matches a row.
        initAttrsBeanContainer(entity);

        // Each tracker compares its snapshot with the committed attribute. A column renamed from
        // TITLE to CAPTION, for example, is renamed in every index of the entity.
        for (Changes changes : attributeChangeMap.values()) {
            changes.collect();

            if (changes.isChanged("column")) {
                String newColumnName = (String) changes.getCurr("column");
                String oldColumnName = (String) changes.getPrev("column");

                EntityDesignHelper.updateColumnInIndex(oldColumnName, newColumnName, entity);
            }
        }

        // A blank discriminator column counts as "DTYPE". Changing from blank to "KIND" renames
        // DTYPE to KIND in the indexes, while blank on both sides changes nothing.
        String prevIndexAttr = StringUtils.isBlank(entityPrev.getDiscriminatorColumnName()) ? "DTYPE" : entityPrev.getDiscriminatorColumnName();
        String curIndexAttr = StringUtils.isBlank(entity.getDiscriminatorColumnName()) ? "DTYPE" : entity.getDiscriminatorColumnName();

        if (!Objects.equals(prevIndexAttr, curIndexAttr)) {
            EntityDesignHelper.updateColumnInIndex(prevIndexAttr, curIndexAttr, entity);
        }

        // Binds the table to the new container so its rows show the committed attributes.
        initAttributesTableDatasource();

        return true;
    }


    /**
     * For a non-persistent entity it clears embeddable and marks every model attribute transient.
     * Each transient model attribute then becomes a meta-property, non-unique and non-persistent,
     * with an empty column. Rows that are not EntityAttributeModel are skipped.
     */
    private void commitAttrNotPersistent() {
        boolean isNonPersistent = entity.isNonPersistent();

        if (isNonPersistent) {
            entity.setEmbeddable(false);
        }

        for (Integer itemId : new ArrayList<>(attrs.getItemIds())) {
            EntityAttribute bean = attrs.getItem(itemId).getBean();
            if (!(bean instanceof EntityAttributeModel)) {
                continue;
            }
            EntityAttributeModel attr = (EntityAttributeModel) bean;
            if (isNonPersistent) {
                attr.setTransient(true);
            }

            if (!attr.isTransient()) {
                continue;
            }

            attr.setMetaProperty(true);
            attr.setUnique(false);
            attr.setPersistent(false);
            attr.setColumn("");

            // Entity-typed transient attributes become associations: MANY_TO_ONE when there is no
            // collection type, ONE_TO_MANY otherwise.
            if (attr.getType() instanceof Entity) {
                attr.setMappingType(MappingType.ASSOCIATION);

                if (attr.getCollectionType() == null) {
                    attr.setCardinality(Cardinality.MANY_TO_ONE);
                } else {
                    attr.setCardinality(Cardinality.ONE_TO_MANY);
                }
            }
        }

    }

    private boolean classNameEqualsParent(String className) {
        Entity parent = entity.getParent();
        return parent != null && className.equals(parent.getClassName());
    }

    /**
     * Builds a new container every time, so rows added but not committed are dropped. Ids continue
     * from lastAttrsId instead of starting at zero, and rows are added in the entity's attribute
     * order.
     */
    private void initAttrsBeanContainer(Entity entity) {
        attrs = new CustomBeanContainer<>(EntityAttribute.class);
        attrs.setBeanIdResolver((CustomBeanContainer.BeanIdResolver<Integer, EntityAttribute>) bean -> lastAttrsId++);

        for (EntityAttribute att : entity.getAttributes()) {
            attrs.addBean(att);
        }
    }

    /**
     * Removing and then re-adding the generated "type" column lets this run on every activation
     * and commit, because Vaadin's Table rejects a second generator under the same column id.
     */
    private void initAttributesTableDatasource() {
        attributesTable.setContainerDataSource(attrs);
        attributesTable.setVisibleColumns("name", "type", "column");
        attributesTable.removeGeneratedColumn("type");

        // Shows the type label followed by the cardinality in brackets when a cardinality is set,
        // and the label alone otherwise.
        attributesTable.addGeneratedColumn("type", new Table.ColumnGenerator() {
            @Override
            public Object generateCell(Table source, Object itemId, Object columnId) {
                EntityAttribute attribute = attrs.getItem(itemId).getBean();
                String type = attribute.getType().getLabel();
                if (attribute.getCardinality() != null) {
                    type += " [" + attribute.getCardinality() + "]";
                }
                return type;
            }
        });
    }

    /**
     * Replaces every tracker with a fresh snapshot of the entity's current attributes, making that
     * state the baseline for rename detection; it needs entity to be set.
     */
    public void resetAttributeChangeEventMap() {
        attributeChangeMap.clear();
        for (EntityAttribute attr : entity.getAttributes()) {
            attributeChangeMap.put(attr, new Changes(attr));
        }
    }

    /**
     * Drops only the cached attribute panels; the container, trackers and form binding remain
     * until the next activation.
     */
    public void deactivate() {
        attributePanels.clear();
    }

    /**
     * Focus goes to the first table row, selecting it; with an empty table it goes to the first
     * form field FormHelper reports as editable; if neither applies, the panel itself takes focus.
     */
    public void openingFocus() {
        if (this.attributesTable != null && !this.attributesTable.getItemIds().isEmpty()) {
            this.attributesTable.focus();
            Object firstAttr = attributesTable.getItemIds().iterator().next();
            attributesTable.select(firstAttr);
        } else if (this.form != null && !this.form.getItemPropertyIds().isEmpty()){
            for (Object propertyId : form.getItemPropertyIds()) {
                Field f = form.getField(propertyId);
                if (FormHelper.isEditable(f)) {
                    f.focus();
                    return;
                }
            }
        } else {
            focus();
        }
    }

    public MainUi getApp() {
        return mainUi;
    }

    /**
     * Puts the class name and package name into their picker fields through FormHelper, which
     * updates the bound properties.
     */
    public void initFqnField(String packagePart, String fqn) {
        Field classField = form.getField("className");
        Field packageField = form.getField("packageName");
        FormHelper.setPropertyValue(classField, fqn);
        FormHelper.setPropertyValue(packageField, packagePart);
    }

    /**
     * The data store can be chosen only when the parent is null or a BaseEntity in the common data
     * store, and no row's type is a BaseEntity outside it. A parent that is not a BaseEntity
     * disables the field, and nothing happens when the form lacks the parent property or the
     * dataStore field.
     */
    final void updateDataStoreField() {
        Property parentProperty = form.getItemProperty("parent");
        Field dsField = form.getField("dataStore");

        if (parentProperty != null && dsField != null) {
            Object parent = parentProperty.getValue();
            boolean dataStoreEnabled = (parent == null || parent instanceof BaseEntity && ((BaseEntity) parent).isCommonDataStore())
                    && !hasClassAttrs();
            dsField.setEnabled(dataStoreEnabled);
        }
    }

    /**
     * Scans the current table rows, including uncommitted ones, not the entity's committed
     * attributes.
     */
    private boolean hasClassAttrs() {
        for (EntityAttribute ea : getActualAttrs()) {
            Datatype type = ea.getType();
            if (type instanceof BaseEntity && !((BaseEntity) type).isCommonDataStore()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs only when a non-null previous parent is replaced by a different one and the pattern is
     * not empty. It strips every attribute of the previous parent, including inherited ones, from
     * the pattern. A copy whose parent is the previous parent is edited, so the entity's own
     * parent is left alone; callers must invoke this before entityPrev is updated.
     */
    final void modifyNamePattern(Entity newParent) {
        Entity prevParent = entityPrev.getParent();

        String userTextNamePattern = this.entity.getNamePattern();
        if (prevParent != null && !prevParent.equals(newParent) && !Strings.isNullOrEmpty(userTextNamePattern)) {
            EntityModel copyEntity = new EntityModel().copyFrom(this.entity);
            copyEntity.setParent(prevParent);
            for (EntityAttribute attr : prevParent.getAllAttributes()) {
                EntityDesignHelper.removeAttributeFromNamePattern(copyEntity, getActualAttrs(), attr.getName());
            }
            String newUserTextNamePattern = copyEntity.getNamePattern();
            this.entity.setNamePattern(newUserTextNamePattern);
            // The form field is written only when stripping actually changed the pattern.
            if (!Objects.equals(userTextNamePattern, newUserTextNamePattern)) {

                Field fld = form.getField("namePattern");
                FormHelper.setPropertyValue(fld, newUserTextNamePattern);
            }
        }
    }

    /**
     * A mapped superclass gets no inheritance strategy, so its value is cleared and the field
     * hidden. Embeddable and non-persistent entities get the mappedSuperclass checkbox locked and
     * the strategy hidden, and any other entity gets both back.
     */
    final void initMappedSuperclassField() {

        if (entity.isMappedSuperclass()) {
            form.getField("mappedSuperclass").setReadOnly(false);
            Field inheritanceField = form.getField("inheritanceType");
            FormHelper.setPropertyValue(inheritanceField, null);
            setFormFieldVisible(inheritanceField, false);
        } else if (entity.isEmbeddable() || entity.isNonPersistent()) {
            form.getField("mappedSuperclass").setReadOnly(true);
            setFormFieldVisible(form.getField("inheritanceType"), false);
        } else {
            form.getField("mappedSuperclass").setReadOnly(false);
            setFormFieldVisible(form.getField("inheritanceType"), true);
        }
    }

    /**
     * Lifts read-only on table and name so defaults can be written, then restores the previous
     * flags. A mapped superclass gets no table and no name and stops being a persistent entity.
     * Otherwise the name is regenerated, and so is the table, unless the entity is embeddable or
     * its persistent parent uses SINGLE_TABLE and shares the parent's table.
     */
    final void setMappedSuperclassFieldsDefaultValues() {
        boolean tableIsReadOnly = form.getField("table").isReadOnly();
        boolean nameIsReadOnly = form.getField("name").isReadOnly();

        form.getField("table").setReadOnly(false);
        form.getField("name").setReadOnly(false);

        if (entity.isMappedSuperclass()) {
            FormHelper.setPropertyValue(form.getField("table"), null);
            FormHelper.setPropertyValue(form.getField("name"), null);
            entity.setPersistentEntity(false);
        } else {
            Entity parent = EntityDesignHelper.getPersistentParent(entity);
            if (!entity.isEmbeddable() && (parent == null || EntityDesignHelper.getInheritanceType(parent) != InheritanceType.SINGLE_TABLE)) {
                FormHelper.setPropertyValue(form.getField("table"), EntityDesignHelper.generateTableName(entity.getClassName(), studioProject));
            }
            FormHelper.setPropertyValue(form.getField("name"), EntityDesignHelper.generateEntityName(entity.getClassName(), studioProject));
            entity.setPersistentEntity(true);
        }

        form.getField("table").setReadOnly(tableIsReadOnly);
        form.getField("name").setReadOnly(nameIsReadOnly);
    }

    /**
     * Assumes the form grid puts caption labels in columns 0 and 2 and fields in columns 1 and 3;
     * a field at column 3, row 5 gets the label at column 2, row 5. Any other column, or a field
     * missing from the grid, yields null.
     */
    @Nullable
    final Label getCaptionLabel(GridLayout layout, Field field) {
        GridLayout.Area area = layout.getComponentArea(field);
        if (area == null) {
            return null;
        }

        int col = area.getColumn1();
        if (col == 1 || col == 3) {
            Component component = layout.getComponent(col - 1, area.getRow1());
            return component instanceof Label ? (Label) component : null;
        }
        return null;
    }

    /**
     * Hides or shows a field together with its caption label; it casts the form layout to
     * GridLayout, so the form must use one.
     */
    final void setFormFieldVisible(Field field, boolean visible) {
        field.setVisible(visible);
        GridLayout layout = (GridLayout) form.getLayout();
        Label label = getCaptionLabel(layout, field);
        if (label != null) {
            label.setVisible(visible);
        }
    }

    /**
     * Decides which inheritance fields are shown, required, enabled or cleared. It first collects
     * the fields to show and the fields to lock, then hides and clears the rest; all six fields
     * are then enabled unless locked.
     */
    final void initInheritanceFields() {
        Set<String> fields = new HashSet<>();
        Set<String> disabled = new HashSet<>();
        Entity parent = EntityDesignHelper.getPersistentParent(entity);
        // Embeddable and non-persistent entities only show the table field, locked, and never show
        // the strategy selector.
        if (!entity.isEmbeddable() && !entity.isNonPersistent()) {
            InheritanceType type = entity.getInheritanceType();
            // A root entity always shows its table; it shows the discriminator fields when its
            // strategy is SINGLE_TABLE or JOINED, or when it has no strategy but has a persistent
            // child and is not a mapped superclass.
            if (parent == null) {
                fields.add("table");
                if ((type == InheritanceType.SINGLE_TABLE || type == InheritanceType.JOINED) ||
                        (type == null && EntityDesignHelper.existPersistentChild(entity, project) &&
                                !entity.isMappedSuperclass())) {
                    fields.add("discriminator");
                    fields.add("discriminatorColumnName");
                    fields.add("discriminatorType");
                }
            } else if (entity.getInheritanceType() == null) {
                Entity superEntity = EntityDesignHelper.getParentWithStrategy(entity);
                if (superEntity == null) {
                    fields.add("table");
                    fields.add("discriminator");
                    disabled.add("table");
                } else {
                    InheritanceType strategy = superEntity.getInheritanceType();
                    // SINGLE_TABLE shares the ancestor's table, so the table is shown locked;
                    // JOINED adds the primary-key join columns; TABLE_PER_CLASS shows only the
                    // table.
                    switch (strategy) {
                        case SINGLE_TABLE:
                            fields.add("table");
                            fields.add("discriminator");
                            disabled.add("table");
                            break;
                        case JOINED:
                            fields.add("table");
                            fields.add("discriminator");
                            fields.add("primaryKeyJoinColumnName");
                            fields.add("primaryKeyReferencedColumnName");
                            break;
                        case TABLE_PER_CLASS:
                            fields.add("table");
                            break;
                    }
                }

            } else {
                // A child with its own strategy maps it to fields the same way as an inherited
                // one.
                switch (type) {
                    case SINGLE_TABLE:
                        fields.add("table");
                        fields.add("discriminator");
                        disabled.add("table");
                        break;
                    case JOINED:
                        fields.add("table");
                        fields.add("discriminator");
                        fields.add("primaryKeyJoinColumnName");
                        fields.add("primaryKeyReferencedColumnName");
                        break;
                    case TABLE_PER_CLASS:
                        fields.add("table");
                        break;
                }
            }
        } else {
            fields.add("table");
            disabled.add("table");
            setFormFieldVisible(form.getField("inheritanceType"), false);
        }

        // Required flags apply only when the parent is not a BaseEntity, or when
        // EntityDesignHelper finds no default discriminator to create across the base projects
        // that need DB scripts.
        boolean defaultDicriminator = !(parent instanceof BaseEntity) || !EntityDesignHelper.defaultDiscriminatorToCreate(parent,
                StreamEx.of(studioProject.allBaseProjectsNeededGenerateDbScripts())
                        .map(baseProject -> BaseProjectLightWrapper.create(baseProject, studioProject, parent.getDataStoreName()))
                        .toList());

        // Uses the entity's own discriminator type, otherwise the nearest ancestor's; for example,
        // an INTEGER type on a grandparent makes this entity's discriminator numeric.
        DiscriminatorType agregateDiscriminatorType = entity.getDiscriminatorType() != null ? entity.getDiscriminatorType() :
                getParentDiscriminatorType(entity.getParent());

        //null means string type field
        boolean stringDiscriminatorType = agregateDiscriminatorType == null || agregateDiscriminatorType == DiscriminatorType.STRING;

        for (String attr : fields) {
            Field fld = form.getField(attr);
            setFormFieldVisible(fld, true);
            // When required flags apply, every shown field is required except the discriminator
            // type and column name, and except the discriminator itself for string types, whose
            // blank value falls back to the entity name.
            fld.setRequired(defaultDicriminator && !("discriminator".equals(attr) && stringDiscriminatorType) &&
                    !"discriminatorType".equals(attr) && !"discriminatorColumnName".equals(attr));
        }

        TextField discrimanatorField = (TextField) form.getField("discriminator");
        // The prompt shows the entity name that a blank string discriminator stands for, the same
        // fallback DiscriminatorValidator uses.
        discrimanatorField.setInputPrompt(stringDiscriminatorType ? entity.getName() : null);

        Field referencedColumnField = form.getField("primaryKeyReferencedColumnName");
        referencedColumnField.setRequired(false);

        // A mapped superclass drops these after they were made visible above, so the excess step
        // below hides and clears them again; its table is locked.
        if (entity.isMappedSuperclass()) {
            fields.remove("discriminator");
            fields.remove("primaryKeyJoinColumnName");
            fields.remove("primaryKeyReferencedColumnName");
            disabled.add("table");
        }

        List<String> allFields = Arrays.asList("table", "discriminator", "discriminatorColumnName", "discriminatorType",
                "primaryKeyReferencedColumnName", "primaryKeyJoinColumnName");
        // Every inheritance field not chosen above is cleared, to "" if it is still required and
        // to null otherwise, then hidden and made optional. Under TABLE_PER_CLASS, for example,
        // everything except table ends up hidden and empty.
        Collection<String> excess = new ArrayList<>(allFields);
        excess.removeAll(fields);
        for (Object attr : excess) {
            FormHelper.setPropertyValue(form.getField(attr), form.getField(attr).isRequired() ? "" : null);
            setFormFieldVisible(form.getField(attr), false);
            form.getField(attr).setRequired(false);
        }

        // The clearing loop may have written "" into the type combo, because the field factory
        // marks it required; it holds enum values, so it is set back to null.
        if (excess.contains("discriminatorType")) {
            FormHelper.setPropertyValue(form.getField("discriminatorType"), null);
        }

        // The discriminator container hides only when all three discriminator fields are hidden,
        // and the primary-key container only when both join columns are.
        boolean discriminatorContainersVisible = !(
                excess.contains("discriminator") &&
                        excess.contains("discriminatorType") &&
                        excess.contains("discriminatorColumnName"));
        form.discriminatorBox.setVisible(discriminatorContainersVisible);

        boolean joinContainerVisible = !(
                excess.contains("primaryKeyJoinColumnName") &&
                        excess.contains("primaryKeyReferencedColumnName"));
        form.primaryKeyBox.setVisible(joinContainerVisible);

        // Locked fields are made optional, since the user cannot fill them; every other
        // inheritance field is enabled and made writable.
        for (String attr : disabled) {
            form.getField(attr).setEnabled(false);
            form.getField(attr).setRequired(false);
        }

        ArrayList<String> enabled = new ArrayList<>(allFields);
        enabled.removeAll(disabled);
        for (String attr : enabled) {
            form.getField(attr).setEnabled(true);
            form.getField(attr).setReadOnly(false);
        }

    }

    /**
     * A persistent parent that is not one of the project's own entities limits the choice to
     * SINGLE_TABLE. An entity with an embedded id loses JOINED. Otherwise JOINED and
     * TABLE_PER_CLASS are added back, because an earlier activation or parent change may have
     * removed them from this same combo.
     */
    protected void initInheritanceTypeOptions() {
        Entity parent = entity.getParent();
        ComboBox box = (ComboBox) form.getField("inheritanceType");

        if (parent != null && parent.isPersistentEntity() && !studioProject.getEntities().contains(parent)) {
            box.removeItem(InheritanceType.JOINED);
            box.removeItem(InheritanceType.TABLE_PER_CLASS);

            return;
        }

        if (IdTypeHelper.getIdType(entity) == IdTypeHelper.IdType.EMBEDDED) {
            box.removeItem(InheritanceType.JOINED);
        } else {
            if (!box.containsId(InheritanceType.JOINED))
                box.addItem(InheritanceType.JOINED);

            if (!box.containsId(InheritanceType.TABLE_PER_CLASS))
                box.addItem(InheritanceType.TABLE_PER_CLASS);
        }
    }


    /**
     * Fills in values that the visible inheritance fields need, based on the same root,
     * inherited-strategy and own-strategy cases as initInheritanceFields, which must run first to
     * set visibility and locks.
     */
    public void setInheritanceFieldsDefaultValues() {
        Entity parent = EntityDesignHelper.getPersistentParent(entity);

        if (parent == null) {
            // A root using SINGLE_TABLE or JOINED gets "DTYPE" for a blank column name and the
            // default discriminator type when none is set.
            if (entity.getInheritanceType() == InheritanceType.SINGLE_TABLE ||
                    entity.getInheritanceType() == InheritanceType.JOINED) {
                Field discriminatorColumnNameField = form.getField("discriminatorColumnName");
                Object value = discriminatorColumnNameField.getValue();
                if (value == null || (value instanceof String && StringUtils.isBlank(((String) value)))) {
                    FormHelper.setPropertyValue(discriminatorColumnNameField, "DTYPE");
                }

                Field discriminatorTypeField = form.getField("discriminatorType");
                if (discriminatorTypeField.getValue() == null) {
                    FormHelper.setPropertyValue(discriminatorTypeField, DiscriminatorType.getDefault());
                }
            }
        } else if (entity.getInheritanceType() == null) {
            Entity parentWithStrategy = EntityDesignHelper.getParentWithStrategy(entity);
            // No ancestor declares a strategy: the table is cleared, with read-only lifted around
            // the write, and the method returns before the table-name generation at its end.
            if (parentWithStrategy == null) {
                boolean tableWasReadonly = form.getField("table").isReadOnly();
                form.getField("table").setReadOnly(false);
                FormHelper.setPropertyValue(form.getField("table"), null);
                form.getField("table").setReadOnly(tableWasReadonly);
                return;
            }
            InheritanceType strategy = parentWithStrategy.getInheritanceType();
            switch (strategy) {
                case SINGLE_TABLE:
                    FormHelper.setPropertyValue(form.getField("table"), null);
                    break;
                // An inherited JOINED strategy sets the join column to ID and refills the
                // referenced-column choices from the parent. It selects ID when the parent is the
                // hierarchy root, and otherwise the parent's own join column name.
                case JOINED: {
                    Entity hierarchyRoot = EntityDesignHelper.getHierarchyRoot(entity);
                    FormHelper.setPropertyValue(form.getField("primaryKeyJoinColumnName"), "ID");
                    Field field = form.getField("primaryKeyReferencedColumnName");
                    AbstractSelect ps = (AbstractSelect) field;
                    ps.removeAllItems();

                    for (String columnName : getReferencedAttrColumnNames(entity.getParent())) {
                        ps.addItem(columnName);
                    }
                    if (parent == hierarchyRoot) {
                        ps.setValue("ID");
                    } else {
                        ps.setValue(parent.getPrimaryKeyJoinColumnName());
                    }
                    break;
                }
            }
        } else {
            switch (entity.getInheritanceType()) {
                case SINGLE_TABLE:
                    FormHelper.setPropertyValue(form.getField("table"), null);
                    break;
                // The entity's own JOINED strategy selects ID as the referenced column and gives
                // the entity a generated table of its own.
                case JOINED:
                    EntityDesignHelper.getHierarchyRoot(entity);
                    FormHelper.setPropertyValue(form.getField("primaryKeyJoinColumnName"), "ID");
                    Field field = form.getField("primaryKeyReferencedColumnName");
                    AbstractSelect ps = (AbstractSelect) field;
                    ps.removeAllItems();

                    for (String columnName : getReferencedAttrColumnNames(entity.getParent())) {
                        ps.addItem(columnName);
                    }
                    ps.setValue("ID");
                    FormHelper.setPropertyValue(form.getField("table"), EntityDesignHelper.generateTableName(entity.getClassName(), studioProject));
                    break;
            }
        }

        // A visible, writable and enabled table field that is still empty gets a generated name; a
        // table locked by a SINGLE_TABLE parent stays empty.
        Field tableField = form.getField("table");
        if (tableField.isVisible() && !tableField.isReadOnly() && tableField.isEnabled()) {
            String tableName = (String) tableField.getValue();
            if (Strings.isNullOrEmpty(tableName)) {
                FormHelper.setPropertyValue(tableField, EntityDesignHelper.generateTableName(entity.getClassName(), studioProject));
            }
        }
    }

    /**
     * Lists the column names a JOINED child may reference, sorted, and empty for a null parent. A
     * non-persistent parent is replaced by its persistent ancestor. When that entity is the
     * hierarchy root, the list holds the uppercased names of its id and UUID-typed attributes,
     * such as ID and UUID; otherwise it holds its own join column name, uppercased.
     */
    final List<String> getReferencedAttrColumnNames(Entity newParent) {
        List<String> list = new LinkedList<>();

        Entity hierarchyRoot = EntityDesignHelper.getHierarchyRoot(newParent);
        if (newParent != null) {
            Entity parent = newParent;
            if (!newParent.isPersistentEntity()) {
                parent = EntityDesignHelper.getPersistentParent(newParent);
            }
            if (parent != null) {
                if (hierarchyRoot == parent) {
                    for (EntityAttribute ea : parent.getAllAttributes()) {
                        if (ea.getType().getClassName().equals("UUID") || ea.isId()) {
                            list.add(ea.getName().toUpperCase());
                        }
                    }
                } else {
                    if (parent.getPrimaryKeyJoinColumnName() != null) {
                        list.add(parent.getPrimaryKeyJoinColumnName().toUpperCase());
                    }
                }
            }
            Collections.sort(list);
        }

        return list;
    }

    /**
     * Returns an unmodifiable snapshot in table order, including uncommitted rows; later changes
     * to the container do not show up in it.
     */
    final List<EntityAttribute> getActualAttrs() {
        List<EntityAttribute> actualAttrsList = new ArrayList<>();
        for (Integer itemId : new ArrayList<>(attrs.getItemIds())) {
            EntityAttribute bean = attrs.getItem(itemId).getBean();
            actualAttrsList.add(bean);
        }
        return Collections.unmodifiableList(actualAttrsList);
    }

    /**
     * Reads the bound form item, so uncommitted edits count. A missing type with a non-blank
     * column name means STRING; otherwise the type comes from the nearest ancestor, and it can end
     * up null.
     */
    final DiscriminatorType discriminatorTypeEx(Item item) {
        DiscriminatorType discriminatorType = (DiscriminatorType) item.getItemProperty("discriminatorType").getValue();
        String discriminatorColumnName = (String) item.getItemProperty("discriminatorColumnName").getValue();
        if (discriminatorType == null) {
            if (!StringUtils.isBlank(discriminatorColumnName)) {
                discriminatorType = DiscriminatorType.STRING;
            } else {
                discriminatorType = getParentDiscriminatorType((Entity) item.getItemProperty("parent").getValue());
            }
        }
        return discriminatorType;
    }

    /**
     * Walks up the parents and stops at the first one with a type, or with a non-blank column
     * name, which counts as STRING. If a parent has neither but the grandparent has column "KIND",
     * the result is STRING; null means no ancestor says anything.
     */
    private DiscriminatorType getParentDiscriminatorType(Entity parentEntity) {
        DiscriminatorType parentDiscriminatorType = null;
        Entity parent = parentEntity;
        while (parent != null && parentDiscriminatorType == null) {
            parentDiscriminatorType = parent.getDiscriminatorType();
            String parentDiscriminatorColumnName = parent.getDiscriminatorColumnName();
            if (parentDiscriminatorType == null && !StringUtils.isBlank(parentDiscriminatorColumnName)) {
                parentDiscriminatorType = DiscriminatorType.STRING;
            }
            parent = parent.getParent();
        }
        return parentDiscriminatorType;
    }

    /**
     * DDL generation is allowed only with a non-blank table and dbView explicitly false, so a null
     * dbView also disallows it.
     */
    final void updateGenerateDdlField(boolean calledFromActivated) {
        Field tableField = this.form.getField("table");
        Field dbViewField = this.form.getField("dbView");
        if (tableField == null || dbViewField == null) {
            return;
        }

        String table = (String) tableField.getValue();
        Boolean isDbView = (Boolean) dbViewField.getValue();
        boolean generateDdlAllowed = StringUtils.isNotBlank(table) && Boolean.FALSE.equals(isDbView);

        Field generateDdl = form.getField("generateDdl");
        // A user edit sets the checkbox and its enabled state to the computed value. During
        // activation the stored value is kept when allowed, and forced off and locked only when
        // not allowed.
        if (!calledFromActivated) {
            FormHelper.setPropertyValue(generateDdl, generateDdlAllowed);
            generateDdl.setEnabled(generateDdlAllowed);
        }

        if (calledFromActivated && !generateDdlAllowed) {
            FormHelper.setPropertyValue(generateDdl, generateDdlAllowed);
            generateDdl.setEnabled(generateDdlAllowed);
        }
    }

    /**
     * Does nothing during activation. Otherwise it generates the implementation of the interface
     * named by fqn for a persistent or non-persistent entity. Adding appends its attributes as
     * rows; removing deletes every row whose name matches one of them. Added rows are not recorded
     * in newAttrs or given trackers.
     */
    final void manageSystemAttributes(String fqn, boolean add) {
        if (activating) {
            return;
        }
        Implementation interfaceImplementation = ImplementationGenerator.implementInterface(fqn, !entity.isNonPersistent());
        Collection<EntityAttribute> attrsToModify = interfaceImplementation.getAttributes().values();
        List<String> attrNamesToModify = new ArrayList<>();
        for (EntityAttribute attribute : attrsToModify) {
            if (add) {
                attrs.addBean(attribute);
            } else {
                attrNamesToModify.add(attribute.getName());
            }
        }
        for (Integer itemId : new ArrayList<>(attrs.getItemIds())) {
            EntityAttribute attr = attrs.getItem(itemId).getBean();
            if (attrNamesToModify.contains(attr.getName())) {
                attrs.removeItem(itemId);
            }
        }
    }

    /**
     * Builds the parent candidates. Fixed parents come first: the embeddable base allows only the
     * default embeddable entity, and the generic-id base with an embedded id allows only the
     * default embedded-id parent. A null or unknown id type yields an empty list. Project and
     * base-project entities must share the id type, and fieldEntities are dropped by class name at
     * the end.
     */
    final List<Entity> getAllEntitiesSorted(Set<Entity> fieldEntities) {
        List<Entity> allPersistentEntities = new ArrayList<>(studioProject.getEntities().size());
        List<Entity> childEntities = EntityDesignHelper.getAllChildEntities(studioProject, entity);
        IdTypeHelper.IdType idTypeEntity = IdTypeHelper.getIdType(entity);

        // hard restriction on parent
        Entity parent = entity.getParent();
        if (parent != null && Objects.equals("com.telsaria.cuba.core.entity.EmbeddableEntity", parent.getFqn())) {
            allPersistentEntities.add(EntityDesignHelper.getDefaultEmbeddableEntity(studioProject));
            return allPersistentEntities;
        }
        if (parent != null && Objects.equals("com.telsaria.cuba.core.entity.BaseGenericIdEntity", parent.getFqn())
                && idTypeEntity == IdTypeHelper.IdType.EMBEDDED) {
            allPersistentEntities.add(IdTypeHelper.getDefaultParent(IdTypeHelper.IdType.EMBEDDED, studioProject));
            return allPersistentEntities;
        }

        if (idTypeEntity == null || idTypeEntity == IdTypeHelper.IdType.UNKNOWN) {
            return allPersistentEntities;
        }

        // Compatibility types with parent entities
        for (Entity e : studioProject.getEntities()) {

            // Excludes the entity itself and its descendants, which would form an inheritance
            // cycle, as well as embeddables. Non-persistent entities that are not mapped
            // superclasses are also excluded, unless the edited entity is itself non-persistent.
            if (e.equals(entity)) {
                continue;
            }

            if (!(e.isPersistentEntity() || e.isMappedSuperclass() || entity.isNonPersistent())) {
                continue;
            }

            if (e.isEmbeddable()) {
                continue;
            }

            if (childEntities.contains(e)) {
                continue;
            }

            // A persistent entity may only extend entities in its own data store; a non-persistent
            // one may extend any.
            if (!Objects.equals(entity.getDataStore(), e.getDataStore()) && !entity.isNonPersistent()) {
                continue;
            }

            IdTypeHelper.IdType idTypeElement = IdTypeHelper.getIdType(e);

            if (idTypeEntity == idTypeElement) {
                allPersistentEntities.add(e);
            }
        }


        // Compatibility types with parent base entities
        List<Entity> allBasePersistentEntities = new ArrayList<>();
        for (BaseProject baseProject : studioProject.allBaseProjects()) {
            for (BaseEntity e : baseProject.getSuitableEntities(studioProject)) {
                // hard restriction on parent
                if (baseProject.isSystemLevelEntity(e)) {
                    continue;
                }

                // A base entity qualifies if it is persistent in the common data store, if the
                // edited entity is non-persistent, or if both share a data store name;
                // system-level entities are always excluded.
                if (!(e.isCommonDataStore() && !e.isNonPersistent() || entity.isNonPersistent() || Objects.equals(e.getDataStoreName(), entity.getDataStoreName()))) {
                    continue;
                }

                IdTypeHelper.IdType idTypeElement = IdTypeHelper.getIdType(e);
                if (idTypeEntity != idTypeElement) {
                    continue;
                }
                allBasePersistentEntities.add(e);
            }
        }

        List<Entity> result = new ArrayList<>(2 * (allPersistentEntities.size() + allBasePersistentEntities.size()));

        // Groups that share the edited entity's parent come first: base entities with the same
        // parent, then project entities with the same parent, then the remaining project entities,
        // then the remaining base entities, each sorted by Entity's natural order.
        Predicate<Entity> sameParent = new Predicate<Entity>() {
            @Override
            public boolean apply(@Nullable Entity input) {
                if (input == null) return false;
                return Objects.equals(input.getParent(), entity.getParent());
            }
        };


        // ordered list
        List<Entity> basePersistentEntities = Lists.newArrayList(Collections2.filter(allBasePersistentEntities, sameParent));
        Collections.sort(basePersistentEntities);
        result.addAll(basePersistentEntities);

        List<Entity> myPersistentEntities = Lists.newArrayList(Collections2.filter(allPersistentEntities, sameParent));
        Collections.sort(myPersistentEntities);
        result.addAll(myPersistentEntities);

        List<Entity> other = Lists.newArrayList(Collections2.filter(allPersistentEntities, Predicates.not(sameParent)));
        Collections.sort(other);
        result.addAll(other);

        List<Entity> otherBase = Lists.newArrayList(Collections2.filter(allBasePersistentEntities, Predicates.not(sameParent)));
        Collections.sort(otherBase);
        result.addAll(otherBase);

        Iterator<Entity> iterator = result.iterator();
        while (iterator.hasNext()) {
            Entity next = iterator.next();
            for (Entity f : fieldEntities) {
                if (f.getClassName().equals(next.getClassName())) {
                    iterator.remove();
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Selection handler that, unlike the table's inline listener, treats non-editable rows
     * separately. For such a row, and for an empty selection, it clears the right pane, enables Up
     * and Down by position and disables Delete and Copy.
     */
    static class AttributeSelectionListener implements ValueChangeListener {
        final EntityPropertiesPanel owner;

        AttributeSelectionListener(EntityPropertiesPanel owner) {
            this.owner = owner;
        }

        public void valueChange(ValueChangeEvent event) {
            Object attrId = event.getProperty().getValue();
            if (attrId == null || !this.owner.isEditableAttr((EntityAttribute)this.owner.attrs.getItem(attrId).getBean())) {
                if (this.owner.split.getSecondComponent() != null) {
                    this.owner.split.removeComponent(this.owner.split.getSecondComponent());
                }

                this.owner.upButton.setEnabled(attrId != null && !this.owner.attrs.isFirstId(attrId));
                this.owner.downButton.setEnabled(attrId != null && !this.owner.attrs.isLastId(attrId));
                this.owner.deleteButton.setEnabled(false);
                this.owner.copyButton.setEnabled(false);
                return;
            }

            BeanItem item = (BeanItem)this.owner.attrs.getItem(attrId);
            AttributePropertiesPanel panel = (AttributePropertiesPanel)this.owner.attributePanels.get(item);
            // A new panel is created and cached with the row's initial name; a cached one is
            // activated again so it can refresh itself before being shown.
            if (panel == null) {
                String initialName = this.owner.getAttrInitName((EntityAttribute)item.getBean());
                panel = new AttributePropertiesPanel(this.owner.project, this.owner.mainUi, this.owner.entity, item, this.owner.messageLoader, this.owner.newAttrs, this.owner.getActualAttrs(), DatatypeManager.getInstance(this.owner.project), this.owner.entityParser, initialName, false);
                panel.setAddAttributeToEditedEntityHandler(this.owner.addAttributeHandler);
                this.owner.attributePanels.put(item, panel);
            } else {
                panel.activate();
            }

            panel.setSizeFull();
            this.owner.split.setSecondComponent(panel);
            this.owner.upButton.setEnabled(!this.owner.attrs.isFirstId(attrId));
            this.owner.downButton.setEnabled(!this.owner.attrs.isLastId(attrId));
            this.owner.deleteButton.setEnabled(true);
            this.owner.copyButton.setEnabled(true);
            // While other entities use this one as a primary key, the panel is shown but its form
            // is read-only.
            if (!this.owner.checkModifyAttributes(false)) {
                panel.setPropsFormReadOnly(true);
            }

        }
    }

    /**
     * Moves the row one place down when attributes may be changed, and does nothing for the last
     * row. With four rows, moving the row at index 2 to index 3 gives index == size - 2, so Down
     * is disabled.
     */
    static class MoveDownClickListener implements Button.ClickListener {
        final EntityPropertiesPanel owner;

        MoveDownClickListener(EntityPropertiesPanel owner) {
            this.owner = owner;
        }

        public void buttonClick(Button.ClickEvent event) {
            Integer id = (Integer)this.owner.attributesTable.getValue();
            if (id != null && this.owner.checkModifyAttributes(true)) {
                EntityAttribute attr = (EntityAttribute)this.owner.attrs.getItem(id).getBean();
                if (this.owner.attrs.isLastId(id)) {
                    return;
                }

                int index = this.owner.attrs.indexOfId(id);
                this.owner.attrs.removeItem(id);
                this.owner.attrs.addItemAt(index + 1, id, attr);
                if (index == this.owner.attrs.size() - 2) {
                    this.owner.downButton.setEnabled(false);
                }

                if (index <= this.owner.attrs.size() - 2) {
                    this.owner.upButton.setEnabled(true);
                }
            }

        }
    }

    /**
     * Moves the row one place up; moving the row at index 1 makes it the first row, so Up is
     * disabled, and Down is enabled after any move.
     */
    static class MoveUpClickListener implements Button.ClickListener {
        final EntityPropertiesPanel owner;

        MoveUpClickListener(EntityPropertiesPanel owner) {
            this.owner = owner;
        }

        public void buttonClick(Button.ClickEvent event) {
            Integer id = (Integer)this.owner.attributesTable.getValue();
            if (id != null && this.owner.checkModifyAttributes(true)) {
                EntityAttribute attr = (EntityAttribute)this.owner.attrs.getItem(id).getBean();
                if (this.owner.attrs.isFirstId(id)) {
                    return;
                }

                int index = this.owner.attrs.indexOfId(id);
                this.owner.attrs.removeItem(id);
                this.owner.attrs.addItemAt(index - 1, id, attr);
                if (index == 1) {
                    this.owner.upButton.setEnabled(false);
                }

                if (index >= 1) {
                    this.owner.downButton.setEnabled(true);
                }

            }
        }
    }

    /**
     * A committed window's attribute is inserted after the selected row, and the data store field
     * is refreshed because the new attribute's type may lock it; the table gets focus whether or
     * not anything was added.
     */
    static class CreateAttributeCloseListener implements Window.CloseListener {
        final EntityPropertiesPanel owner;

        CreateAttributeCloseListener(EntityPropertiesPanel owner) {
            this.owner = owner;
        }

        public void windowClose(Window.CloseEvent event) {
            CreateAttributeWindow window = (CreateAttributeWindow)event.getWindow();
            if (window.isCommitted()) {
                EntityAttribute newAttr = window.getAttribute();
                this.owner.addAttribute(newAttr, true);
                this.owner.updateDataStoreField();
            }

            this.owner.attributesTable.focus();
        }
    }

    /**
     * Renders the type column as a label that follows changes to the row's type property.
     */
    static class AttributeTypeColumnGenerator implements Table.ColumnGenerator {
        final EntityPropertiesPanel owner;

        AttributeTypeColumnGenerator(EntityPropertiesPanel owner) {
            this.owner = owner;
        }

        public Component generateCell(Table source, Object itemId, Object columnId) {
            final Label label = new Label();
            Property prop = source.getContainerProperty(itemId, "type");
            label.setValue(this.getTypeValue(itemId));
            if (prop instanceof AbstractProperty) {
                AbstractProperty property = (AbstractProperty)prop;
                // drop listeners of previously generated cells so only this label follows the type
                Collection listeners = new ArrayList(property.getListeners(Field.ValueChangeEvent.class));
                Iterator iterator = listeners.iterator();

                while(iterator.hasNext()) {
                    Property.ValueChangeListener value = (Property.ValueChangeListener)iterator.next();
                    property.removeValueChangeListener(value);
                }

                // The listener reads the type again through getTypeValue when the property
                // changes, so the label shows the current type of the same row.
                property.addValueChangeListener(new Property.ValueChangeListener() {
                    public void valueChange(Property.ValueChangeEvent event) {
                        label.setValue(getTypeValue(itemId));
                    }
                });
            }

            return label;
        }

        /**
         * An ENUM-mapped attribute whose type is an Enum shows the enum's class name; other types
         * show ObjectUtils.toString of the type, which is an empty string for null. A missing row
         * or bean gives null.
         */
        @Nullable
        final String getTypeValue(Object attrId) {
            BeanItem item = this.owner.attrs.getItem(attrId);
            EntityAttribute entityAttribute;
            return item != null && (entityAttribute = (EntityAttribute)item.getBean()) != null ? (entityAttribute.getMappingType() == MappingType.ENUM && entityAttribute.getType() instanceof com.telsaria.studio.backend.model.Enum ? ((com.telsaria.studio.backend.model.Enum)entityAttribute.getType()).getClassName() : ObjectUtils.toString(entityAttribute.getType())) : null;
        }
    }

    static class MappedSuperclassPredicate implements Predicate<Entity> {
        final EntityPropertiesPanel owner;

        MappedSuperclassPredicate(EntityPropertiesPanel owner) {
            this.owner = owner;
        }

        /**
         * Matches entities that are mapped superclasses.
         */
        public boolean apply(Entity input) {
            return input.isMappedSuperclass();
        }
    }

    static class AddAttributeHandler implements AddAttributeToEditedEntityHandler {
        final EntityPropertiesPanel owner;

        AddAttributeHandler(EntityPropertiesPanel owner) {
            this.owner = owner;
        }

        /**
         * Attributes arriving through the handler are always appended at the end, never inserted
         * after the selection.
         */
        public void addAttribute(EntityAttribute attribute) {
            this.owner.addAttribute(attribute, false);
        }
    }

    static class DataStoreChangeListener implements ValueChangeListener {
        final EntityPropertiesPanel owner;

        DataStoreChangeListener(EntityPropertiesPanel owner) {
            this.owner = owner;
        }

        /**
         * Ignored during activation. It removes parent options that are BaseEntity instances
         * outside the common data store, then adds the recomputed candidates, excluding the entity
         * itself; if no parent is selected, it picks the default parent for the entity's id type.
         */
        public void valueChange(ValueChangeEvent event) {
            ComboBox parentField = (ComboBox)this.owner.form.getField("parent");
            if (parentField != null && !this.owner.activating) {
                List allEntities = this.owner.getAllEntitiesSorted(Collections.singleton(this.owner.entity));
                Iterator iterator = (new ArrayList(parentField.getItemIds())).iterator();

                while(iterator.hasNext()) {
                    Object o = iterator.next();
                    // Ids that are not a BaseEntity are kept as they are.
                    if (!(o instanceof BaseEntity)) {
                        continue;
                    }

                    BaseEntity parent = (BaseEntity)o;
                    if (!parent.isCommonDataStore()) {
                        parentField.removeItem(parent);
                    }
                }

                // Candidates that are already options are not added a second time, because the
                // container does not duplicate an id it already holds.
                parentField.addItems(allEntities);
                if (parentField.getValue() == null) {
                    parentField.setValue(IdTypeHelper.getDefaultParent(IdTypeHelper.getIdType(this.owner.entity), this.owner.studioProject));
                }

            }
        }
    }

    static class DbViewChangeListener implements ValueChangeListener {
        final EntityPropertiesPanel owner;

        DbViewChangeListener(EntityPropertiesPanel owner) {
            this.owner = owner;
        }

        /**
         * Only user changes recompute the DDL field; activation takes care of it through
         * updateGenerateDdlField(true).
         */
        public void valueChange(ValueChangeEvent event) {
            if (this.owner.activating) {
            } else {
                this.owner.updateGenerateDdlField(false);
            }
        }
    }

    static class DiscriminatorValidator extends AbstractStringValidator {
        private Item item;
        final EntityPropertiesPanel owner;

        public DiscriminatorValidator(EntityPropertiesPanel owner, Item item) {
            super("Not valid discriminator value");
            this.owner = owner;
            this.item = item;
        }

        /**
         * The effective discriminator type decides the rule: none accepts anything, INTEGER must
         * parse ("12" passes, "1a" and a blank value fail), and CHAR must be exactly one
         * character. The error message is set before each check so it matches the rule that
         * failed.
         */
        protected boolean isValidValue(String value) {
            DiscriminatorType type = this.owner.discriminatorTypeEx(this.item);
            if (type == null) {
                return true;
            } else {
                if (type == DiscriminatorType.INTEGER) {
                    this.setErrorMessage(EntityResourceBundle.message("EntityPropertiesPanel.discriminator.integerValueError", new Object[0]));

                    try {
                        Integer.valueOf(value);
                        return true;
                    } catch (NumberFormatException e) {
                        return false;
                    }
                } else if (type == DiscriminatorType.CHAR) {
                    this.setErrorMessage(EntityResourceBundle.message("EntityPropertiesPanel.discriminator.charLengthError", new Object[0]));
                    return value.length() == 1;
                } else {
                    // a blank value falls back to the entity name
                    if (StringUtils.isBlank(value)) {
                        value = (String)this.item.getItemProperty("name").getValue();
                    }

                    // An explicit or inferred STRING type uses one column-length limit and any
                    // other type uses the other; a null value, such as a blank entry with no
                    // entity name, passes.
                    int columnLength = type == DiscriminatorType.STRING ? AnnotationDefaults.DISCIMINATOR_COLUMN_LENGTH : AnnotationDefaults.DISCIMINATOR_NO_ANNOTATION_COLUMN_LENGTH;
                    this.setErrorMessage(EntityResourceBundle.message("EntityPropertiesPanel.discriminator.stringLengthError", new Object[]{columnLength}));
                    return value == null || value.length() <= columnLength;
                }
            }
        }
    }

    static class EditPackageNameAction extends AbstractPickerField.Action {
        final EntityPropertiesPanel owner;

        public EditPackageNameAction(EntityPropertiesPanel owner) {
            super("editPackageNameAction");
            this.owner = owner;
        }

        protected void actionPerformed(Button.ClickEvent event, AbstractPickerField field) {
            // Runs later on the IntelliJ application thread, leaving the Vaadin request; a pointer
            // that no longer resolves makes the action do nothing.
            ApplicationManager.getApplication().invokeLater(() -> {
                PsiClass psiClass = (PsiClass)this.owner.entityPointer.getElement();
                if (psiClass == null) {
                } else {
                    PsiDirectory psiDirectory = psiClass.getContainingFile().getParent();
                    PsiPackage psiPackage = JavaDirectoryService.getInstance().getPackageInSources(psiDirectory);
                    // rename the package when the class lies in sources, otherwise the class itself
                    // (kotlin-compiler's TransactionGuard has no submitTransactionAndWait: invokeAndWait runs it the same way)
                    ApplicationManager.getApplication().invokeAndWait(() -> {
                        if (psiPackage == null) {
                            PsiElementRenameHandler.rename(psiClass, this.owner.project, psiDirectory, (Editor)null);
                        } else {
                            PsiElementRenameHandler.rename(psiPackage, this.owner.project, psiDirectory, (Editor)null);
                        }

                    }, ModalityState.defaultModalityState());
                }
            });
        }
    }

    /**
     * Creates a field for each bound entity property. Every property starts from Vaadin's default
     * field; most special properties then get a replacement field, a validator or listeners, and
     * all fields finish with the same immediate, caption and width settings.
     */
    static class FormFieldFactory extends DefaultFieldFactory {

        final EntityPropertiesPanel panel;

        FormFieldFactory(EntityPropertiesPanel panel) {
            this.panel = panel;
        }

        @Override
        public Field<?> createField(Item item, Object propertyId, Component uiContext) {
            Field field = super.createField(item, propertyId, uiContext);

            // Non-checkbox defaults start out required. A branch that replaces field drops that
            // flag unless it sets it again, as the parent combo does.
            if (!(field instanceof CheckBox))
                field.setRequired(true);

            if (field instanceof AbstractTextField) {
                field.addValueChangeListener(new TrimListener(panel));
            }

            // Offers the candidate parents, excluding the entity itself; a null parent is allowed
            // only for a mapped superclass, and for any other entity the field is required.
            if ("parent".equals(propertyId)) {
                List<Entity> options = panel.getAllEntitiesSorted(Collections.singleton(panel.entity));

                ComboBox combobox = new ComboBox(EntityResourceBundle.message("EntityPropertiesPanel.parent"), options);
                field = combobox;
                combobox.setFilteringMode(FilteringMode.CONTAINS);
                if (!panel.entity.isMappedSuperclass()) {
                    combobox.setNullSelectionAllowed(false);
                    combobox.setRequired(true);
                }

                field.addValueChangeListener(new EntityPropertiesPanel.FormFieldFactory.ParentChangeListener(this, item));
            } else if ("discriminator".equals(propertyId)) {
                field.addValidator(new EntityPropertiesPanel.DiscriminatorValidator(panel, item));
            } else if ("className".equals(propertyId)) {
                // The class name shows as a picker with an edit action and text entry disabled, so
                // it can only be changed through that action.
                PickerField passwordField = new PickerField();
                AbstractPickerField.Action editPasswordAction = new EditClassNameAction(this);
                editPasswordAction.setIcon(FontAwesome.EDIT);
                passwordField.addAction(editPasswordAction);
                passwordField.setEnabledTextField(false);

                field = passwordField;
            } else if ("dbView".equals(propertyId)) {
                field.addValueChangeListener(new EntityPropertiesPanel.DbViewChangeListener(panel));
            } else if ("name".equals(propertyId)) {
                // The button edits the entity name's localized message, as the web studio's
                // MessageBundleAction does.
                field = new LocalizableTextField("Name", new EditMessageAction(this, item));
                ((LocalizableTextField) field).setDisableButtonOnEmptyInput(true);
                ((LocalizableTextField) field).setTextInputAllowed(false);

                field.addValueChangeListener(new TrimListener(panel));
            } else if ("namePattern".equals(propertyId)) {
                field = new PickerField();
                EditNamePatternAction editNamePatternAction = new EditNamePatternAction(this);
                ((PickerField) field).addAction(editNamePatternAction);
            } else if ("dataStore".equals(propertyId)) {
                field = new ComboBox(EntityResourceBundle.message("EntityPropertiesPanel.dataStore"),
                        panel.entity.isNonPersistent() ? DataStore.getAllCustom(panel.studioProject) : DataStore.getAllRdbms(panel.studioProject));
                ((ComboBox) field).setTextInputAllowed(false);
                if (EntityDesignHelper.isPersistent(panel.entity)) {
                    ((ComboBox) field).setNullSelectionAllowed(false);
                }

                field.addValueChangeListener(new EntityPropertiesPanel.DataStoreChangeListener(panel));
            } else if ("packageName".equals(propertyId)) {
                PickerField passwordField = new PickerField();
                AbstractPickerField.Action editPasswordAction = new EntityPropertiesPanel.EditPackageNameAction(panel);
                editPasswordAction.setIcon(FontAwesome.EDIT);
                passwordField.addAction(editPasswordAction);
                passwordField.setEnabledTextField(false);

                field = passwordField;
            } else if ("table".equals(propertyId)) {
                // Limits table names to the identifier lengths of Oracle (30) and PostgreSQL (63)
                // when either is the main database; other database types get no length check.
                DbType dbType = panel.studioProject.getMainDbProperties().getType();

                if (dbType == DbType.ORACLE) {
                    field.addValidator(new DbIdentifierLengthValidator(30));
                } else if (dbType == DbType.POSTGRES) {
                    field.addValidator(new DbIdentifierLengthValidator(63));
                }

                field.addValueChangeListener(new EntityPropertiesPanel.TableChangeListener(panel));
            } else if ("discriminatorType".equals(propertyId)) {
                field = new ComboBox(EntityResourceBundle.message("EntityPropertiesPanel.discriminatorType"), Arrays.asList(DiscriminatorType.values()));
                ((ComboBox)field).setTextInputAllowed(false);
                // Every type change shows the column name and resets it to "DTYPE", overwriting a
                // custom name.
                field.addValueChangeListener(new Property.ValueChangeListener() {
                    @Override
                    public void valueChange(Property.ValueChangeEvent event) {
                        // The new type value is read here but does not affect what happens next.
                        DiscriminatorType discriminatorType = (DiscriminatorType) event.getProperty().getValue();
                        Field discriminatorField = panel.form.getField("discriminatorColumnName");
                        Property property = discriminatorField.getPropertyDataSource();
                        // The model's DiscriminatorType has no CUSTOM type, so the column name is
                        // always shown.
                        boolean visible = true;
                        panel.setFormFieldVisible(discriminatorField, visible);
                        FormHelper.setPropertyValue(property, visible ? "DTYPE" : "");
                    }
                });
            } else if ("discriminatorColumnName".equals(propertyId)) {
                // The prompt shows DTYPE, the same name commit() assumes for a blank discriminator
                // column.
                field = new TextField(EntityResourceBundle.message("EntityPropertiesPanel.discriminatorColumnName"));
                ((TextField)field).setInputPrompt("DTYPE");
            } else if ("inheritanceType".equals(propertyId)) {
                // Captions use each enum's toString, and the prompt shows SINGLE_TABLE while no
                // strategy is chosen; changes go to InheritanceTypeChangedListener.
                field = new ComboBox(EntityResourceBundle.message("EntityPropertiesPanel.inheritanceType"), Arrays.asList(InheritanceType.values()));
                ((ComboBox)field).setTextInputAllowed(false);
                field.addValueChangeListener(new InheritanceTypeChangedListener(this));

                ((ComboBox)field).setImmediate(true);
                ((ComboBox)field).setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
                ((ComboBox)field).setInputPrompt(InheritanceType.SINGLE_TABLE.toString());
            } else if ("primaryKeyJoinColumnName".equals(propertyId)) {
                // the default field is kept
            } else if ("primaryKeyReferencedColumnName".equals(propertyId)) {
                // The choices come from the entity's parent when an entity is set;
                // setInheritanceFieldsDefaultValues refills them later.
                Entity parent = panel.entity != null ? panel.entity.getParent() : null;
                List<String> options = panel.getReferencedAttrColumnNames(parent);
                field = new ComboBox(EntityResourceBundle.message("EntityPropertiesPanel.primaryKeyReferencedColumnName"), options);
            } else if ("mappedSuperclass".equals(propertyId)) {
                field.addValueChangeListener(new MappedSuperclassChangeListener(this));
            } else if ("softDelete".equals(propertyId)) {
                field.addValueChangeListener(new EntityPropertiesPanel.SoftDeleteChangeListener(panel));
                EntityPropertiesPanel.InterfaceChangeListener contributor = new EntityPropertiesPanel.InterfaceChangeListener(panel, "com.telsaria.cuba.core.entity.SoftDelete");
                field.addValueChangeListener(contributor);
                panel.interfaceChangeListenerMap.put(propertyId, contributor);
            } else if ("creatable".equals(propertyId)) {
                EntityPropertiesPanel.InterfaceChangeListener contributor = new EntityPropertiesPanel.InterfaceChangeListener(panel, "com.telsaria.cuba.core.entity.Creatable");
                field.addValueChangeListener(contributor);
                panel.interfaceChangeListenerMap.put(propertyId, contributor);
            } else if ("updatable".equals(propertyId)) {
                EntityPropertiesPanel.InterfaceChangeListener contributor = new EntityPropertiesPanel.InterfaceChangeListener(panel, "com.telsaria.cuba.core.entity.Updatable");
                field.addValueChangeListener(contributor);
                panel.interfaceChangeListenerMap.put(propertyId, contributor);
            } else if ("versioned".equals(propertyId)) {
                EntityPropertiesPanel.InterfaceChangeListener contributor = new EntityPropertiesPanel.InterfaceChangeListener(panel, "com.telsaria.cuba.core.entity.Versioned");
                field.addValueChangeListener(contributor);
                panel.interfaceChangeListenerMap.put(propertyId, contributor);
            } else if ("hasUuid".equals(propertyId)) {
                EntityPropertiesPanel.InterfaceChangeListener contributor = new EntityPropertiesPanel.InterfaceChangeListener(panel, "com.telsaria.cuba.core.entity.HasUuid");
                field.addValueChangeListener(contributor);
                panel.interfaceChangeListenerMap.put(propertyId, contributor);
            }

            // Common finishing steps: changes are sent immediately, text fields show null as
            // empty, the field's own caption is removed, since setFormFieldVisible pairs each
            // field with a label beside it in the grid, and a per-property required message is
            // set.
            if (field instanceof AbstractField) {
                ((AbstractField)field).setImmediate(true);
            }
            if (field instanceof AbstractTextField) {
                ((AbstractTextField)field).setNullRepresentation("");
            }
            field.setCaption(null);
            field.setRequiredError(String.format("Field %s is required\n", propertyId));
            field.setWidth("100%");
            return field;
        }

        /**
         * Reacts to the parent combo for the form item it was created with.
         */
        static class ParentChangeListener implements Property.ValueChangeListener {

            private Item item;

            private final EntityPropertiesPanel panel;

            ParentChangeListener(EntityPropertiesPanel.FormFieldFactory factory, Item item) {
                this.panel = factory.panel;
                this.item = item;
            }

            @Override
            public void valueChange(Property.ValueChangeEvent event) {
                Entity parent = (Entity) event.getProperty().getValue();
                changeParent(parent);
            }

            /**
             * The warnings and modifyNamePattern compare against entityPrev's parent, so they have
             * to run before it is overwritten. A null parent is accepted only for a mapped
             * superclass; for anything else it throws.
             */
            private void changeParent(Entity parent) {
                boolean mappedSuperClass = panel.entity.isMappedSuperclass();

                warningEmbeddable();

                warningBaseStringIdEntity(parent);

                panel.modifyNamePattern(parent);

                panel.entityPrev.setParent(parent);

                if (parent == null) {
                    if (mappedSuperClass){
                        return;
                    }
                    throw new IllegalStateException("Entity's superclass cannot be null");
                }
                // Syncs each interface checkbox with what the parent provides, adding or removing
                // that interface's attributes.
                checkInterface(parent, parent.isUpdatableEx(), "updatable", panel.form);
                checkInterface(parent, parent.isCreatableEx(), "creatable", panel.form);
                checkInterface(parent, parent.isHasUuidEx(), "hasUuid", panel.form);
                checkInterface(parent, parent.isVersionedEx(), "versioned", panel.form);
                checkInterface(parent, parent.isSoftDeleteEx(), "softDelete", panel.form);

                initReplaceParent(parent);
                checkEmbeddable(parent);

                checkExtendsEntityWithTable(parent);

                // Field state is left as is during activation
                if (panel.activating) {
                    return;
                }
                if (panel.entity.isEmbeddable()) {
                    // Inheritance settings are not applied to embeddable entities
                    return;
                }
                // Re-initialises the inheritance fields and options, their defaults and the
                // mapped-superclass and data store fields for the new parent, then passes the
                // change to every cached attribute panel.
                panel.initInheritanceFields();
                panel.initInheritanceTypeOptions();
                panel.setInheritanceFieldsDefaultValues();
                panel.initMappedSuperclassField();
                panel.updateDataStoreField();

                for (Map.Entry<BeanItem, AttributePropertiesPanel> entry : panel.attributePanels.entrySet()) {
                    entry.getValue().changeParent(parent, null);
                }
            }

            /**
             * Finds the nearest ancestor with a non-blank table. If there is one, the strategy
             * combo is locked and cleared, and that ancestor's strategy becomes the item shown for
             * the null selection; otherwise the combo is unlocked with no such item.
             */
            private void checkExtendsEntityWithTable(Entity parent) {
                Entity entityWithTable = parent;
                while (entityWithTable != null && StringUtils.isBlank(entityWithTable.getTable())) {
                    entityWithTable = entityWithTable.getParent();
                }

                ComboBox inheritanceTypeField = (ComboBox) panel.form.getField("inheritanceType");

                if (entityWithTable != null) {
                    inheritanceTypeField.setEnabled(false);
                    inheritanceTypeField.setValue(null);

                    InheritanceType inheritanceType = EntityDesignHelper.getInheritanceType(entityWithTable);
                    inheritanceTypeField.setNullSelectionItemId(inheritanceType);
                } else {
                    inheritanceTypeField.setEnabled(true);
                    inheritanceTypeField.setNullSelectionItemId(null);
                }
            }

            /**
             * Applies only to entities with a String id and only to a real change from a non-null
             * previous parent. Moving to the base String-id parent without an id attribute offers
             * to add a mandatory String "id" on column ID with length 10; moving away from it
             * offers to remove the first String id row.
             */
            private void warningBaseStringIdEntity(Entity parent) {
                Entity prevParent = panel.entityPrev.getParent();

                if (IdTypeHelper.getIdType(panel.entity) == STRING) {
                    if (prevParent != null && !prevParent.equals(parent)) {
                        Entity baseStringEntity = IdTypeHelper.getDefaultParent(STRING, panel.studioProject);
                        String message;
                        Consumer<Entity> action;
                        if (parent != null && parent.equals(baseStringEntity) && EntityDesignHelper.getIdAttributeOrNull(panel.entity) == null) {
                            message = EntityResourceBundle.message("EntityPropertiesPanel.warningBaseStringIdEntity");
                            action = (Consumer<Entity>) e -> {
                                EntityAttributeModel attr = new EntityAttributeModel("id", Datatypes.BasicDatatype.String,
                                        EntityAttribute.MappingType.DATATYPE, "ID");
                                attr.setId(true);
                                attr.setMandatory(true);
                                attr.setLength("10");
                                // The row goes straight into the container, without a newAttrs
                                // entry or a change tracker.
                                panel.attrs.addBean(attr);
                            };
                        } else if (prevParent.equals(baseStringEntity)) {
                            String name = panel.entity
                                    .getAttributes()
                                    .stream()
                                    .filter(EntityAttribute::isId)
                                    .map(EntityAttribute::getName)
                                    .findFirst().orElse("id");

                            message = EntityResourceBundle.message("EntityPropertiesPanel.warningNotBaseStringIdEntity", name);
                            action = (Consumer<Entity>) e -> {
                                List<Integer> list = (List<Integer>) panel.attrs.getItemIds();
                                for (Integer idx: list) {
                                    EntityAttribute entityAttribute = (EntityAttribute) panel.attrs.getItem(idx).getBean();
                                    if (entityAttribute.isId() && entityAttribute.getType() == Datatypes.BasicDatatype.String) {
                                        panel.attrs.removeItem(idx);
                                        break;
                                    }
                                }
                            };
                        } else {
                            return;
                        }
                        panel.mainUi.showOptionsDialog(
                                AppResourceBundle.message("ConfirmDialog.title"),
                                message,
                                new String[] {
                                        MainResourceBundle.message(MainResourceBundle.Common.YES),
                                        MainResourceBundle.message(MainResourceBundle.Common.NO)
                                },
                                idx -> {
                                    // the first option is "yes"
                                    if (idx == 0) {
                                        action.accept(panel.entity);
                                    }
                                });
                    }
                }
            }

            /**
             * When the previous parent was the default embeddable entity and the parent has
             * changed, entities that embed this one are listed one per line in an informational
             * dialog with no callback.
             */
            private void warningEmbeddable() {
                Entity prevParent = panel.entityPrev.getParent();
                Entity parent = panel.entity.getParent();
                if (prevParent != null && !prevParent.equals(parent)) {
                    Entity embeddableParent = EntityDesignHelper.getDefaultEmbeddableEntity(panel.studioProject);
                    if (prevParent.equals(embeddableParent)) {
                        Set<Entity> entities = EntityDesignHelper.getEntityForAttributeEmbedded(panel.studioProject.getEntities(), panel.entity);
                        if (entities.size() > 0) {
                            StringBuilder ent = new StringBuilder("\n");
                            for (Entity e : entities) {
                                ent.append(e.getName());
                                ent.append("\n");
                            }
                            panel.mainUi.showConfirmDialog(EntityResourceBundle.message("EntityPropertiesPanel.warningEmbeddable", ent.toString()), null);
                        }
                    }
                }
            }

            /**
             * Replace-parent applies only to a persistent parent from outside the project's own
             * entities that is neither a mapped superclass nor embeddable; when the field is
             * hidden, its value is also reset to false.
             */
            private void initReplaceParent(Entity parent) {
                boolean visible = parent != null && canReplaceParent(parent);

                panel.setFormFieldVisible(panel.form.getField("replaceParent"), visible);

                if (!visible) {
                    FormHelper.setPropertyValue(panel.form.getField("replaceParent"), false);
                }
            }

            private boolean canReplaceParent(Entity parent) {
                return !parent.isMappedSuperclass() && !parent.isEmbeddable()
                        && !panel.studioProject.getEntities().contains(parent)
                        && !parent.isNonPersistent();
            }

            /**
             * An embeddable parent, or the default embeddable entity, makes the entity embeddable
             * and non-persistent. Table and strategy are cleared and locked, the strategy is
             * hidden, mappedSuperclass is cleared, and all five interface checkboxes are forced
             * false and locked. Moving an embeddable entity to a non-embeddable parent reverses
             * the flags and restores the inheritance fields.
             */
            private void checkEmbeddable(Entity parent) {
                Field table = panel.form.getField("table");
                Field inheritanceType = panel.form.getField("inheritanceType");
                List<Field> intarfaces = Arrays.asList(
                        panel.form.getField("updatable"),
                        panel.form.getField("creatable"),
                        panel.form.getField("hasUuid"),
                        panel.form.getField("versioned"),
                        panel.form.getField("softDelete")
                );

                if (parent.isEmbeddable() || parent.equals(EntityDesignHelper.getDefaultEmbeddableEntity(panel.studioProject))) {
                    // embeddable and persistentEntity are not bound form fields, so they are
                    // written straight to the item's bean properties.
                    FormHelper.setPropertyValue(item.getItemProperty("embeddable"), true);
                    FormHelper.setPropertyValue(item.getItemProperty("persistentEntity"), false);
                    disable(table);
                    disable(inheritanceType);
                    FormHelper.setPropertyValue(item.getItemProperty("mappedSuperclass"), false);

                    panel.setFormFieldVisible(inheritanceType, false);

                    for (Field field : intarfaces) {
                        field.setReadOnly(false);
                        FormHelper.setPropertyValue(field, false);
                        field.setReadOnly(true);
                    }
                } else if (!parent.isEmbeddable() && !parent.equals(EntityDesignHelper.getDefaultEmbeddableEntity(panel.studioProject))) {
                    //Remove embeddable
                    if (panel.entity.isEmbeddable()) {
                        FormHelper.setPropertyValue(item.getItemProperty("embeddable"), false);
                        FormHelper.setPropertyValue(item.getItemProperty("persistentEntity"), true);

                        panel.initInheritanceFields();

                        enable(inheritanceType, false);
                        panel.setFormFieldVisible(inheritanceType, true);
                    }
                }
            }

            /**
             * Read-only is lifted so the value can be written, then the field is committed to push
             * the cleared value into the entity before it is locked again.
             */
            private void disable(Field field) {
                if (field != null) {
                    field.setReadOnly(false);
                    field.setRequired(false);
                    if (field instanceof CheckBox) {
                        FormHelper.setPropertyValue(field, false);
                    } else {
                        FormHelper.setPropertyValue(field, null);
                    }
                    field.commit();
                    field.setReadOnly(true);
                }
            }

            /**
             * Unlocks and shows the field with the given required flag, without changing its
             * value.
             */
            private void enable(Field field, boolean required) {
                if (field != null) {
                    field.setReadOnly(false);
                    field.setRequired(required);
                    panel.setFormFieldVisible(field, true);
                }
            }

            /**
             * The matching listener is muted so the programmatic value change does not trigger
             * manageSystemAttributes; the attributes are added or removed by explicit calls
             * instead. A parent that provides the interface forces the checkbox on and locked and
             * removes the interface's rows.
             */
            private void checkInterface(Entity parent, boolean checked, Object propertyId, Form form) {
                CheckBox checkBox = (CheckBox) form.getField(propertyId);
                EntityPropertiesPanel.InterfaceChangeListener listener = panel.interfaceChangeListenerMap.get(propertyId);
                listener.setEnabled(false);

                checkBox.setReadOnly(false);
                if (checked) {
                    FormHelper.setPropertyValue(checkBox, true);
                    checkBox.setReadOnly(true);
                    panel.manageSystemAttributes(listener.getFqn(), false);
                } else {
                    final boolean value;
                    // A non-persistent parent with no persistent ancestor keeps the item's current
                    // value editable; any other parent forces the value off and locks the
                    // checkbox.
                    if (!parent.isPersistentEntity()
                            && EntityDesignHelper.getPersistentParent(parent) == null) {
                        Property isUpdatable = item.getItemProperty(propertyId);
                        value = (Boolean) isUpdatable.getValue();
                    } else {
                        value = false;
                        checkBox.setReadOnly(true);
                    }

                    FormHelper.setPropertyValue(checkBox, value);

                    panel.manageSystemAttributes(listener.getFqn(), Boolean.TRUE.equals(value));
                }

                listener.setEnabled(true);
            }

        }
    }

    /**
     * Adds or removes the interface's attributes when the user toggles one of the five interface
     * checkboxes; checkInterface mutes it with setEnabled(false) while it writes values itself.
     */
    static class InterfaceChangeListener implements Property.ValueChangeListener {

        private String fqn;

        private boolean enabled;

        final EntityPropertiesPanel panel;

        public InterfaceChangeListener(EntityPropertiesPanel panel, String fqn) {
            this.panel = panel;
            this.enabled = true;
            this.fqn = fqn;
        }

        public String getFqn() {
            return fqn;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        public void valueChange(Property.ValueChangeEvent event) {
            if (!enabled)
                return;

            // Unboxes the checkbox value, which assumes the property holds a non-null Boolean.
            boolean value = (Boolean) event.getProperty().getValue();
            panel.manageSystemAttributes(fqn, value);
        }

    }

    static class SoftDeleteChangeListener implements Property.ValueChangeListener {

        final EntityPropertiesPanel panel;

        SoftDeleteChangeListener(EntityPropertiesPanel panel) {
            this.panel = panel;
        }

        @Override
        public void valueChange(Property.ValueChangeEvent event) {
            // Passes the new soft-delete state to every cached attribute panel, including during
            // activation, since this listener does not check activating.
            boolean softDeleteValue = (Boolean) event.getProperty().getValue();
            for (AttributePropertiesPanel panel: this.panel.attributePanels.values()) {
                panel.changeSoftDelete(softDeleteValue, null);
                panel.changeOnDeleteInverseField(null);
            }
        }
    }

    static class TableChangeListener implements Property.ValueChangeListener {

        final EntityPropertiesPanel panel;

        TableChangeListener(EntityPropertiesPanel panel) {
            this.panel = panel;
        }

        /**
         * Ignored during activation. A user edit recomputes whether DDL generation is allowed and
         * records the new table in entityPrev.
         */
        @Override
        public void valueChange(Property.ValueChangeEvent event) {
            if (panel.activating) {
                return;
            }

            String table = (String) event.getProperty().getValue();

            panel.updateGenerateDdlField(false);

            panel.entityPrev.setTable(table);
        }
    }
}
