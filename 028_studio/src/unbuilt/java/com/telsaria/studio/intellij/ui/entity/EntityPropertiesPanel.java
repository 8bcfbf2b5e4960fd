/*
 * Swing panel that edits one entity model, with a collapsible property form and an attribute table
 * on the left and the selected attribute's property panel on the right of a splitter. activate
 * loads an EntityModel and a smart pointer to its PsiClass, binds the form, fills the table, sets
 * up the inheritance, data store and DDL fields, and validates; deactivate forgets the cached
 * attribute panels. Table and form edits change the shared entity model in place and raise the
 * shared modified flag. commit validates everything, copies the table rows back into the model,
 * writes the model into the PSI class, reformats its fields and may re-register the data store.
 * Adding or deleting an attribute commits at once and regenerates localized messages for the names
 * involved.
 */
package com.telsaria.studio.intellij.ui.entity;

import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.EntityParser;
import com.telsaria.studio.backend.ed.IdTypeHelper;
import com.telsaria.studio.backend.ed.Implementation;
import com.telsaria.studio.backend.ed.ImplementationGenerator;
import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.DbIdentifierHelper;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.Entity.DiscriminatorType;
import com.telsaria.studio.backend.model.Entity.InheritanceType;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityAttributeModel;
import com.telsaria.studio.backend.model.EntityModel;
import com.telsaria.studio.backend.model.Index;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseEntity;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.intellij.ui.StudioMigLayout;
import com.telsaria.studio.intellij.ui.entity.attr.AttributePropertiesPanel;
import com.telsaria.studio.intellij.ui.entity.attr.CreateAttributeWindow;
import com.telsaria.studio.intellij.ui.entity.attr.EntityAttributeBean;
import com.telsaria.studio.intellij.ui.menu.CacheHolder;
import com.telsaria.studio.intellij.ui.propertyform.FormComboBox;
import com.telsaria.studio.intellij.ui.propertyform.FormPresentationModel;
import com.telsaria.studio.intellij.util.message.LocalizedMessagesGenerator;
import com.telsaria.studio.intellij.util.swing.StudioTable;
import com.intellij.application.options.CodeStyle;
import com.intellij.codeInsight.actions.OptimizeImportsProcessor;
import com.intellij.icons.AllIcons;
import com.intellij.lang.java.JavaLanguage;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionToolbarPosition;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.TransactionGuard;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComponentValidator;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.refactoring.safeDelete.SafeDeleteProcessor;
import com.intellij.ui.AnActionButton;
import com.intellij.ui.AnActionButtonUpdater;
import com.intellij.ui.HideableDecorator;
import com.intellij.ui.JBSplitter;
import com.intellij.ui.OnePixelSplitter;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.ui.components.JBTextField;
import com.intellij.util.containers.ContainerUtil;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Arrays;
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
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * The panel is reused across entities: each activate call replaces entity, entityPointer and the
 * table data, while the form component, the splitter and the right-hand host panel are built once
 * in the constructor and stay for the panel's lifetime.
 */
public class EntityPropertiesPanel extends JPanel implements Disposable {

    final CubaModuleManager moduleManager;
    Project project;
    final StudioProject studioProject;
    Logger log = Logger.getInstance(getClass());
    private final EntityParser entityParser;
    /**
     * Bound in activate to an EntityBean wrapping entity; field ids are the strings in
     * propertyIds, and most methods below read and write it only through those ids.
     */
    EntityPropertiesForm form;
    /**
     * Model being edited, shared by reference with every AttributePropertiesPanel created for it
     * and changed in place by commit, deleteAttribute and commitAttrNotPersistent; null until the
     * first activate.
     */
    EntityModel entity;
    /**
     * Snapshot of parent, table and discriminator column taken in activate. modifyNamePattern
     * reads the former parent from it, and commit compares the discriminator column against it to
     * detect a rename.
     */
    EntityModel entityPrev;
    /**
     * A smart pointer is kept rather than the PsiClass itself, and commit reads the element again
     * after commitEntityToPsi; a null element makes deleteAttribute and commit stop early.
     */
    SmartPsiElementPointer<PsiClass> entityPointer;

    private JBSplitter split;
    private JPanel rightPanel;

    /**
     * Attribute panels created on first selection and reused on later selections; lookups go
     * through bean equality. deactivate clears the map, while dispose and deleteAttribute dispose
     * its panels.
     */
    Map<EntityAttributeBean, AttributePropertiesPanel> attributePanels = new HashMap<>();
    AttributesTableModel attrs;
    StudioTable<AttributesTableModel, EntityAttributeBean> attributesTable;
    private RelatedAttributeRemover relatedAttributeRemover;
    /**
     * Reset at the start of each activate, so cached lookups such as getStudioProjectEntities are
     * recomputed for the newly loaded entity; the same holder is passed to every attribute panel.
     */
    private CacheHolder cacheHolder = new CacheHolder();
    /**
     * True only while activate runs; manageSystemAttributes returns at once during that window, so
     * calls arriving while the form is being populated leave the attribute table unchanged.
     */
    boolean activating;
    private boolean firstActivating = true;
    Map<Object, InterfaceChangeListener> interfaceChangeListenerMap = new HashMap<>();
    private final AddAttributeHandler addAttributeHandler = new AddAttributeHandler(this);
    /**
     * One flag shared with each AttributePropertiesPanel, so edits in any of them mark the whole
     * panel dirty. Row moves set it here, and only a commit that reaches its last line clears it.
     */
    AtomicBoolean modified = new AtomicBoolean(false);
    /**
     * Validation results from the previous validateEntityProperties run, kept so fields whose
     * error has disappeared can have their highlight removed.
     */
    private List<ValidationInfo> myInfo = new ArrayList<>();

    /**
     * Builds the layout only; no entity is loaded, so entity and entityPointer stay null until
     * activate is called.
     */
    public EntityPropertiesPanel(Project project) {
        super(new StudioMigLayout(new LC().insets("0px").fill()));

        this.project = project;
        relatedAttributeRemover = RelatedAttributeRemover.getInstance(project);
        studioProject = StudioProject.getInstance(project);
        entityParser = EntityParser.getInstance(project);
        moduleManager = CubaModuleManager.getInstance(project);
        // An empty snapshot keeps entityPrev non-null before the first activate fills it.
        entityPrev = new EntityModel();

        // Single-column layout wrapping after each component; row 1, the attribute area, gets
        // growth priority 200, so extra height goes to the table rather than to the property block
        // in row 0.
        JPanel leftPanel = new JPanel(new StudioMigLayout(
                new LC().insets("0px", "rel", "rel", "rel").fill().hideMode(3).wrapAfter(1),
                new AC(), new AC().growPrio(200, 1)));

        // Wraps after four cells per row and gives columns 1 and 3 growth priority 200, so those
        // columns take the extra width.
        form = new EntityPropertiesForm(this,
                new StudioMigLayout(new LC().insets("0px").fill().hideMode(3).wrapAfter(4),
                        new AC().growPrio(200, new int[]{1, 3})));

        //Одна панель, скрыт и показан
        JPanel propertiesContainer = new JPanel(new BorderLayout());
        // The decorator is switched on right after creation, so the property form starts expanded
        // inside propertiesContainer.
        HideableDecorator propertiesDecorator = new PropertiesDecorator(this,
                propertiesContainer, EntityResourceBundle.message("EntityPropertiesPanel.hideEntityProperties"), false);
        propertiesDecorator.setContentComponent(form);
        propertiesDecorator.setOn(true);
        leftPanel.add(propertiesContainer, new CC().grow());
        leftPanel.add(createAttributesLayout(), new CC().grow());
        // Host for the selected attribute's panel; the selection listener empties and refills it,
        // and the scroll pane shows scrollbars only when the panel outgrows it.
        rightPanel = new JPanel(new StudioMigLayout(new LC().insets("rel").fill()));
        JBScrollPane rs = new JBScrollPane(rightPanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        rs.setBorder(BorderFactory.createEmptyBorder());
        split = new OnePixelSplitter();
        split.setFirstComponent(leftPanel);
        split.setSecondComponent(rs);
        add(split, new CC().grow());

        // The panel is its own focus cycle root, so focus traversal stays inside it and follows
        // MyFocusTraversalPolicy.
        setFocusCycleRoot(true);
        setFocusTraversalPolicy(new MyFocusTraversalPolicy(this));
    }

    public boolean isModified() {
        return modified.get();
    }

    /**
     * Delegates to form.triggerCommit and to triggerCommit of each cached attribute panel;
     * attributes that were never selected have no panel in attributePanels and are skipped. No
     * validation and no PSI write happen here.
     */
    public void triggerCommit() {
        form.triggerCommit();
        for (AttributePropertiesPanel panel : attributePanels.values()) {
            panel.triggerCommit();
        }
    }

    /**
     * The attribute table receives initial focus.
     */
    public JComponent getPreferredFocusedComponent() {
        return attributesTable;
    }

    /**
     * Field ids passed to setBeanDataSource in activate and walked by dispose; a form field not
     * listed here takes part in neither step.
     */
    private static List<String> propertyIds = Arrays.asList(
            "packageName", "className", "name", "namePattern",
            "dataStore", "table", "dbView", "generateDdl",
            "parent", "mappedSuperclass", "replaceParent",
            "creatable", "updatable", "softDelete", "versioned",
            "hasUuid", "inheritanceType",
            "discriminatorColumnName", "discriminatorType",
            "discriminator", "primaryKeyJoinColumnName",
            "primaryKeyReferencedColumnName");

    /**
     * Disposes only those listed form fields that implement Disposable, plus every cached
     * attribute panel; attributePanels itself is not cleared here.
     */
    @Override
    public void dispose() {

        for (String propertyId : propertyIds) {
            JComponent field = form.getField(propertyId);
            if (field instanceof Disposable) {
                ((Disposable) field).dispose();
            }
        }

        for (AttributePropertiesPanel panel : attributePanels.values()) {
            panel.dispose();
        }

    }

    /**
     * Creates the table model, the table and its toolbar and assigns attrs and attributesTable, so
     * it has to run in the constructor before any method that reads those fields.
     */
    private JPanel createAttributesLayout() {
        JPanel panel = new JPanel(new StudioMigLayout(
                new LC().insets("0px").fill().wrapAfter(1), new AC(), new AC().growPrio(200, 1)));
        panel.add(new JBLabel("<html><b>Attributes</b></html>"));
        attrs = new AttributesTableModel();
        attributesTable = new StudioTable<AttributesTableModel, EntityAttributeBean>(attrs);
        attributesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Rows are 40 percent taller than the default height, truncated to int: a default of 20
        // pixels becomes 28.
        attributesTable.setRowHeight((int) (attributesTable.getRowHeight() * 1.4));
        // Replaces the right panel content with the selected attribute's panel; events fired while
        // the selection is still adjusting are ignored, so only the final selection is handled.
        attributesTable.addSelectionListener((ListSelectionEvent event) -> {
            if (event.getValueIsAdjusting()) {
                return;
            }
            EntityAttributeBean attributeBean = attributesTable.getSelectedRowValue();
            // Emptied first, so clearing the selection or selecting a non-editable attribute
            // (system, id, unknown type, or transient without meta-property) leaves the right side
            // blank.
            rightPanel.removeAll();
            if (attributeBean != null && isEditableAttr(attributeBean.getItem())) {
                AttributePropertiesPanel attrPanel = attributePanels.get(attributeBean);

                // The first selection creates a panel bound to the current entity, the shared
                // cache and the shared modified flag; later selections call activate on the cached
                // instance instead of building a new one.
                if (attrPanel == null) {
                    attrPanel = new AttributePropertiesPanel(project, entity, attributeBean, cacheHolder, false, modified);
                    attrPanel.setAddAttributeToEditedEntityHandler(addAttributeHandler);
                    // Lets the attribute panel write a new value into this form's namePattern
                    // field.
                    attrPanel.setNamePatternUpdater(s -> form.setPropertyValue("namePattern", s));
                    attributePanels.put(attributeBean, attrPanel);
                } else {
                    attrPanel.activate();
                }

                rightPanel.add(attrPanel, new CC().growX().alignY("top"));
                // When other entities use this entity as a primary key,
                // checkModifyAttributes(false) fails without a notification and the attribute form
                // is shown read-only.
                if (!checkModifyAttributes(false)) {
                    attrPanel.setPropsFormReadOnly(true);
                }
            }
            // revalidate and repaint are needed after removeAll and add on a container that is
            // already on screen, or the old panel would stay visible.
            rightPanel.revalidate();
            rightPanel.repaint();
        });
        attributesTable.setDefaultRenderer(Object.class, new AttributeRenderer(this));

        // Enables an action only when the selected row holds an editable attribute; it is attached
        // to Copy and Remove, not to Add, Up or Down.
        AnActionButtonUpdater updater = event -> {
            EntityAttributeBean attr = attributesTable.getSelectedRowValue();
            return attr != null && isEditableAttr(attr.getItem());
        };

        AnActionButton copyAction = new CopyAttributeAction(this, "Copy", AllIcons.Actions.Copy);
        copyAction.addCustomUpdater(updater);
        // The comparator orders the toolbar buttons by their text as Add, Copy, Remove, Up, Down.
        ToolbarDecorator decorator = ToolbarDecorator
                .createDecorator(attributesTable)
                .setAddAction(button -> addNewAttribute())
                .setRemoveAction(button -> deleteSelectedAttribute())
                .addExtraAction(copyAction)
                .setMoveUpAction(button -> moveUpAttribute())
                .setMoveDownAction(button -> moveDownAttribute())
                .setToolbarPosition(ActionToolbarPosition.TOP)
                .setButtonComparator("Add", "Copy", "Remove", "Up", "Down")
                .setRemoveActionUpdater(updater);
        panel.add(decorator.createPanel(), new CC().grow());
        return panel;
    }

    /**
     * Returns false when EntityDesignHelper lists entities using this one as a primary key. With
     * showNotification the names are quoted and comma-joined, e.g. Order and Line become 'Order',
     * 'Line' in the message.
     */
    final boolean checkModifyAttributes(boolean showNotification) {
        List<String> usingEntities = EntityDesignHelper.usingAsPrimaryKeyEntities(entity, project);
        if (!usingEntities.isEmpty()) {
            if (showNotification) {
                String quotedUsingEntities = usingEntities.stream()
                        .map(s -> "'" + s + "'")
                        .collect(Collectors.joining(", "));

                CubaNotificationsManager.showNotification(
                        EntityResourceBundle.message("EntityPropertiesPanel.modifyCompEmbeddedKey", quotedUsingEntities));
            }

            return false;
        }
        return true;
    }

    /**
     * Moves the selected row one place down by removing it and inserting it again at index + 1,
     * e.g. row 2 of 5 ends at row 3; no selection, a locked entity or the last row leave the table
     * as it is.
     */
    private void moveDownAttribute() {
        EntityAttributeBean attr = attributesTable.getSelectedRowValue();
        if (attr == null || !checkModifyAttributes(true)) {
            return;
        }
        if (attrs.isLast(attr)) {
            return;
        }
        int index = attrs.indexOf(attr);
        attrs.removeRow(index);
        attrs.addRowAt(index + 1, attr);
        // Selects the moved row at its new index, so the selection listener shows its panel again.
        attributesTable.setRowSelectionInterval(index + 1, index + 1);
        // The new order lives only in the table until commit copies the rows back into the
        // entity's attribute list.
        modified.set(true);
    }

    @Nullable
    public String getSelectedAttrName() {
        EntityAttributeBean attr = attributesTable.getSelectedRowValue();
        return attr == null ? null : attr.getName();
    }

    /**
     * Selects the first row whose bean name equals attributeName; when no row matches, the
     * selection stays as it was.
     */
    public void selectAttribute(@NotNull String attributeName) {
        for (EntityAttributeBean bean : attrs.getData()) {
            if (bean != null && attributeName.equals(bean.getName())) {
                int index = attrs.getData().indexOf(bean);
                attributesTable.setRowSelectionInterval(index, index);
                break;
            }
        }
    }

    /**
     * Mirror of moveDownAttribute: the row is reinserted at index - 1 and stays selected, and the
     * first row cannot move up.
     */
    private void moveUpAttribute() {
        EntityAttributeBean attr = attributesTable.getSelectedRowValue();
        if (attr == null || !checkModifyAttributes(true)) {
            return;
        }
        if (attrs.isFirst(attr)) {
            return;
        }
        int index = attrs.indexOf(attr);
        attrs.removeRow(index);
        attrs.addRowAt(index - 1, attr);
        attributesTable.setRowSelectionInterval(index - 1, index - 1);
        modified.set(true);
    }

    /**
     * Collects the attributes whose meta-property related properties contain the selected name; if
     * any exist, the dialog lists them instead of showing the plain delete message.
     */
    private void deleteSelectedAttribute() {
        EntityAttributeBean attrBean = attributesTable.getSelectedRowValue();
        if (attrBean == null || !checkModifyAttributes(true)) {
            return;
        }
        List<String> relatedAttributeNames = entity.getAttributes().stream()
                .filter(attr -> attr.getMetaPropertyRelatedProperties().contains(attrBean.getName()))
                .map(EntityAttribute::getName)
                .collect(Collectors.toList());
        String message = relatedAttributeNames.isEmpty()
                ? EntityResourceBundle.message("AttributeDeleteDialog.message", attrBean.getName())
                : EntityResourceBundle.message("EntityPropertiesPanel.deleteRelatedAttribute", Joiner.on(", ").join(relatedAttributeNames));
        AttributeDeleteDialog deleteAttributeDialog = new AttributeDeleteDialog(project, message);
        int dialogResult = deleteAttributeDialog.showAndGetExitCode();
        // Cancel does nothing; exit code 10 runs the PSI safe-delete branch of deleteAttribute,
        // and any other non-cancel code runs the model-only removal.
        if (dialogResult != DialogWrapper.CANCEL_EXIT_CODE) {
            deleteAttribute(attrBean, dialogResult == 10);
        }
    }

    /**
     * With nativeDelete, IntelliJ's SafeDeleteProcessor is run on the matching PsiField and this
     * method does not change the table or the model itself. Otherwise the attribute is removed
     * from the name pattern, table, indexes and model, and the entity is committed.
     */
    private void deleteAttribute(EntityAttributeBean attrBean, boolean nativeDelete) {
        if (nativeDelete) {
            // Stops without notice when the class can no longer be resolved or has no field with
            // the attribute's name.
            PsiClass psiClass = entityPointer.getElement();
            if (psiClass == null) {
                return;
            }
            PsiField field = MetadataUtil.getActualFields(psiClass).stream()
                    .filter(f -> Objects.equals(attrBean.getName(), f.getName()))
                    .findFirst()
                    .orElse(null);
            if (field == null) {
                return;
            }
            SafeDeleteProcessor deleteProcessor = SafeDeleteProcessor.createInstance(project, null, new PsiElement[]{field}, false, false, false);
            // submitTransactionAndWait blocks until the safe-delete processor has been run.
            TransactionGuard.getInstance().submitTransactionAndWait(deleteProcessor);
        } else {
            EntityAttribute attribute = attrBean.getItem();
            EntityDesignHelper.removeAttributeFromNamePattern(entity, attribute.getName());

            // The model's name pattern was just trimmed, and the form field is set to the same
            // value so both agree.
            form.setPropertyValue("namePattern", entity.getNamePattern());
            // The removed attribute's cached panel is disposed together with its map entry.
            AttributePropertiesPanel removedPanel = attributePanels.remove(attrBean);
            if (removedPanel != null) {
                removedPanel.dispose();
            }
            // Selects the row above the removed one, or row 0 when the first row went: removing
            // index 3 selects 2, removing 0 selects the new row 0; an emptied table gets no
            // selection.
            int index = attrs.indexOf(attrBean);
            attrs.removeRow(index);
            if (attrs.size() > 0) {
                if (index > 0) {
                    index--;
                }
                attributesTable.setRowSelectionInterval(index, index);
            }
            // Indexes are matched by column name, so the column is read from the attribute before
            // it leaves the model.
            removeAttributeFromIndex(entity, attribute.getColumn());
            entity.getAttributes().remove(attribute);

            // Attributes without a type, or typed with this entity itself (same fqn), skip the
            // related-attribute check; for the rest the remover decides whether a related
            // attribute exists and may show its dialog.
            if (attribute.getType() != null) {
                if (!Objects.equals(entity.getFqn(), attribute.getType().getFqn())) {
                    if (relatedAttributeRemover.isRelatedAttributeExists(entity, attribute)) {
                        relatedAttributeRemover.showDeleteRelatedAttributeDialog(entity, attribute);
                    }
                }
            }
            // May prompt again and call deleteAttribute for a related id attribute before the
            // commit below runs.
            processDeletePersistRelatedIdAttr(attribute);
            updateDataStoreField();

            // If validation fails, commit returns early: the table and model already lack the
            // attribute, but the PSI class is not rewritten.
            commit(entity);
            // The removed name goes in the first set and the second set is empty; addAttribute
            // passes its names the other way round.
            LocalizedMessagesGenerator generator = new LocalizedMessagesGenerator(project, entityPointer.getElement());
            generator.generate(Sets.newHashSet(attrBean.getName()), new HashSet<>());
        }
    }

    /**
     * Removes the column from every index and unique constraint, matching names through
     * DbIdentifierHelper.compareIdentifier; an index left empty is removed from both lists. E.g.
     * (NAME, CODE) minus CODE becomes (NAME), and (CODE) is dropped.
     */
    public void removeAttributeFromIndex(Entity entity, String attrColumnName) {
        // Loops over a combined copy, so removing entries from the entity's own lists does not
        // disturb the iteration.
        List<Index> indexes = new ArrayList<>(entity.getIndexes());
        indexes.addAll(entity.getUniqueConstraints());
        for (Index index : indexes) {
            // LinkedHashSet keeps the remaining columns in their original order.
            LinkedHashSet<String> attributeNames = index.getAttributes().stream()
                    .filter(name -> !DbIdentifierHelper.compareIdentifier(name, attrColumnName))
                    .collect(Collectors.toCollection(LinkedHashSet::new));
            if (!attributeNames.isEmpty()) {
                index.setAttributes(attributeNames);
            } else {
                entity.getIndexes().remove(index);
                entity.getUniqueConstraints().remove(index);
            }
        }
    }

    /**
     * Если в сущности атрибут, кот является связью с сущностью из другого DataStore-а, содержит связанное свойство,
     * к кот имеется id-атрибут(для persistent сущностей), предлагает удалить его
     */
    private void processDeletePersistRelatedIdAttr(EntityAttribute attribute) {
        // Applies only to an entity-typed attribute with exactly one related property; a type with
        // a blank data store name, or in the same store as this entity, ends the method.
        if (attribute.getMetaPropertyRelatedProperties().size() == 1 && attribute.getType() instanceof Entity) {
            Entity fieldType = (Entity) attribute.getType();
            if (!StringUtils.isBlank(fieldType.getDataStoreName())) {
                if (fieldType.getDataStoreName().equals(entity.getDataStoreName())) {
                    return;
                }
                // The single related name is looked up in the model; when no attribute has that
                // name, nothing is asked or deleted.
                String relatedAttr = attribute.getMetaPropertyRelatedProperties().iterator().next();
                EntityAttribute removeAttribute = entity.getAttribute(relatedAttr);
                if (removeAttribute == null) {
                    return;
                }
                AttributeDeleteDialog deleteAttributeDialog = new AttributeDeleteDialog(project,
                        EntityResourceBundle.message("RelatedAttributeRemover.dialogMessage", entity.getName(), relatedAttr));
                int dialogResult = deleteAttributeDialog.showAndGetExitCode();
                if (dialogResult != DialogWrapper.CANCEL_EXIT_CODE) {
                    // Same exit-code rule as deleteSelectedAttribute; the first row with the
                    // related name is deleted, which re-enters deleteAttribute.
                    boolean nativeDelete = dialogResult == 10;
                    for (EntityAttributeBean bean : attrs.getData()) {
                        if (Objects.equals(relatedAttr, bean.getName())) {
                            deleteAttribute(bean, nativeDelete);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens the create dialog on a fresh model with embedded null values disallowed. On OK the
     * attribute goes after the selected row, and the data store field is checked again because an
     * attribute typed with an entity outside the common store disables it.
     */
    public void addNewAttribute() {
        if (!checkModifyAttributes(true)) {
            return;
        }

        String title = EntityResourceBundle.message("EntityPropertiesPanel.createAttributeCaption");
        EntityAttributeModel newAttribute = new EntityAttributeModel();
        newAttribute.setEmbeddedParamNullAllowed(false);
        CreateAttributeWindow dialog = new CreateAttributeWindow(project, entity, newAttribute, title);
        dialog.setAddAttributeToEditedEntityHandler(addAttributeHandler);
        if (dialog.showAndGet()) {
            addAttribute(dialog.getAttribute(), true);
            updateDataStoreField();
        }
    }

    /**
     * Appends the attribute, or inserts it after the selected row when asked and a row is
     * selected, then selects it, commits and regenerates localized messages. A null attribute is
     * rejected with IllegalStateException.
     */
    final void addAttribute(EntityAttribute attribute, boolean addAfterSelected) {
        if (attribute == null) {
            // if validation passed, returned EntityAttribute should be not null
            throw new IllegalStateException("Null attribute in committed CreateAttributeWindow");
        }

        EntityAttributeBean currentSelectedBean = attributesTable.getSelectedRowValue();
        EntityAttributeBean addedBean;
        if (addAfterSelected && currentSelectedBean != null) {
            addedBean = attrs.addBeanAfter(currentSelectedBean, attribute);
        } else {
            addedBean = attrs.addBean(attribute);
        }

        int index = attrs.indexOf(addedBean);
        // Selecting the new row runs the selection listener, which builds its panel when the
        // attribute is editable, so the lookup below can find it.
        attributesTable.setRowSelectionInterval(index, index);
        AttributePropertiesPanel attrPanel = attributePanels.get(addedBean);
        if (attrPanel != null) {
            attrPanel.checkNotNullAnnotation();
        }

        // Only an empty name pattern is filled: if the new attribute can serve as a default
        // instance name, a pattern is generated from it and the user is notified.
        if (StringUtil.isEmpty((String) form.getPropertyValueTyped("namePattern"))) {
            if (EntityDesignHelper.attributeIsPossibleDefaultInstanceName(attribute)) {
                form.setPropertyValue("namePattern", EntityDesignHelper.generateDefaultInstanceName(attribute));
                CubaNotificationsManager.showNotification(
                        EntityResourceBundle.message("EntityPropertiesPanel.instanceNamePatternGenerated"), project);
            }
        }

        // The new row reaches the model only through this commit, which copies all table rows into
        // entity attributes.
        commit(entity);
        LocalizedMessagesGenerator generator = new LocalizedMessagesGenerator(project, entityPointer.getElement());
        generator.generate(new HashSet<>(), Sets.newHashSet(attribute.getName()));
    }

    /**
     * Copies every property, then gives the copy a unique name and, when both the attribute and
     * the entity are persistent, a column name generated from the new name, so the copy gets its
     * own column.
     */
    final void copyAttribute(EntityAttribute attribute) {
        EntityAttributeModel copy = (EntityAttributeModel) new EntityAttributeModel().copyFrom(attribute);
        String attrName = generateAttrName(attribute.getName());
        copy.setName(attrName);
        if (!attribute.isTransient() && !entity.isNonPersistent()) {
            copy.setColumn(EntityDesignHelper.generateAttributeColumnName(
                    attrName,
                    copy.getMappingType(),
                    copy.getCardinality(),
                    copy.getType(),
                    copy.isOwner()));
        }
        addAttribute(copy, true);
    }

    /**
     * Tries name + "Copy", then Copy1, Copy2 and so on: for "title" with "titleCopy" and
     * "titleCopy1" taken, the loop returns "titleCopy2".
     */
    private String generateAttrName(String attrName) {
        String result = attrName + "Copy";
        int i = 1;
        while (nameIsUsed(result)) {
            result = attrName + "Copy" + i++;
        }
        return result;
    }

    /**
     * Checks the table rows rather than entity.getAttributes, so rows not yet committed count as
     * taken names.
     */
    private boolean nameIsUsed(String name) {
        return attrs.getData().stream().map(EntityAttributeBean::getName).anyMatch(name::equals);
    }

    /**
     * Steps depend on order: entity and pointer are set before the form is bound, the table is
     * filled before a row is selected, and the field helpers read the values bound just above.
     * cacheHolder is reset first so project lookups are fresh.
     */
    public void activate(EntityModel entity, PsiClass entityClass) {
        activating = true;
        cacheHolder.reset();
        this.entity = entity;
        entityPointer = MetadataUtil.ra((Computable<SmartPsiElementPointer<PsiClass>>)
                () -> SmartPointerManager.getInstance(project).createSmartPsiElementPointer(entityClass));
        EntityBean entityBean = new EntityBean(entity);
        form.setBeanDataSource(entityBean, propertyIds);
        form.revalidate();
        form.repaint();

        initAttrsBeanContainer(entity);
        // Splitter position is remembered per entity name; a null name shares the key
        // "EntityPropertiesPanel_".
        split.setSplitterProportionKey("EntityPropertiesPanel_" + Strings.nullToEmpty(entity.getName()));

        boolean firstPersistentAdd = true;
        for (Entity e : getStudioProjectEntities()) {
            if (e.getClassName().equals(entity.getClassName())) {
                firstPersistentAdd = false;
                break;
            }
        }
        if (firstPersistentAdd && firstActivating) {
            firstActivating = false;
        }

        // The data store field is hidden when a persistent entity has only one RDBMS store to
        // choose from, or a non-persistent entity has no custom store. Otherwise it is shown.
        form.setVisibleField("dataStore", !(EntityDesignHelper.isPersistent(entity) && DataStore.getAllRdbms(studioProject).size() == 1
                || !EntityDesignHelper.isPersistent(entity) && DataStore.getAllCustom(studioProject).isEmpty()));

        // initMappedSuperclassField runs after initInheritanceFields and may hide inheritanceType
        // again.
        initInheritanceFields();
        initInheritanceTypeOptions();
        initMappedSuperclassField();
        updateDataStoreField();
        updateGenerateDdlField(true);
        // Snapshot that modifyNamePattern and commit compare with later edits.
        entityPrev.setParent(entity.getParent());
        entityPrev.setTable(entity.getTable());
        entityPrev.setDiscriminatorColumnName(entity.getDiscriminatorColumnName());
        // Selecting row 0 opens the first attribute's panel through the selection listener.
        if (!attrs.getData().isEmpty()) {
            attributesTable.setRowSelectionInterval(0, 0);
        }
        // Run here only to highlight problems in the form; its result is not used.
        validateAll();

        activating = false;
    }

    /**
     * Editable means not system, not id, not of unknown type, and either non-transient or a
     * transient meta-property. A transient attribute without meta-property is listed but cannot be
     * opened, copied or removed.
     */
    final boolean isEditableAttr(EntityAttribute attr) {
        return !attr.isSystem()
                && !attr.isId()
                && ((!attr.isTransient()) || attr.isMetaProperty())
                && !attr.isUnknownType();
    }

    /**
     * Diffs the new form validation list against the previous one: an unchanged list returns at
     * once, fields whose error vanished get their validator cleared, and each current error is
     * pushed to a ComponentValidator installed on demand.
     */
    private boolean validateEntityProperties() {
        List<ValidationInfo> info = form.validateForm();

        //check if info is same with previous error result
        if (myInfo.equals(info)) {
            // Same list as last time, so the highlights are already in place and only the verdict
            // is returned.
            return info.isEmpty();
        }

        //highlight fields which have not errors now
        List<ValidationInfo> notErrors = ContainerUtil.filter(myInfo, info1 -> !info.contains(info1));
        notErrors.stream()
                .filter(info1 -> info1.component != null)
                .map(info1 -> ComponentValidator.getInstance(info1.component))
                .forEach(o -> o.ifPresent(componentValidator -> componentValidator.updateInfo(null)));

        myInfo = info;

        //Highlight errors
        myInfo.forEach(info1 -> {
            if (info1.component != null) {
                ComponentValidator validator = ComponentValidator.getInstance(info1.component)
                        .orElseGet(() -> new ComponentValidator(project).installOn(info1.component));
                if (validator != null) {
                    validator.updateInfo(info1);
                }
            }
        });
        return myInfo.isEmpty();
    }

    /**
     * Combines the entity form, every cached attribute panel and the discriminator column check.
     * With &&, once a check fails, the remaining panels' validateForm and validateColumnNames are
     * not called.
     */
    private boolean validateAll() {
        boolean validationPassed = validateEntityProperties();

        for (Map.Entry<EntityAttributeBean, AttributePropertiesPanel> entry : attributePanels.entrySet()) {
            AttributePropertiesPanel panel = entry.getValue();
            validationPassed = validationPassed && panel.validateForm();
        }
        validationPassed = validationPassed && validateColumnNames();

        return validationPassed;
    }

    /**
     * Any failed check returns without a notification from this method and leaves modified set;
     * the steps below also stop early on an inherited-name clash, a class name equal to the
     * parent's, or an unresolvable PSI class.
     */
    public void commit(EntityModel entity) {
        if (!validateAll()) {
            return;
        }
        // Panels push their edits into the attribute models before those models are copied into
        // the entity below.
        attributePanels.values().forEach(AttributePropertiesPanel::commit);

        // Flags the parent already provides, as reported by its Ex getters, are switched off on
        // the child: a parent whose isVersionedEx is true makes versioned false here.
        Entity parent = entity.getParent();
        if (parent != null) {
            if (parent.isUpdatableEx()) {
                entity.setUpdatable(false);
            }
            if (parent.isCreatableEx()) {
                entity.setCreatable(false);
            }
            if (parent.isHasUuidEx()) {
                entity.setHasUuid(false);
            }
            if (parent.isVersionedEx()) {
                entity.setVersioned(false);
            }
            if (parent.isSoftDeleteEx()) {
                entity.setSoftDelete(false);
            }
        }

        // Names inherited from the parent; a table row with such a name aborts the commit with a
        // notification before the model's attribute list is changed.
        Set<String> inheritedAttributeNames = entity.getInheritedAttributes().stream()
                .map(EntityAttribute::getName)
                .collect(Collectors.toSet());

        // Transient attributes are normalized before the rows are copied.
        commitAttrNotPersistent();
        List<EntityAttribute> beans = new ArrayList<>(attrs.size() * 2);
        for (EntityAttributeBean attrBean : attrs.getData()) {
            if (inheritedAttributeNames.contains(attrBean.getName())) {
                CubaNotificationsManager.showNotification(
                        "Validation error",
                        EntityResourceBundle.message("EntityPropertiesPanel.attributeExists", attrBean.getName()));
                return;
            }
            beans.add(attrBean.getItem());
        }

        // A class name equal to the parent's class name aborts with a notification.
        if (classNameEqualsParent(entity.getClassName())) {
            CubaNotificationsManager.showNotification(
                    "Validation error",
                    EntityResourceBundle.message("EntityPropertiesPanel.classNameMatchParent"));
            return;
        }
        // A blank column name counts as "DTYPE" on both sides, so blank to DTYPE is no rename; a
        // real rename such as DTYPE to KIND updates index columns and the snapshot.
        String currentDiscriminatorColumnName = entity.getDiscriminatorColumnName();
        String savedDiscriminatorColumnName = entityPrev.getDiscriminatorColumnName();
        savedDiscriminatorColumnName = StringUtils.isBlank(savedDiscriminatorColumnName) ?
                "DTYPE" : savedDiscriminatorColumnName;
        currentDiscriminatorColumnName = StringUtils.isBlank(currentDiscriminatorColumnName) ?
                "DTYPE" : currentDiscriminatorColumnName;
        if (!Objects.equals(savedDiscriminatorColumnName, currentDiscriminatorColumnName)) {
            EntityDesignHelper.updateColumnInIndex(savedDiscriminatorColumnName, currentDiscriminatorColumnName, entity);
            entityPrev.setDiscriminatorColumnName(entity.getDiscriminatorColumnName());
        }
        // Replaces the model's attributes with the table rows in table order, which is where
        // moves, copies and system-attribute changes reach the model.
        entity.getAttributes().clear();
        entity.getAttributes().addAll(beans);

        // If the class cannot be resolved, the model is already updated but nothing is written and
        // modified stays true.
        PsiClass entityClass = (PsiClass) MetadataUtil.ra((Computable<PsiClass>) () -> entityPointer.getElement());
        if (entityClass == null) {
            return;
        }
        // Writes the model into the class; the class is then fetched again through the pointer for
        // the formatting steps.
        entityParser.commitEntityToPsi(entity, entityClass, false);

        PsiClass updatedEntityClass = (PsiClass) MetadataUtil.ra((Computable<PsiClass>) () -> entityPointer.getElement());
        if (updatedEntityClass == null) {
            return;
        }

        // The project settings are cloned so only the temporary copy asks for one blank line
        // around fields.
        CodeStyleSettings clonedSettings = CodeStyle.getSettings(project).clone();
        clonedSettings.getCommonSettings(JavaLanguage.INSTANCE).BLANK_LINES_AROUND_FIELD = 1;

        // Reformats from offset 0 through one character past the last field, covering the fields
        // and everything above them; a class without fields gets neither reformatting nor import
        // optimization.
        PsiField[] fields = MetadataUtil.ra((Computable<PsiField[]>) updatedEntityClass::getFields);
        if (fields.length > 0) {
            PsiField lastField = fields[fields.length - 1];
            PsiFile containingFile = (PsiFile) MetadataUtil.ra((Computable<PsiFile>) updatedEntityClass::getContainingFile);

            WriteCommandAction.writeCommandAction(project)
                    .withName("Reformat entity fields")
                    .withGroupId("Studio entity properties editor's write action")
                    .run(() -> CodeStyle.doWithTemporarySettings(project, clonedSettings,
                            () -> CodeStyleManager.getInstance(project)
                                    .reformatText(containingFile, 0, lastField.getTextRange().getEndOffset() + 1)));
            // Import optimization is queued with invokeLater, so it runs after this method has
            // returned.
            ApplicationManager.getApplication().invokeLater(() -> {
                new OptimizeImportsProcessor(project, containingFile).run();
            });
        }

        updateEntityDataStore(entity, updatedEntityClass);

        // Reached only when every step above passed; each early return leaves the flag as it was.
        modified.set(false);
    }

    /**
     * Compares the data store name held by the model with the one read from the class. If either
     * store is null or the names match, nothing happens; otherwise registration is queued on the
     * event thread inside a named write command.
     */
    private void updateEntityDataStore(EntityModel entityModel, PsiClass entityClass) {
        DataStore updatedDS = MetadataUtil.ra((Computable<DataStore>) entityModel::getDataStore);
        DataStore existedDS = MetadataUtil.getDataStore(entityClass);
        if (updatedDS == null || existedDS == null) {
            return;
        }
        if (updatedDS.getName().equals(existedDS.getName())) {
            return;
        }
        ApplicationManager.getApplication().invokeLater(() ->
                WriteCommandAction
                        .writeCommandAction(project)
                        .withName("Update entity datastore")
                        .withGroupId("Studio entity properties editor's write action")
                        .run(() ->
                                MetadataUtil.registerEntity(entityClass, updatedDS)));
    }

    /**
     * A non-persistent entity is made non-embeddable and all its attributes transient. Each
     * transient attribute becomes a non-unique, non-persistent meta-property with an empty column;
     * entity-typed ones become associations, MANY_TO_ONE without a collection type and ONE_TO_MANY
     * with one.
     */
    private void commitAttrNotPersistent() {
        if (entity.isNonPersistent()) {
            entity.setEmbeddable(false);
        }
        for (EntityAttributeBean attrBean : attrs.getData()) {
            EntityAttributeModel attribute = attrBean.getItem();
            if (entity.isNonPersistent()) {
                attribute.setTransient(true);
            }
            if (attribute.isTransient()) {
                attribute.setMetaProperty(true);
                attribute.setUnique(false);
                attribute.setPersistent(false);
                attribute.setColumn("");
                if (attribute.getType() instanceof Entity) {
                    attribute.setMappingType(EntityAttribute.MappingType.ASSOCIATION);
                    if (attribute.getCollectionType() == null) {
                        attribute.setCardinality(EntityAttribute.Cardinality.MANY_TO_ONE);
                    } else {
                        attribute.setCardinality(EntityAttribute.Cardinality.ONE_TO_MANY);
                    }
                }
            }
        }
    }

    /**
     * False when there is no parent; otherwise compares class names exactly.
     */
    private boolean classNameEqualsParent(String className) {
        Entity parent = entity.getParent();
        return parent != null && className.equals(parent.getClassName());
    }

    /**
     * Each model attribute is wrapped in a new bean; an attribute that is not an
     * EntityAttributeModel makes the cast throw ClassCastException.
     */
    private void initAttrsBeanContainer(Entity entity) {
        List<EntityAttributeBean> attrBeans = entity.getAttributes().stream()
                .map(attr -> new EntityAttributeBean((EntityAttributeModel) attr))
                .collect(Collectors.toList());
        attrs.setData(attrBeans);
    }

    /**
     * Forgets the cached attribute panels without disposing them; after the next activate,
     * selection builds new panels.
     */
    public void deactivate() {

        attributePanels.clear();
    }

    /**
     * Reads the parent from the form rather than the model, so an unsaved parent change counts; a
     * non-null parent that is not a BaseEntity disables the field.
     */
    final void updateDataStoreField() {
        Object parent = form.getPropertyValue("parent");
        // the data store can be chosen only when the parent and all entity-typed attributes use the common data store
        boolean enabled = (parent == null || (parent instanceof BaseEntity)
                && ((BaseEntity) parent).isCommonDataStore()) && !hasClassAttrs();
        form.setEnabledField("dataStore", enabled);
    }

    /**
     * True when any model attribute is typed with a BaseEntity outside the common data store; it
     * reads entity.getAttributes, not the table rows.
     */
    private boolean hasClassAttrs() {
        for (EntityAttribute entityAttribute : entity.getAttributes()) {
            Datatype type = entityAttribute.getType();
            if (type instanceof BaseEntity && !((BaseEntity) type).isCommonDataStore()) {
                return true;
            }
        }
        return false;
    }

    /**
     * При изменении родителя удаляем аттрибуты прежнего родителя из namePattern этой сущности
     */
    final void modifyNamePattern(Entity parent) {
        Entity previousParent = entityPrev.getParent();
        String namePattern = entity.getNamePattern();
        // Acts only when a previous parent existed, differs from the new one, and a name pattern
        // is set.
        if (previousParent != null && !previousParent.equals(parent) && !Strings.isNullOrEmpty(namePattern)) {
            // Works on a copy whose parent is the previous one and strips each of that parent's
            // attributes from the copy's pattern; the entity changes only through the form value
            // set below, and only when the pattern differs.
            EntityModel generatedModifiedEntity = new EntityModel().copyFrom(entity);
            generatedModifiedEntity.setParent(previousParent);

            for (EntityAttribute attr : (List<EntityAttribute>) previousParent.getAllAttributes()) {
                EntityDesignHelper.removeAttributeFromNamePattern(generatedModifiedEntity, attr.getName());
            }
            String newNamePattern = generatedModifiedEntity.getNamePattern();
            if (!Objects.equals(namePattern, newNamePattern)) {
                form.setPropertyValue("namePattern", newNamePattern);
            }
        }
    }

    /**
     * Mapped superclass: checkbox enabled, inheritance type cleared and hidden. Persistent,
     * non-embeddable: both available. Embeddable or non-persistent: checkbox disabled and
     * inheritance type hidden.
     */
    final void initMappedSuperclassField() {
        if (entity.isMappedSuperclass()) {
            form.setEnabledField("mappedSuperclass", true);
            form.setPropertyValue("inheritanceType", null);
            form.setVisibleField("inheritanceType", false);
        } else if (!entity.isEmbeddable() && !entity.isNonPersistent()) {
            form.setEnabledField("mappedSuperclass", true);
            form.setVisibleField("inheritanceType", true);
        } else {
            form.setEnabledField("mappedSuperclass", false);
            form.setVisibleField("inheritanceType", false);
        }
    }

    /**
     * Turning mapped superclass on clears table and entity name and marks the model
     * non-persistent. Turning it off regenerates the entity name and, unless embeddable or under a
     * SINGLE_TABLE persistent parent, the table name, and marks the model persistent.
     */
    final void setMappedSuperclassFieldsDefaultValues() {
        if (entity.isMappedSuperclass()) {
            form.setPropertyValue("table", null);
            form.setPropertyValue("name", null);
            entity.setPersistentEntity(false);
        } else {
            Entity persistentParent = EntityDesignHelper.getPersistentParent(entity);
            if (!entity.isEmbeddable() && (persistentParent == null ||
                    EntityDesignHelper.getInheritanceType(persistentParent) != InheritanceType.SINGLE_TABLE)) {
                form.setPropertyValue("table", EntityDesignHelper.generateTableName(entity.getClassName(), studioProject));
            }
            form.setPropertyValue("name", EntityDesignHelper.generateEntityName(entity.getClassName(), studioProject));
            entity.setPersistentEntity(true);
        }
    }

    /**
     * Decides which of six inheritance fields are visible and which disabled, then applies this:
     * visible fields get a required flag, the rest are cleared and hidden, and enabled state is
     * set for all six.
     */
    final void initInheritanceFields() {
        Set<String> visible = new HashSet<>();
        Set<String> disable = new HashSet<>();
        Entity persistentParent = EntityDesignHelper.getPersistentParent(entity);

        // Embeddable and non-persistent entities show the table field read-only and hide the
        // inheritance type.
        if (entity.isEmbeddable() || entity.isNonPersistent()) {
            visible.add("table");
            disable.add("table");
            form.setVisibleField("inheritanceType", false);
        } else {
            Entity.InheritanceType entityInheritanceType = entity.getInheritanceType();

            // Hierarchy root: the table is shown, plus the three discriminator fields for
            // SINGLE_TABLE or JOINED, or with no strategy yet when persistent children exist and
            // the entity is not a mapped superclass.
            if (persistentParent == null) {
                visible.add("table");
                if (entityInheritanceType == InheritanceType.SINGLE_TABLE ||
                        entityInheritanceType == InheritanceType.JOINED ||
                        (entityInheritanceType == null &&
                                EntityDesignHelper.existPersistentChild(entity, studioProject) &&
                                !entity.isMappedSuperclass())) {
                    visible.add("discriminator");
                    visible.add("discriminatorColumnName");
                    visible.add("discriminatorType");
                }
            } else {
                // A child without its own strategy follows the nearest parent that has one; when
                // none is found it is treated like SINGLE_TABLE, with the table disabled and the
                // discriminator shown.
                if (entity.getInheritanceType() == null) {
                    Entity parentWithStrategy = EntityDesignHelper.getParentWithStrategy(entity);
                    if (parentWithStrategy == null) {
                        visible.add("table");
                        visible.add("discriminator");
                        disable.add("table");
                    } else {
                        switch (parentWithStrategy.getInheritanceType()) {
                            case SINGLE_TABLE: {
                                visible.add("table");
                                visible.add("discriminator");
                                disable.add("table");
                                break;
                            }
                            case JOINED: {
                                visible.add("table");
                                visible.add("discriminator");
                                visible.add("primaryKeyJoinColumnName");
                                visible.add("primaryKeyReferencedColumnName");
                                break;
                            }
                            case TABLE_PER_CLASS: {
                                visible.add("table");
                                break;
                            }
                        }
                    }
                } else {
                    // A child with its own strategy uses the same mapping: SINGLE_TABLE disables
                    // the table, JOINED adds the two primary-key join fields, TABLE_PER_CLASS
                    // shows only the table.
                    switch (entityInheritanceType) {
                        case SINGLE_TABLE: {
                            visible.add("table");
                            visible.add("discriminator");
                            disable.add("table");
                            break;
                        }
                        case JOINED: {
                            visible.add("table");
                            visible.add("discriminator");
                            visible.add("primaryKeyJoinColumnName");
                            visible.add("primaryKeyReferencedColumnName");
                            break;
                        }
                        case TABLE_PER_CLASS: {
                            visible.add("table");
                            break;
                        }
                    }
                }
            }
        }

        // When a default discriminator is to be created for the persistent parent, none of the
        // visible fields is required.
        boolean appendDefaultDiscriminator = (persistentParent instanceof BaseEntity)
                && EntityDesignHelper.defaultDiscriminatorToCreate(persistentParent, studioProject);
        // The entity's own discriminator type is used, else the nearest ancestor's, where a blank
        // type with a set column counts as STRING.
        DiscriminatorType discriminatorType = entity.getDiscriminatorType() != null ? entity.getDiscriminatorType()
                : getParentDiscriminatorType(entity.getParent());
        boolean isEmptyDiscriminatorValue = (discriminatorType == null ||
                discriminatorType == DiscriminatorType.STRING);
        // discriminatorType and discriminatorColumnName are never required, and discriminator only
        // for a non-STRING type: an INTEGER type makes it required, while STRING or no type leaves
        // it optional with the entity name as placeholder text.
        for (String field : visible) {
            form.setVisibleField(field, true);
            form.setRequiredField(field, !appendDefaultDiscriminator
                    && !("discriminator".equals(field) && isEmptyDiscriminatorValue)
                    && !("discriminatorType".equals(field))
                    && !("discriminatorColumnName".equals(field)));
        }
        ((JBTextField) form.getField("discriminator")).getEmptyText().setText(isEmptyDiscriminatorValue ?
                Strings.nullToEmpty(entity.getName()) : "");

        // Never required, even when the loop above marked it as visible and required.
        form.setRequiredField("primaryKeyReferencedColumnName", false);
        // For a mapped superclass these fields are taken out of the visible set after the required
        // flags were set, so the loop below clears and hides them; the table is disabled.
        if (entity.isMappedSuperclass()) {
            visible.remove("discriminator");
            visible.remove("primaryKeyJoinColumnName");
            visible.remove("primaryKeyReferencedColumnName");
            disable.add("table");
        }

        List<String> allFields = Arrays.asList(
                new String[]{"table", "discriminator", "discriminatorColumnName", "discriminatorType",
                        "primaryKeyReferencedColumnName", "primaryKeyJoinColumnName"});

        List<String> invisible = new ArrayList<>(allFields);
        invisible.removeAll(visible);
        for (String field : invisible) {
            form.setPropertyValue(field, null);
            form.setVisibleField(field, false);
        }
        if (invisible.contains("discriminatorType")) {
            form.setPropertyValue("discriminatorType", null);
        }

        // Disabled fields are handled first, then every field not in that set is enabled, so each
        // of the six ends in a defined state.
        for (String fieldName : disable) {
            form.setEnabledField(fieldName, false);
        }

        List<String> enables = new ArrayList<>(allFields);
        enables.removeAll(disable);
        for (String fieldName : enables) {
            form.setEnabledField(fieldName, true);
        }
    }

    /**
     * With no persistent parent, or a parent among the project entities, TABLE_PER_CLASS is
     * offered, and JOINED unless the id type is EMBEDDED. A persistent parent outside the project
     * entities removes both options.
     */
    protected void initInheritanceTypeOptions() {
        Entity parentEntity = entity.getParent();
        FormComboBox field = (FormComboBox) form.getField("inheritanceType");

        if (parentEntity == null || !parentEntity.isPersistentEntity()
                || getStudioProjectEntities().contains(parentEntity)) {
            if (IdTypeHelper.getIdType(entity) == IdTypeHelper.IdType.EMBEDDED) {
                field.removeElement(InheritanceType.JOINED);
            } else {
                field.addElement(InheritanceType.JOINED);
            }
            field.addElement(InheritanceType.TABLE_PER_CLASS);
        } else {
            field.removeElement(InheritanceType.JOINED);
            field.removeElement(InheritanceType.TABLE_PER_CLASS);
        }
    }

    /**
     * Заполняет значения по умолчанию для полей наследования
     */
    public void setInheritanceFieldsDefaultValues() {
        Entity persistentParent = EntityDesignHelper.getPersistentParent(entity);
        // Root with SINGLE_TABLE or JOINED: a blank discriminator column becomes "DTYPE" and a
        // missing type gets DiscriminatorType.getDefault().
        if (persistentParent == null) {
            if (entity.getInheritanceType() == InheritanceType.SINGLE_TABLE || entity.getInheritanceType() == InheritanceType.JOINED) {
                Object discriminator = form.getPropertyValue("discriminatorColumnName");
                if (discriminator == null ||
                        (discriminator instanceof String && StringUtils.isBlank((String) discriminator))) {
                    form.setPropertyValue("discriminatorColumnName", "DTYPE");
                }
                if (form.getPropertyValue("discriminatorType") == null) {
                    form.setPropertyValue("discriminatorType", Entity.DiscriminatorType.getDefault());
                }
            }
        } else {
            // A child without its own strategy follows the nearest parent with one; when there is
            // none, the table is cleared and the method returns, skipping the table fallback at
            // the end.
            if (entity.getInheritanceType() == null) {
                Entity parentWithStrategy = EntityDesignHelper.getParentWithStrategy(entity);
                if (parentWithStrategy == null) {
                    form.setPropertyValue("table", null);
                    return;
                }
                switch (parentWithStrategy.getInheritanceType()) {
                    case SINGLE_TABLE: {
                        form.setPropertyValue("table", null);
                        break;
                    }
                    // JOINED parent: the join column becomes "ID", the referenced-column list is
                    // rebuilt from the parent's id and UUID columns, and "ID" is selected when the
                    // persistent parent is the hierarchy root, else that parent's own join column
                    // name.
                    case JOINED: {
                        Entity hierarchyRootEntity = EntityDesignHelper.getHierarchyRoot(entity);
                        form.setPropertyValue("primaryKeyJoinColumnName", "ID");
                        FormComboBox field = (FormComboBox) form.getField("primaryKeyReferencedColumnName");
                        field.removeAllElements();
                        List<String> attrColumnNames = getReferencedAttrColumnNames(entity.getParent());
                        for (String attrColumnName : attrColumnNames) {
                            field.addElement(attrColumnName);
                        }
                        if (persistentParent == hierarchyRootEntity) {
                            field.setSelectedItem("ID");
                        } else {
                            field.setSelectedItem(persistentParent.getPrimaryKeyJoinColumnName());
                        }
                        break;
                    }
                }
            } else {
                switch (entity.getInheritanceType()) {
                    case SINGLE_TABLE: {
                        form.setPropertyValue("table", null);
                        break;
                    }
                    // Own JOINED strategy: same list rebuild, but "ID" is always selected and a
                    // table name is generated; TABLE_PER_CLASS has no case here and only reaches
                    // the fallback below.
                    case JOINED: {
                        form.setPropertyValue("primaryKeyJoinColumnName", "ID");
                        FormComboBox field = (FormComboBox) form.getField("primaryKeyReferencedColumnName");
                        field.removeAllElements();
                        List<String> attrColumnNames = getReferencedAttrColumnNames(entity.getParent());
                        for (String attrColumnName : attrColumnNames) {
                            field.addElement(attrColumnName);
                        }
                        field.setSelectedItem("ID");
                        form.setPropertyValue("table", EntityDesignHelper.generateTableName(entity.getClassName(), studioProject));
                        break;
                    }
                }
            }
        }

        // Any table field that is still visible, enabled and empty gets a generated name; a filled
        // field is kept.
        JTextField tableField = (JTextField) form.getField("table");
        if (tableField.isVisible() && tableField.isEnabled() && Strings.isNullOrEmpty(tableField.getText())) {
            form.setPropertyValue("table", EntityDesignHelper.generateTableName(entity.getClassName(), studioProject));
        }
    }

    /**
     * Имена колонок, на которые может ссылаться таблица дочерней сущности
     */
    final List<String> getReferencedAttrColumnNames(Entity child) {
        List<String> referencedColumn = new LinkedList<>();
        Entity root = EntityDesignHelper.getHierarchyRoot(child);
        if (child != null) {
            Entity currentEntity = child;
            if (!currentEntity.isPersistentEntity()) {
                currentEntity = EntityDesignHelper.getPersistentParent(currentEntity);
            }
            if (currentEntity != null) {
                if (root == currentEntity) {
                    for (EntityAttribute a : (List<EntityAttribute>) currentEntity.getAllAttributes()) {
                        if ((a.getType() != null && "UUID".equals(a.getType().getClassName())) || a.isId()) {
                            referencedColumn.add(a.getName().toUpperCase());
                        }
                    }
                } else {
                    if (currentEntity.getPrimaryKeyJoinColumnName() != null) {
                        referencedColumn.add(currentEntity.getPrimaryKeyJoinColumnName().toUpperCase());
                    }
                }
            }
            Collections.sort(referencedColumn);
        }

        return referencedColumn;
    }

    /**
     * An explicit type wins; otherwise a non-blank discriminator column implies STRING; otherwise
     * the type comes from the parent chain of the form's parent value.
     */
    final DiscriminatorType discriminatorTypeEx(FormPresentationModel<EntityBean> form) {
        DiscriminatorType result = (DiscriminatorType) form.getValue("discriminatorType");
        String discriminator = (String) form.getValue("discriminatorColumnName");
        if (result == null) {
            if (!StringUtils.isBlank(discriminator)) {
                result = DiscriminatorType.STRING;
            } else {
                result = getParentDiscriminatorType((Entity) form.getValue("parent"));
            }
        }

        return result;
    }

    /**
     * Walks up from parent until an ancestor has an explicit type or a non-blank column, which
     * counts as STRING; a grandparent with column KIND and no type yields STRING. Returns null for
     * a null parent or when no ancestor qualifies.
     */
    private DiscriminatorType getParentDiscriminatorType(Entity parent) {
        DiscriminatorType discriminatorType = null;
        Entity currentEntity = parent;
        while (currentEntity != null && discriminatorType == null) {
            discriminatorType = currentEntity.getDiscriminatorType();
            String discriminatorName = currentEntity.getDiscriminatorColumnName();
            if (discriminatorType == null && !StringUtils.isBlank(discriminatorName)) {
                discriminatorType = DiscriminatorType.STRING;
            }
            currentEntity = currentEntity.getParent();
        }
        return discriminatorType;
    }

    /**
     * Управляет состоянием формы и значением generateDdl
     */
    final void updateGenerateDdlField(boolean initial) {
        String tableName = (String) form.getPropertyValue("table");
        Boolean dbView = (Boolean) form.getPropertyValue("dbView");
        // DDL generation needs a non-blank table and dbView set to exactly false; a null dbView
        // counts as not possible.
        boolean generateDdlEnabled = StringUtils.isNotBlank(tableName) && Boolean.FALSE.equals(dbView);
        // On later changes both the value and the enabled state follow the computed result, in
        // either direction.
        if (!initial) {
            form.setPropertyValue("generateDdl", generateDdlEnabled);
            form.setEnabledField("generateDdl", generateDdlEnabled);
        }
        // During activation a stored value is kept when generation is possible and forced off when
        // it is not.
        if (initial && generateDdlEnabled == false) {
            form.setPropertyValue("generateDdl", false);
            form.setEnabledField("generateDdl", false);
        }
    }

    /**
     * Adds the attributes that implementing the interface brings, or removes the table rows with
     * those names; only the table changes, and the model catches up at commit. Skipped while
     * activate runs.
     */
    final void manageSystemAttributes(String toImplement, boolean implement) {
        if (activating) {
            return;
        }
        Implementation impl = ImplementationGenerator.implementInterface(toImplement, !entity.isNonPersistent());
        List<String> attrToDel = new ArrayList<>();
        for (EntityAttribute attr : impl.getAttributes().values()) {
            if (implement) {
                attrs.addBean(attr);
            } else {
                attrToDel.add(attr.getName());
            }
        }
        // Indices are all taken from the table before removeRows runs; when implement is true the
        // name list is empty and nothing is removed.
        int[] indices = attrs.getData().stream()
                .filter(bean -> attrToDel.contains(bean.getName()))
                .mapToInt(bean -> attrs.indexOf(bean))
                .toArray();
        attrs.removeRows(indices);
    }

    /**
     * Returns an entity list for this entity with the entities in withoutEntities left out. An
     * EmbeddableEntity parent yields only the default embeddable entity, a BaseGenericIdEntity
     * parent with an embedded id only the default parent for that id type, and a null or UNKNOWN
     * id type an empty list.
     */
    final List<Entity> getAllEntitiesSorted(Set<Entity> withoutEntities) {
        List<Entity> sorted = new ArrayList<>(getStudioProjectEntities().size());
        List<Entity> childEntities = EntityDesignHelper.getAllChildEntities(entity, getStudioProjectEntities());
        IdTypeHelper.IdType idType = IdTypeHelper.getIdType(entity);

        Entity parent = entity.getParent();
        if (parent != null && Objects.equals("com.telsaria.cuba.core.entity.EmbeddableEntity", parent.getFqn())) {
            sorted.add(EntityDesignHelper.getDefaultEmbeddableEntity(studioProject));
            return sorted;
        }
        if (parent != null && Objects.equals("com.telsaria.cuba.core.entity.BaseGenericIdEntity", parent.getFqn())
                && idType == IdTypeHelper.IdType.EMBEDDED) {
            sorted.add(IdTypeHelper.getDefaultParent(idType, studioProject));
            return sorted;
        }
        if (idType == null || idType == IdTypeHelper.IdType.UNKNOWN) {
            return sorted;
        }
        // Project entities are kept when not this entity, persistent or mapped superclass (any if
        // this entity is non-persistent), not embeddable, not a child, in the same data store
        // (unless non-persistent), and of the same id type.
        for (Entity e : getStudioProjectEntities()) {
            if (!e.equals(entity)
                    && (e.isPersistentEntity() || e.isMappedSuperclass() || entity.isNonPersistent())
                    && !e.isEmbeddable() && !childEntities.contains(e)
                    && (Objects.equals(entity.getDataStore(), e.getDataStore()) || entity.isNonPersistent())
                    && idType == IdTypeHelper.getIdType(e)) {
                sorted.add(e);
            }
        }

        // Base-project entities are kept when not system-level, of the same id type, and either
        // persistent in the common store, or any when this entity is non-persistent, or in the
        // same data store by name.
        List<BaseEntity> superEntities = new ArrayList<>();
        for (BaseProject baseProject : studioProject.allBaseProjects()) {
            for (BaseEntity baseEntity : baseProject.getSuitableEntities(studioProject)) {
                if (!baseProject.isSystemLevelEntity(baseEntity)
                        && ((baseEntity.isCommonDataStore() && !baseEntity.isNonPersistent())
                        || entity.isNonPersistent()
                        || Objects.equals(baseEntity.getDataStoreName(), entity.getDataStoreName()))
                        && idType == IdTypeHelper.getIdType(baseEntity)) {
                    superEntities.add(baseEntity);
                }
            }
        }
        // Final order is base mapped superclasses, project mapped superclasses, other project
        // entities, other base entities, each group sorted by natural order.
        List<Entity> result = new ArrayList<>(2 * (sorted.size() + superEntities.size()));
        Predicate<Entity> mappedSuperclassPredicate = Entity::isMappedSuperclass;
        List<BaseEntity> superMappedEntities = Lists.newArrayList(Collections2.filter(superEntities, mappedSuperclassPredicate));
        Collections.sort(superMappedEntities);
        result.addAll(superMappedEntities);
        List<Entity> mappedEntities = Lists.newArrayList(Collections2.filter(sorted, mappedSuperclassPredicate));
        Collections.sort(mappedEntities);
        result.addAll(mappedEntities);
        List<Entity> notMappedEntities = Lists.newArrayList(Collections2.filter(sorted, Predicates.not(mappedSuperclassPredicate)));
        Collections.sort(notMappedEntities);
        result.addAll(notMappedEntities);
        List<BaseEntity> baseClasses = Lists.newArrayList(Collections2.filter(superEntities, Predicates.not(mappedSuperclassPredicate)));
        Collections.sort(baseClasses);
        result.addAll(baseClasses);

        // Removes every entry whose class name equals that of any entity in withoutEntities.
        for (Iterator<Entity> iter = result.iterator(); iter.hasNext(); ) {
            Entity e = iter.next();
            for (Entity f : withoutEntities) {
                if (f.getClassName().equals(e.getClassName())) {
                    iter.remove();
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Cached under a fixed key until the next activate resets cacheHolder, so repeated calls
     * during one activation share a single project query.
     */
    final List<Entity> getStudioProjectEntities() {
        return cacheHolder.getValue("studioProject.getEntities", studioProject::getEntities);
    }

    /**
     * Reads the model, not the form. An unset discriminator column passes; one equal to any
     * attribute's column, compared exactly with Objects.equals, shows a warning and fails
     * validation.
     */
    private boolean validateColumnNames() {
        String discriminatorColumnName = entity.getDiscriminatorColumnName();
        if (Strings.isNullOrEmpty(discriminatorColumnName)) {
            return true;
        }

        boolean result = StreamEx.of(entity.getAttributes())
                .map(EntityAttribute::getColumn)
                .anyMatch(column -> Objects.equals(column, discriminatorColumnName));
        if (result) {
            CubaNotificationsManager.showNotification(
                    EntityResourceBundle.message("AttributePropertiesPanel.warning.caption"),
                    EntityResourceBundle.message("ExistingColumnNameValidator.discriminatorColumnEqualsOneOrMoreAttributeName", discriminatorColumnName, entity.getFqn()),
                    NotificationType.WARNING, project);
        }
        return !result;
    }
}
