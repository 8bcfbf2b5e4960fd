/*
 * Backs an entity designer view: a collapsible form of entity properties and a table of the
 * entity's attributes sit on the left, and the property panel of the selected attribute is shown
 * on the right. activate() loads an EntityModel and its PsiClass; form fields, table actions and
 * the nested listeners then edit that model, keeping the field layout, the inheritance options and
 * the DDL link in step with one another. commit() queues a run on the UI thread that validates
 * everything, copies the table's attributes back into the model, writes the model into the class
 * source, reformats the fields and optimizes imports. The edited entity, the `activating` flag
 * that mutes listeners during loading, and a `modified` flag shared with the attribute panels and
 * the DDL settings dialog tie the pieces together.
 */
package com.telsaria.studio.intellij.ui.entity;

import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.telsaria.studio.backend.CubaSmartPointerFactory;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.EntityWriter;
import com.telsaria.studio.backend.ed.IdTypeHelper;
import com.telsaria.studio.backend.ed.Implementation;
import com.telsaria.studio.backend.ed.ImplementationGenerator;
import com.telsaria.studio.backend.ed.ddl.BaseProjectLightWrapper;
import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.backend.model.DbIdentifierHelper;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.common.model.Entity.DiscriminatorType;
import com.telsaria.studio.common.model.Entity.InheritanceType;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityAttribute.MappingType;
import com.telsaria.studio.backend.model.EntityAttributeModel;
import com.telsaria.studio.backend.model.EntityModel;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.model.Index;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseEntity;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.util.CacheHolder;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.ReadonlyStatusUtils;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.ui.StudioMigLayout;
import com.telsaria.studio.intellij.ui.StudioMigPanel;
import com.telsaria.studio.intellij.ui.entity.attr.CreateAttributeWindow;
import com.telsaria.studio.intellij.ui.entity.attr.EntityAttributeBean;
import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.AttributePropertiesPanel;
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
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.TransactionGuard;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComponentValidator;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;
import com.intellij.openapi.vfs.newvfs.NewVirtualFileSystem;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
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
import com.intellij.ui.components.labels.LinkLabel;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.UIUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.MatteBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.text.JTextComponent;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

import com.telsaria.studio.intellij.ui.propertyform.AbstractPropertyForm;
import com.intellij.openapi.util.Pair;
import java.awt.LayoutManager;
import javax.swing.JCheckBox;
import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.backend.model.dbtype.OracleType;
import com.telsaria.studio.backend.model.dbtype.PostgresType;
import com.telsaria.studio.intellij.ui.entity.attr.InheritanceField;
import com.telsaria.studio.intellij.ui.locmessage.LocMessageField;
import com.telsaria.studio.intellij.ui.propertyform.FormFieldFactory;
import com.telsaria.studio.intellij.ui.propertyform.FormTypeComboBox;
import com.telsaria.studio.intellij.ui.propertyform.FormValueModel;
import com.telsaria.studio.intellij.ui.propertyform.JFormHelper;
import com.telsaria.studio.intellij.ui.validation.DbIdentifierLengthValidator;
import com.telsaria.studio.intellij.ui.validation.RequiredValidator;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.jgoodies.binding.value.ValueModel;
import com.telsaria.studio.intellij.ui.entity.attr.AddAttributeToEditedEntityHandler;
import com.intellij.openapi.ui.Messages;
import com.intellij.refactoring.move.moveClassesOrPackages.MoveClassesOrPackagesDialog;
import com.intellij.refactoring.rename.PsiElementRenameHandler;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import static com.telsaria.studio.backend.model.EntityAttribute.Cardinality.MANY_TO_ONE;
import static com.telsaria.studio.backend.model.EntityAttribute.Cardinality.ONE_TO_MANY;

/**
 * Disposable so that its form fields and the attribute panels it opened can be released with the
 * editor; nothing is loaded until activate() is called, and most methods read `entity` and
 * `entityPointer`, which stay null before that.
 */
public class EntityPropertiesPanel extends JPanel implements Disposable {

    Logger log = Logger.getInstance(getClass());

    Project project;
    /**
     * The model under edit, replaced on each activate(); the form's bean, the attribute table and
     * every attribute panel work on this same object, and commit() writes it into the class.
     */
    EntityModel entity;
    /**
     * Smart pointer to the entity class; getElement() is checked for null before the source is
     * written, because the class can be deleted or invalidated while the editor is open.
     */
    SmartPsiElementPointer<PsiClass> entityPointer;
    EntityPropertiesForm form;
    AttributesTableModel attrs;
    StudioTable<AttributesTableModel, EntityAttributeBean> attributesTable;
    /**
     * Snapshot of parent, table and discriminator column taken at activation, used later to see
     * what changed: modifyNamePattern compares the old parent, and commit() compares the
     * discriminator column to rename it in indexes.
     */
    EntityModel entityPrev;
    private JBSplitter split;
    private JPanel rightPanel;
    /**
     * Attribute panels built on demand when a row is selected, keyed by the table bean so a
     * reselected row reuses its panel; entries are removed on delete and the map is cleared by
     * deactivate().
     */
    Map<EntityAttributeBean, AttributePropertiesPanel> attributePanels = new HashMap<>();
    private RelatedAttributeRemover relatedAttributeRemover;
    /**
     * Shared with every attribute panel; reset at the start of activate(), so cached lookups such
     * as the project entity list are re-read for each loaded entity.
     */
    private CacheHolder cacheHolder = new CacheHolder();
    /**
     * True only while activate() runs; listeners test it so that values the form sets while
     * loading are not taken as user edits.
     */
    boolean activating;
    private boolean firstActivating = true;
    /**
     * Filled by the field factory with property name to trait listener for the five trait
     * checkboxes, so other code can find a listener and switch it off with setEnabled before
     * changing the checkbox itself.
     */
    Map<Object, InterfaceChangeListener> interfaceChangeListenerMap = new HashMap<>();
    /**
     * Added to the form by attachField right after the dbView checkbox; its enabled state and
     * tooltip come from updateGenerateDdlField.
     */
    final LinkLabel<Object> ddlSettingsLink;
    final StudioProject studioProject;
    final CubaModuleManager moduleManager;
    private final AddAttributeHandler addAttributeHandler = new AddAttributeHandler(this);

    /**
     * One object handed to each attribute panel and to the DDL settings dialog, so a change in any
     * of them marks the whole editor dirty; commit() clears it on success and sets it when writing
     * fails.
     */
    AtomicBoolean modified = new AtomicBoolean(false);

    // invocations counter with the purpose to defer commit until the last one
    private int commitInvocations;

    /**
     * Validation results shown at the last check; kept so the next check can clear error markers
     * on components whose problem has gone away.
     */
    private List<ValidationInfo> myInfo = new ArrayList<>();

    /**
     * Builds only the layout: the left column with form and attributes, a scrolling right panel
     * for attribute properties, and a splitter between them.
     */
    public EntityPropertiesPanel(Project project) {
        super(new StudioMigLayout(new LC().insets("0px").fill()));

        this.project = project;
        relatedAttributeRemover = RelatedAttributeRemover.getInstance(project);

        studioProject = StudioProject.getInstance(project);
        moduleManager = CubaModuleManager.getInstance(project);
        entityPrev = new EntityModel();

        // One column of components; the row constraints give the second row, the attributes block,
        // growth priority so it takes the extra height rather than the form.
        JPanel leftPanel = new JPanel(
                new StudioMigLayout(
                        new LC().insets("0px", "rel", "rel", "rel").fill().hideMode(3).wrapAfter(1),
                        new AC(),
                        new AC().growPrio(200, 1)
                )
        );

        // Four columns per form row, laid out as label, field, label, field; columns 1 and 3 (the
        // field columns) get growth priority so labels keep their width.
        form = new EntityPropertiesForm(
                this,
                new StudioMigLayout(
                        new LC()
                                .insets("0px")
                                .fill()
                                .hideMode(3)
                                .wrapAfter(4),
                        new AC().growPrio(200, 1, 3)
                )
        );

        JPanel formPanel = new JPanel(new BorderLayout());
        // Makes the form collapsible under a titled header; on() and off() move the separator line
        // to the top when expanded and to the bottom when collapsed.
        HideableDecorator decorator = new HideableDecorator(
                formPanel,
                EntityResourceBundle.message("EntityPropertiesPanel.hideEntityProperties"),
                false) {
            @Override
            protected void on() {
                super.on();

                formPanel.setBorder(new MatteBorder(1, 0, 0, 0, UIUtil.getBorderColor()));
            }

            @Override
            protected void off() {
                super.off();

                formPanel.setBorder(new MatteBorder(0, 0, 1, 0, UIUtil.getBorderColor()));
            }
        };
        decorator.setContentComponent(form);
        // The form starts expanded.
        decorator.setOn(true);

        leftPanel.add(formPanel, new CC().grow());

        JPanel attributesPanel = createAttributesLayout();

        leftPanel.add(attributesPanel, new CC().grow());

        rightPanel = new JPanel(new StudioMigLayout(new LC().insets("rel").fill()));

        JBScrollPane scrollPane = new JBScrollPane(
                rightPanel,
                JBScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JBScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED
        );
        scrollPane.setBorder(BorderFactory.createEmptyBorder());

        // The proportion of this splitter is stored under a per-entity key set in activate().
        split = new OnePixelSplitter();

        split.setFirstComponent(leftPanel);
        split.setSecondComponent(scrollPane);

        add(split, new CC().grow());

        // Must exist before activate(), because building the form attaches the dbView field, and
        // attachField adds this link next to it; clicking opens the DDL dialog on the current
        // entity with the shared modified flag.
        ddlSettingsLink = new LinkLabel<>("DDL Generation Settings", null);
        ddlSettingsLink.setListener(
                (aSource, aLinkData) -> new DdlGenerationSettingsDialog(project, entity, modified).show(),
                null
        );

        // Tab key focus stays inside this panel and follows the order given by the custom
        // traversal policy.
        setFocusCycleRoot(true);
        setFocusTraversalPolicy(new MyFocusTraversalPolicy(this));
    }

    /**
     * Reads the flag shared with attribute panels and dialogs, so it reports edits made anywhere
     * in the editor.
     */
    public boolean isModified() {
        return modified.get();
    }

    /**
     * Pushes edits still pending in the form's fields and in each opened attribute panel into
     * their models; attributes whose panel was never opened have nothing pending.
     */
    public void triggerCommit() {
        form.triggerCommit();

        for (AttributePropertiesPanel attributePanel : attributePanels.values()) {
            attributePanel.triggerCommit();
        }
    }

    /**
     * The attributes table receives initial focus, not the first form field.
     */
    public JComponent getPreferredFocusedComponent() {
        return attributesTable;
    }

    @Override
    public void dispose() {
        // Walks the static list of property ids rather than the form's own field map, disposing
        // the fields that are Disposable, then each opened attribute panel.
        for (String field : propertyIds) {
            JComponent component = form.getField(field);
            if (component instanceof Disposable) {
                ((Disposable) component).dispose();
            }
        }

        for (AttributePropertiesPanel attributePanel : attributePanels.values()) {
            attributePanel.dispose();
        }
    }

    /**
     * Builds the "Attributes" caption, the table with its selection listener and cell renderer,
     * and a toolbar holding Add, Copy, Add to Screens, Remove, Up and Down.
     */
    private JPanel createAttributesLayout() {
        JPanel panel = new StudioMigPanel(
                new LC().insets("0px").fill().wrapAfter(1),
                new AC(),
                new AC().growPrio(200, 1)
        );

        JLabel attrsCaption = new JBLabel("<html><b>Attributes</b></html>");
        panel.add(attrsCaption);

        attrs = new AttributesTableModel();
        attributesTable = new StudioTable<>(attrs);
        // Single selection, since every toolbar action and the right panel act on the one selected
        // row.
        attributesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // Scales the default row height by 1.4 and truncates; for example 21 px becomes 29.4 and
        // is stored as 29.
        attributesTable.setRowHeight((int) (attributesTable.getRowHeight() * 1.4));

        // Each final selection change replaces the right panel content with the selected
        // attribute's panel, or leaves it empty.
        attributesTable.addSelectionListener(e -> {
            // Skips the intermediate events fired while the user drags the selection; only the
            // settled selection is handled.
            if (e.getValueIsAdjusting()) {
                return;
            }

            EntityAttributeBean item = attributesTable.getSelectedRowValue();

            // Cleared first, so a deselection, or a row that fails the checks below, leaves the
            // right side empty.
            rightPanel.removeAll();

            // System, id, unknown-type and plain transient attributes, and attributes the helper
            // reports as invalid, get no property panel.
            if (item != null
                    && isEditableAttr(item.getItem()) && EntityDesignHelper.isValidAttribute(item.getItem())) {
                // Panels are created once per bean with the shared cache and modified flag; a
                // reselected row gets activate() on its existing panel so it refreshes from the
                // model.
                AttributePropertiesPanel attrPropsPane = attributePanels.get(item);
                if (attrPropsPane == null) {
                    attrPropsPane = new AttributePropertiesPanel(
                            project,
                            entity,
                            item,
                            cacheHolder,
                            false,
                            modified
                    );
                    attrPropsPane.setAddAttributeToEditedEntityHandler(addAttributeHandler);
                    // When the attribute panel changes the instance name pattern, the new pattern
                    // is written into the form's namePattern field.
                    attrPropsPane.setNamePatternUpdater(namePattern -> form.setPropertyValue("namePattern", namePattern));
                    attributePanels.put(item, attrPropsPane);
                } else {
                    attrPropsPane.activate();
                }
                rightPanel.add(attrPropsPane, new CC().growX().alignY("top"));

                // No notification here, since this runs on every selection; if another entity uses
                // this one as its primary key, the panel opens read-only.
                if (!checkModifyAttributes(false)) {
                    attrPropsPane.setPropsFormReadOnly(true);
                }
            }

            // Swing needs revalidate and repaint after removeAll and add, otherwise the old panel
            // stays painted and the new one is not laid out.
            rightPanel.revalidate();
            rightPanel.repaint();
        });

        attributesTable.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                // Pads the cell text with one space on each side; the tooltip line below trims
                // that padding off again.
                label.setText(" " + label.getText() + " ");
                EntityAttributeBean attributeBean = attrs.getItem(row);
                // EntityAttribute has no tooltip of its own, so the cell's full text is shown.
                label.setToolTipText(attributeBean != null ? label.getText().trim() : "");
                // Uses the disabled label colour when the whole table is disabled, so a read-only
                // editor looks inactive.
                label.setForeground(table.isEnabled() ? UIManager.getColor("Table.foreground") : UIManager.getColor("Label.disabledForeground"));
                return label;
            }
        });

        // Shared enablement rule for Copy and Remove: a row must be selected and be editable by
        // the same test the selection listener uses.
        AnActionButtonUpdater updater = e -> {
            EntityAttributeBean item = attributesTable.getSelectedRowValue();
            return item != null && isEditableAttr(item.getItem());
        };

        // Copies the selected attribute under a fresh name and inserts it right after the selected
        // row.
        AnActionButton copyButton = new AnActionButton("Copy", AllIcons.Actions.Copy) {
            @Override
            public void actionPerformed(AnActionEvent e) {
                EntityAttributeBean bean = attributesTable.getSelectedRowValue();
                if (bean == null) return;

                copyAttribute(bean.getItem());
            }
        };

        copyButton.addCustomUpdater(updater);

        // Opens a dialog to add the selected attribute to screens, after the primary-key usage
        // check, which shows its notification here.
        AnActionButton addToScreensButton = new AnActionButton(
                "Add to Screens",
                CubaIcons.Actions.AddAttributeToScreensMonochrome
        ) {
            @Override
            public void actionPerformed(AnActionEvent e) {
                EntityAttributeBean selected = attributesTable.getSelectedRowValue();
                if (selected == null) {
                    return;
                }

                if (!checkModifyAttributes(true)) {
                    return;
                }

                EntityAttribute attribute = selected.getItem();
                AddAttributeToScreensDialog dialog = new AddAttributeToScreensDialog(
                        project,
                        (PsiClass) entityPointer.getElement(),
                        attribute
                );
                dialog.show();
            }
        };

        // Wires table actions to the panel's methods; the comparator fixes the button order by
        // caption, and only Remove gets the editable-row updater, while Up and Down do their own
        // checks.
        ToolbarDecorator attrsToolbarDecorator =
                ToolbarDecorator.createDecorator(attributesTable)
                        .setAddAction(button -> addNewAttribute())
                        .setRemoveAction(button -> deleteSelectedAttribute())
                        .addExtraAction(copyButton)
                        .addExtraAction(addToScreensButton)
                        .setMoveUpAction(button -> moveUpAttribute())
                        .setMoveDownAction(button -> moveDownAttribute())
                        .setToolbarPosition(ActionToolbarPosition.TOP)
                        .setButtonComparator("Add", "Copy", "Add to Screens", "Remove", "Up", "Down")
                        .setRemoveActionUpdater(updater);

        panel.add(attrsToolbarDecorator.createPanel(), new CC().grow());

        return panel;
    }

    /**
     * Returns false when the helper lists entities that use this entity as their primary key, and
     * attribute changes are then refused; with showMessage the names are quoted and joined, e.g.
     * Order and Line give "'Order', 'Line'".
     */
    final boolean checkModifyAttributes(boolean showMessage) {
        List<String> names = EntityDesignHelper.usingAsPrimaryKeyEntities(entity, project);
        if (!names.isEmpty()) {
            if (showMessage) {
                String namesStr = names.stream()
                        .map(name -> '\'' + name + '\'')
                        .collect(Collectors.joining(", "));
                CubaNotificationsManager.showNotification(
                        EntityResourceBundle.message("EntityPropertiesPanel.modifyCompEmbeddedKey", namesStr)
                );
            }
            return false;
        }

        return true;
    }

    /**
     * Moves the selected row one place down; table order is the attribute order commit() later
     * writes to the entity, so the move marks the editor modified without committing.
     */
    private void moveDownAttribute() {
        EntityAttributeBean bean = attributesTable.getSelectedRowValue();
        if (bean == null) {
            return;
        }

        if (!checkModifyAttributes(true)) {
            return;
        }

        // The last row has nowhere to go; without this, addRowAt(index + 1) would point past the
        // end.
        if (attrs.isLast(bean)) {
            return;
        }

        // Remove then reinsert: a row at index 2 is taken out and put back at 3, then reselected
        // there, which makes the selection listener show its panel again.
        int index = attrs.indexOf(bean);
        attrs.removeRow(index);
        attrs.addRowAt(index + 1, bean);
        attributesTable.setRowSelectionInterval(index + 1, index + 1);

        modified.set(true);
    }

    /**
     * Null when no row is selected.
     */
    @Nullable
    public String getSelectedAttrName() {
        EntityAttributeBean bean = attributesTable.getSelectedRowValue();
        if (bean == null) {
            return null;
        }
        return bean.getName();
    }

    /**
     * Selects the first row whose bean name equals the given name exactly; with no match the
     * current selection stays as it is.
     */
    public void selectAttribute(@NotNull String attributeName) {
        for (EntityAttributeBean item : attrs.getData()) {
            if (item != null && attributeName.equals(item.getName())) {
                int index = attrs.getData().indexOf(item);
                attributesTable.setRowSelectionInterval(index, index);
                break;
            }
        }
    }

    /**
     * Mirror of moveDownAttribute: the row at index i goes to i - 1 and is reselected; the first
     * row is left where it is.
     */
    private void moveUpAttribute() {
        EntityAttributeBean bean = attributesTable.getSelectedRowValue();

        if (bean == null) {
            return;
        }

        if (!checkModifyAttributes(true)) {
            return;
        }

        if (attrs.isFirst(bean)) {
            return;
        }

        int index = attrs.indexOf(bean);
        attrs.removeRow(index);
        attrs.addRowAt(index - 1, bean);
        attributesTable.setRowSelectionInterval(index - 1, index - 1);

        modified.set(true);
    }

    /**
     * Asks for confirmation and deletes the selected attribute either from the model only or from
     * the source through safe delete, depending on the dialog's exit code.
     */
    private void deleteSelectedAttribute() {
        EntityAttributeBean bean = attributesTable.getSelectedRowValue();

        if (bean == null) {
            return;
        }
        if (!checkModifyAttributes(true)) {
            return;
        }

        // Collects attributes whose related-properties list names the one being deleted, so the
        // dialog can warn about them; e.g. if fullName lists firstName, deleting firstName names
        // fullName in the message.
        List<String> relatedProperties = entity.getAttributes().stream()
                .filter(
                        entityAttribute -> entityAttribute.getMetaPropertyRelatedProperties().contains(bean.getName())
                )
                .map(EntityAttribute::getName)
                .collect(Collectors.toList());
        String message = relatedProperties.isEmpty()
                ? EntityResourceBundle.message("AttributeDeleteDialog.message", bean.getName())
                : EntityResourceBundle.message(
                "EntityPropertiesPanel.deleteRelatedAttribute", Joiner.on(", ").join(relatedProperties)
        );

        AttributeDeleteDialog dialog = new AttributeDeleteDialog(project, message);
        int exitCode = dialog.showAndGetExitCode();

        // 1: cancelled, 10: delete in source as well
        if (exitCode == 1) {
            return;
        }
        // Any exit code other than cancel and safe delete removes the attribute from the model
        // only.
        boolean deleteInSource = exitCode == AttributeDeleteDialog.SAFE_DELETE_CODE;
        deleteAttribute(bean, deleteInSource);
    }

    /**
     * Two paths: with deleteInSource the matching field is removed from the class through the
     * IDE's safe delete and the model and table are left as they are; otherwise the attribute is
     * removed from the model, table, indexes and name pattern, followed by a commit.
     */
    private void deleteAttribute(EntityAttributeBean bean, boolean deleteInSource) {
        if (deleteInSource) {
            PsiClass psiClass = entityPointer.getElement();
            if (psiClass == null) {
                return;
            }

            // Looks for the field by exact name among the class's actual fields; if none matches,
            // nothing is deleted.
            PsiField attributeToDelete = MetadataUtil.getActualFields(psiClass).stream()
                    .filter(field -> Objects.equals(bean.getName(), field.getName()))
                    .findFirst()
                    .orElse(null);

            if (attributeToDelete == null) {
                return;
            }

            // The field's navigation element is passed so the safe delete works on the field as it
            // appears in source, with usage search done by the processor.
            SafeDeleteProcessor safeDeleteProcessor = SafeDeleteProcessor.createInstance(
                    project,
                    null,
                    new PsiElement[]{attributeToDelete.getNavigationElement()},
                    false,
                    false,
                    false
            );

            // 1.4.32's TransactionGuard has no submitTransactionAndWait; the processor runs on the UI
            // thread and is waited for.
            ApplicationManager.getApplication().invokeAndWait(safeDeleteProcessor, ModalityState.defaultModalityState());
        } else {
            EntityAttribute item = bean.getItem();

            // The attribute is dropped from the name pattern first, so the form's namePattern
            // field is refreshed with the pattern without it.
            EntityDesignHelper.removeAttributeFromNamePattern(entity, item.getName());

            form.setPropertyValue("namePattern", entity.getNamePattern());

            // The attribute's panel is disposed and forgotten, so a bean equal to this one later
            // does not get a stale panel.
            AttributePropertiesPanel removedPanel = attributePanels.remove(bean);
            if (removedPanel != null) {
                removedPanel.dispose();
            }

            // The index is read before removal; selection then moves to the previous row, e.g.
            // deleting row 3 of 5 selects row 2, deleting row 0 selects the new row 0, and an
            // emptied table has no selection.
            int index = attrs.indexOf(bean);
            attrs.removeRow(index);

            if (attrs.size() > 0) {
                if (index > 0) {
                    index--;
                }
                attributesTable.setRowSelectionInterval(index, index);
            }

            // Removes the attribute's column from indexes and unique constraints before the
            // attribute itself leaves the entity.
            removeAttributeFromIndex(entity, item.getColumn());

            entity.getAttributes().remove(item);

            // Only references to another entity are checked for a related attribute on the other
            // side, so self-references never trigger the related attribute dialog.
            if (item.getType() != null
                    && !Objects.equals(entity.getFqn(), item.getType().getFqn())) {
                if (relatedAttributeRemover.isRelatedAttributeExists(entity, item)) {
                    relatedAttributeRemover.showDeleteRelatedAttributeDialog(entity, item);
                }
            }

            // For a reference into another data store, offers to delete the companion id attribute
            // it points to as well.
            processDeletePersistRelatedIdAttr(item);

            // Removing a cross-store reference can make the data store choice editable again.
            updateDataStoreField();

            // commit() only queues its work, so the message update below runs before the entity is
            // written.
            commit(entity);

            LocalizedMessagesGenerator messagesGenerator =
                    new LocalizedMessagesGenerator(project, entityPointer.getElement());
            // Passes the deleted name as removed and nothing as added.
            messagesGenerator.generate(Sets.newHashSet(bean.getName()), new HashSet<>());
        }
    }

    /**
     * Works on a copy that joins indexes and unique constraints, so both entity lists can lose
     * elements inside the loop; columns are matched with the identifier comparison, e.g. removing
     * CODE turns (NAME, CODE) into (NAME) and drops (CODE) entirely.
     */
    public void removeAttributeFromIndex(Entity entity, String attributeColumn) {
        List<Index> indexWithConstraints = new ArrayList<>(entity.getIndexes());
        indexWithConstraints.addAll(entity.getUniqueConstraints());

        for (Index index : indexWithConstraints) {
            LinkedHashSet<String> filtered = index.getAttributes().stream()
                    .filter(column -> !DbIdentifierHelper.compareIdentifier(column, attributeColumn))
                    .collect(Collectors.toCollection(LinkedHashSet::new));
            if (!filtered.isEmpty()) {
                index.setAttributes(filtered);
            } else {
                // An index left without columns is removed from both lists; it belongs to only one
                // of them, and removal from the other does nothing.
                entity.getIndexes().remove(index);
                entity.getUniqueConstraints().remove(index);
            }
        }
    }

    /**
     * Applies only to an entity-typed attribute with exactly one related property whose target
     * lives in a named data store different from this entity's; e.g. customer of type Customer in
     * another store with related property customerId.
     */
    private void processDeletePersistRelatedIdAttr(EntityAttribute item) {
        if (item.getMetaPropertyRelatedProperties().size() == 1
                && item.getType() instanceof Entity) {
            Entity targetEntity = (Entity) item.getType();
            if (StringUtils.isBlank(targetEntity.getDataStoreName())
                    || targetEntity.getDataStoreName().equals(entity.getDataStoreName())) {
                return;
            }

            String relatedAttrName = item.getMetaPropertyRelatedProperties().iterator().next();

            // The related attribute may already have been deleted or renamed, in which case there
            // is nothing to offer.
            if (entity.getAttribute(relatedAttrName) == null) {
                return;
            }

            AttributeDeleteDialog dialog = new AttributeDeleteDialog(
                    project,
                    EntityResourceBundle.message(
                            "RelatedAttributeRemover.dialogMessage",
                            entity.getName(),
                            relatedAttrName
                    )
            );

            int exitCode = dialog.showAndGetExitCode();
            // 1: cancelled, 10: delete in source as well
            if (exitCode == 1) {
                return;
            }

            // The chosen mode is used for the related attribute too, through a recursive
            // deleteAttribute on its table bean.
            boolean deleteInSource = exitCode == AttributeDeleteDialog.SAFE_DELETE_CODE;

            for (EntityAttributeBean bean : attrs.getData()) {
                if (Objects.equals(relatedAttrName, bean.getName())) {
                    deleteAttribute(bean, deleteInSource);
                    break;
                }
            }
        }
    }

    /**
     * Opens the create window on a fresh attribute model; on OK the attribute goes in after the
     * selected row, is committed, and the data store field is re-evaluated since a new reference
     * can lock it.
     */
    public void addNewAttribute() {
        if (!checkModifyAttributes(true)) {
            return;
        }

        String title = EntityResourceBundle.message("EntityPropertiesPanel.createAttributeCaption");
        EntityAttributeModel attribute = new EntityAttributeModel();
        attribute.setEmbeddedParamNullAllowed(false);

        CreateAttributeWindow attrWindow = new CreateAttributeWindow(project, entity, attribute, title);
        attrWindow.setAddAttributeToEditedEntityHandler(addAttributeHandler);
        boolean isOk = attrWindow.showAndGet();
        if (isOk) {
            EntityAttribute createdAttribute = attrWindow.getAttribute();
            addAttribute(createdAttribute, true);

            updateDataStoreField();
        }
    }


    /**
     * Inserts after the selected row when addToSelected is set and a row is selected, otherwise
     * appends; a null attribute throws, as the create window is expected to return one on OK.
     */
    final void addAttribute(EntityAttribute attribute, boolean addToSelected) {
        if (attribute != null) {
            EntityAttributeBean selectedAttribute = attributesTable.getSelectedRowValue();

            EntityAttributeBean item;
            if (!addToSelected || selectedAttribute == null) {
                item = attrs.addBean(attribute);
            } else {
                item = attrs.addBeanAfter(selectedAttribute, attribute);
            }

            int index = attrs.indexOf(item);
            // Selecting the new row fires the selection listener, which builds the attribute
            // panel, so the lookup below can find it.
            attributesTable.setRowSelectionInterval(index, index);

            // A panel exists only if the new attribute passed the selection listener's checks;
            // non-editable attributes skip the not-null check.
            AttributePropertiesPanel component = attributePanels.get(item);
            if (component != null) {
                component.checkNotNullAnnotation();
            }

            // Only an empty pattern is replaced: if the new attribute can serve as instance name,
            // a default pattern built from it is set and the user is notified.
            String namePattern = (String) form.getPropertyValue("namePattern");
            if (StringUtil.isEmpty(namePattern)
                    && EntityDesignHelper.attributeIsPossibleDefaultInstanceName(attribute)) {
                form.setPropertyValue("namePattern", EntityDesignHelper.generateDefaultInstanceName(attribute));
                CubaNotificationsManager.showNotification(
                        EntityResourceBundle.message("EntityPropertiesPanel.instanceNamePatternGenerated"),
                        project
                );
            }

            commit(entity);

            LocalizedMessagesGenerator messagesGenerator =
                    new LocalizedMessagesGenerator(project, entityPointer.getElement());
            // Passes nothing as removed and the new attribute's name as added.
            messagesGenerator.generate(Sets.newHashSet(), Sets.newHashSet(attribute.getName()));
        } else {
            throw new IllegalStateException("Null attribute in committed CreateAttributeWindow");
        }
    }

    /**
     * The copy takes every setting of the original under a new unique name; a persistent attribute
     * of a persistent entity gets a column name generated from the new name, others keep the
     * copied column value.
     */
    final void copyAttribute(EntityAttribute originalAttr) {
        EntityAttributeModel copyAttr = (EntityAttributeModel) new EntityAttributeModel().copyFrom(originalAttr);
        String attrName = generateAttrName(originalAttr.getName());
        copyAttr.setName(attrName);
        if (!originalAttr.isTransient() && !entity.isNonPersistent()) {
            String column = EntityDesignHelper.generateAttributeColumnName(
                    attrName,
                    copyAttr.getMappingType(),
                    copyAttr.getCardinality(),
                    copyAttr.getType(),
                    copyAttr.isOwner()
            );
            copyAttr.setColumn(column);
        }
        addAttribute(copyAttr, true);
    }

    /**
     * Appends "Copy", then a counter starting at 1 while the name is taken: "name" gives
     * "nameCopy", then "nameCopy1", "nameCopy2" and so on.
     */
    private String generateAttrName(String originalName) {
        String name = originalName + "Copy";
        int counter = 1;
        while (nameIsUsed(name)) {
            name = originalName + "Copy" + (counter++);
        }
        return name;
    }

    /**
     * Checks only the names in the table, with exact case-sensitive comparison; inherited
     * attributes are not in the table and are not checked.
     */
    private boolean nameIsUsed(String name) {
        return attrs.getData().stream()
                .map(EntityAttributeBean::getName)
                .anyMatch(name::equals);
    }

    /**
     * The form fields to build, in this order; attachField places them in the grid in the same
     * order, so reordering this list changes the layout, and dispose() walks it too.
     */
    private static List<String> propertyIds = Arrays.asList(
            "packageName", "className", "name", "namePattern", "dataStore", "table", "dbView", "parent",
            "mappedSuperclass", "replaceParent", "creatable", "updatable", "softDelete",
            "versioned", "hasUuid", "inheritanceType",
            "discriminatorColumnName", "discriminatorType", "discriminator", "discriminatorLength",
            "primaryKeyJoinColumnName", "primaryKeyReferencedColumnName"
    );

    /**
     * The trait checkboxes; the factory gives them no generic modified listener, because
     * manageSystemAttributes sets the flag itself when they change.
     */
    static List<String> interfaceProperties = Arrays.asList(
            "updatable", "creatable", "hasUuid", "versioned", "softDelete"
    );

    /**
     * Loads an entity into the editor; must run before any other editing call. The form is rebuilt
     * around a new bean, the table refilled, field visibility and options worked out, then the
     * first row is selected and the whole form validated, with listeners muted throughout.
     */
    public void activate(final EntityModel entity, final PsiClass psiClass) {
        activating = true;
        cacheHolder.reset();

        this.entity = entity;
        // The pointer is what commit() later resolves to reach the class, so it is recreated for
        // every loaded class.
        entityPointer = MetadataUtil.ra(() -> CubaSmartPointerFactory.Companion.createPointer(psiClass));

        EntityBean item = new EntityBean(entity);
        // Rebuilds the form fields for propertyIds through the field factory, with values bound to
        // the new bean.
        form.setBeanDataSource(item, propertyIds);
        form.revalidate();
        form.repaint();

        initAttrsBeanContainer(entity);

        // Remembers the splitter position per entity name, e.g. key
        // "EntityPropertiesPanel_Customer"; a null name gives "EntityPropertiesPanel_".
        String entityDividerPropertyName = "EntityPropertiesPanel_" + Strings.nullToEmpty(entity.getName());
        split.setSplitterProportionKey(entityDividerPropertyName);

        boolean firstItem = true;
        for (Entity projEntity : getStudioProjectEntities()) {
            if (projEntity.getClassName().equals(entity.getClassName())) {
                firstItem = false;
                break;
            }
        }

        if (firstItem && firstActivating) {
            firstActivating = false;
        }

        // The data store field is hidden when there is nothing to choose: a persistent entity with
        // exactly one relational store, or a non-persistent entity with no custom stores.
        form.setVisibleField("dataStore", !(EntityDesignHelper.isPersistent(entity) && DataStore.getAllRdbms(studioProject).size() == 1
                || !EntityDesignHelper.isPersistent(entity) && DataStore.getAllCustom(studioProject).isEmpty()));

        // Inheritance fields come first, since the options, mapped superclass state and DDL link
        // read values they may have cleared.
        initInheritanceFields();
        initInheritanceTypeOptions();
        initMappedSuperclassField();
        updateDataStoreField();
        updateGenerateDdlField();

        // Snapshot for later change detection; the discriminator column is compared in commit()
        // and the parent in modifyNamePattern.
        entityPrev.setParent(entity.getParent());
        entityPrev.setTable(entity.getTable());
        entityPrev.setDiscriminatorColumnName(entity.getDiscriminatorColumnName());

        // Selecting the first row opens its panel through the selection listener.
        if (!attrs.getData().isEmpty()) {
            attributesTable.setRowSelectionInterval(0, 0);
        }

        validateAll();

        activating = false;
    }

    /**
     * Editable means not system, not id, not of unknown type, and not transient unless it is a
     * meta property; && binds tighter than ||, so a transient meta property stays editable.
     */
    final boolean isEditableAttr(EntityAttribute attr) {
        return !(attr.isSystem() || attr.isId() || attr.isTransient() && !attr.isMetaProperty() || attr.isUnknownType());
    }

    /**
     * Validates the form and syncs the error markers: unchanged results return at once; otherwise
     * markers of vanished problems are cleared, validators are installed on components lacking
     * one, and each current problem is shown.
     */
    private boolean validateEntityProperties() {
        List<ValidationInfo> infos = form.validateForm();
        if (myInfo.equals(infos)) {
            return infos.isEmpty();
        }

        // Problems found last time but not now; their components get their shown info cleared.
        List<ValidationInfo> removed = ContainerUtil.filter(myInfo, old -> !infos.contains(old));

        removed.stream()
                .filter(info -> info.component != null)
                .map(info -> ComponentValidator.getInstance(info.component))
                .forEach(component -> component.ifPresent(c -> c.updateInfo(null)));

        myInfo = infos;

        myInfo.forEach(info -> {
            if (info.component != null) {
                // Reuses a component's validator or installs a new one, tied to the project, on
                // first use.
                ComponentValidator component = (ComponentValidator) ComponentValidator
                        .getInstance(info.component)
                        .orElseGet(() -> new ComponentValidator(project).installOn(info.component));
                if (component != null) {
                    component.updateInfo(info);
                }
            }
        });

        return myInfo.isEmpty();
    }

    /**
     * Checks the form, then each opened attribute panel, then the discriminator column; &&
     * short-circuits, so once one check fails later panels and the column check are skipped.
     */
    private boolean validateAll() {
        boolean valid = validateEntityProperties();

        for (Map.Entry<EntityAttributeBean, AttributePropertiesPanel> entry : attributePanels.entrySet()) {
            AttributePropertiesPanel panel = entry.getValue();
            valid = valid && panel.validateForm();
        }

        return valid && validateColumnNames();
    }

    /**
     * Queues the real commit on the UI thread in the non-modal state; callers return before the
     * entity is written.
     */
    public void commit(EntityModel entity) {
        commitInvocations++;

        // The smart invocation waits for indexing to finish and runs in the non-modal state, so
        // the commit never runs while a modal dialog is open.
        // 1.4.32's DumbService has no smartInvokeLater, so the commit is queued as a plain later run.
        ApplicationManager.getApplication().invokeLater(() -> {
            // Each call adds one and each queued run subtracts one, so of three quick calls the
            // runs see 2, 1 and 0, and only the last one writes.
            commitInvocations--;
            if (commitInvocations > 0) {
                return;
            }

            try {
                // Invalid input ends the run quietly; the error markers set during validation are
                // the only feedback, and the modified flag is left as it was.
                boolean isValid = validateAll();
                if (!isValid) {
                    return;
                }

                // Attribute panels push their pending values into the attribute models before
                // those models are copied into the entity.
                attributePanels.values().forEach(AttributePropertiesPanel::commit);

                // A trait the parent already has is cleared on this entity, so the trait is not
                // declared twice in the hierarchy.
                final Entity parent = entity.getParent();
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

                // A table attribute named like an inherited one stops the commit with a
                // notification, and nothing is written.
                Set<String> inheritedAttrNames =
                        entity.getInheritedAttributes().stream().map(EntityAttribute::getName).collect(Collectors.toSet());

                // Normalizes transient attributes before the table's models are copied into the
                // entity.
                commitAttrNotPersistent();

                List<EntityAttribute> newAttrs = new ArrayList<>(attrs.size() * 2);
                for (EntityAttributeBean item : attrs.getData()) {
                    if (inheritedAttrNames.contains(item.getName())) {
                        CubaNotificationsManager.showNotification(
                                "Validation error",
                                EntityResourceBundle.message("EntityPropertiesPanel.attributeExists", item.getName())
                        );
                        return;
                    }
                    newAttrs.add(item.getItem());
                }

                // A class named like its parent class stops the commit with a notification.
                if (classNameEqualsParent(entity.getClassName())) {
                    CubaNotificationsManager.showNotification(
                            "Validation error",
                            EntityResourceBundle.message("EntityPropertiesPanel.classNameMatchParent")
                    );
                    return;
                }

                // Blank names count as "DTYPE" on both sides; e.g. previous blank and current KIND
                // renames DTYPE to KIND in indexes and stores KIND, while a current blank stores
                // blank, which later compares as DTYPE.
                String oldValue = entity.getDiscriminatorColumnName();
                String oldDiscriminatorColumnName =
                        StringUtils.isBlank(entityPrev.getDiscriminatorColumnName()) ?
                                "DTYPE" :
                                entityPrev.getDiscriminatorColumnName();
                String newDiscriminatorColumnName =
                        StringUtils.isBlank(oldValue) ? "DTYPE" : oldValue;
                if (!Objects.equals(oldDiscriminatorColumnName, newDiscriminatorColumnName)) {
                    EntityDesignHelper.updateColumnInIndex(oldDiscriminatorColumnName, newDiscriminatorColumnName, entity);
                    entityPrev.setDiscriminatorColumnName(oldValue);
                }

                // The entity's attribute list is replaced with the table's models in table order,
                // so moves and copies in the table reach the class source.
                entity.getAttributes().clear();
                entity.getAttributes().addAll(newAttrs);

                // If the class is gone, nothing is written, and the later steps that clear the
                // modified flag are skipped.
                PsiClass entityPsiClass = MetadataUtil.ra(entityPointer::getElement);
                if (entityPsiClass == null) {
                    return;
                }

                final VirtualFile virtualFile = entityPsiClass.getContainingFile().getVirtualFile();
                VirtualFileSystem fileSystem = virtualFile.getFileSystem();
                // A file that no longer exists on disk is not written.
                if (fileSystem instanceof NewVirtualFileSystem && !((NewVirtualFileSystem) fileSystem).exists(virtualFile)) {
                    return;
                }

                // The writability check runs on the UI thread and waits; its result leaves the
                // lambda through an AtomicBoolean because the lambda cannot assign a local
                // variable.
                AtomicBoolean ensureWritable = new AtomicBoolean(true);
                ApplicationManager.getApplication().invokeAndWait(
                        () -> ensureWritable.set(ReadonlyStatusUtils.ensureWritable(entityPsiClass)),
                        ModalityState.defaultModalityState()
                );

                // If the file stays read-only, the editor is reloaded from the unchanged class
                // later, which drops the edits made in the form.
                if (!ensureWritable.get()) {
                    ApplicationManager.getApplication().invokeLater(() -> {
                        PsiClass psiClass = MetadataUtil.ra(entityPointer::getElement);
                        activate(EntityPsi.getInstance(psiClass).createModel(), psiClass);
                    });

                    return;
                }

                // With no writer for this class the source is not rewritten, yet reformatting and
                // the data store update still run.
                EntityWriter entityWriter = EntityWriter.getInstance(entityPsiClass);

                if (entityWriter != null) {
                    entityWriter.commitEntityToPsi(entity, entityPsiClass, false);
                }

                PsiClass cls = MetadataUtil.ra(entityPointer::getElement);

                if (cls == null) {
                    return;
                }

                // A clone is changed, so the project's own code style is untouched; one blank line
                // around fields is used only for this reformat.
                CodeStyleSettings settings = CodeStyle.getSettings(project).clone();
                settings.getCommonSettings(JavaLanguage.INSTANCE).BLANK_LINES_AROUND_FIELD = 1;

                PsiField[] fields = MetadataUtil.ra(cls::getFields);
                // Reformats from the start of the file to one past the end of the last field, so
                // code after the fields is left alone; e.g. a last field ending at offset 1200
                // gives the range 0 to 1201.
                if (fields.length > 0) {
                    PsiField lastField = fields[fields.length - 1];
                    PsiFile entityFile = MetadataUtil.ra(cls::getContainingFile);
                    WriteCommandAction.writeCommandAction(project)
                            .withName("Reformat entity fields")
                            .withGroupId("Studio entity properties editor's write action")
                            .run(() -> CodeStyle.doWithTemporarySettings(project, settings, () -> {
                                    CodeStyleManager.getInstance(project).reformatText(
                                            entityFile,
                                            0,
                                            lastField.getNavigationElement().getTextRange().getEndOffset() + 1);
                            }));
                    // Imports are optimized in a later run, after the reformat command has
                    // finished.
                    ApplicationManager.getApplication().invokeLater(() -> {
                        OptimizeImportsProcessor processor = new OptimizeImportsProcessor(project, entityFile);
                        processor.run();
                    });
                }

                updateEntityDataStore(entity, cls);

                // Cleared only after all steps succeeded; any exception is reported and the flag
                // is set so the edits still count as unsaved.
                modified.set(false);
            } catch (Throwable e) {
                CubaNotificationsManager.errorReport("Entity commit error. See log for details.", e, project);
                modified.set(true);
            }
        }, ModalityState.NON_MODAL);
    }

    /**
     * Brings the class's data store registration in line with the model: a model without a store
     * changes nothing, a missing or differently named store by annotation triggers a later write
     * command that registers the entity with the model's store.
     */
    private void updateEntityDataStore(EntityModel entity, PsiClass psiClass) {
        DataStore dataStore = MetadataUtil.ra(entity::getDataStore);
        DataStore storeByAnnotation = MetadataUtil.getDataStore(psiClass);

        if (dataStore == null) {
            return;
        }

        if (storeByAnnotation == null || !dataStore.getName().equals(storeByAnnotation.getName())) {
            ApplicationManager.getApplication().invokeLater(() ->
                    WriteCommandAction.writeCommandAction(project)
                            .withName("Update entity datastore")
                            .withGroupId("Studio entity properties editor's write action")
                            .run(() -> MetadataUtil.registerEntity(psiClass, dataStore)));
        }
    }

    /**
     * A non-persistent entity loses embeddable and all its attributes become transient; each
     * transient attribute becomes a non-unique, non-persistent meta property with a blank column,
     * and entity-typed ones become associations, MANY_TO_ONE without a collection type and
     * ONE_TO_MANY with one.
     */
    private void commitAttrNotPersistent() {
        if (entity.isNonPersistent()) {
            entity.setEmbeddable(false);
        }

        for (EntityAttributeBean bean : attrs.getData()) {
            EntityAttributeModel item = bean.getItem();

            if (entity.isNonPersistent()) {
                item.setTransient(true);
            }

            if (!item.isTransient()) {
                continue;
            }

            item.setMetaProperty(true);
            item.setUnique(false);
            item.setPersistent(false);
            item.setColumn("");

            if (item.getType() instanceof Entity) {
                item.setMappingType(MappingType.ASSOCIATION);
                if (item.getCollectionType() == null) {
                    item.setCardinality(MANY_TO_ONE);
                } else {
                    item.setCardinality(ONE_TO_MANY);
                }
            }
        }
    }

    /**
     * False when there is no parent; otherwise an exact, case-sensitive comparison with the
     * parent's class name.
     */
    private boolean classNameEqualsParent(String className) {
        Entity parent = entity.getParent();
        return parent != null ? className.equals(parent.getClassName()) : false;
    }

    /**
     * Wraps each entity attribute in a table bean; the cast means every attribute must be an
     * EntityAttributeModel.
     */
    private void initAttrsBeanContainer(Entity entity) {
        List<EntityAttributeBean> attrBeans = entity.getAttributes().stream()
                .map(item -> new EntityAttributeBean((EntityAttributeModel) item))
                .collect(Collectors.toList());

        attrs.setData(attrBeans);
    }

    /**
     * Forgets the cached attribute panels so the next activation builds new ones on selection.
     */
    public void deactivate() {
        attributePanels.clear();
    }

    /**
     * The data store can be chosen only when there is no parent or the parent is a base entity of
     * the common store, and no attribute refers to a base entity outside that store.
     */
    final void updateDataStoreField() {
        Object parent = form.getPropertyValue("parent");
        boolean enabled = (parent == null
                || (parent instanceof BaseEntity && ((BaseEntity) parent).isCommonDataStore())) && !hasClassAttrs();

        form.setEnabledField("dataStore", enabled);
    }

    /**
     * True at the first attribute typed by a base entity that is not in the common data store.
     */
    private boolean hasClassAttrs() {
        for (EntityAttribute attr : entity.getAttributes()) {
            if (attr.getType() instanceof BaseEntity) {
                if (!((BaseEntity) attr.getType()).isCommonDataStore()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * When the parent changes from a non-null old parent, the old parent's attributes are stripped
     * from the name pattern on a copy of the entity, and the form is updated only if the pattern
     * actually changed; an empty pattern is left alone.
     */
    final void modifyNamePattern(Entity changedParent) {
        Entity oldParent = entityPrev.getParent();

        String oldNamePattern = entity.getNamePattern();
        if (oldParent != null && !oldParent.equals(changedParent) && !Strings.isNullOrEmpty(oldNamePattern)) {
            EntityModel copy = new EntityModel().copyFrom(entity);
            copy.setParent(oldParent);

            for (EntityAttribute attribute : oldParent.getAllAttributes()) {
                EntityDesignHelper.removeAttributeFromNamePattern(copy, attribute.getName());
            }

            String changedNamePattern = copy.getNamePattern();
            if (!Objects.equals(oldNamePattern, changedNamePattern)) {
                form.setPropertyValue("namePattern", changedNamePattern);
            }
        }
    }

    /**
     * A mapped superclass has no inheritance strategy, so the value is cleared and the field
     * hidden; embeddable or non-persistent entities cannot become mapped superclasses and have no
     * strategy either.
     */
    final void initMappedSuperclassField() {
        if (entity.isMappedSuperclass()) {
            form.setEnabledField("mappedSuperclass", true);
            form.setPropertyValue("inheritanceType", null);
            form.setVisibleField("inheritanceType", false);
        } else {
            if (entity.isEmbeddable() || entity.isNonPersistent()) {
                form.setEnabledField("mappedSuperclass", false);
                form.setVisibleField("inheritanceType", false);
            } else {
                form.setEnabledField("mappedSuperclass", true);
                form.setVisibleField("inheritanceType", true);
            }
        }
    }

    /**
     * Turning mapped superclass on clears table and name and makes the entity non-persistent;
     * turning it off generates a name, and a table unless the entity is embeddable or its
     * persistent parent uses a single table.
     */
    final void setMappedSuperclassFieldsDefaultValues() {
        if (entity.isMappedSuperclass()) {
            form.setPropertyValue("table", null);
            form.setPropertyValue("name", null);
            entity.setPersistentEntity(false);
        } else {
            Entity parent = EntityDesignHelper.getPersistentParent(entity);
            if (!entity.isEmbeddable() && (parent == null ||
                    EntityDesignHelper.getInheritanceType(parent) != InheritanceType.SINGLE_TABLE)) {
                String table = EntityDesignHelper.generateTableName(entity.getClassName(), studioProject);
                form.setPropertyValue("table", table);
            }
            form.setPropertyValue("name", EntityDesignHelper.generateEntityName(entity.getClassName(), studioProject));
            entity.setPersistentEntity(true);
        }
    }

    /**
     * Works out which inheritance fields are shown (enabled) and which shown ones are read-only
     * (disabled), then sets required flags, the discriminator placeholder, and hides and empties
     * the rest; e.g. a child of a JOINED hierarchy shows table, discriminator and both key join
     * columns.
     */
    final void initInheritanceFields() {
        Set<String> enabled = new HashSet<>();
        Set<String> disabled = new HashSet<>();
        Entity parent = EntityDesignHelper.getPersistentParent(entity);
        // Embeddable and non-persistent entities show the table as read-only and have no
        // inheritance strategy.
        if (entity.isEmbeddable() || entity.isNonPersistent()) {
            enabled.add("table");
            disabled.add("table");
            form.setVisibleField("inheritanceType", false);
        } else {
            InheritanceType type = entity.getInheritanceType();
            // A hierarchy root always has its own table; discriminator fields appear for
            // SINGLE_TABLE or JOINED, or with no strategy when a persistent child exists and the
            // entity is not a mapped superclass, since && binds tighter than ||.
            if (parent == null) {
                enabled.add("table");
                if (type == InheritanceType.SINGLE_TABLE
                        || type == InheritanceType.JOINED
                        || type == null
                        && EntityDesignHelper.existPersistentChild(entity, project)
                        && !entity.isMappedSuperclass()) {
                    enabled.add("discriminator");
                    enabled.add("discriminatorColumnName");
                    enabled.add("discriminatorType");
                    enabled.add("discriminatorLength");
                }
            } else {
                // A child without its own strategy follows the nearest ancestor with one; with
                // none it is treated like a single table child, showing a read-only table.
                if (entity.getInheritanceType() == null) {
                    Entity parentEntity = EntityDesignHelper.getParentWithStrategy(entity);
                    if (parentEntity == null) {
                        enabled.add("table");
                        enabled.add("discriminator");
                        disabled.add("table");
                    } else {
                        InheritanceType parentStrategy = parentEntity.getInheritanceType();
                        switch (parentStrategy) {
                            case SINGLE_TABLE:
                                enabled.add("table");
                                enabled.add("discriminator");
                                disabled.add("table");
                                break;
                            case JOINED:
                                enabled.add("table");
                                enabled.add("discriminator");
                                enabled.add("primaryKeyJoinColumnName");
                                enabled.add("primaryKeyReferencedColumnName");
                                break;
                            case TABLE_PER_CLASS:
                                enabled.add("table");
                                break;
                        }
                    }
                } else {
                    // A child with its own strategy is treated by that strategy, in the same way
                    // as a strategy inherited from an ancestor.
                    switch (type) {
                        case SINGLE_TABLE:
                            enabled.add("table");
                            enabled.add("discriminator");
                            disabled.add("table");
                            break;
                        case JOINED:
                            enabled.add("table");
                            enabled.add("discriminator");
                            enabled.add("primaryKeyJoinColumnName");
                            enabled.add("primaryKeyReferencedColumnName");
                            break;
                        case TABLE_PER_CLASS:
                            enabled.add("table");
                            break;
                    }
                }
            }
        }

        // Requiredness is turned off for every shown field when the parent is a base entity for
        // which the helper reports a default discriminator is created.
        boolean notRequired = parent instanceof BaseEntity
                && EntityDesignHelper.defaultDiscriminatorToCreate(
                parent, convertToLightWrapper(parent));

        // The entity's own discriminator type, else the first one found up the parent chain; no
        // type at all counts as a string discriminator.
        DiscriminatorType discriminatorType = entity.getDiscriminatorType() != null
                ? entity.getDiscriminatorType()
                : getParentDiscriminatorType(entity.getParent());
        boolean isString = discriminatorType == null || discriminatorType == DiscriminatorType.STRING;

        for (String propName : enabled) {
            form.setVisibleField(propName, true);

            // Of the discriminator fields, only the discriminator value can be required, and only
            // for a non-string type; table and join columns follow notRequired alone.
            boolean required = !notRequired;
            if (required && "discriminator".equals(propName)) {
                required = !isString;
            }
            if (required && "discriminatorType".equals(propName)) {
                required = false;
            }
            if (required && "discriminatorColumnName".equals(propName)) {
                required = false;
            }
            if (required && "discriminatorLength".equals(propName)) {
                required = false;
            }

            form.setRequiredField(propName, required);
        }

        ((JBTextField) form.getFieldNN("discriminator"))
                .getEmptyText()
                .setText(isString ? Strings.nullToEmpty(entity.getName()) : "");

        // A length applies only to string discriminators.
        form.setVisibleField("discriminatorLength", isString);

        form.setRequiredField("primaryKeyReferencedColumnName", false);

        // mappedSuperclass
        if (entity.isMappedSuperclass()) {
            enabled.remove("discriminator");
            enabled.remove("primaryKeyJoinColumnName");
            enabled.remove("primaryKeyReferencedColumnName");
            disabled.add("table");
        }

        // The fields this method manages; any of them not in the shown set is emptied and hidden
        // below.
        List<String> formFields = Arrays.asList(
                "table",
                "discriminator",
                "discriminatorColumnName",
                "discriminatorType",
                "discriminatorLength",
                "primaryKeyReferencedColumnName",
                "primaryKeyJoinColumnName"
        );

        // Hidden fields lose their values as well, so switching strategy discards table or join
        // column values that no longer apply.
        List<String> hiddenFields = new ArrayList<>(formFields);
        hiddenFields.removeAll(enabled);
        for (String field : hiddenFields) {
            form.setPropertyValue(field, null);
            form.setVisibleField(field, false);
        }

        if (hiddenFields.contains("discriminatorType")) {
            form.setPropertyValue("discriminatorType", null);
        }

        for (String field : disabled) {
            form.setEnabledField(field, false);
        }

        // Every managed field not marked read-only is enabled again, undoing a disable from an
        // earlier call.
        List<String> fieldsToEnable = new ArrayList<>(formFields);
        fieldsToEnable.removeAll(disabled);
        for (String field : fieldsToEnable) {
            form.setEnabledField(field, true);
        }
    }

    /**
     * Wraps each base project that needs database scripts, paired with this entity's data store
     * name, for the discriminator check above.
     */
    private List<BaseProjectLightWrapper> convertToLightWrapper(Entity entity) {
        String dataStoreName = entity.getDataStoreName();
        return StreamEx.of(
                studioProject.allBaseProjectsNeededGenerateDbScripts()
        )
                .map(baseProject -> BaseProjectLightWrapper.create(baseProject, studioProject, dataStoreName))
                .toList();
    }

    /**
     * Limits the strategies offered: under a persistent parent from outside the project entities
     * JOINED and TABLE_PER_CLASS are removed; an embedded id removes JOINED but offers
     * TABLE_PER_CLASS; otherwise both are offered.
     */
    protected void initInheritanceTypeOptions() {
        Entity parent = entity.getParent();
        FormComboBox inheritanceTypeCombo = (FormComboBox) form.getFieldNN("inheritanceType");

        if (parent != null && parent.isPersistentEntity() && !getStudioProjectEntities().contains(parent)) {
            inheritanceTypeCombo.removeElement(InheritanceType.JOINED);
            inheritanceTypeCombo.removeElement(InheritanceType.TABLE_PER_CLASS);
        } else if (IdTypeHelper.getIdType(entity) == IdTypeHelper.IdType.EMBEDDED) {
            inheritanceTypeCombo.removeElement(InheritanceType.JOINED);
            inheritanceTypeCombo.addElement(InheritanceType.TABLE_PER_CLASS);
        } else {
            inheritanceTypeCombo.addElement(InheritanceType.JOINED);
            inheritanceTypeCombo.addElement(InheritanceType.TABLE_PER_CLASS);
        }
    }

    /**
     * Fills defaults after a strategy change: a root with SINGLE_TABLE or JOINED gets column
     * "DTYPE" and the default type when empty; a SINGLE_TABLE child drops its table; a JOINED
     * child gets key join column "ID" and the root's id column as referenced column.
     */
    public void setInheritanceFieldsDefaultValues() {
        Entity persistentParent = EntityDesignHelper.getPersistentParent(entity);
        if (persistentParent == null) {
            if (entity.getInheritanceType() == InheritanceType.SINGLE_TABLE
                    || entity.getInheritanceType() == InheritanceType.JOINED) {
                Object discriminatorColumnName = form.getPropertyValue("discriminatorColumnName");
                if (discriminatorColumnName == null
                        || discriminatorColumnName instanceof String && StringUtils.isBlank((String) discriminatorColumnName)) {
                    form.setPropertyValue("discriminatorColumnName", "DTYPE");
                }
                Object discriminatorType = form.getPropertyValue("discriminatorType");
                if (discriminatorType == null) {
                    discriminatorType = DiscriminatorType.getDefault();
                    form.setPropertyValue("discriminatorType", discriminatorType);
                }
            }
        } else {
            if (entity.getInheritanceType() == null) {
                Entity parentWithStrategy = EntityDesignHelper.getParentWithStrategy(entity);
                if (parentWithStrategy == null) {
                    // A child with no strategy anywhere up the chain has no table, and the table
                    // generation at the end is skipped by returning here.
                    form.setPropertyValue("table", null);
                    return;
                } else {
                    InheritanceType inheritanceType = parentWithStrategy.getInheritanceType();
                    switch (inheritanceType) {
                        case SINGLE_TABLE:
                            form.setPropertyValue("table", null);
                            break;
                        case JOINED:
                            form.setPropertyValue("primaryKeyJoinColumnName", "ID");
                            JTextComponent primaryKeyReferencedColumnName = (JTextComponent) form.getFieldNN("primaryKeyReferencedColumnName");
                            // Written to the text component directly, not through the form's value
                            // model.
                            primaryKeyReferencedColumnName.setText(getReferencedColumnName(entity));
                            break;
                    }
                }
            } else {
                switch (entity.getInheritanceType()) {
                    case SINGLE_TABLE:
                        form.setPropertyValue("table", null);
                        break;
                    case JOINED:
                        form.setPropertyValue("primaryKeyJoinColumnName", "ID");
                        JTextComponent primaryKeyReferencedColumnName = (JTextComponent) form.getFieldNN("primaryKeyReferencedColumnName");
                        primaryKeyReferencedColumnName.setText(getReferencedColumnName(entity));
                        // A child with its own JOINED strategy gets a generated table name as
                        // well.
                        String table = EntityDesignHelper.generateTableName(entity.getClassName(), studioProject);
                        form.setPropertyValue("table", table);
                        break;
                }
            }
        }

        // table
        JTextField tableTF = (JTextField) form.getFieldNN("table");
        // Any table field left shown, editable and empty gets a name generated from the class
        // name.
        if (tableTF.isVisible() && tableTF.isEnabled() && Strings.isNullOrEmpty(tableTF.getText())) {
            String table = EntityDesignHelper.generateTableName(entity.getClassName(), studioProject);
            form.setPropertyValue("table", table);
        }
    }

    /**
     * The id column of the hierarchy root; null when there is no entity, no root or no id
     * attribute.
     */
    @Nullable
    private String getReferencedColumnName(@Nullable Entity entity) {
        if (entity == null) {
            return null;
        }

        Entity rootEntity = EntityDesignHelper.getHierarchyRoot(entity);
        if (rootEntity == null) {
            return null;
        }

        EntityAttribute idAttr = EntityDesignHelper.getIdAttributeOrNull(rootEntity);
        if (idAttr == null) {
            return null;
        }

        return idAttr.getColumn();
    }

    /**
     * Reads the type from the form rather than the entity: an explicit type wins, a non-blank
     * column with no type means STRING, otherwise the parent chain decides, which may give null.
     */
    final DiscriminatorType discriminatorTypeEx(FormPresentationModel<EntityBean> model) {
        DiscriminatorType type =
                (DiscriminatorType) model.getValue("discriminatorType");
        String column = (String) model.getValue("discriminatorColumnName");
        if (type == null) {
            if (!StringUtils.isBlank(column)) {
                type = DiscriminatorType.STRING;
            } else {
                type = getParentDiscriminatorType((Entity) model.getValue("parent"));
            }
        }
        return type;
    }

    /**
     * Walks up from the given parent and stops at the first ancestor with a type or a non-blank
     * column, a column alone meaning STRING; e.g. a parent with neither and a grandparent with
     * column KIND gives STRING, and no match gives null.
     */
    private DiscriminatorType getParentDiscriminatorType(Entity parent) {
        Entity next = parent;
        DiscriminatorType discriminatorType = null;
        while (next != null && discriminatorType == null) {
            discriminatorType = next.getDiscriminatorType();
            String discriminatorColumn = next.getDiscriminatorColumnName();
            if (discriminatorType == null && !StringUtils.isBlank(discriminatorColumn)) {
                discriminatorType = DiscriminatorType.STRING;
            }
            next = next.getParent();
        }
        return discriminatorType;
    }

    /**
     * The DDL link is enabled only for a non-blank table, dbView explicitly false, and a
     * relational store whose DDL generation is not NO; a null dbView disables it without a
     * tooltip.
     */
    final void updateGenerateDdlField() {
        String table = (String) form.getPropertyValue("table");
        Boolean dbView = (Boolean) form.getPropertyValue("dbView");
        DataStore dataStore = (DataStore) form.getPropertyValue("dataStore");
        boolean ddlGenerate = dataStore instanceof RdbmsStore
                && ((RdbmsStore) dataStore).getGenerateDdlType() != RdbmsStore.GenerateDdlType.NO;
        boolean enabled = StringUtils.isNotBlank(table) && Boolean.FALSE.equals(dbView) && ddlGenerate;

        ddlSettingsLink.setEnabled(enabled);

        ddlSettingsLink.setToolTipText(null);
        // The tooltip names the first failing reason in the order table, view, store; it is set to
        // null first so an earlier reason never lingers.
        if (!enabled) {
            String toolTipText = null;
            if (StringUtils.isBlank(table)) {
                toolTipText = EntityResourceBundle.message("EntityPropertiesPanel.tableIsBlank");
            } else if (Boolean.TRUE.equals(dbView)) {
                toolTipText = EntityResourceBundle.message("EntityPropertiesPanel.ddlIsNotGenerateForDbView");
            } else if (!ddlGenerate && dataStore != null) {
                toolTipText = EntityResourceBundle.message("EntityPropertiesPanel.noGenerateDdlDataStore", dataStore.getName());
            }
            ddlSettingsLink.setToolTipText(toolTipText);
        }
    }

    /**
     * Called when a trait checkbox changes outside activation: selecting appends the trait's
     * attributes to the table, clearing removes table rows with those names; the editor is marked
     * modified but nothing is committed.
     */
    final void manageSystemAttributes(String interfaceFqn, boolean selected) {
        if (activating) {
            return;
        }

        // The trait's attributes come from the generator, built for a persistent entity unless the
        // entity is non-persistent.
        Implementation implementation = ImplementationGenerator.implementInterface(interfaceFqn, !entity.isNonPersistent());

        Set<String> attrNamesToAdd = new LinkedHashSet<>();
        Set<String> attrNamesToRemove = new LinkedHashSet<>();

        Collection<EntityAttribute> implAttrs = implementation.getAttributes().values();

        for (EntityAttribute attr : implAttrs) {
            if (selected) {
                attrs.addBean(attr);
                attrNamesToAdd.add(attr.getName());
            } else {
                attrNamesToRemove.add(attr.getName());
            }
        }

        // Row indexes are collected before removal; when adding, the name set is empty and no rows
        // are removed.
        int[] rows = attrs.getData().stream()
                .filter(bean -> attrNamesToRemove.contains(bean.getName()))
                .mapToInt(bean -> attrs.indexOf(bean))
                .toArray();

        attrs.removeRows(rows);
        modified.set(true);

        LocalizedMessagesGenerator messagesGenerator =
                new LocalizedMessagesGenerator(project, entityPointer.getElement());
        messagesGenerator.generate(attrNamesToRemove, attrNamesToAdd);
    }

    /**
     * Builds the parent choices: after special cases, project entities and base project entities
     * are filtered by persistence, data store and id type, then ordered base mapped superclasses,
     * project mapped superclasses, project entities, base entities, each sorted, and finally the
     * exclusions are dropped.
     */
    final List<Entity> getAllEntitiesSorted(Set<Entity> exclusions) {
        List<Entity> entities = new ArrayList<>(getStudioProjectEntities().size());

        List<? extends Entity> childEntities = EntityDesignHelper.getAllChildEntities(project, entity);
        IdTypeHelper.IdType idType = IdTypeHelper.getIdType(this.entity);

        Entity parent = this.entity.getParent();
        // Under the embeddable base parent the only choice offered is the default embeddable
        // entity.
        if (parent != null && Objects.equals("com.telsaria.cuba.core.entity.EmbeddableEntity", parent.getFqn())) {
            entities.add(EntityDesignHelper.getDefaultEmbeddableEntity(studioProject));
            return entities;
        }

        // A generic-id parent with an embedded id offers only the default parent for embedded ids.
        if (parent != null && Objects.equals("com.telsaria.cuba.core.entity.BaseGenericIdEntity", parent.getFqn())
                && idType == IdTypeHelper.IdType.EMBEDDED) {
            entities.add(IdTypeHelper.getDefaultParent(IdTypeHelper.IdType.EMBEDDED, studioProject));
            return entities;
        }

        // With a parent but no known id type, no choices are offered.
        if (parent != null && (idType == null || idType == IdTypeHelper.IdType.UNKNOWN)) {
            return entities;
        }

        // A project entity qualifies if it is not this entity, not embeddable, not one of its
        // children, and matches persistence, data store and id type; a non-persistent entity may
        // pick from any store.
        for (Entity projEntity : getStudioProjectEntities()) {
            if (!projEntity.equals(entity)
                    && (projEntity.isPersistentEntity() || projEntity.isMappedSuperclass() || entity.isNonPersistent())
                    && !projEntity.isEmbeddable()
                    && !childEntities.contains(projEntity)
                    && (Objects.equals(entity.getDataStore(), projEntity.getDataStore()) || entity.isNonPersistent())
                    && idType == IdTypeHelper.getIdType(projEntity)) {
                entities.add(projEntity);
            }
        }

        List<BaseEntity> baseApplicationEntities = new ArrayList<>();
        // The loop variable shadows the project field, so inside this loop project means the base
        // project.
        for (BaseProject project : studioProject.allBaseProjects()) {
            Collection<BaseEntity> suitableEntities = project.getSuitableEntities(studioProject);
            for (BaseEntity baseEntity : suitableEntities) {
                if (project.isSystemLevelEntity(baseEntity)) {
                    continue;
                }

                boolean isInEntityProject =
                        (baseEntity.isCommonDataStore() && !baseEntity.isNonPersistent()) || entity.isNonPersistent();

                boolean equalsToEditedEntity =
                        Objects.equals(baseEntity.getDataStoreName(), entity.getDataStoreName());
                if (isInEntityProject || equalsToEditedEntity) {
                    IdTypeHelper.IdType baseIdType = IdTypeHelper.getIdType(baseEntity);
                    // A base entity with unknown id type is never offered; one is kept when its id
                    // type matches, or when the edited entity has no id type.
                    if (baseIdType != null && (idType == baseIdType || idType == null)) {
                        baseApplicationEntities.add(baseEntity);
                    }
                }
            }
        }

        List<Entity> allEntitiesSorted = new ArrayList<>(2 * (entities.size() + baseApplicationEntities.size()));

        Predicate<Entity> mappedSuperclassPredicate = Entity::isMappedSuperclass;

        ArrayList<BaseEntity> baseMappedSuperclasses =
                Lists.newArrayList(Collections2.filter(baseApplicationEntities, mappedSuperclassPredicate));
        Collections.sort(baseMappedSuperclasses);
        allEntitiesSorted.addAll(baseMappedSuperclasses);

        ArrayList<Entity> mappedSuperclasses =
                Lists.newArrayList(Collections2.filter(entities, mappedSuperclassPredicate));
        Collections.sort(mappedSuperclasses);
        allEntitiesSorted.addAll(mappedSuperclasses);

        ArrayList<Entity> entitiesSorted =
                Lists.newArrayList(Collections2.filter(entities, Predicates.not(mappedSuperclassPredicate)));
        Collections.sort(entitiesSorted);
        allEntitiesSorted.addAll(entitiesSorted);

        ArrayList<BaseEntity> baseEntities =
                Lists.newArrayList(Collections2.filter(baseApplicationEntities, Predicates.not(mappedSuperclassPredicate)));
        Collections.sort(baseEntities);
        allEntitiesSorted.addAll(baseEntities);

        // Exclusions match by class name, so a different instance of the same class is removed as
        // well.
        Iterator<Entity> iterator = allEntitiesSorted.iterator();
        while (iterator.hasNext()) {
            Entity next = iterator.next();

            for (Entity exclusion : exclusions) {
                if (exclusion.getClassName().equals(next.getClassName())) {
                    iterator.remove();
                    break;
                }
            }
        }

        return allEntitiesSorted;
    }

    /**
     * Cached under a fixed key until the cache is reset in activate(); the cast is unchecked.
     */
    final List<Entity> getStudioProjectEntities() {
        return (List<Entity>) cacheHolder.getValue("studioProject.getEntities", studioProject::getProjectEntities);
    }

    /**
     * Fails with a warning when any attribute column equals the discriminator column exactly; e.g.
     * discriminator column DTYPE and an attribute mapped to DTYPE, while a blank discriminator
     * column passes.
     */
    private boolean validateColumnNames() {
        String discriminatorColumnName = entity.getDiscriminatorColumnName();
        if (Strings.isNullOrEmpty(discriminatorColumnName)) {
            return true;
        }

        String projectEntityFqn = entity.getFqn();

        boolean anyAttrMatched = StreamEx.of(entity.getAttributes())
                .map(EntityAttribute::getColumn)
                .anyMatch(discriminatorColumnName::equals);

        if (anyAttrMatched) {
            CubaNotificationsManager.showNotification(
                    EntityResourceBundle.message("AttributePropertiesPanel.warning.caption"),
                    EntityResourceBundle.message(
                            "ExistingColumnNameValidator.discriminatorColumnEqualsOneOrMoreAttributeName",
                            discriminatorColumnName,
                            projectEntityFqn
                    ),
                    NotificationType.WARNING,
                    project
            );
        }

        return !anyAttrMatched;
    }


    /**
     * Receives attributes that an attribute panel or the create-attribute window adds to the
     * edited entity (for example an inverse attribute) and puts them at the end of the table.
     */
    static class AddAttributeHandler implements AddAttributeToEditedEntityHandler {
        final EntityPropertiesPanel panel;

        AddAttributeHandler(EntityPropertiesPanel panel) {
            this.panel = panel;
        }

        @Override
        public void addAttribute(EntityAttribute attribute) {
            // false means the attribute is appended at the end, not placed after the selected row.
            panel.addAttribute(attribute, false);
        }
    }

    /**
     * Adds or removes the system attributes of one trait interface when its checkbox changes.
     * ParentChangeListener disables it while it sets the checkbox itself.
     */
    static class InterfaceChangeListener implements PropertyChangeListener {
        final EntityPropertiesPanel panel;
        private final String fqn;
        /**
         * While false, checkbox changes pass through without adding or removing attributes.
         */
        private boolean enabled = true;

        InterfaceChangeListener(EntityPropertiesPanel panel, String fqn) {
            this.panel = panel;
            this.fqn = fqn;
        }

        public String getFqn() {
            return fqn;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if (!enabled) {
                return;
            }
            // TRUE adds the trait's attributes; false and null both remove them.
            panel.manageSystemAttributes(fqn, Boolean.TRUE.equals(evt.getNewValue()));
        }
    }

    /**
     * The DDL settings link depends on the table, so it is updated; the new table becomes the
     * previous one for later comparisons.
     */
    static class TableChangeListener implements PropertyChangeListener {
        final EntityPropertiesPanel panel;

        TableChangeListener(EntityPropertiesPanel panel) {
            this.panel = panel;
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if (panel.activating) {
                return;
            }
            panel.updateGenerateDdlField();
            // The previous table is recorded only for user edits, since activation changes return
            // early above.
            panel.entityPrev.setTable((String) evt.getNewValue());
        }
    }

    /**
     * No DDL is generated for a database view, so the DDL settings link is updated.
     */
    static class DbViewChangeListener implements PropertyChangeListener {
        final EntityPropertiesPanel panel;

        DbViewChangeListener(EntityPropertiesPanel panel) {
            this.panel = panel;
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if (panel.activating) {
                return;
            }
            panel.updateGenerateDdlField();
        }
    }

    /**
     * The parents offered depend on the data store, so the parent options are built again; an
     * empty parent gets the default parent for the entity's id type. The DDL settings link
     * depends on the store as well.
     */
    static class DataStoreChangeListener implements PropertyChangeListener {
        final EntityPropertiesPanel panel;

        DataStoreChangeListener(EntityPropertiesPanel panel) {
            this.panel = panel;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void propertyChange(PropertyChangeEvent evt) {
            // getField returns null while the form is being built, and activation changes are
            // ignored as well.
            FormTypeComboBox<Entity> parentField = panel.form.getField("parent");
            if (parentField == null || panel.activating) {
                return;
            }

            List<Entity> entities = panel.getAllEntitiesSorted(Collections.singleton(panel.entity));
            if (panel.entity.isMappedSuperclass()) {
                // A mapped superclass gets a null entry first, meaning no parent.
                entities.add(0, null);
            }
            parentField.setModel(entities, panel.form.getValueModel("parent"));

            // An entity that is not a mapped superclass always needs a parent, so an empty one
            // gets the default for its id type.
            if (panel.form.getPropertyValue("parent") == null && !panel.entity.isMappedSuperclass()) {
                panel.form.setPropertyValue("parent",
                        IdTypeHelper.getDefaultParent(IdTypeHelper.getIdType(panel.entity), panel.studioProject));
            }
            panel.updateGenerateDdlField();
        }
    }

    /**
     * Soft delete changes the on-delete options of reference attributes, so every opened
     * attribute panel is told; panels opened later read it from the entity.
     */
    static class SoftDeleteChangeListener implements PropertyChangeListener {
        final EntityPropertiesPanel panel;

        SoftDeleteChangeListener(EntityPropertiesPanel panel) {
            this.panel = panel;
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Unlike the other listeners there is no activation check, so opened panels are also
            // told during loading.
            boolean value = Boolean.TRUE.equals(evt.getNewValue());
            for (AttributePropertiesPanel attrPanel : panel.attributePanels.values()) {
                attrPanel.changeSoftDelete(value, null);
                attrPanel.changeOnDeleteInverseField(null);
            }
        }
    }

    /**
     * Trims text values. Setting the trimmed value fires the listener again, which then finds
     * nothing to trim. Example: "  Foo " becomes "Foo".
     */
    static class TrimListener implements PropertyChangeListener {
        final EntityPropertiesPanel panel;
        private final String propertyName;

        TrimListener(EntityPropertiesPanel panel, String propertyName) {
            this.panel = panel;
            this.propertyName = propertyName;
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Null and non-text values are ignored.
            if (!(evt.getNewValue() instanceof String)) {
                return;
            }
            String value = (String) evt.getNewValue();
            String trimmed = value.trim();
            if (!trimmed.equals(value)) {
                panel.form.setPropertyValue(propertyName, trimmed);
            }
        }
    }

    static class EntityPropertiesForm extends AbstractPropertyForm<EntityBean> {
        /**
         * Row that holds the trait checkboxes side by side; it is added to the form when
         * "creatable" is attached, and the later trait checkboxes go into it.
         */
        private JPanel interfacesBox = new StudioMigPanel(new LC().insets("0px").gridGapX("rel:2px*unrel"));
        /**
         * A spacer placed after replaceParent to end that row.
         */
        private JBLabel emptyLabel = new JBLabel();
        final EntityPropertiesPanel panel;

        public EntityPropertiesForm(EntityPropertiesPanel panel, LayoutManager layout) {
            // Fields are created by the factory, which reads the panel's entity, so building the
            // form needs the entity already set.
            super(layout, new EntityFormFieldFactory(panel));
            this.panel = panel;
        }

        @Override
        protected void removeAllFields() {
            // The box and spacer are added directly rather than as form fields, so they must be
            // removed here too, otherwise a rebuild would add them a second time.
            super.removeAllFields();
            remove(interfacesBox);
            remove(emptyLabel);
        }

        /**
         * Adds a label and its field; the local label shadows the field of the same name. Without
         * span the pair fills two of the four columns, e.g. packageName and className share a row;
         * with span the field takes the remaining three columns.
         */
        private void addFieldWithLabel(String propertyName, JComponent component, String label, boolean span) {
            JBLabel emptyLabel = new JBLabel(label);
            add(emptyLabel);
            CC cc = new CC().growX();
            if (span)
                cc.setSpanX(3);
            add(component, cc);
            formFields.put(propertyName, Pair.create(emptyLabel, component));
        }

        /**
         * A component that is not a checkbox is ignored; checkboxes carry their caption as text
         * and are stored with no separate label.
         */
        private void addCheckBoxField(String propertyName, JComponent checkBox, String caption,
                                      JPanel panel, @Nullable CC cc) {
            if (!(checkBox instanceof JCheckBox))
                return;

            ((JCheckBox) checkBox).setText(caption);
            panel.add(checkBox, cc);
            formFields.put(propertyName, Pair.create(null, checkBox));
        }


        /**
         * Placement depends on propertyIds order: the DDL link follows dbView, mappedSuperclass
         * skips one cell, replaceParent ends its row with the spacer, and creatable inserts the
         * trait box that the next four checkboxes join. Property names not listed here are not
         * attached.
         */
        @Override
        protected void attachField(String propertyName, JComponent field) {
            String fieldLabelCaption = getFieldName(propertyName);
            if ("packageName".equals(propertyName)) {
                addFieldWithLabel(propertyName, field, fieldLabelCaption, false);
            } else if ("className".equals(propertyName)) {
                addFieldWithLabel(propertyName, field, fieldLabelCaption, false);
            } else if ("name".equals(propertyName)) {
                addFieldWithLabel(propertyName, field, fieldLabelCaption, false);
            } else if ("namePattern".equals(propertyName)) {
                addFieldWithLabel(propertyName, field, fieldLabelCaption, false);
            } else if ("dataStore".equals(propertyName)) {
                addFieldWithLabel(propertyName, field, fieldLabelCaption, true);
            } else if ("table".equals(propertyName)) {
                addFieldWithLabel(propertyName, field, fieldLabelCaption, false);
            } else if ("dbView".equals(propertyName)) {
                addCheckBoxField(propertyName, field, fieldLabelCaption, this, null);
                add(panel.ddlSettingsLink);
            } else if ("parent".equals(propertyName)) {
                addFieldWithLabel(propertyName, field, fieldLabelCaption, true);
            } else if ("mappedSuperclass".equals(propertyName)) {
                addCheckBoxField(propertyName, field, fieldLabelCaption, this, new CC().skip());
            } else if ("replaceParent".equals(propertyName)) {
                addCheckBoxField(propertyName, field, fieldLabelCaption, this, new CC());
                add(emptyLabel, new CC().wrap());
            } else if ("creatable".equals(propertyName)) {
                add(interfacesBox, new CC().skip().span(3).growX().wrap());
                addCheckBoxField(propertyName, field, fieldLabelCaption, interfacesBox, null);
            } else if ("updatable".equals(propertyName)) {
                addCheckBoxField(propertyName, field, fieldLabelCaption, interfacesBox, null);
            } else  if ("softDelete".equals(propertyName)) {
                addCheckBoxField(propertyName, field, fieldLabelCaption, interfacesBox, null);
            } else  if ("versioned".equals(propertyName)) {
                addCheckBoxField(propertyName, field, fieldLabelCaption, interfacesBox, null);
            } else  if ("hasUuid".equals(propertyName)) {
                addCheckBoxField(propertyName, field, fieldLabelCaption, interfacesBox, null);
            } else if ("inheritanceType".equals(propertyName)) {
                addFieldWithLabel(propertyName, field, fieldLabelCaption, true);
            } else if ("discriminatorColumnName".equals(propertyName)) {
                addFieldWithLabel(propertyName, field, fieldLabelCaption, false);
            } else if ("discriminatorType".equals(propertyName)) {
                addFieldWithLabel(propertyName, field, fieldLabelCaption, true);
            } else if ("discriminator".equals(propertyName)) {
                addFieldWithLabel(propertyName, field, fieldLabelCaption, false);
            } else if ("discriminatorLength".equals(propertyName)) {
                addFieldWithLabel(propertyName, field, fieldLabelCaption, true);
            } else if ("primaryKeyJoinColumnName".equals(propertyName)) {
                addFieldWithLabel(propertyName, field, fieldLabelCaption, false);
            } else if ("primaryKeyReferencedColumnName".equals(propertyName)) {
                addFieldWithLabel(propertyName, field, fieldLabelCaption, false);
            }
        }

        @Override
        public String getFieldName(String propertyName) {
            // Captions come from the bundle key "EntityPropertiesPanel." plus the property name,
            // e.g. "EntityPropertiesPanel.table".
            return EntityResourceBundle.message(String.format("EntityPropertiesPanel.%s", propertyName));
        }

    }

    static class EntityFormFieldFactory implements FormFieldFactory<EntityBean> {
        final EntityPropertiesPanel panel;

        EntityFormFieldFactory(EntityPropertiesPanel panel) {
            this.panel = panel;
        }

        /**
         * Creates the component for one property and wires its validators and listeners; text
         * fields also get trimming, and all but the trait checkboxes mark the editor modified on
         * user changes.
         */
        @Override
        public JComponent createComponent(FormPresentationModel<EntityBean> model, String propertyName) {
            FormValueModel valueModel = model.getModel(propertyName);
            ValueModel triggerChannel = model.getTriggerChannel();
            Runnable commitCallback = model::triggerCommit;
            JComponent component = null;

            // Message used by the required validator, built from the field's caption.
            String requiredMessage = String.format("Field %s is required\n", panel.form.getFieldName(propertyName));

            if ("parent".equals(propertyName)) {
                // Parent choices exclude the entity itself; only entities that are not mapped
                // superclasses must have a parent.
                List<Entity> entities = panel.getAllEntitiesSorted(Collections.singleton(panel.entity));
                if (panel.entity.isMappedSuperclass()) {
                    entities.add(0, null);
                }
                FormTypeComboBox<Entity> parentSelect = new FormTypeComboBox<>(entities, valueModel);
                if (!panel.entity.isMappedSuperclass()) {
                    valueModel.addValidator(new RequiredValidator(requiredMessage, parentSelect));
                }

                // The same listener object follows both value changes and popup events of the
                // parent combo box.
                ParentChangeListener pcl = new ParentChangeListener(this);
                valueModel.addModelValueChangeListener(pcl);
                parentSelect.addPopupMenuListener(pcl);

                component = parentSelect;

            } else if ("discriminator".equals(propertyName)) {
                component = JFormHelper.createTextField(valueModel, triggerChannel, commitCallback);
                valueModel.addValidator(new DiscriminatorValidator(panel, component, model));

            } else if ("className".equals(propertyName)) {
                EntityClassNameField classNameField = new EntityClassNameField(this, valueModel);
                JFormHelper.bind(classNameField.getTextField(), valueModel, triggerChannel, commitCallback);
                component = classNameField;

            } else if ("dbView".equals(propertyName)) {
                component = JFormHelper.createCheckBox(valueModel);
                valueModel.addModelValueChangeListener(new DbViewChangeListener(panel));

            } else if ("name".equals(propertyName)) {
                LocMessageField nameField = new EntityLocMessageField(this, panel.project, model);
                // Read-only: the name is edited only through the localized message editor.
                nameField.setEditable(false);
                JFormHelper.bind(nameField.getTextField(), valueModel, triggerChannel, commitCallback);
                component = nameField;
            } else if ("namePattern".equals(propertyName)) {
                EditNamePatternField namePatternField = new EditNamePatternField(this, valueModel);
                JFormHelper.bind(namePatternField.getTextField(), valueModel, triggerChannel, commitCallback);
                component = namePatternField;
            } else if ("dataStore".equals(propertyName)) {
                // Non-persistent entities pick from custom stores, persistent ones from relational
                // stores.
                List<DataStore> dataStores = panel.entity.isNonPersistent() ?
                        DataStore.getAllCustom(panel.studioProject) :
                        new ArrayList<DataStore>(DataStore.getAllRdbms(panel.studioProject));
                component = JFormHelper.createComboBox(
                        valueModel, dataStores, triggerChannel, commitCallback,
                        true, !EntityDesignHelper.isPersistent(panel.entity));
                valueModel.addModelValueChangeListener(new DataStoreChangeListener(panel));
            } else if ("packageName".equals(propertyName)) {
                EditPackageNameField packageNameField = new EditPackageNameField(this, valueModel);
                JFormHelper.bind(packageNameField.getTextField(), valueModel, triggerChannel, commitCallback);
                component = packageNameField;
            } else if ("table".equals(propertyName)) {
                component = JFormHelper.createTextField(valueModel, triggerChannel, commitCallback);
                // Limits table names to 30 characters on Oracle and 63 on PostgreSQL, read from
                // the main database settings; other databases get no length check.
                DbType dbType = panel.studioProject.getMainDbProperties().getType();
                if (dbType instanceof OracleType) {
                    valueModel.addValidator(new DbIdentifierLengthValidator(30, component));
                } else if (dbType instanceof PostgresType) {
                    valueModel.addValidator(new DbIdentifierLengthValidator(63, component));
                }
                valueModel.addModelValueChangeListener(new TableChangeListener(panel));

            } else if ("discriminatorType".equals(propertyName)) {
                component = JFormHelper.createComboBox(valueModel, Arrays.asList(DiscriminatorType.values()), triggerChannel, commitCallback, true);
                // Applies the same string-type rule as initInheritanceFields: a non-string type
                // makes the discriminator required, hides the length and clears its value.
                valueModel.addModelValueChangeListener(e -> {
                    JBTextField discriminator = (JBTextField) panel.form.getField("discriminator");
                    if (discriminator != null) {
                        boolean isStringType = e.getNewValue() == null || e.getNewValue().equals(DiscriminatorType.STRING);
                        panel.form.setRequiredField("discriminator", !isStringType);
                        discriminator.getEmptyText().setText(isStringType ? Strings.nullToEmpty(panel.entity.getName()) : "");
                        panel.form.setVisibleField("discriminatorLength", isStringType);
                        if (!isStringType) {
                            panel.form.getValueModel("discriminatorLength").setValue(null);
                        }
                    }
                });
            } else if ("discriminatorColumnName".equals(propertyName)) {
                JBTextField field = JFormHelper.createTextField(valueModel, triggerChannel, commitCallback);
                // The placeholder shows the column name commit() uses when the field is blank.
                field.getEmptyText().setText("DTYPE");
                component = field;
            } else if ("discriminatorLength".equals(propertyName)) {
                JBTextField field = JFormHelper.createTextField(valueModel, triggerChannel, commitCallback);
                field.getEmptyText().setText("31");
                LengthValidator lengthValidator = new LengthValidator(field, EntitySearch.getInstance(panel.project), panel.entity);
                valueModel.addValidator(lengthValidator);
                component = field;
            } else if ("inheritanceType".equals(propertyName)) {
                // The first option is null, meaning no inheritance strategy of its own.
                List options = new ArrayList<>();
                options.add(null);
                options.addAll(Arrays.asList(InheritanceType.values()));
                InheritanceField field = new InheritanceField(options, valueModel);
                valueModel.addModelValueChangeListener(new InheritanceTypeChangedListener(this));
                component = field;
            } else if ("primaryKeyJoinColumnName".equals(propertyName) || "primaryKeyReferencedColumnName".equals(propertyName)) {
                component = JFormHelper.createTextField(valueModel, triggerChannel, commitCallback);
            } else if ("mappedSuperclass".equals(propertyName)) {
                component = JFormHelper.createCheckBox(valueModel);
                valueModel.addModelValueChangeListener(new MappedSuperclassChangeListener(this));
            } else if ("replaceParent".equals(propertyName)) {
                component = JFormHelper.createCheckBox(valueModel);
            } else if ("softDelete".equals(propertyName)) {
                component = JFormHelper.createCheckBox(valueModel);
                valueModel.addModelValueChangeListener(new SoftDeleteChangeListener(panel));

                InterfaceChangeListener softDeleteChangeListener = new InterfaceChangeListener(panel, "com.telsaria.cuba.core.entity.SoftDelete");
                valueModel.addModelValueChangeListener(softDeleteChangeListener);
                panel.interfaceChangeListenerMap.put(propertyName, softDeleteChangeListener);
            } else if ("creatable".equals(propertyName)) {
                component = JFormHelper.createCheckBox(valueModel);

                InterfaceChangeListener creatableChangeListener = new InterfaceChangeListener(panel, "com.telsaria.cuba.core.entity.Creatable");
                valueModel.addModelValueChangeListener(creatableChangeListener);
                panel.interfaceChangeListenerMap.put(propertyName, creatableChangeListener);
            } else if ("updatable".equals(propertyName)) {
                component = JFormHelper.createCheckBox(valueModel);

                InterfaceChangeListener updatableChangeListener = new InterfaceChangeListener(panel, "com.telsaria.cuba.core.entity.Updatable");
                valueModel.addModelValueChangeListener(updatableChangeListener);
                panel.interfaceChangeListenerMap.put(propertyName, updatableChangeListener);
            } else if ("versioned".equals(propertyName)) {
                component = JFormHelper.createCheckBox(valueModel);

                InterfaceChangeListener versionedChangeListener = new InterfaceChangeListener(panel, "com.telsaria.cuba.core.entity.Versioned");
                valueModel.addModelValueChangeListener(versionedChangeListener);
                panel.interfaceChangeListenerMap.put(propertyName, versionedChangeListener);
            } else if ("hasUuid".equals(propertyName)) {
                component = JFormHelper.createCheckBox(valueModel);

                InterfaceChangeListener hasUuidChangeListener = new InterfaceChangeListener(panel, "com.telsaria.cuba.core.entity.HasUuid");
                valueModel.addModelValueChangeListener(hasUuidChangeListener);
                panel.interfaceChangeListenerMap.put(propertyName, hasUuidChangeListener);
            }

            // Text fields, including those with a browse button, get whitespace trimming.
            if (component instanceof JTextField || component instanceof TextFieldWithBrowseButton)
                valueModel.addModelValueChangeListener(new TrimListener(panel, propertyName));

            // Any value change outside activation marks the editor modified; trait checkboxes are
            // left out because manageSystemAttributes sets the flag.
            if (!EntityPropertiesPanel.interfaceProperties.contains(propertyName))
                valueModel.addModelValueChangeListener(e -> {
                    if (!panel.activating) panel.modified.set(true);
                });
            return component;
        }

        /**
         * A new inheritance strategy changes which table, discriminator and join column fields
         * apply, and their defaults.
         */
        static class InheritanceTypeChangedListener implements PropertyChangeListener {
            final EntityFormFieldFactory factory;

            InheritanceTypeChangedListener(EntityFormFieldFactory factory) {
                this.factory = factory;
            }

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (factory.panel.activating) {
                    return;
                }
                // Field layout first, since the defaults check whether the table field is shown
                // and enabled.
                factory.panel.initInheritanceFields();
                factory.panel.setInheritanceFieldsDefaultValues();
            }
        }

        /**
         * The class name is shown read-only; its button renames the entity class through the
         * IDE's rename refactoring, after which the editor reloads from the renamed class.
         */
        static class EntityClassNameField extends TextFieldWithBrowseButton {
            final EntityFormFieldFactory factory;
            final FormValueModel valueModel;

            EntityClassNameField(EntityFormFieldFactory factory, FormValueModel valueModel) {
                this.factory = factory;
                this.valueModel = valueModel;
                setEditable(false);
                // The rename starts only if the class still exists behind the pointer.
                addActionListener(e -> {
                    PsiClass psiClass = factory.panel.entityPointer.getElement();
                    if (psiClass != null) {
                        PsiElementRenameHandler.invoke(psiClass, factory.panel.project, psiClass, null);
                    }
                });
            }
        }

        /**
         * The package is shown read-only; its button moves the entity class to another package
         * through the IDE's move refactoring.
         */
        static class EditPackageNameField extends TextFieldWithBrowseButton {
            final EntityFormFieldFactory factory;
            final FormValueModel valueModel;

            EditPackageNameField(EntityFormFieldFactory factory, FormValueModel valueModel) {
                this.factory = factory;
                this.valueModel = valueModel;
                setEditable(false);
                addActionListener(e -> {
                    PsiClass psiClass = factory.panel.entityPointer.getElement();
                    if (psiClass != null) {
                        // The move dialog starts from the current package value and moves only
                        // this class.
                        new MoveClassesOrPackagesDialog(factory.panel.project, false,
                                new PsiElement[]{psiClass}, null, null, (String) valueModel.getValue(), null, false, false).show();
                    }
                });
            }
        }

        /**
         * The instance name pattern can be typed in; its button asks for the pattern in a dialog
         * and puts the answer into the form.
         */
        static class EditNamePatternField extends TextFieldWithBrowseButton {
            final EntityFormFieldFactory factory;
            final FormValueModel valueModel;

            EditNamePatternField(EntityFormFieldFactory factory, FormValueModel valueModel) {
                this.factory = factory;
                this.valueModel = valueModel;
                addActionListener(e -> {
                    String caption = factory.panel.form.getFieldName("namePattern");
                    String namePattern = Messages.showInputDialog(factory.panel.project, caption, caption, null,
                            (String) valueModel.getValue(), null);
                    // A cancelled dialog returns null and leaves the pattern unchanged.
                    if (namePattern != null) {
                        factory.panel.form.setPropertyValue("namePattern", namePattern);
                    }
                });
            }
        }
    }
}
