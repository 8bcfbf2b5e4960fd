/*
 * Keeps the Vaadin designer tree and the screen's XML in step. Most public operations first change
 * the UI components, then apply the same change to the XmlTag bound to each XmlTagOwner inside a
 * ScreenWriteCommandAction. Tags are created, copied from a previous position, moved or deleted,
 * and the tag that ends up in the file is bound back with setTag. User-data keys on components
 * steer this: a stored ComponentModel fills a newly created tag, ADD_TAG_KEY set to false skips
 * one tag insertion, and DELETE_PREV_TAG_KEY set to false keeps the old tag once. When the screen
 * extends another, most operations change only the UI.
 */
package com.telsaria.studio.ui.sd.layout;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.app.MainUi;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.sd.layout.components.LayoutPlaceHolder;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.gui.XmlTagOwner;
import com.telsaria.studio.ui.sd.layout.gui.impl.Form;
import com.telsaria.studio.ui.sd.layout.gui.impl.FormColumn;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridRow;
import com.telsaria.studio.ui.sd.layout.gui.impl.InternalPopup;
import com.telsaria.studio.ui.sd.layout.gui.impl.PopupButton;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.AbstractSplitPanel;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.TabSheet;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

public class DesignerComponentProcessor {

    private static Logger log = Logger.getInstance(DesignerComponentProcessor.class);

    /**
     * These user-data keys are read here, and the two boolean ones are cleared after use (see
     * createNewTag and checkAddTagKey).
     */
    public static final String NEW_COMPONENT_MODEL_KEY = "newComponentModel";
    public static final String DELETE_PREV_TAG_KEY = "isDeletePrevTag";
    public static final String ADD_TAG_KEY = "isAddTag";

    private ComponentModelMapper componentModelMapper;
    private final Project project;
    private MainUi mainUi;
    private Screen screen;

    public DesignerComponentProcessor(ScreenLayoutDesigner designer) {
        this.componentModelMapper = designer.getComponentModelMapper();
        this.project = designer.getProject();
        this.mainUi = designer.getApp();
        this.screen = designer.getScreen();

    }

    /**
     * The tag index is 0 for the first slot, which prepends the tag to the receiver's sub-tags,
     * and -1 for the second, which appends it.
     */
    public void add(@NotNull Component toAdd, AbstractSplitPanel receiver, boolean isFirst) {
        if (isFirst) {
            receiver.setFirstComponent(toAdd);
        } else {
            receiver.setSecondComponent(toAdd);
        }
        fillComponentModelKey(toAdd);
        addOnlyTag(Collections.singletonList(toAdd), receiver, isFirst ? 0 : -1);
    }

    /**
     * Every component is inserted at the same index, so adding [a, b] at index 2 leaves b before
     * a, and the tags follow the same order. Only ordered layouts accept an index; any other
     * receiver throws on the first component, before anything is added.
     */
    public void addAll(@NotNull List<Component> toAdd, @NotNull ComponentContainer receiver, int index) {
        for (Component component : toAdd) {
            if (index >= 0) {
                if (receiver instanceof AbstractOrderedLayout) {
                    ((AbstractOrderedLayout) receiver).addComponent(component, index);
                } else {
                    throw new IllegalArgumentException("Cannot add component '" + ComponentModelMapper.getComponentName(component) + "' to '" + ComponentModelMapper.getComponentName(receiver) + "'. Incorrect receiver type");
                }
            } else {
                receiver.addComponent(component);
            }
            fillComponentModelKey(component);
        }

        addOnlyTag(toAdd, receiver, index);
    }


    /**
     * The column passed as receiver is added to formToAdd, and its tag is appended (index -1)
     * under the form's tag.
     */
    public void addColumn(FormColumn receiver, Form formToAdd) {
        formToAdd.addColumn(receiver);
        addOnlyTag(Collections.singletonList(receiver), formToAdd, -1);
    }

    /**
     * Applies only to components that have no tag yet. The model is built through
     * accessSynchronously and stored so that createNewTag can fill the tag it creates later.
     */
    private void fillComponentModelKey(Component component) {
        if (screen.isExtends()) {
            return;
        }

        if (component instanceof AbstractComponent
                && component instanceof XmlTagOwner
                && ((XmlTagOwner) component).getTag() == null) {
            ComponentModel model =
                    mainUi.accessSynchronously(() -> componentModelMapper.getModel(component));
            FormHelper.putUserData(((AbstractComponent) component), NEW_COMPONENT_MODEL_KEY, model);
        }
    }

    private String generateRemoveComponentDescription(List<Component> componentsToRemove) {
        return generateComponentsDescription(componentsToRemove, "Remove component");
    }

    @NotNull
    private String generateAddComponentsDescription(@NotNull List<Component> componentsToAdd) {
        return generateComponentsDescription(componentsToAdd, "Add component");
    }

    /**
     * With prefix "Add component" and components named button and label, the result is: Add
     * components 'button' 'label'.
     */
    private String generateComponentsDescription(List<Component> components, String prefix) {
        StringBuilder builder = new StringBuilder(prefix);
        if (components.size() > 1) {
            builder.append("s");
        }
        for (Component component : components) {
            String name = ComponentModelMapper.getComponentName(component);
            builder.append(" ").append("'").append(name).append("'");
        }
        return builder.toString();
    }

    /**
     * All components go to the same index, after the receiver tag has been swapped for a popup tag
     * where needed.
     */
    private void handleAddition(List<Component> toAdd,
                                ComponentContainer receiver,
                                @NotNull XmlTag receiverTag,
                                int index) {

        receiverTag = preProcessReceiverTag(receiver, receiverTag);

        for (Component component : toAdd) {
            addSubTagToReceiver(index, receiverTag, component);
        }
    }

    /**
     * Children of a popup button belong in its popup sub-tag. An existing one is reused; otherwise
     * the button's InternalPopup first gets a tag appended and that tag is returned. If no tag
     * results, the button tag itself stays the receiver.
     */
    private XmlTag preProcessReceiverTag(ComponentContainer receiver, XmlTag receiverTag) {
        if ("popupButton".equals(receiverTag.getName()) && receiver instanceof PopupButton) {
            XmlTag popup = receiverTag.findFirstSubTag("popup");
            if (popup != null) {
                return popup;
            }

            InternalPopup internalPopup = ((PopupButton) receiver).getPopup();
            addSubTagToReceiver(-1, receiverTag, internalPopup);

            XmlTag tag = internalPopup.getTag();
            if (tag != null) {
                return tag;
            }
        }
        return receiverTag;
    }

    /**
     * A negative index appends the tab, and the same index sets the tag position.
     */
    public TabSheet.Tab addTab(Component toAdd, TabSheet receiver, String tabName, int index) {
        TabSheet.Tab tab;
        if (index < 0) {
            tab = receiver.addTab(toAdd, tabName, null);
        } else {
            tab = receiver.addTab(toAdd, tabName, null, index);
        }
        fillComponentModelKey(toAdd);

        addOnlyTag(Collections.singletonList(toAdd), receiver, index);

        return tab;
    }

    /**
     * Renames the existing tag in place instead of creating a new one, so its children stay. The
     * new component then adjusts the attributes and takes over the tag. It does nothing when the
     * target has no tag.
     */
    public void convertComponent(@NotNull XmlTagOwner targetXmlTag, Component toAdd) {
        String toAddName = ComponentModelMapper.getComponentName(toAdd);
        XmlTag tag = targetXmlTag.getTag();
        if (tag == null) {
            return;
        }
        ScreenWriteCommandAction.run(project, "Replace component '" + tag.getName() +
                "' to '" + toAddName + "'", () -> {
            tag.setName(toAddName);

            if (toAdd instanceof XmlTagOwner) {
                ((XmlTagOwner) toAdd).updateAttributesAfterConvertComponent(tag);
                ((XmlTagOwner) toAdd).setTag(tag);
            }
        });
    }

    /**
     * Only the first component is checked before the write action. Inside it, the loop ends at the
     * first component that is not an XmlTagOwner or has no tag, and components before it have
     * already been moved.
     */
    public void wrapTags(Collection<Component> components, @NotNull HasComponents container) {
        if (components.isEmpty()) {
            return;
        }
        Component componentTemplate = components.iterator().next();
        if (componentTemplate instanceof XmlTagOwner) {
            XmlTag tag = ((XmlTagOwner) componentTemplate).getTag();
            if (tag == null) {
                return;
            }

            if (container instanceof XmlTagOwner) {
                ScreenWriteCommandAction.run(project, "Wrap components to '" + ModelHelper.getComponentName(container) + "'", () -> {
                    XmlTag selfTagContainer = ((XmlTagOwner) container).getTag();
                    if (selfTagContainer == null) {
                        return;
                    }

                    for (Component component : components) {
                        if (component instanceof XmlTagOwner) {
                            XmlTag componentTag = ((XmlTagOwner) component).getTag();
                            if (componentTag == null) {
                                return;
                            }

                            // addSubTag inserts a copy, so after the original is deleted the
                            // returned tag is the one in the file, and the component must be
                            // rebound to it.
                            XmlTag addedTag = selfTagContainer.addSubTag((XmlTag) componentTag.copy(), false);
                            componentTag.delete();

                            ((XmlTagOwner) component).setTag(addedTag);
                        } else {
                            return;
                        }
                    }
                });
            }
        }
    }

    /**
     * Writes only the tags, because callers have already changed the UI. The receiver tag is
     * resolved inside the write action, through getXmlTag's parent fallback.
     */
    private void addOnlyTag(List<Component> toAdd, ComponentContainer receiver, int index) {
        if (screen.isExtends()) {
            return;
        }
        ScreenWriteCommandAction.run(project, generateAddComponentsDescription(toAdd), () -> {
            XmlTag receiverTag = getXmlTag(receiver);
            if (receiverTag == null) {
                log.warn("Receiver component does not contain a tag");
                return;
            }
            handleAddition(toAdd, receiver, receiverTag, index);
        });
    }

    /**
     * Looks one level up: a component that is not an XmlTagOwner resolves to its parent's tag. It
     * returns null, with a warning, when neither one has a tag.
     */
    @Nullable
    public XmlTag getXmlTag(Component component) {
        Component owner = component;
        if (!(owner instanceof XmlTagOwner)) {
            owner = owner.getParent();
        }
        if (owner instanceof XmlTagOwner) {
            XmlTag receiverTag = ((XmlTagOwner) owner).getTag();
            if (receiverTag != null) {
                return receiverTag;
            }
        }
        log.warn("Receiver component does not contain a tag");
        return null;
    }

    /**
     * The receiver type picks one of three cases. The studio's GridLayout binds the row's tag and
     * adds the component tag under it at the column index. A Form adds the tag to the form column
     * at that column, using the row as the tag index. Any other GridLayout throws after the UI add
     * has already happened.
     */
    public void add(Component component, @NotNull GridLayout receiver, int column, int row) {
        receiver.addComponent(component, column, row);
        if (receiver instanceof com.telsaria.studio.ui.sd.layout.gui.impl.GridLayout) {
            GridRow gridRow = ((com.telsaria.studio.ui.sd.layout.gui.impl.GridLayout) receiver).getGridRows().get(row);
            fillDefaultGridRowXmlTag((com.telsaria.studio.ui.sd.layout.gui.impl.GridLayout) receiver, gridRow);
            if (!screen.isExtends()) {
                ScreenWriteCommandAction.run(project, generateAddComponentsDescription(Collections.singletonList(component)),
                        () -> addSubTagToRow(column, gridRow, component));
            }
        } else if (receiver instanceof Form) {
            ComponentContainer formColumn = ((Form) receiver).getFormColumns().get(column);
            addOnlyTag(Collections.singletonList(component), formColumn, row);
        } else {
            throw new IllegalArgumentException("Incorrect grid layout type for attach xml tag. Type: " + receiver.getClass());
        }
    }

    /**
     * Casts the owner to AbstractComponent, so it must be one.
     */
    @NotNull
    private XmlTag createNewTag(XmlTagOwner targetXmlTag,
                                @Nullable XmlTag toAddTag,
                                @NotNull final XmlTag contextTag) {
        XmlTag newTag;
        // With no existing tag, the component creates a fresh one, a stored ComponentModel fills
        // it, and its namespace is declared on the file root.
        if (toAddTag == null) {
            newTag = targetXmlTag.createTag(project);
            Object userData = FormHelper.getUserData(((AbstractComponent) targetXmlTag), NEW_COMPONENT_MODEL_KEY);
            if (userData instanceof ComponentModel) {
                ((ComponentModel)userData).processPropertiesAndChildren(newTag);
            }

            processXmlns(targetXmlTag, contextTag);
        } else {
            // With an existing tag, a copy is returned. The original is deleted unless
            // DELETE_PREV_TAG_KEY holds false; in that case it stays and the key is cleared, so
            // the override applies once.
            newTag = (XmlTag) toAddTag.copy();

            Object userData = FormHelper.getUserData(((AbstractComponent) targetXmlTag), DELETE_PREV_TAG_KEY);
            if (userData == null || Boolean.TRUE.equals(userData)) {
                toAddTag.delete();
            } else {
                FormHelper.putUserData(((AbstractComponent) targetXmlTag), DELETE_PREV_TAG_KEY, null);
            }

            if (targetXmlTag instanceof Identifiable) {
                newTag.setAttribute("id", ((Identifiable) targetXmlTag).getComponentId());
            }
        }

        return newTag;
    }

    /**
     * Declares the component's namespace on the root tag of the file holding contextTag; a prefix
     * p gives an xmlns:p attribute on the root. It is skipped when the prefix or namespace is null
     * or the file has no XML root tag.
     */
    private void processXmlns(XmlTagOwner targetXmlTag, XmlTag contextTag) {
        String xmlns = targetXmlTag.getXmlns();
        String xmlnsPrefix = targetXmlTag.getXmlnsPrefix();

        if (xmlns == null || xmlnsPrefix == null) {
            return;
        }

        PsiFile containingFile = contextTag.getContainingFile();
        if (!(containingFile instanceof XmlFile)) {
            return;
        }

        XmlTag rootTag = ((XmlFile) containingFile).getRootTag();
        if (rootTag == null) {
            return;
        }

        rootTag.setAttribute("xmlns:" + xmlnsPrefix, xmlns);
    }

    /**
     * The UI swap always happens, and ADD_TAG_KEY set to false stops the tag step. Otherwise the
     * old component's tag is replaced in the file by the new component's tag (new or copied),
     * renamed to the new component's name and rebound.
     */
    public void replaceComponent(GridLayout gridLayout, Component oldComponent, Component newComponent) {
        gridLayout.replaceComponent(oldComponent, newComponent);

        if (!checkAddTagKey(newComponent)) {
            return;
        }

        XmlTag tag = getXmlTag(oldComponent);
        if (tag != null && newComponent instanceof XmlTagOwner) {
            ScreenWriteCommandAction.run(project, "Replace component in GridLayout", () -> {
                XmlTag oldTag = ((XmlTagOwner) newComponent).getTag();
                XmlTag newXmlTag = createNewTag(((XmlTagOwner) newComponent),
                        oldTag,
                        tag.getParentTag());

                String componentName = ComponentModelMapper.getComponentName(newComponent);

                XmlTag replacedTag = (XmlTag) tag.replace(newXmlTag);

                replacedTag.setName(componentName);
                ((XmlTagOwner) newComponent).setTag(replacedTag);
            });
        }
    }

    /**
     * Returns false only when the key holds Boolean.FALSE, and clears it so the skip happens once;
     * an absent key or any other value means the tag is added.
     */
    private boolean checkAddTagKey(Component newComponent) {
        if (newComponent instanceof AbstractComponent) {
            Object addTagKey = FormHelper.getUserData(((AbstractComponent) newComponent), ADD_TAG_KEY);
            if (addTagKey != null && Boolean.FALSE.equals(addTagKey)) {
                FormHelper.putUserData(((AbstractComponent) newComponent), ADD_TAG_KEY, null);
                return false;
            }
        }
        return true;
    }

    /**
     * Fills the first LayoutPlaceHolder found in the row, scanning columns from index 0, and
     * returns true. It returns false when the row has no placeholder or anything throws. A
     * placeholder that owns a tag has that tag replaced by the component's tag; otherwise the tag
     * is added to the row's tag at that column.
     */
    public boolean insertLazy(com.telsaria.studio.ui.sd.layout.gui.impl.GridLayout gridLayout, int rowIndex, Component component) {
        try {
            for (int i = 0; i < gridLayout.getColumns(); i++) {
                Component placeHolder = gridLayout.getComponent(i, rowIndex);
                if (placeHolder instanceof LayoutPlaceHolder) {
                    gridLayout.replaceComponent(placeHolder, component);
                    GridRow row = gridLayout.getGridRows().get(rowIndex);
                    if (row != null) {
                        if (component instanceof XmlTagOwner && !screen.isExtends()) {
                            // A copy of the loop index, because the lambda needs an effectively
                            // final variable.
                            int columnIndex = i;
                            fillDefaultGridRowXmlTag(gridLayout, row);
                            fillComponentModelKey(component);
                            ScreenWriteCommandAction.run(project,
                                generateAddComponentsDescription(Collections.singletonList(component)), () -> {
                                    if (placeHolder instanceof XmlTagOwner
                                            && ((XmlTagOwner) placeHolder).getTag() != null) {
                                        XmlTag tag = ((XmlTagOwner) component).getTag();
                                        XmlTag placeHolderTag = Objects.requireNonNull(((XmlTagOwner) placeHolder).getTag());

                                        // The placeholder's tag serves as the context for
                                        // declaring the namespace on the file root.
                                        XmlTag createdXmlTag = createNewTag(((XmlTagOwner) component), tag, placeHolderTag);
                                        XmlTag replacedTag = (XmlTag) placeHolderTag.replace(createdXmlTag);

                                        ((XmlTagOwner) component).setTag(replacedTag);
                                    } else {
                                        addSubTagToRow(columnIndex, row, component);
                                    }
                                });
                        }
                    }
                    return true;
                }
            }
        } catch (Exception e) {
            log.warn("Exception while adding component to grid layout", e);
            return false;
        }
        return false;
    }

    /**
     * The web studio's GridRow is no XmlTagOwner: a row's tag is kept in its user data under the
     * key XmlTagOwner uses, as a smart pointer.
     */
    @Nullable
    private static XmlTag getRowTag(GridRow row) {
        // The pointer is dereferenced inside a read action, which PSI access requires; a pointer
        // whose element is gone yields null.
        Object pointer = FormHelper.getUserData(row, XmlTagOwner.TAG_POINTER_KEY);
        return pointer instanceof SmartPsiElementPointer
                ? ApplicationManager.getApplication().runReadAction((Computable<XmlTag>) ((SmartPsiElementPointer<XmlTag>) pointer)::getElement)
                : null;
    }

    /**
     * Adds the component's tag into the row's bound tag; a row without one gets no tag, with a
     * warning.
     */
    private void addSubTagToRow(int index, GridRow row, Component component) {
        XmlTag rowTag = getRowTag(row);
        if (rowTag == null) {
            log.warn("Receiver component does not contain a tag");
            return;
        }
        addSubTagToReceiver(index, rowTag, component);
    }

    /**
     * Stores a smart pointer rather than the tag itself, so the binding can follow PSI changes.
     */
    private static void setRowTag(GridRow row, XmlTag tag) {
        FormHelper.putUserData(row, XmlTagOwner.TAG_POINTER_KEY, SmartPointerManager.getInstance(tag.getProject()).createSmartPsiElementPointer(tag));
    }

    /**
     * Binds a row that has no tag yet to the row tag at the same position under the grid's rows
     * tag. This happens only when the number of row tags equals the number of GridRows; otherwise
     * the row stays unbound, and addSubTagToRow later only logs a warning for it.
     */
    private void fillDefaultGridRowXmlTag(com.telsaria.studio.ui.sd.layout.gui.impl.GridLayout gridLayout, GridRow row) {
        ApplicationManager.getApplication().runReadAction(() -> {
            if (getRowTag(row) != null) {
                return;
            }
            XmlTag gridLayoutTag = gridLayout.getTag();
            if (gridLayoutTag == null) {
                return;
            }
            XmlTag rowsTag = gridLayoutTag.findFirstSubTag("rows");
            if (rowsTag == null) {
                return;
            }
            XmlTag[] rowTags = rowsTag.findSubTags("row");
            if (rowTags.length != gridLayout.getGridRows().size()) {
                return;
            }

            int i = gridLayout.getGridRows().indexOf(row);
            if (i == -1) {
                return;
            }

            setRowTag(row, rowTags[i]);
        });
    }

    public void addSubTagToReceiver(int index, XmlTag receiverTag, Component component) {
        if (!(component instanceof XmlTagOwner)) {
            log.error("Component '" + ComponentModelMapper.getComponentName(component) + "' is not XmlTagOwner");
            return;
        }

        if (!checkAddTagKey(component)) {
            return;
        }

        XmlTagOwner targetXmlTag = ((XmlTagOwner) component);
        XmlTag toAddTag = targetXmlTag.getTag();
        // A component already bound to the receiver tag is skipped, since it would otherwise be
        // added into itself.
        if (toAddTag == receiverTag) {
            return;
        }

        // The new tag is detached; the one actually in the file is whatever addSubTag or addBefore
        // returns, which is why newTag is bound at the end.
        XmlTag newToAddTag = createNewTag(targetXmlTag, toAddTag, receiverTag);

        XmlTag newTag;
        // Index 0 prepends, an index within the current sub-tags inserts before that sub-tag, and
        // -1 or any index past the end appends. With three sub-tags, index 2 goes before the third
        // and index 3 appends.
        if (index == 0) {
            newTag = receiverTag.addSubTag(newToAddTag, true);
        } else if (index >= 0 && index <= receiverTag.getSubTags().length - 1) {
            newTag = (XmlTag) receiverTag.addBefore(newToAddTag, receiverTag.getSubTags()[index]);
        } else {
            newTag = receiverTag.addSubTag(newToAddTag, false);
        }

        targetXmlTag.setTag(newTag);
    }

    /**
     * Appends to any container; the index variant below inserts and needs an ordered layout when
     * the index is non-negative.
     */
    public void add(Component component, @NotNull ComponentContainer receiver) {
        addAll(Collections.singletonList(component), receiver, -1);
    }

    public void add(Component component, @NotNull ComponentContainer receiver, int index) {
        addAll(Collections.singletonList(component), receiver, index);
    }

    /**
     * UI removal always happens. Tags are deleted only when deleteWithFormColumn is set and the
     * screen does not extend another. A component without a tag is skipped; the tags of the others
     * are still deleted.
     */
    public void remove(List<Component> components, ComponentContainer parent, boolean deleteWithFormColumn) {
        if (components.isEmpty()) {
            return;
        }
        for (Component component : components) {
            if (parent instanceof Form && component instanceof FormColumn) {
                ((Form) parent).removeColumn((FormColumn) component);
            } else {
                parent.removeComponent(component);
            }
        }
        if (deleteWithFormColumn && !screen.isExtends()) {
            // If the first component resolves to no tag, directly or through its parent, no tag is
            // deleted for any component.
            XmlTag receiver = getXmlTag(components.get(0));
            if (receiver == null) {
                return;
            }
            ScreenWriteCommandAction.run(project, generateRemoveComponentDescription(components), () -> {
                for (Component component : components) {
                    if (component instanceof XmlTagOwner) {
                        XmlTag xmlTag = ((XmlTagOwner) component).getTag();
                        if (xmlTag != null) {
                            xmlTag.delete();
                            continue;
                        }
                    }
                    log.warn("Cannot remove tag for component: '" + ComponentModelMapper.getComponentName(component) + "'");
                }
            });
        }
    }

    public void remove(Component component, ComponentContainer parent, boolean deleteWithFormColumn) {
        remove(Collections.singletonList(component), parent, deleteWithFormColumn);
    }
}
