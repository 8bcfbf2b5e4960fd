/*
 * Keeps the designer's component tree and the screen's XML tags in step. Each public operation
 * first changes the components (add, remove, replace, wrap, grid rows, tabs, form columns) and
 * then repeats the change on the XML tags inside a ScreenWriteCommandAction write command. For a
 * screen that extends another (screen.isExtends()), the XML is not edited; the designer is asked
 * to commit the screen later on the application thread. A component with no tag yet gets a
 * ComponentModel stored as user data before its tag is built. createNewTag then either builds a
 * fresh tag from that model or copies the component's previous tag, deleting the original by
 * default, so moving a component moves its XML. The two Boolean user-data flags
 * DELETE_PREV_TAG_KEY and ADD_TAG_KEY let callers keep the old tag, or skip one tag insertion, for
 * a single operation.
 */
package com.telsaria.studio.intellij.ui.sd.designer;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.sd.ScreenWriteCommandAction;
import com.telsaria.studio.backend.util.CubaXmlUtil;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.sd.layout.ComponentModelMapperUi;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.components.LayoutPlaceHolder;
import com.telsaria.studio.ui.sd.layout.gui.IdNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.gui.XmlTagOwner;
import com.telsaria.studio.ui.sd.layout.gui.impl.AbstractTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.Form;
import com.telsaria.studio.ui.sd.layout.gui.impl.FormColumn;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridLayout;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridRow;
import com.telsaria.studio.ui.sd.layout.gui.impl.PickerField;
import com.telsaria.studio.ui.sd.layout.gui.impl.TableColumn;
import com.telsaria.studio.ui.sd.layout.gui.impl.TableColumns;
import com.telsaria.studio.ui.sd.layout.gui.impl.TableGroup;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Action;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.telsaria.studio.ui.util.UiWrapper;
import com.intellij.codeInsight.daemon.impl.analysis.XmlHighlightVisitor;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.xml.XmlElementDescriptor;
import com.intellij.xml.impl.schema.AnyXmlElementDescriptor;
import com.intellij.xml.util.XmlUtil;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.AbstractSplitPanel;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.TabSheet.Tab;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

/**
 * Provide processor methods for components in screen designer and change xml tag
 */
public class DesignerComponentProcessor {
    private static Logger log = Logger.getInstance(DesignerComponentProcessor.class);

    /**
     * User-data key under which fillComponentModelKey stores the model of a component that has no
     * tag yet; createNewTag reads it to fill the properties and children of the fresh tag.
     */
    public static final String NEW_COMPONENT_MODEL_KEY = "newComponentModel";
    /**
     * User-data key read when a previous tag exists: null or TRUE deletes the original tag after
     * it is copied, while FALSE keeps it once and is then reset to null.
     */
    public static final String DELETE_PREV_TAG_KEY = "isDeletePrevTag";
    /**
     * User-data key read by checkAddTagKey: a FALSE value skips one tag insertion and is then
     * reset to null, and any other value allows it.
     */
    public static final String ADD_TAG_KEY = "isAddTag";

    private final Project project;
    private final ModelCreator modelCreator;
    /**
     * Its isExtends flag decides between editing the XML directly and committing through the
     * designer.
     */
    private Screen screen;
    /**
     * Null when the three-argument constructor is used; then designerCommit and
     * postTagManipulation do nothing.
     */
    @Nullable
    private ScreenLayoutDesigner designer;


    public DesignerComponentProcessor(Project project, Screen screen, ModelCreator modelCreator) {
        this.modelCreator = modelCreator;
        this.project = project;
        this.screen = screen;
    }

    public DesignerComponentProcessor(ScreenLayoutDesigner designer) {
        // Adapts the designer into a ModelCreator by delegating both methods, then keeps the
        // designer so commits and activate-state clearing reach it.
        this(designer.getProject(), designer.getScreen(), new ModelCreator() {
            @Override
            public ComponentModel createModel(Component component) {
                return designer.createModel(component);
            }
            @Override
            public MainUi getMainUi() {
                return designer.getMainUi();
            }
        });
        this.designer = designer;
    }

    /**
     * Supplies component models and the MainUi under which fillComponentModelKey runs model
     * creation through UiWrapper.compute.
     */
    public interface ModelCreator {
        ComponentModel createModel(Component component);
        MainUi getMainUi();
    }


    /**
     * Commit screen changes to the designer
     */
    private void designerCommit() {
        // Deferred with invokeLater; the commit is followed by clearing the activate state, in
        // that order, on the application thread.
        if (designer != null) {
            ApplicationManager.getApplication().invokeLater(() -> {
                designer.commit(screen);
                designer.clearActivateState();
            });
        }
    }

    /**
     * Remove components and xml tags
     */
    public void remove(Component component, ComponentContainer receiver, boolean isRemoveOnlySelected) {
        // Single-component form of the list overload below.
        remove(Collections.singletonList(component), receiver, isRemoveOnlySelected);
    }

    public void remove(List<Component> components, ComponentContainer receiver, boolean isRemoveOnlySelected) {
        // Every component leaves the UI tree first, and a FormColumn leaves a Form through
        // removeColumn. The XML is touched only when isRemoveOnlySelected is true, and then in one
        // write command named after all the components.
        if (components.isEmpty()) {
            return;
        }
        for (Component component : components) {
            if (receiver instanceof Form && component instanceof FormColumn) {
                ((Form) receiver).removeColumn(((FormColumn) component));
            } else {
                receiver.removeComponent(component);
            }
        }
        if (!isRemoveOnlySelected) {
            return;
        }
        // Extending screens commit through the designer instead; the table column refresh below is
        // skipped in that case as well.
        if (screen.isExtends()) {
            designerCommit();
            return;
        }
        // The first component's tag, or its parent's, only anchors the write command; when neither
        // is found, no tag is removed at all.
        XmlTag tag = getXmlTag(components.get(0));
        if (tag == null) {
            return;
        }
        ScreenWriteCommandAction.run(tag, generateRemoveComponentDescription(components), () -> {
            for (Component component : components) {
                // Components without a writable tag are logged and skipped; each of the others
                // loses its tag, followed by clearing the designer's activate state.
                XmlTag subComponentTag = component instanceof XmlTagOwner
                        ? ((XmlTagOwner) component).getWritableTag() : null;
                if (subComponentTag == null) {
                    log.warn("Cannot remove tag for component: '" + ComponentModelMapperUi.getComponentName(component) + "'");
                    continue;
                }
                subComponentTag.delete();
                postTagManipulation();
            }
        });

        // A set, so each table refreshes its columns once even when several of its columns were
        // removed; the table is looked up from receiver because the removed components were
        // detached above.
        Set<AbstractTable> tables = new HashSet<>();
        for (Component component : components) {
            if (component instanceof TableColumn
                    || component instanceof TableColumns
                    || component instanceof TableGroup) {
                AbstractTable table = ModelHelper.findParentComponent(receiver, AbstractTable.class);
                if (table != null) {
                    tables.add(table);
                }
            }
        }
        tables.forEach(AbstractTable::updateColumns);
    }

    private String generateRemoveComponentDescription(List<Component> removeComponents) {
        // Undo-command name, for example "Remove component 'button'".
        return generateComponentsDescription(removeComponents, "Remove component");
    }

    @NotNull
    private String generateAddComponentsDescription(@NotNull List<Component> toAdd) {
        return generateComponentsDescription(toAdd, "Add component");
    }

    /**
     * Adds an "s" for more than one component and appends each quoted name; for example, "Add
     * component" with two components named button and label gives "Add components 'button'
     * 'label'".
     */
    private String generateComponentsDescription(List<Component> components, String prefix) {
        StringBuilder s = new StringBuilder(prefix);
        if (components.size() > 1) {
            s.append("s");
        }
        for (Component subComponent : components) {
            String elementName = ComponentModelMapperUi.getComponentName(subComponent);
            s.append(" ").append("'").append(elementName).append("'");
        }
        return s.toString();
    }

    /**
     * Add component (layout or field), and add xml tag to xml tree
     */
    public void addWithWrapByReceiver(Component toAdd, @NotNull ComponentContainer receiver, int position) {
        // Runs add inside UiWrapper.runComponent for the receiver; the second overload does the
        // same without a position.
        UiWrapper.runComponent(receiver, () -> add(toAdd, receiver, position));
    }

    public void addWithWrapByReceiver(Component toAdd, @NotNull ComponentContainer receiver) {
        UiWrapper.runComponent(receiver, () -> add(toAdd, receiver));
    }

    public void add(Component toAdd, @NotNull ComponentContainer receiver) {
        // Position -1 appends to the receiver and, later, appends the tag to the receiver's tag.
        addAll(Collections.singletonList(toAdd), receiver, -1);
    }

    public void add(Component toAdd, @NotNull ComponentContainer receiver, int index) {
        addAll(Collections.singletonList(toAdd), receiver, index);
    }

    public void add(@NotNull Component toAdd, AbstractSplitPanel receiver, boolean isFirstComponent) {
        // A split panel has only two slots, so the tag goes to index 0 for the first component and
        // is appended for the second.
        if (isFirstComponent) {
            receiver.setFirstComponent(toAdd);
        } else {
            receiver.setSecondComponent(toAdd);
        }
        fillComponentModelKey(toAdd);
        addOnlyTag(Collections.singletonList(toAdd), receiver, isFirstComponent ? 0 : -1);
    }

    public void addAll(@NotNull List<Component> toAdd, @NotNull ComponentContainer receiver, int position) {
        // A non-negative position is accepted only for an AbstractOrderedLayout receiver; any
        // other receiver throws before anything changes.
        if (!toAdd.isEmpty() && position >= 0 && !(receiver instanceof AbstractOrderedLayout)) {
            throw new IllegalArgumentException("Cannot add component '" + ComponentModelMapperUi.getComponentName(toAdd.iterator().next()) + "' to '"  + ComponentModelMapperUi.getComponentName(receiver) + "'. Incorrect receiver type");
        }
        for (Component subComponent : toAdd) {
            if (position >= 0) {
                ((AbstractOrderedLayout) receiver).addComponent(subComponent, position);
            } else {
                receiver.addComponent(subComponent);
            }

            // The model is stored before addOnlyTag runs so that createNewTag can find it for
            // components that have no tag yet.
            fillComponentModelKey(subComponent);
        }
        // The XML is updated only after every component is in the UI tree, all in one write
        // command.
        addOnlyTag(toAdd, receiver, position);
    }

    /**
     * Add row into grid layout, and add row xml tag to xml tree
     */
    public void addGridRow(GridLayout receiver, GridRow row, int position) {
        // The row goes into the model even for extending screens; otherwise its tag is placed
        // under the grid's "rows" sub-tag at the same position.
        receiver.getGridRows().add(position, row);
        if (screen.isExtends()) {
            designerCommit();
            return;
        }
        List<Component> toAdd = Collections.singletonList(row);
        XmlTag receiverTag = receiver.getWritableTag();
        if (receiverTag == null) {
            log.warn("Receiver component does not contain a tag");
            return;
        }
        // A missing grid tag and a missing "rows" sub-tag are logged with the same message, and
        // neither case changes the XML.
        XmlTag rowsTag = receiverTag.findFirstSubTag("rows");
        if (rowsTag == null) {
            log.warn("Receiver component does not contain a tag");
            return;
        }
        ScreenWriteCommandAction.run(receiverTag, generateAddComponentsDescription(toAdd), () -> handleAddition(toAdd, receiver, rowsTag, position));
    }

    /**
     * Add column into form, and add column xml tag to xml tree
     */
    public void addColumn(FormColumn column, Form form) {
        // Form column tags are always appended to the form's tag (position -1).
        form.addColumn(column);
        addOnlyTag(Collections.singletonList(column), form, -1);
    }

    /**
     * Add element into tab sheet, and add item xml tag to xml tree
     *
     * @param toAdd        element for adding
     * @param receiver     tab sheet
     * @param caption      tab title
     * @param position     index of tab
     */
    public Tab addTab(Component toAdd, TabSheet receiver, String caption, int position) {
        Tab tab;
        // A negative position appends the tab; the same position is passed to the tag insertion,
        // so tab order and tag order match.
        if (position < 0) {
            tab = receiver.addTab(toAdd, caption, null);
        } else {
            tab = receiver.addTab(toAdd, caption, null, position);
        }
        fillComponentModelKey(toAdd);
        addOnlyTag(Collections.singletonList(toAdd), receiver, position);
        return tab;
    }

    /**
     * Replace component and its xml tags
     */
    public void convertComponent(@NotNull XmlTagOwner oldComponent, Component newComponent) {
        // Renames the existing tag in place rather than building a new one, so its attributes and
        // children carry over. Only a new component that is an XmlTagOwner is rebound and has the
        // schema check below applied.
        String newComponentName = ComponentModelMapper.getComponentName(newComponent);
        XmlTag targetXmlTag = oldComponent.getWritableTag();
        if (targetXmlTag == null) {
            return;
        }

        ScreenWriteCommandAction.run(targetXmlTag, "Replace component '" + targetXmlTag.getName() + "' to '" + newComponentName + "'", () -> {
            targetXmlTag.setName(newComponentName);

            if (newComponent instanceof XmlTagOwner) {
                ((XmlTagOwner) newComponent).updateAttributesAfterConvertComponent(targetXmlTag);
                ((XmlTagOwner) newComponent).setTag(targetXmlTag);
                // Runs after the rename, so the descriptors checked are those of the new element
                // name; attributes are cleaned before sub-tags.
                removeNotAllowedAttributes(targetXmlTag);
                removeNotAllowedTags(targetXmlTag);
            }
        });
    }

    private void removeNotAllowedTags(@NotNull XmlTag parentTag) {
        // Without a descriptor nothing is checked; otherwise a sub-tag is deleted when it has no
        // descriptor in context and the XML highlighter would validate it.
        XmlElementDescriptor descriptor = parentTag.getDescriptor();
        if (descriptor == null) {
            return;
        }
        StreamEx.of(parentTag.getSubTags())
                .filter(subTag ->
                        XmlUtil.getDescriptorFromContext(subTag) == null
                        && XmlHighlightVisitor.shouldBeValidated(subTag))
                .toList()
                .forEach(PsiElement::delete);
    }

    private void removeNotAllowedAttributes(XmlTag parentTag) {
        // Also skips elements with an AnyXmlElementDescriptor; it deletes only attributes that
        // have no descriptor and that the template framework does not claim.
        XmlElementDescriptor descriptor = parentTag.getDescriptor();
        if (descriptor == null || descriptor instanceof AnyXmlElementDescriptor) {
            return;
        }

        StreamEx.of(parentTag.getAttributes())
                .filter(attribute -> descriptor.getAttributeDescriptor(attribute) == null && !XmlUtil.attributeFromTemplateFramework(attribute.getName(), parentTag))
                .collect(Collectors.toList())
                .forEach(PsiElement::delete);
    }

    /**
     * Wrap components into new parent, and replace tags in xml tree
     */
    public void wrapTags(Collection<Component> components, @NotNull HasComponents parent) {
        // Only the first component is checked before the write command starts. Inside it, the loop
        // stops at the first component without a writable tag, so components after that stay where
        // they are.
        if (components.isEmpty()) {
            return;
        }
        Component component = components.iterator().next();
        if (!(component instanceof XmlTagOwner && ((XmlTagOwner) component).getWritableTag() != null)) {
            return;
        }
        if (!(parent instanceof XmlTagOwner)) {
            return;
        }
        XmlTag parentTag = ((XmlTagOwner) parent).getWritableTag();
        if (parentTag == null) {
            return;
        }
        ScreenWriteCommandAction.run(parentTag, "Wrap components to '" + ModelHelper.getComponentName(parent) + "'", () -> {
            for (Component surround : components) {
                if (!(surround instanceof XmlTagOwner)) {
                    break;
                }
                XmlTag surroundTag = ((XmlTagOwner) surround).getWritableTag();
                if (surroundTag == null) {
                    break;
                }
                // Each tag is copied to the end of the parent tag in iteration order, the original
                // is deleted, and the component is rebound to the copy.
                XmlTag newTag = parentTag.addSubTag((XmlTag) surroundTag.copy(), false);
                surroundTag.delete();
                ((XmlTagOwner) surround).setTag(newTag);
            }
        });
    }

    /**
     * Add tag into receiver tag for receiver component
     */
    private void addOnlyTag(List<Component> toAdd, ComponentContainer receiver, int position) {
        // Expects a non-empty list when the screen does not extend another; only the first
        // component drives the parent UI refresh.
        if (screen.isExtends()) {
            designerCommit();
            return;
        }
        updateParentDependenciesUI(toAdd.iterator().next());
        XmlTag receiverTag = getXmlTag(receiver);
        if (receiverTag == null) {
            log.warn("Receiver component does not contain a tag");
            return;
        }
        ScreenWriteCommandAction.run(receiverTag, generateAddComponentsDescription(toAdd), ()
                -> handleAddition(toAdd, receiver, receiverTag, position));
    }

    @Nullable
    public XmlTag getXmlTag(Component component) {
        // A component that is not a tag owner falls back to its direct parent; the lookup goes
        // only one level up, and a miss is logged and returns null.
        if (!(component instanceof XmlTagOwner)) {
            component = component.getParent();
        }

        if (component instanceof XmlTagOwner) {
            XmlTag xmlTag = ((XmlTagOwner) component).getWritableTag();
            if (xmlTag != null) {
                return xmlTag;
            }
        }
        log.warn("Receiver component does not contain a tag");
        return null;
    }

    private void updateParentDependenciesUI(Component component) {
        // Refreshes the parent UI that lists such children: a table column updates its table's
        // columns, and an Action updates its PickerField's actions.
        if (component instanceof TableColumn) {
            AbstractTable table = ModelHelper.findParentComponent(component, AbstractTable.class);
            if (table != null) {
                table.updateColumns();
            }
        }
        if (component instanceof Action) {
            PickerField field = ModelHelper.findParentComponent(component, PickerField.class);
            if (field != null) {
                field.updateActions();
            }
        }
    }

    private void handleAddition(List<Component> toAdd, ComponentContainer receiver, @NotNull XmlTag receiverTag, int position) {
        // Every component is inserted at the same position, in list order.
        for (Component subComponent : toAdd) {
            addSubTagToReceiver(position, receiverTag, subComponent);
        }
    }

    /**
     * Add tag into grid layout
     */
    public void add(Component toAdd, @NotNull com.vaadin.ui.GridLayout receiver, int col, int row) {
        // Placeholders never get tags. In a designer GridLayout the tag goes into the row's tag at
        // index col, after the row is bound to its tag. In a Form it goes into column col's tag at
        // index row, or into the form itself when it has no columns.
        receiver.addComponent(toAdd, col, row);
        if (toAdd instanceof LayoutPlaceHolder) {
            return;
        }

        if (receiver instanceof GridLayout) {
            GridRow gridRow = ((GridLayout) receiver).getGridRows().get(row);
            fillDefaultGridRowXmlTag(((GridLayout) receiver), gridRow);
            addOnlyTag(Collections.singletonList(toAdd), gridRow, col);
        } else if (receiver instanceof Form) {
            Form form = (Form) receiver;
            ComponentContainer component;

            if (form.getFormColumns().isEmpty()) {
                component = form;
            } else {
                component = form.getFormColumns().get(col);
            }
            fillComponentModelKey(toAdd);
            addOnlyTag(Collections.singletonList(toAdd), component, row);
        } else {
            // Reached after the component is already in the UI grid, so only the tag step is
            // refused.
            throw new IllegalArgumentException("Incorrect grid layout type for attach xml tag. Type: " + receiver.getClass());
        }
    }

    /**
     *  Fill component model for a component that has no tag yet
     */
    private void fillComponentModelKey(Component component) {
        // A model is built only for a component that has no writable tag yet and only on a
        // non-extending screen, computed under the main UI through UiWrapper.compute.
        if (screen.isExtends()) {
            return;
        }
        if (component instanceof AbstractComponent && component instanceof XmlTagOwner && ((XmlTagOwner) component).getWritableTag() == null) {
            ComponentModel model = UiWrapper.compute(modelCreator.getMainUi(), () -> modelCreator.createModel(component));
            FormHelper.putUserData(((AbstractComponent) component), NEW_COMPONENT_MODEL_KEY, model);
        }
    }

    /**
     *  Check adding ability
     */
    private boolean checkAddTagKey(Component component) {
        if (component instanceof AbstractComponent) {
            // Only an explicit FALSE blocks the insertion, and it is consumed so that the next
            // insertion goes ahead.
            Object delete = FormHelper.getUserData(((AbstractComponent) component), ADD_TAG_KEY);
            if (delete != null && Boolean.FALSE.equals(delete)) {
                FormHelper.putUserData(((AbstractComponent) component), ADD_TAG_KEY, null);
                return false;
            }
        }
        return true;
    }

    /**
     * With no previous tag, a fresh tag is built by the component, filled from any stored model,
     * and its namespace is declared on the file's root. Otherwise the previous tag is copied and,
     * unless DELETE_PREV_TAG_KEY is FALSE (which is then cleared), deleted. Either way,
     * identifiable components get their id attribute. toAdd must also be an AbstractComponent
     * because of the user-data casts.
     */
    @NotNull
    private XmlTag createNewTag(XmlTagOwner toAdd, @Nullable XmlTag prevTag, @NotNull XmlTag parentTag) {
        XmlTag newTag;
        if (prevTag == null) {
            newTag = toAdd.createTag(project);
            Object model = FormHelper.getUserData(((AbstractComponent) toAdd), NEW_COMPONENT_MODEL_KEY);
            if (model instanceof ComponentModel) {
                ((ComponentModel) model).processPropertiesAndChildren(newTag);
            }
            processXmlns(toAdd, parentTag);
        } else {
            newTag = (XmlTag) prevTag.copy();

            Object delete = FormHelper.getUserData(((AbstractComponent) toAdd), DELETE_PREV_TAG_KEY);
            if (delete == null || Boolean.TRUE.equals(delete)) {
                prevTag.delete();
            } else {
                FormHelper.putUserData(((AbstractComponent) toAdd), DELETE_PREV_TAG_KEY, null);
            }
        }

        if (toAdd instanceof Identifiable && !(toAdd instanceof IdNotSupported)) {
            CubaXmlUtil.setAttribute(newTag, "id", ((Identifiable) toAdd).getComponentId(), true);
        }
        return newTag;
    }

    private void processXmlns(XmlTagOwner component, XmlTag parent) {
        // Declares xmlns:prefix on the root tag of the file that holds parent. It is skipped when
        // the namespace or prefix is null or empty, when the file is not XML or has no root, and
        // for the one namespace tested below when PlatformVersion.platform_7_0_plus holds for the
        // project.
        String xmlns = component.getXmlns();
        String xmlnsPrefix = component.getXmlnsPrefix();

        if (Strings.isNullOrEmpty(xmlns) || Strings.isNullOrEmpty(xmlnsPrefix)) {
            return;
        }

        if ("http://schemas.example/cuba/mainwindow.xsd".equalsIgnoreCase(xmlns) && PlatformVersion.platform_7_0_plus(project)) {
            return;
        }

        PsiFile xmlFile = parent.getContainingFile();
        if (!(xmlFile instanceof XmlFile)) {
            return;
        }

        XmlTag tag = ((XmlFile) xmlFile).getRootTag();
        if (tag == null) {
            return;
        }
        tag.setAttribute("xmlns:" + xmlnsPrefix, xmlns);
    }

    /**
     * Replace components and xml tags
     */
    public void replaceComponent(ComponentContainer structure, Component newComponent, Component oldComponent) {
        // Under Vaadin's replaceComponent(old, new) argument order, newComponent is taken out and
        // oldComponent is put in its place. The XML follows the same direction: oldComponent's tag
        // takes the place of the tag found for newComponent.
        structure.replaceComponent(newComponent, oldComponent);
        if (!checkAddTagKey(oldComponent)) {
            return;
        }

        XmlTag parentTag = getXmlTag(newComponent);
        // A grandparent tag is required because the new tag may be added as a sibling of
        // parentTag.
        if (parentTag == null || parentTag.getParentTag() == null) {
            return;
        }

        if (oldComponent instanceof XmlTagOwner) {
            ScreenWriteCommandAction.run(parentTag, "Replace component in GridLayout", () -> {
                XmlTagOwner toAdd = (XmlTagOwner) oldComponent;
                XmlTag prevTag = toAdd.getWritableTag();
                XmlTag newTag = createNewTag(toAdd, prevTag, parentTag.getParentTag());
                String elementName = ComponentModelMapperUi.getComponentName(oldComponent);

                // Read after createNewTag, which resets this flag to null when it keeps an
                // existing previous tag. So the addAfter branch is taken only when the flag is
                // still FALSE at this point.
                Object delete = FormHelper.getUserData(((AbstractComponent) oldComponent), DELETE_PREV_TAG_KEY);
                PsiElement adding;
                if (delete == null || Boolean.TRUE.equals(delete)) {
                    adding = parentTag.replace(newTag);
                } else {
                    adding = parentTag.getParentTag().addAfter(newTag, parentTag);
                }

                ((XmlTag) adding).setName(elementName);
                toAdd.setTag(((XmlTag) adding));
            });
        }
    }


    /**
     * Insert component to grid layout if free cell exist
     */
    public boolean insertLazy(GridLayout gridLayout, int rowIndex, Component component) {
        try {
            // Scans the row's columns left to right and fills only the first placeholder. It
            // returns true once one is replaced, and false when there is none or any exception is
            // thrown, which is logged.
            for (int i = 0; i < gridLayout.getColumns(); i++) {
                Component placeholder = gridLayout.getComponent(i, rowIndex);
                if (!(placeholder instanceof LayoutPlaceHolder)) {
                    continue;
                }
                gridLayout.replaceComponent(placeholder, component);

                GridRow gridRow = gridLayout.getGridRows().get(rowIndex);
                // The XML is written only for tag owners on a non-extending screen; the column
                // index i becomes the sub-tag position inside the row tag.
                if (gridRow != null && component instanceof XmlTagOwner && !screen.isExtends()) {
                    int index = i;
                    fillDefaultGridRowXmlTag(gridLayout, gridRow);
                    fillComponentModelKey(component);
                    XmlTag rowTag = gridRow.getWritableTag();
                    if (rowTag == null) {
                        log.warn("Receiver component does not contain a tag");
                    } else {
                        // The write command is anchored on the grid's tag; requireNonNull throws
                        // when it is missing, and the catch below turns that into false.
                        ScreenWriteCommandAction.run(Objects.requireNonNull(gridLayout.getWritableTag()), generateAddComponentsDescription(Collections.singletonList(component)), () ->
                                addSubTagToReceiver(index, rowTag, component));
                    }
                }
                if (screen.isExtends()) {
                    designerCommit();
                }
                return true;
            }
        } catch (Exception e) {
            log.warn("Exception while adding component to grid layout", e);
        }
        return false;
    }

    private void fillDefaultGridRowXmlTag(GridLayout gridLayout, GridRow gridRow) {
        // Binds an untagged row to its tag by index, and only when the number of row tags equals
        // the number of grid rows. For example, with 3 row tags and 3 rows, the row at index 1
        // gets rowTags[1]; with 2 tags and 3 rows it stays untagged.
        ReadAction.run(() -> {
            if (gridRow.getWritableTag() != null) {
                return;
            }

            XmlTag gridTag = gridLayout.getWritableTag();
            if (gridTag == null) {
                return;
            }
            XmlTag rowsTag = gridTag.findFirstSubTag("rows");
            if (rowsTag == null) {
                return;
            }
            XmlTag[] rowTags = rowsTag.findSubTags("row");
            if (rowTags.length != gridLayout.getGridRows().size()) {
                return;
            }

            int indexOf = gridLayout.getGridRows().indexOf(gridRow);
            if (indexOf == -1) {
                return;
            }

            gridRow.setTag(rowTags[indexOf]);
        });
    }

    /**
     * Apply xml tag on component if it's legal
     */
    public void addSubTagToReceiver(int position, XmlTag receiverTag, Component toAdd) {
        // Non-owners are logged and skipped, and a component whose own tag is the receiver is not
        // nested into itself.
        if (!(toAdd instanceof XmlTagOwner)) {
            log.warn("Component '" + ComponentModelMapperUi.getComponentName(toAdd) + "' is not XmlTagOwner");
            return;
        }
        if (!checkAddTagKey(toAdd)) {
            return;
        }

        XmlTagOwner toAddTagOwner = (XmlTagOwner) toAdd;
        XmlTag prevTag = toAddTagOwner.getWritableTag();
        if (prevTag == receiverTag) {
            return;
        }

        // The previous tag may be deleted here, before the positions below are counted, so for a
        // move within the same receiver the indices refer to the remaining children.
        XmlTag newTag = createNewTag(toAddTagOwner, prevTag, receiverTag);
        XmlTag subTag;
        // With 3 existing sub-tags, position 0 inserts first and position 2 inserts before the
        // third. Position 3, or any negative value, appends.
        if (position == 0) {
            subTag = receiverTag.addSubTag(newTag, true);
        } else if (position >= 0 && position <= receiverTag.getSubTags().length - 1) {
            subTag = ((XmlTag) receiverTag.addBefore(newTag, receiverTag.getSubTags()[position]));
        } else {
            subTag = receiverTag.addSubTag(newTag, false);
        }
        // The component is rebound to the inserted tag so that later moves, removals and renames
        // act on it.
        toAddTagOwner.setTag(subTag);
        postTagManipulation();
    }

    private void postTagManipulation() {
        // Clears the designer's activate state after each tag change; it does nothing without a
        // designer.
        if (designer != null) {
            designer.clearActivateState();
        }
    }

}
