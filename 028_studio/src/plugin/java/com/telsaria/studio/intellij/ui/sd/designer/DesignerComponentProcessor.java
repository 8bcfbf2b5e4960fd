/*
 * Keeps the designer's live Vaadin component tree and the screen's XML in step. Each public method
 * first changes the Vaadin components. Unless the screen extends another, it then inserts, moves,
 * renames or deletes the matching XmlTag inside a ScreenWriteCommandAction. Components reach their
 * tag through XmlTagOwner, and grid rows through a smart pointer kept in user data. Per-component
 * user data carries state between steps: a model prepared before the write command is applied when
 * a fresh tag is built, and one-shot flags can skip tag insertion or keep the previous tag. Every
 * insertion ends in addSubTagToReceiver, which places the tag by index.
 */
package com.telsaria.studio.intellij.ui.sd.designer;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.app.MainUi;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.ScreenWriteCommandAction;
import com.telsaria.studio.ui.sd.layout.components.LayoutPlaceHolder;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.gui.XmlTagOwner;
import com.telsaria.studio.ui.sd.layout.gui.impl.Form;
import com.telsaria.studio.ui.sd.layout.gui.impl.FormColumn;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridLayout;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridRow;
import com.telsaria.studio.ui.sd.layout.gui.impl.InternalPopup;
import com.telsaria.studio.ui.sd.layout.gui.impl.PopupButton;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.intellij.codeInsight.daemon.impl.analysis.XmlHighlightVisitor;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Computable;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.xml.XmlAttributeDescriptor;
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
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public class DesignerComponentProcessor {

    private static Logger log = Logger.getInstance(DesignerComponentProcessor.class);

    /**
     * User data key holding the ComponentModel that fillComponentModelKey prepares and
     * createNewTag applies to a freshly created tag.
     */
    public static final String NEW_COMPONENT_MODEL_KEY = "newComponentModel";

    /**
     * One-shot flag read by createNewTag: any non-null value other than TRUE keeps the old tag
     * when a component's tag is copied, and the flag is then cleared; null or TRUE deletes it.
     */
    public static final String DELETE_PREV_TAG_KEY = "isDeletePrevTag";

    /**
     * One-shot flag read by checkAddTagKey: FALSE skips one tag insertion for the component and is
     * then cleared.
     */
    public static final String ADD_TAG_KEY = "isAddTag";

    private final Project project;
    private final ModelCreator modelCreator;
    /**
     * When screen.isExtends() is true, every XML write in this class is skipped and only the
     * Vaadin tree changes.
     */
    private Screen screen;

    public DesignerComponentProcessor(Project project, Screen screen, ModelCreator modelCreator) {
        this.modelCreator = modelCreator;
        this.project = project;
        this.screen = screen;
    }

    public void add(@NotNull Component component, AbstractSplitPanel receiver, boolean first) {
        if(first) {
            receiver.setFirstComponent(component);
        }
        else {
            receiver.setSecondComponent(component);
        }

        fillComponentModelKey(component);
        // The first component of a split panel goes to tag index 0 and the second is appended
        // (-1).
        addOnlyTag(Collections.singletonList(component), receiver, first ? 0 : -1);
    }

    public void addAll(@NotNull List<Component> toAdd, @NotNull ComponentContainer receiver, int position) {
        for (Component component: toAdd) {
            // Every component in the list is inserted at the same index, so a later one lands
            // before an earlier one, in the UI and in the XML alike.
            if(position >= 0) {
                if(receiver instanceof AbstractOrderedLayout) {
                    ((AbstractOrderedLayout) receiver).addComponent(component, position);
                }
                else {
                    // Only ordered layouts accept an index; any other container with a
                    // non-negative position throws before the XML is touched.
                    throw new IllegalArgumentException("Cannot add component '" + com.telsaria.studio.ui.sd.layout.ComponentModelMapper.getComponentName(component) +
                            "' to '" + com.telsaria.studio.ui.sd.layout.ComponentModelMapper.getComponentName(receiver) + "'. Incorrect receiver type");
                }
            }
            else {
                receiver.addComponent(component);
            }

            fillComponentModelKey(component);
        }

        // Tags are written in one command after the whole list is attached, so the whole addition
        // forms a single command.
        addOnlyTag(toAdd, receiver, position);
    }

    public void addGridRow(GridLayout gridLayout, GridRow gridRow, int position) {
        // The row enters the model list even for extending screens; only the XML step below is
        // skipped.
        gridLayout.getGridRows().add(position, gridRow);

        if(screen.isExtends()) {
            return;
        }

        List<Component> newComponent = Collections.singletonList(gridRow);
        ScreenWriteCommandAction.run(project, generateAddComponentsDescription(newComponent), () -> {
            XmlTag receiverTag = gridLayout.getTag();
            if(receiverTag == null) {
                log.warn("Receiver component does not contain a tag");
                return;
            }

            // New rows go inside the layout's <rows> child, not directly under the layout tag.
            receiverTag = receiverTag.findFirstSubTag("rows");
            if(receiverTag == null) {
                log.warn("Receiver component does not contain a tag");
                return;
            }

            handleAddition(newComponent, gridLayout, receiverTag, position);
        });
    }

    public void addColumn(FormColumn column, Form receiver) {
        receiver.addColumn(column);
        addOnlyTag(Collections.singletonList(column), receiver, -1);
    }

    /**
     * Runs before the write command, so the model exists by the time createNewTag needs it.
     * Components that already have a tag, or are not AbstractComponent and XmlTagOwner, get
     * nothing.
     */
    private void fillComponentModelKey(Component component) {
        if(screen.isExtends()) {
            return;
        }

        if(component instanceof AbstractComponent
                && component instanceof XmlTagOwner
                && ((XmlTagOwner) component).getTag() == null) {
            // The model is built inside MainUi.accessSynchronously, which holds the Vaadin session
            // lock while createModel reads the component.
            ComponentModel componentModel = modelCreator.getMainUi()
                    .accessSynchronously(() -> modelCreator.createModel(component));
            //keep the model on the component so that createNewTag can apply it to the new tag
            FormHelper.putUserData(((AbstractComponent) component), NEW_COMPONENT_MODEL_KEY, componentModel);
        }
    }

    private String generateRemoveComponentDescription(List<Component> components) {
        return generateComponentsDescription(components, "Remove component");
    }

    @NotNull
    private String generateAddComponentsDescription(@NotNull List<Component> components) {
        return generateComponentsDescription(components, "Add component");
    }

    /**
     * Builds the command name from the component names, pluralising the prefix for more than one;
     * for names a and b with prefix "Add component" the result is "Add components 'a' 'b'".
     */
    private String generateComponentsDescription(List<Component> components, String prefix) {
        StringBuilder commandNameBuilder = new StringBuilder(prefix);
        if(components.size() > 1) commandNameBuilder.append("s");
        for (Component component : components) {
            String componentName = com.telsaria.studio.ui.sd.layout.ComponentModelMapper.getComponentName(component);
            commandNameBuilder.append(" ").append("'").append(componentName).append("'");
        }

        return commandNameBuilder.toString();
    }

    private void handleAddition(List<Component> newComponent, ComponentContainer receiver, @NotNull XmlTag receiverTag, int position) {
        // The receiver tag is resolved once, so every component in the list goes into the same
        // tag.
        XmlTag finalReceiverTag = preProcessReceiverTag(receiver, receiverTag);
        for (Component component : newComponent) {
            addSubTagToReceiver(position, finalReceiverTag, component);
        }
    }

    /**
     * For a popupButton tag, children belong inside its <popup> subtag. If that subtag is missing,
     * the button's InternalPopup tag is created first. If the popup still has no tag afterwards,
     * the button tag itself is used.
     */
    private XmlTag preProcessReceiverTag(ComponentContainer receiver, XmlTag receiverTag) {
        if("popupButton".equals(receiverTag.getName())) {
            if(receiver instanceof PopupButton) {
                XmlTag popupTag = receiverTag.findFirstSubTag("popup");
                if(popupTag != null) {
                    return popupTag;
                }
                else {
                    //create new popup tag
                    InternalPopup popup = ((PopupButton) receiver).getPopup();
                    addSubTagToReceiver(-1, receiverTag, popup);
                    XmlTag popupXmlTag = popup.getTag();
                    if(popupXmlTag != null) return popupXmlTag;
                }
            }
        }
        return receiverTag;
    }

    public Tab addTab(Component component, TabSheet receiver, String caption, int position) {
        Tab tab;
        // A negative position appends the tab, and the same position is passed on for the tag
        // index.
        if(position < 0) {
            tab = receiver.addTab(component, caption, null);
        }
        else {
            tab = receiver.addTab(component, caption, null, position);
        }

        fillComponentModelKey(component);

        addOnlyTag(Collections.singletonList(component), receiver, position);

        return tab;
    }

    /**
     * Renames the existing tag in place, so its attributes and children survive. The cleanup of
     * attributes and subtags that the new element's schema disallows runs only when convertTo is
     * an XmlTagOwner.
     */
    public void convertComponent(@NotNull XmlTagOwner ui, Component convertTo) {
        String componentName = ComponentModelMapper.getComponentName(convertTo);

        XmlTag targetXmlTag = ui.getTag();
        if(targetXmlTag == null) return;

        ScreenWriteCommandAction.run(project, "Replace component '" + targetXmlTag.getName() + "' to '" + componentName + "'", () -> {
            targetXmlTag.setName(componentName);
            if(convertTo instanceof XmlTagOwner) {
                ((XmlTagOwner) convertTo).updateAttributesAfterConvertComponent(targetXmlTag);
                ((XmlTagOwner) convertTo).setTag(targetXmlTag);
                removeNotAllowedAttributes(targetXmlTag);
                removeNotAllowedTags(targetXmlTag);
            }
        });
    }

    private void removeNotAllowedTags(@NotNull XmlTag parentTag) {
        XmlElementDescriptor descriptor = parentTag.getDescriptor();
        if (descriptor == null) {
            return;
        }

        // Collects subtags that have no schema descriptor in their context and that the XML
        // highlighter would validate, then deletes them after the filter has finished.
        StreamEx.of(parentTag.getSubTags()).filter(xmlTag ->
                XmlUtil.getDescriptorFromContext(xmlTag) == null
                        && XmlHighlightVisitor.shouldBeValidated(xmlTag))
                .toList()
                .forEach(PsiElement::delete);
    }

    private void removeNotAllowedAttributes(XmlTag targetXmlTag) {
        XmlElementDescriptor descriptor = targetXmlTag.getDescriptor();
        // No descriptor, or an "any" descriptor that accepts every attribute, leaves the
        // attributes as they are.
        if(descriptor == null || descriptor instanceof AnyXmlElementDescriptor) return;

        StreamEx.of(targetXmlTag.getAttributes()).filter(xmlAttribute -> {
            XmlAttributeDescriptor attributeDescriptor = descriptor.getAttributeDescriptor(xmlAttribute);
            // An attribute is dropped only if the element's descriptor does not know it and it is
            // not a template-framework attribute.
            return attributeDescriptor == null && !XmlUtil.attributeFromTemplateFramework(xmlAttribute.getName(), targetXmlTag);
        }).collect(Collectors.toList()).forEach(PsiElement::delete);
    }

    public void wrapTags(Collection<Component> value, @NotNull HasComponents container) {
        // Only the first component is checked before the command; the others are checked inside
        // it.
        if(value.isEmpty()) return;


        Component first = value.iterator().next();
        if(!(first instanceof XmlTagOwner) || ((XmlTagOwner) first).getTag() == null) {
            return;
        }

        if(!(container instanceof XmlTagOwner)) {
            return;
        }

        ScreenWriteCommandAction.run(project, "Wrap components to '" + ModelHelper.getComponentName(container) + "'", () -> {
            XmlTag containerTag = ((XmlTagOwner) container).getTag();

            if(containerTag == null) return;
            // Each tag is moved by copying it, appending the copy to the container tag and
            // deleting the original, so tags keep their iteration order. Reaching a component
            // without a tag ends the loop, but tags already moved stay moved.
            for (Component component: value) {
                if(!(component instanceof XmlTagOwner)) {
                    return;
                }
                XmlTag componentTag = ((XmlTagOwner) component).getTag();
                if(componentTag == null) {
                    return;
                }

                XmlTag componentTagCopy = (XmlTag) componentTag.copy();
                XmlTag newTag = containerTag.addSubTag(componentTagCopy, false);

                componentTag.delete();

                ((XmlTagOwner) component).setTag(newTag);
            }
        });
    }

    private void addOnlyTag(List<Component> toAdd, ComponentContainer recivier, int position) {
        if(screen.isExtends()) {
            return;
        }

        ScreenWriteCommandAction.run(project, generateAddComponentsDescription(toAdd), () -> {
            // The receiver tag is looked up inside the command, after the Vaadin change, so it
            // reflects the current PSI.
            XmlTag receiverTag = getXmlTag(recivier);
            if(receiverTag == null) {
                log.warn("Receiver component does not contain a tag");
                return;
            }

            handleAddition(toAdd, recivier, receiverTag, position);
        });
    }

    @Nullable
    public XmlTag getXmlTag(Component component) {
        // Looks at most one level up: a component that is not an XmlTagOwner is replaced by its
        // direct parent, and no further ancestors are tried.
        Component searchComponent = component;
        if(!(searchComponent instanceof XmlTagOwner)) {
            searchComponent = searchComponent.getParent();
        }
        if(!(searchComponent instanceof XmlTagOwner)) {
            log.warn("Receiver component does not contain a tag");
            return null;
        }

        XmlTag receiverTag = ((XmlTagOwner) searchComponent).getTag();
        if(receiverTag == null) {
            log.warn("Receiver component does not contain a tag");
            return null;
        }
        return receiverTag;
    }

    public void add(Component component, @NotNull com.vaadin.ui.GridLayout gridLayout, int x, int y) {
        gridLayout.addComponent(component, x, y);

        // For the designer GridLayout, y picks the row and x is the tag index within that row's
        // tag.
        if(gridLayout instanceof GridLayout) {
            GridLayout l = ((GridLayout) gridLayout);
            GridRow row = l.getGridRows().get(y);
            // Binds the row to its <row> tag before the command if it has no pointer yet;
            // otherwise getRowTag returns null and only a warning is logged.
            fillDefaultGridRowXmlTag(l, row);

            if(!screen.isExtends()) {
                ScreenWriteCommandAction.run(project, generateAddComponentsDescription(Collections.singletonList(component)), () -> {
                    XmlTag rowTag = getRowTag(row);
                    if(rowTag == null) {
                        log.warn("Receiver component does not contain a tag");
                        return;
                    }
                    addSubTagToReceiver(x, rowTag, component);
                });
            }
        }
        else if(gridLayout instanceof Form) {
            Form form = ((Form) gridLayout);
            // For a Form, x picks the column and y is the index within it; a Form without columns
            // takes the tag itself.
            ComponentContainer c = form;
            if(!form.getFormColumns().isEmpty()) {
                c = form.getFormColumns().get(x);
            }

            fillComponentModelKey(component);
            addOnlyTag(Collections.singletonList(component), c, y);
        }
        else {
            // Any other grid type throws, and by then the Vaadin component has already been added.
            throw new IllegalArgumentException("Incorrect grid layout type for attach xml tag. Type: " + gridLayout.getClass());
        }
    }

    @NotNull
    private XmlTag createNewTag(XmlTagOwner component, @Nullable XmlTag existsTag, @NotNull XmlTag receiverTag) {
        XmlTag tag;
        if(existsTag == null) {
            tag = component.createTag(project);
            Object modelObject = FormHelper.getUserData(((AbstractComponent) component), NEW_COMPONENT_MODEL_KEY);
            if(modelObject instanceof ComponentModel) {
                ComponentModel componentModel = (ComponentModel) modelObject;
                componentModel.processPropertiesAndChildren(tag);
            }

            processXmlns(component, receiverTag);
        }
        else {
            tag = (XmlTag) existsTag.copy();
            Object userData = FormHelper.getUserData(((AbstractComponent) component), DELETE_PREV_TAG_KEY);
            // Any non-null value other than TRUE keeps the source tag and clears the flag, so the
            // exception applies only once.
            if(userData != null && !Boolean.TRUE.equals(userData)) {
                FormHelper.putUserData(((AbstractComponent) component), DELETE_PREV_TAG_KEY, null);
            }
            else {
                existsTag.delete();
            }
        }

        if(component instanceof Identifiable) {
            tag.setAttribute("id", ((Identifiable) component).getComponentId());
        }

        return tag;
    }

    private void processXmlns(XmlTagOwner component, XmlTag receiverTag) {
        // Both the namespace and its prefix are needed; if either is null, nothing is declared.
        String xmlns = component.getXmlns();
        String xmlnsPrefix = component.getXmlnsPrefix();
        if(xmlns == null || xmlnsPrefix == null) {
            return;
        }

        PsiFile file = receiverTag.getContainingFile();
        if( !(file instanceof XmlFile)) {
            return;
        }

        XmlTag rootTag = ((XmlFile) file).getRootTag();
        if(rootTag == null) {
            return;
        }

        // Declares the namespace on the file's root tag, replacing any value the same prefix
        // already had.
        rootTag.setAttribute("xmlns:" + xmlnsPrefix, xmlns);
    }

    public void replaceComponent(ComponentContainer target, Component oldComponent, Component newComponent) {
        target.replaceComponent(oldComponent, newComponent);

        // A one-shot FALSE flag stops the XML update but not the Vaadin replacement above.
        if(!checkAddTagKey(newComponent)) return;

        XmlTag oldTag = getXmlTag(oldComponent);
        // The old tag must have a parent, because the new tag is put into that parent.
        if(oldTag == null || oldTag.getParentTag() == null) return;
        if(!(newComponent instanceof XmlTagOwner)) {
            return;
        }

        // The new tag either replaces the old one in place or is inserted right after it. It is
        // then renamed to the new component's name and bound to the component.
        ScreenWriteCommandAction.run(project, "Replace component in GridLayout", () -> {
            XmlTagOwner xmlTagOwner = (XmlTagOwner) newComponent;
            XmlTag existsTag = xmlTagOwner.getTag();
            XmlTag newTag = createNewTag(xmlTagOwner, existsTag, oldTag.getParentTag());

            String componentName = com.telsaria.studio.ui.sd.layout.ComponentModelMapper.getComponentName(newComponent);

            Object userData = FormHelper.getUserData(((AbstractComponent) newComponent), DELETE_PREV_TAG_KEY);
            PsiElement element;
            if(userData != null && !Boolean.TRUE.equals(userData)) {
                element = oldTag.getParentTag().addAfter(newTag, oldTag);
            }
            else {
                element = oldTag.replace(newTag);
            }
            ((XmlTag) element).setName(componentName);
            xmlTagOwner.setTag(((XmlTag) element));
        });
    }

    /**
     * Components that are not AbstractComponent have no user data, so they always get a tag.
     */
    private boolean checkAddTagKey(Component c) {
        if(!(c instanceof AbstractComponent)) return true;

        Object value = FormHelper.getUserData((AbstractComponent) c, ADD_TAG_KEY);
        if(value != null && Boolean.FALSE.equals(value)) {
            FormHelper.putUserData((AbstractComponent) c, ADD_TAG_KEY, null);
            return false;
        }
        return true;
    }

    /**
     * Fills the first LayoutPlaceHolder found while scanning row rowIndex from column 0. It
     * returns true whenever a placeholder was replaced, even if the XML was not updated, and false
     * if none was found or an exception was thrown. For example, an out-of-range rowIndex makes
     * getGridRows().get throw, which is caught here and gives false.
     */
    public boolean insertLazy(GridLayout layout, int rowIndex, Component component) {
        try {
            for (int i = 0; i < layout.getColumns(); i++) {
                Component childComponent = layout.getComponent(i, rowIndex);
                if(childComponent instanceof LayoutPlaceHolder) {
                    layout.replaceComponent(childComponent, component);

                    GridRow row = layout.getGridRows().get(rowIndex);

                    if(row == null || !(component instanceof XmlTagOwner) || screen.isExtends()) {
                        return true;
                    }

                    // Copied into a final local so the lambda can use the column index.
                    int index = i;

                    fillDefaultGridRowXmlTag(layout, row);
                    fillComponentModelKey(component);
                    XmlTag rowTag = getRowTag(row);
                    if (rowTag == null) {
                        log.warn("Receiver component does not contain a tag");
                        return true;
                    }
                    ScreenWriteCommandAction.run(project, generateAddComponentsDescription(Collections.singletonList(component)),
                            () -> addSubTagToReceiver(index, rowTag, component));

                    return true;
                }
            }
        }
        catch (Exception e) {
            log.warn("Exception while adding component to grid layout", e);
            return false;
        }
        return false;
    }

    /**
     * Binds a row only when the <rows> tag has exactly as many <row> children as the model has
     * rows. The row's position in the model list then picks the <row> at that same index. On any
     * mismatch the row stays unbound.
     */
    private void fillDefaultGridRowXmlTag(GridLayout layout, GridRow row) {
        // ApplicationManager.runReadAction for ReadAction.run, which kotlin-compiler's ReadAction lacks
        ApplicationManager.getApplication().runReadAction(() -> {
            // A row that already has a tag pointer keeps it.
            if(getRowTag(row) != null) return;

            XmlTag layoutTag = layout.getTag();
            if(layoutTag == null) {
                return;
            }

            XmlTag rowsTag = layoutTag.findFirstSubTag("rows");
            if(rowsTag == null) {
                return;
            }

            XmlTag[] rowTags = rowsTag.findSubTags("row");
            if(rowTags.length != layout.getGridRows().size()) {
                return;
            }

            int index = layout.getGridRows().indexOf(row);
            if(index == -1) return;

            setRowTag(row, rowTags[index]);
        });
    }

    /**
     * The built GridRow is no XmlTagOwner: a row's tag is kept in its user data under the key
     * XmlTagOwner uses, as a smart pointer.
     */
    @Nullable
    private static XmlTag getRowTag(GridRow row) {
        Object pointer = FormHelper.getUserData(row, XmlTagOwner.TAG_POINTER_KEY);
        return pointer instanceof SmartPsiElementPointer
                ? ApplicationManager.getApplication().runReadAction((Computable<XmlTag>) ((SmartPsiElementPointer<XmlTag>) pointer)::getElement)
                : null;
    }

    private static void setRowTag(GridRow row, XmlTag tag) {
        // A smart pointer keeps finding the tag after other PSI edits shift or rebuild the
        // surrounding elements.
        FormHelper.putUserData(row, XmlTagOwner.TAG_POINTER_KEY, SmartPointerManager.getInstance(tag.getProject()).createSmartPsiElementPointer(tag));
    }

    public void addSubTagToReceiver(int position, XmlTag receiverTag, Component toAdd) {
        if(!(toAdd instanceof XmlTagOwner)) {
            log.warn("Component '" + com.telsaria.studio.ui.sd.layout.ComponentModelMapper.getComponentName(toAdd) + "' is not XmlTagOwner");
            return;
        }

        if(!checkAddTagKey(toAdd)) return;

        XmlTagOwner xmlTagOwner = (XmlTagOwner) toAdd;
        XmlTag existsTag = xmlTagOwner.getTag();

        // The same tag object being both receiver and component tag would make the copy-and-delete
        // in createNewTag remove the receiver.
        if(existsTag == receiverTag) {
            //the component's tag is the receiver tag itself, nothing to add
            return;
        }

        // createNewTag may delete the existing tag before the index below is read. When a
        // component moves within the same receiver, the later subtags have already shifted down by
        // one.
        XmlTag newTag = createNewTag(xmlTagOwner, existsTag, receiverTag);
        PsiElement e;
        // Position 0 puts the tag first. A position from 1 to count-1 inserts before the subtag at
        // that index. Anything else, including -1 or a value equal to the count, appends. For
        // example, with 3 subtags, position 2 goes before the third and position 3 appends.
        if(position == 0) {
            e = receiverTag.addSubTag(newTag, true);
        }
        else {
            if(position >= 0 && position <= receiverTag.getSubTags().length - 1) {
                e = receiverTag.addBefore(newTag, receiverTag.getSubTags()[position]);
            }
            else {
                e = receiverTag.addSubTag(newTag, false);
            }
        }

        // The component is bound to the element actually inserted into the PSI, not to the tag
        // built by createNewTag.
        xmlTagOwner.setTag((XmlTag) e);
    }

    public void add(Component component, @NotNull ComponentContainer receiver) {
        addAll(Collections.singletonList(component), receiver, -1);
    }

    public void add(Component component, @NotNull ComponentContainer receiver, int position) {
        addAll(Collections.singletonList(component), receiver, position);
    }

    public void remove(List<Component> components, ComponentContainer receiver, boolean removeTags) {
        if(components.isEmpty()) return;

        for (Component component: components) {
            // Form columns are detached with removeColumn rather than as ordinary children.
            if(receiver instanceof Form && component instanceof FormColumn) {
                ((Form) receiver).removeColumn(((FormColumn) component));
            }
            else {
                receiver.removeComponent(component);
            }
        }

        if(!removeTags || screen.isExtends()) {
            return;
        }

        // Only serves as a check that the first component, or its parent, resolves to a tag; the
        // deletion below uses each component's own tag.
        XmlTag receiverTag = getXmlTag(components.get(0));
        if(receiverTag == null) {
            return;
        }

        ScreenWriteCommandAction.run(project, generateRemoveComponentDescription(components), () -> {
            for (Component component: components) {
                if(component instanceof XmlTagOwner) {
                    XmlTag componentXmlTag = ((XmlTagOwner) component).getTag();
                    if(componentXmlTag != null) {
                        componentXmlTag.delete();
                        continue;
                    }
                }

                // A component without a tag is skipped; the tags of the others are still deleted.
                log.warn("Cannot remove tag for component: '" + com.telsaria.studio.ui.sd.layout.ComponentModelMapper.getComponentName(component) + "'");
            }
        });
    }

    public void remove(Component component, ComponentContainer receiver, boolean removeTags) {
        remove(Collections.singletonList(component), receiver, removeTags);
    }

    /**
     * Supplies the models used by fillComponentModelKey; createModel runs while the MainUi session
     * lock is held.
     */
    public interface ModelCreator {
        ComponentModel createModel(Component component);
        MainUi getMainUi();
    }
}
