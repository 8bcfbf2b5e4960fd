/*
 * Builds the "Add" menu of a tabular properties editor, with contents chosen by the type of
 * component the editor currently holds. For a studio component, an elements group or a collection,
 * the children come from studio metadata. Accepted element class names are resolved to annotated
 * PSI classes and turned into actions that add elements, groups or collection items, sorted by
 * caption. For any other component a fixed set of ten actions is returned, and each one hides
 * itself in update through isVisible. The generated actions read the editor's component again when
 * performed, then add nodes through the project's designer component processor inside
 * UiWrapper.runComponent.
 */
package com.telsaria.studio.intellij.ui.sd.designer;

import com.telsaria.studio.intellij.ui.sd.designer.meta.StudioComponentSearch;
import com.telsaria.studio.intellij.ui.sd.designer.meta.StudioComponents;
import com.telsaria.studio.intellij.ui.sd.designer.meta.StudioComponentsHelper;
import com.telsaria.studio.ui.sd.layout.gui.impl.Column;
import com.telsaria.studio.ui.sd.layout.gui.impl.ColumnGroup;
import com.telsaria.studio.ui.sd.layout.gui.impl.ColumnGroupRow;
import com.telsaria.studio.ui.sd.layout.gui.impl.Form;
import com.telsaria.studio.ui.sd.layout.gui.impl.Fragment;
import com.telsaria.studio.ui.sd.layout.gui.impl.FragmentProperties;
import com.telsaria.studio.ui.sd.layout.gui.impl.RowsCount;
import com.telsaria.studio.ui.sd.layout.gui.impl.Table;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.HasStudioElements;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioCollection;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioCollectionItem;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioComponentInfo;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioElement;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioElementsGroup;
import com.telsaria.studio.ui.util.UiWrapper;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiClass;
import com.vaadin.ui.Component;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AddComponentActionGroup extends ActionGroup {
    /**
     * Source of the component every action works on; getComponent asks it each time, so actions
     * follow the editor's current component rather than the one present when the menu was built.
     */
    TabularPropertiesEditor propertiesEditor;
    /**
     * Read once from the editor at construction and shared by all nested actions to create dialogs
     * and look up project services.
     */
    Project project;

    public AddComponentActionGroup(TabularPropertiesEditor propertiesEditor) {
        this.propertiesEditor = propertiesEditor;
        project = propertiesEditor.getProject();

        // Only the group's own template presentation is set here: a menu entry captioned "Add"
        // with the plus icon.
        getTemplatePresentation().setText("Add");
        getTemplatePresentation().setIcon(AllIcons.General.Add);
    }

    /**
     * Children are rebuilt on each call, so the metadata-driven actions reflect the component
     * present at that moment. The instanceof checks run in order, so a component that is both a
     * StudioComponent and a group or collection gets only the StudioComponent actions.
     */
    @Override
    public AnAction @NotNull [] getChildren(@Nullable AnActionEvent anActionEvent) {
        com.vaadin.ui.Component component = getComponent();
        if (component instanceof StudioComponent) {
            return StreamEx.of(getStudioComponentActions()).toArray(AnAction.class);
        } else if (component instanceof StudioElementsGroup) {
            return StreamEx.of(getStudioElementsGroupActions()).toArray(AnAction.class);
        } else if (component instanceof StudioCollection) {
            return StreamEx.of(getStudioCollectionActions()).toArray(AnAction.class);
        }

        // Fallback for components without studio metadata. All ten actions are returned every
        // time, and visibility is settled per action in AddComponentAction.update through each
        // isVisible rule.
        return new AnAction[]{
                new AddFormFieldAction(),
                new AddFormColumnAction(),

                new AddTableColumnAction(),

                new AddTableGroupAction(),

                new AddActionAction(),
                new AddScreenEventTriggerAction(),
                new AddFragmentEventTriggerAction(),
                new AddComponentValueChangedTriggerAction(),
                new AddContainerItemChangedTriggerAction(),

                new AddFragmentPropertyAction(this)
        };
    }

    /**
     * Gathers three kinds of actions for a StudioComponent: adding an element into each elements
     * group the component supports, adding an element directly into the component, and adding an
     * item to each of its collections. They are merged into one list sorted by caption.
     */
    private Collection<AddComponentAction> getStudioComponentActions() {
        StudioComponentSearch studioComponentSearch = StudioComponentSearch.getInstance(project);
        StudioComponents studioComponents = StudioComponents.getInstance(project);

        List<AddComponentAction> actions = new ArrayList<>();

        // The cast is safe only because getChildren reaches this method after its StudioComponent
        // check; the captured value is used to list groups, collections and accepted classes now.
        StudioComponent parentStudioComponent = (StudioComponent) getComponent();
        // Group and collection actions resolve the parent again when performed, taking the
        // editor's component at that time and giving null if it is no longer a StudioComponent;
        // those actions then do nothing.
        Supplier<StudioComponent> parentStudioComponentSupplier = () -> {
            Component component = getComponent();
            return component instanceof StudioComponent ? (StudioComponent) component : null;
        };
        for (StudioElementsGroup elementsGroup : studioComponents.getStudioElementsGroups(parentStudioComponent)) {
            processStudioElements(elementsGroup, studioComponentSearch, it -> {
                // A fresh StudioElement is built for each accepted class from the annotation
                // metadata, so every action owns its own element instance to initialise and add.
                StudioElement studioElement = new StudioElement(it.xmlName, it.xmlns, it.xmlnsPrefix, it.documentationURL, it.defaultProperty, it.classQualifiedName);
                actions.add(new AddStudioElementsGroupAction(this, studioElement, elementsGroup, it.caption, it.description, parentStudioComponentSupplier));
            });
        }
        // Direct children use AddStudioElementAction, which checks the editor's component itself
        // when performed and needs no supplier.
        processStudioElements(parentStudioComponent, studioComponentSearch, it -> {
            StudioElement studioElement = new StudioElement(it.xmlName, it.xmlns, it.xmlnsPrefix, it.documentationURL, it.defaultProperty, it.classQualifiedName);
            actions.add(new AddStudioElementAction(this, studioElement, it.caption, it.description));
        });

        for (StudioCollection studioCollection : studioComponents.getStudioCollections(parentStudioComponent)) {
            addStudioCollectionAction(studioCollection, actions, parentStudioComponentSupplier);
        }

        // Sorting by template text orders the menu alphabetically by caption, mixing group, direct
        // and collection entries; for example "Column" sorts before "Label" whatever list it came
        // from.
        actions.sort(Comparator.comparing(AnAction::getTemplateText));

        return actions;
    }

    /**
     * Used when the editor holds an elements group: each accepted element class of that group
     * becomes an action that adds the element into the group.
     */
    private Collection<AddComponentAction> getStudioElementsGroupActions() {
        StudioComponentSearch studioComponentSearch = StudioComponentSearch.getInstance(project);

        List<AddComponentAction> actions = new ArrayList<>();

        StudioElementsGroup componentsGroup = (StudioElementsGroup) getComponent();
        // Here the owning StudioComponent is the parent of the editor's component, looked up when
        // the action runs; a missing component or a parent of another type yields null.
        Supplier<StudioComponent> parentStudioComponentSupplier = () -> {
            Component currentComponent = getComponent();
            if (currentComponent == null) return null;
            Component component = currentComponent.getParent();
            return component instanceof StudioComponent ? (StudioComponent) component : null;
        };
        processStudioElements(componentsGroup, studioComponentSearch, it -> {
            StudioElement studioElement = new StudioElement(it.xmlName, it.xmlns, it.xmlnsPrefix, it.documentationURL, it.defaultProperty, it.classQualifiedName);
            actions.add(new AddStudioElementsGroupAction(this, studioElement, componentsGroup, it.caption, it.description, parentStudioComponentSupplier));
        });

        actions.sort(Comparator.comparing(AnAction::getTemplateText));

        return actions;
    }

    /**
     * Used when the editor holds a collection: exactly one action is produced, adding a new item
     * to that collection, with the owning StudioComponent taken as the component's parent at run
     * time.
     */
    private Collection<AddComponentAction> getStudioCollectionActions() {
        List<AddComponentAction> actions = new ArrayList<>();

        StudioCollection studioCollection = (StudioCollection) getComponent();
        Supplier<StudioComponent> parentStudioComponentSupplier = () -> {
            Component currentComponent = getComponent();
            if (currentComponent == null) return null;
            Component component = currentComponent.getParent();
            return component instanceof StudioComponent ? (StudioComponent) component : null;
        };
        addStudioCollectionAction(studioCollection, actions, parentStudioComponentSupplier);

        actions.sort(Comparator.comparing(AnAction::getTemplateText));

        return actions;
    }

    /**
     * Builds the item template from the collection itself: the item gets the collection's item
     * name as its XML name and copies the namespace, prefix, documentation link and class name.
     * The collection's own XML name is passed last.
     */
    private void addStudioCollectionAction(StudioCollection studioCollection, List<AddComponentAction> actions, Supplier<StudioComponent> parentStudioComponentSupplier) {
        String collectionItemName = studioCollection.getCollectionItemName();
        StudioCollectionItem studioCollectionItem = new StudioCollectionItem(
                collectionItemName, studioCollection.getXmlns(), studioCollection.getXmlnsPrefix(),
                studioCollection.getDocumentationURL(), studioCollection.getClassQualifiedName(),
                studioCollection.getXmlName()
        );
        // Caption is the item name with its first letter upper-cased, for example "column" becomes
        // "Column". The description is null, so the menu shows no description for this entry.
        String caption = StringUtil.capitalize(collectionItemName);
        actions.add(new AddStudioCollectionAction(this, studioCollectionItem, studioCollection, caption, null, parentStudioComponentSupplier));
    }

    /**
     * Looks up, for each accepted class name, the class annotated with
     * com.telsaria.cuba.gui.meta.StudioElement whose qualified name matches exactly. Its metadata
     * is passed to consumer. Names without such a class are skipped, and the order follows the
     * set's iteration.
     */
    private void processStudioElements(HasStudioElements hasStudioElements, StudioComponentSearch studioComponentSearch, Consumer<StudioComponentInfo> consumer) {
        Set<String> acceptedElementClasses = hasStudioElements.getAcceptedElementClasses();
        for (String acceptedElementClass : acceptedElementClasses) {
            // The annotated-class search is repeated for every accepted name, each time filtered
            // to an exact qualified-name match, and only the first hit is used.
            PsiClass psiClass = StreamEx.of(studioComponentSearch.getStudioAnnotatedClasses("com.telsaria.cuba.gui.meta.StudioElement", it -> Objects.equals(it.getQualifiedName(), acceptedElementClass))).findFirst().orElse(null);
            if (psiClass == null) continue;

            // Caption, description, XML naming and default property all come from the same
            // annotation that the search filtered on.
            StudioComponentInfo info = StudioComponentsHelper.getStudioComponentInfo(psiClass, "com.telsaria.cuba.gui.meta.StudioElement");
            consumer.accept(info);
        }
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        super.update(e);
    }

    /**
     * Asks the platform to run update on the event dispatch thread; the child actions request the
     * same, so their visibility checks read the editor's component there.
     */
    @Override
    public @NotNull ActionUpdateThread getActionUpdateThread() {
        return ActionUpdateThread.EDT;
    }

    /**
     * Shared by the nested actions and by the run-time suppliers; it can return null, which the
     * suppliers check for explicitly.
     */
    public Component getComponent() {
        return propertiesEditor.getComponent();
    }

    /**
     * Visible only when the editor's component is a Form; opens a dialog built for that component.
     */
    class AddFormFieldAction extends AddComponentAction {
        public AddFormFieldAction() {
            super(AddComponentActionGroup.this, "Form Field");
        }

        @Override
        public boolean isVisible(Component selectedComponent) {
            return selectedComponent instanceof Form;
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
            Component currentComponent = getComponent();
            new AddFormFieldDialog(project, currentComponent).show();
        }
    }

    /**
     * Offered when the editor's component is a table, a column or a rows-count node, so the dialog
     * can be reached from inside a table.
     */
    class AddTableColumnAction extends AddComponentAction {
        public AddTableColumnAction() {
            super(AddComponentActionGroup.this, "Table Column");
        }

        @Override
        public boolean isVisible(Component selectedComponent) {
            return selectedComponent instanceof RowsCount
                    || selectedComponent instanceof Column
                    || selectedComponent instanceof Table;
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
            Component currentComponent = getComponent();

            // Climbs from the current component through getParent until a Table is reached, so the
            // dialog always receives the table itself. The loop depends on the component being a
            // Table or having one among its ancestors, which the visibility rule is meant to
            // guarantee.
            while (!(currentComponent instanceof Table)) {
                currentComponent = currentComponent.getParent();
            }

            new AddTableColumnDialog(project, currentComponent).show();
        }
    }

    /**
     * Same table lookup as the column action, but also offered on column groups and their rows.
     */
    class AddTableGroupAction extends AddComponentAction {
        public AddTableGroupAction() {
            super(AddComponentActionGroup.this, "Group");
        }

        @Override
        public boolean isVisible(Component selectedComponent) {
            return selectedComponent instanceof Table
                    || selectedComponent instanceof Column
                    || selectedComponent instanceof ColumnGroup
                    || selectedComponent instanceof ColumnGroupRow;
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
            Component currentComponent = getComponent();

            // Walks up to the owning Table, so the group dialog works on the table no matter which
            // table child was current.
            while (!(currentComponent instanceof Table)) {
                currentComponent = currentComponent.getParent();
            }

            new AddTableGroupDialog(project, currentComponent).show();
        }
    }

    /**
     * Visible only when the editor's component is a Form, like the form field action, but opens
     * the column dialog.
     */
    class AddFormColumnAction extends AddComponentAction {
        public AddFormColumnAction() {
            super(AddComponentActionGroup.this, "Form Column");
        }

        @Override
        public boolean isVisible(Component selectedComponent) {
            return selectedComponent instanceof Form;
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
            Component currentComponent = getComponent();
            new AddFormColumnDialog(project, currentComponent).show();
        }
    }

    /**
     * Hidden on fragments and fragment properties; any other component, including null since
     * instanceof is false for null, leaves it visible.
     */
    class AddActionAction extends AddComponentAction {
        public AddActionAction() {
            super(AddComponentActionGroup.this, "Action");
        }

        @Override
        public boolean isVisible(Component selectedComponent) {
            return !(selectedComponent instanceof Fragment || selectedComponent instanceof FragmentProperties);
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
            Component currentComponent = getComponent();
            new AddActionDialog(project, currentComponent).show();
        }
    }

    /**
     * Uses the same rule as the action entry: hidden only for Fragment and FragmentProperties.
     */
    class AddScreenEventTriggerAction extends AddComponentAction {
        public AddScreenEventTriggerAction() {
            super(AddComponentActionGroup.this, "Screen Event Trigger");
        }

        @Override
        public boolean isVisible(Component selectedComponent) {
            return !(selectedComponent instanceof Fragment || selectedComponent instanceof FragmentProperties);
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
            Component currentComponent = getComponent();
            new AddScreenEventTriggerDialog(project, currentComponent).show();
        }
    }

    /**
     * The counterpart of the screen trigger: shown only when the component is a Fragment.
     */
    class AddFragmentEventTriggerAction extends AddComponentAction {
        public AddFragmentEventTriggerAction() {
            super(AddComponentActionGroup.this, "Fragment Event Trigger");
        }

        @Override
        public boolean isVisible(Component selectedComponent) {
            return selectedComponent instanceof Fragment;
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
            Component currentComponent = getComponent();
            new AddFragmentEventTriggerDialog(project, currentComponent).show();
        }
    }

    /**
     * Visible under the same rule as the other screen-level entries, anything except a fragment or
     * its properties.
     */
    class AddComponentValueChangedTriggerAction extends AddComponentAction {
        public AddComponentValueChangedTriggerAction() {
            super(AddComponentActionGroup.this, "Value Changed Trigger");
        }

        @Override
        public boolean isVisible(Component selectedComponent) {
            return !(selectedComponent instanceof Fragment || selectedComponent instanceof FragmentProperties);
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
            Component currentComponent = getComponent();
            new AddComponentValueChangedTriggerDialog(project, currentComponent).show();
        }
    }

    /**
     * Follows the same visibility rule and opens the dialog for the current component.
     */
    class AddContainerItemChangedTriggerAction extends AddComponentAction {
        public AddContainerItemChangedTriggerAction() {
            super(AddComponentActionGroup.this, "Container Item Changed Trigger");
        }

        @Override
        public boolean isVisible(Component selectedComponent) {
            return !(selectedComponent instanceof Fragment || selectedComponent instanceof FragmentProperties);
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
            Component currentComponent = getComponent();
            new AddContainerItemChangedTriggerDialog(project, currentComponent).show();
        }
    }

    /**
     * Base for every entry in this menu. It carries the owning group so static subclasses can
     * reach the editor's component and project, and it turns isVisible into presentation
     * visibility.
     */
    public abstract static class AddComponentAction extends AnAction {
        final AddComponentActionGroup actionGroup;

        public AddComponentAction(AddComponentActionGroup actionGroup, String text) {
            this.actionGroup = actionGroup;
            getTemplatePresentation().setText(text);
        }

        /**
         * Variant used by metadata-driven actions to also show the annotation's description; a
         * null description is passed through to the presentation unchanged.
         */
        public AddComponentAction(AddComponentActionGroup actionGroup, String text, String description) {
            this.actionGroup = actionGroup;
            getTemplatePresentation().setText(text);
            getTemplatePresentation().setDescription(description);
        }

        /**
         * Decides visibility from the group's current component, not from the event's data
         * context.
         */
        public abstract boolean isVisible(Component selectedComponent);

        @Override
        public void update(@NotNull AnActionEvent e) {
            super.update(e);

            // Asks the group rather than the event, so visibility matches the component the
            // properties editor holds at each update.
            Component currentComponent = this.actionGroup.getComponent();
            e.getPresentation().setVisible(isVisible(currentComponent));
        }

        @NotNull
        @Override
        public ActionUpdateThread getActionUpdateThread() {
            return ActionUpdateThread.EDT;
        }
    }

    /**
     * Static, so it receives the group explicitly. It is shown only for Fragment and
     * FragmentProperties, the complement of the action and trigger entries.
     */
    static class AddFragmentPropertyAction extends AddComponentAction {
        public AddFragmentPropertyAction(AddComponentActionGroup actionGroup) {
            super(actionGroup, "Property");
        }

        @Override
        public boolean isVisible(Component selectedComponent) {
            return selectedComponent instanceof Fragment || selectedComponent instanceof FragmentProperties;
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
            Component currentComponent = this.actionGroup.getComponent();
            new AddFragmentPropertyDialog(this.actionGroup.project, currentComponent).show();
        }
    }

    /**
     * Adds one item to a collection of the owning StudioComponent. If the parent has no collection
     * with that XML name yet, the template collection is added to it first.
     */
    static class AddStudioCollectionAction extends AddComponentAction {
        private StudioCollectionItem studioCollectionItem;
        private StudioCollection studioCollection;
        private Supplier<StudioComponent> componentSupplier;

        public AddStudioCollectionAction(AddComponentActionGroup actionGroup, StudioCollectionItem studioCollectionItem, StudioCollection studioCollection, String text, String description, Supplier componentSupplier) {
            super(actionGroup, text, description);
            this.studioCollectionItem = studioCollectionItem;
            this.studioCollection = studioCollection;
            this.componentSupplier = componentSupplier;
        }

        @Override
        public boolean isVisible(Component selectedComponent) {
            // Always visible; getChildren creates these actions only for components where they
            // apply.
            return true;
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
            DesignerComponentProcessor componentProcessor = ComponentHierarchy.getInstance(this.actionGroup.project).getComponentProcessor();
            StudioComponents studioComponents = StudioComponents.getInstance(this.actionGroup.project);
            // The parent is resolved now through the supplier; without a component processor or a
            // StudioComponent parent, nothing is added.
            StudioComponent parentStudioComponent = componentSupplier.get();
            if (componentProcessor == null
                    || parentStudioComponent == null) return;

            // Prefers the collection already attached to the parent under the same XML name, so
            // repeated use adds items to one collection instead of attaching new ones.
            StudioCollection resultStudioCollection = parentStudioComponent.getStudioCollection(studioCollection.getXmlName());
            if (resultStudioCollection == null) {
                resultStudioCollection = studioCollection;

                StudioCollection finalStudioCollection = resultStudioCollection;
                // The new collection is attached before the item is initialised and added to it,
                // so the item always lands in a collection the parent already holds.
                UiWrapper.runComponent(parentStudioComponent, () -> {
                    componentProcessor.add(finalStudioCollection, parentStudioComponent);
                });
            }

            // The item is initialised against the collection it will join, whether that collection
            // already existed or was just attached.
            studioComponents.initCollectionItem(studioCollectionItem, resultStudioCollection);

            StudioCollection finalStudioCollection1 = resultStudioCollection;
            UiWrapper.runComponent(parentStudioComponent, () -> {
                componentProcessor.add(studioCollectionItem, finalStudioCollection1);
            });
        }
    }

    /**
     * Adds the element directly under the editor's component. When performed, that component must
     * still be a StudioComponent, or nothing happens.
     */
    static class AddStudioElementAction extends AddComponentAction {
        private StudioElement studioElement;

        public AddStudioElementAction(AddComponentActionGroup actionGroup, StudioElement studioElement, String text, String description) {
            super(actionGroup, text, description);
            this.studioElement = studioElement;
        }

        @Override
        public boolean isVisible(Component selectedComponent) {
            return true;
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
            DesignerComponentProcessor componentProcessor = ComponentHierarchy.getInstance(this.actionGroup.project).getComponentProcessor();
            StudioComponents studioComponents = StudioComponents.getInstance(this.actionGroup.project);
            Component currentComponent = this.actionGroup.getComponent();
            if (componentProcessor == null
                    || !(currentComponent instanceof StudioComponent)) return;

            StudioComponent parentStudioComponent = (StudioComponent) currentComponent;
            // Initialisation happens against the parent before the element is handed to the
            // processor, with the flag set to true for every direct addition here.
            studioComponents.initComponent(studioElement, true, parentStudioComponent);

            // Insertion goes through UiWrapper.runComponent on the parent, as in the other
            // metadata-driven actions.
            UiWrapper.runComponent(parentStudioComponent, () -> {
                componentProcessor.add(studioElement, parentStudioComponent);
            });
        }
    }

    /**
     * Adds an element into a named elements group of the owning StudioComponent, creating and
     * attaching the group first when the parent lacks one with that XML name.
     */
    static class AddStudioElementsGroupAction extends AddComponentAction {
        private StudioElement studioElement;
        private StudioElementsGroup elementsGroup;
        private Supplier<StudioComponent> componentSupplier;

        public AddStudioElementsGroupAction(AddComponentActionGroup actionGroup, StudioElement studioElement, StudioElementsGroup elementsGroup, String text, String description, Supplier componentSupplier) {
            super(actionGroup, text, description);
            this.studioElement = studioElement;
            this.elementsGroup = elementsGroup;
            this.componentSupplier = componentSupplier;
        }

        @Override
        public boolean isVisible(Component selectedComponent) {
            return true;
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
            DesignerComponentProcessor componentProcessor = ComponentHierarchy.getInstance(this.actionGroup.project).getComponentProcessor();
            StudioComponents studioComponents = StudioComponents.getInstance(this.actionGroup.project);
            // Resolved at run time; a null parent or missing component processor ends the action
            // with no change.
            StudioComponent parentStudioComponent = componentSupplier.get();
            if (componentProcessor == null
                    || parentStudioComponent == null) return;

            // Looks up an existing group by XML name, so a second element joins the group that is
            // already there rather than a duplicate one.
            StudioElementsGroup studioElementsGroup = parentStudioComponent.getStudioElementsGroup(elementsGroup.getXmlName());
            if (studioElementsGroup == null) {
                studioElementsGroup = elementsGroup;
                // Only a newly used template group is initialised and attached; an existing group
                // is reused as found.
                studioComponents.initElementsGroup(studioElementsGroup);

                StudioElementsGroup finalElementsGroup = studioElementsGroup;
                UiWrapper.runComponent(parentStudioComponent, () -> {
                    componentProcessor.add(finalElementsGroup, parentStudioComponent);
                });
            }

            // The element is initialised against the group, not the parent component, and then
            // added into that same group.
            studioComponents.initComponent(studioElement, true, studioElementsGroup);

            StudioElementsGroup finalElementsGroup1 = studioElementsGroup;
            // Runs after any group attachment, so the target group is always part of the parent
            // when the element is inserted.
            UiWrapper.runComponent(parentStudioComponent, () -> {
                componentProcessor.add(studioElement, finalElementsGroup1);
            });
        }
    }
}
