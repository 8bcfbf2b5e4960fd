/*
 * Runs the middleware navigator tree of services, entity listeners and transaction listeners. It
 * builds the tree from a MiddlewareNavigatorContainer and turns tree actions and the "new" popup
 * into create, edit, copy and remove flows. Those flows open a ServiceDesignPage,
 * ListenerDesignPage or TransactionListenerDesignPage for the chosen object. The inherited
 * selector field holds the page last reported by onPageChanged, and it decides which items are
 * selectable and which double-clicks go to the IDE instead. Removals change the model's lists and
 * post events on backend, and the @Subscribe handlers answer those and other project events by
 * restoring the expanded tree state or reselecting an item.
 */
package com.telsaria.studio.ui.service;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.service.CodeGenerator;
import com.telsaria.studio.backend.service.ServiceFactory;
import com.telsaria.studio.backend.listener.EntityListenerClass;
import com.telsaria.studio.backend.listener.ListenerUsage;
import com.telsaria.studio.backend.transaction.TransactionListenerFactory;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.IdeIntegration;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.ListenerAddedEvent;
import com.telsaria.studio.common.events.NewCommitEvent;
import com.telsaria.studio.common.events.ModelSelectedEvent;
import com.telsaria.studio.common.events.NameChangedEvent;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.events.ReloadEvent;
import com.telsaria.studio.common.events.ServiceRemovedEvent;
import com.telsaria.studio.common.events.BeanChangedEvent;
import com.telsaria.studio.common.events.TransactionListenerRemovedEvent;
import com.telsaria.studio.common.events.ChangeSet;
import com.telsaria.studio.common.events.EntityChangeEvent2;
import com.telsaria.studio.common.events.EntityListenerChangedEvent;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityListener;
import com.telsaria.studio.common.model.ServiceInfo;
import com.telsaria.studio.common.model.Service;
import com.telsaria.studio.common.model.SourceFile;
import com.telsaria.studio.common.model.TransactionListener;
import com.telsaria.studio.common.model.ModelObject;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.BeanAnnotation;
import com.telsaria.studio.common.model.CommonDependencyGroup;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.AbstractNavigatorContent;
import com.telsaria.studio.ui.NavigatorItem;
import com.telsaria.studio.ui.PageView;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.app.ProjectStateHandler;
import com.telsaria.studio.ui.common.CloseCallback;
import com.telsaria.studio.ui.common.StudioIcon;
import com.telsaria.studio.ui.common.TestIds;
import com.telsaria.studio.ui.common.holder.ComponentHolder;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.container2.CategoryNode;
import com.telsaria.studio.ui.container2.TreeExpander;
import com.telsaria.studio.ui.listener.ListenerDesignPage;
import com.telsaria.studio.ui.transactionlistener.TransactionListenerDesignPage;
import com.vaadin.event.Action;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.VerticalLayout;

import java.nio.file.Path;
import java.util.LinkedHashSet;

import javax.annotation.Nullable;
import javax.annotation.PreDestroy;

import org.vaadin.hene.popupbutton.PopupButton;

public class MiddlewareNavigatorContent extends AbstractNavigatorContent {

    /**
     * Module found with project.findBean(BeanAnnotation.class). onDoubleClick checks it for null
     * before use, and onChangeSet looks it up again whenever a change set contains "core".
     */
    private Module coreBeanLocator;
    /**
     * Module found once with project.getBean(CommonDependencyGroup.class). openServiceEditor uses
     * it to find the interface source when a service has no bean class name.
     */
    private Module interfaceBeanLocator;
    private ServiceFactory serviceFactory;
    private EntityListenerClass entityListenerFactory;
    private TransactionListenerFactory transactionListenerFactory;
    /**
     * Gate checked by editService before a service is created or edited; a false result from
     * checkBaseSources(true) ends the flow.
     */
    private ProjectStateHandler editGuard;
    /**
     * Generates source for a copied service from the original interface class name, in copyItem
     * before the copy's design page opens.
     */
    private CodeGenerator serviceCopier;

    public MiddlewareNavigatorContent(
            Project project, App app, PageNavigator pageNavigator, Messages messages, IdeIntegration fileOpener, EventEngine backend,
            ServiceFactory serviceFactory, EntityListenerClass entityListenerFactory,
            TransactionListenerFactory transactionListenerFactory, ProjectStateHandler editGuard, CodeGenerator serviceCopier
    ) {
        // The superclass gets the shared collaborators first, so the inherited tree, model and
        // backend fields exist before the lines below use them.
        super(project, app, pageNavigator, backend, messages, fileOpener);

        this.serviceFactory = serviceFactory;
        this.entityListenerFactory = entityListenerFactory;
        this.transactionListenerFactory = transactionListenerFactory;
        this.editGuard = editGuard;
        this.serviceCopier = serviceCopier;

        // Both modules are resolved before the tree is restored, because the double-click and
        // editor paths read them later.
        interfaceBeanLocator = project.getBean(CommonDependencyGroup.class);
        coreBeanLocator = project.findBean(BeanAnnotation.class);

        tree.setItemStyleGenerator(new NavigatorHelper(this));

        // Runs after the style generator is installed, so restoring the expanded state works on a
        // tree that already has its item styling in place.
        restoreExpandedState();
    }

    @PreDestroy
    public void createPanel() {
        // Runs at bean destruction and unregisters this object from backend, so the @Subscribe
        // handlers below stop receiving posted events.
        backend.unregister(this);
    }

    @Override
    protected HorizontalLayout createButtonsLayout() {

        HorizontalLayout layout = super.createButtonsLayout();

        PopupButton addButton = new PopupButton(messages.get(Messages.Common.NEW));
        addButton.addStyleName("borderless");
        addButton.addStyleName("popup-indicator-less");
        addButton.setIcon(StudioIcon.ADD);

        // Index 0 puts the "new" popup before every button the superclass already added.
        layout.addComponent(addButton, 0);

        VerticalLayout popupContent = new VerticalLayout();
        popupContent.setWidth("100%");
        addButton.setContent(popupContent);

        StudioButton newServiceButton = new StudioButton(messages.getMessage("MiddlewareNavigatorContent.newService"));
        TestIds.setComponentId(newServiceButton, "ENTITY_NAVIGATOR_NEW_ENTITY_BTN");
        newServiceButton.setWidth(100, Sizeable.Unit.PERCENTAGE);
        newServiceButton.addStyleName("borderless");
        newServiceButton.setIcon(StudioIcon.SERVICE);
        newServiceButton.addClickListener(event -> {
            // create is true and the argument is the current tree selection, so a selected
            // category or item supplies the package path or caption for the new service.
            editService(true, tree.getValue());
            // The popup is closed after each entry runs, so one click on an entry does one action
            // and dismisses the menu.
            addButton.setPopupVisible(false);
        });
        popupContent.addComponent(newServiceButton);

        StudioButton entityListenerButton = new StudioButton(messages.getMessage("MiddlewareNavigatorContent.newEntityListener"));
        entityListenerButton.setWidth(100, Sizeable.Unit.PERCENTAGE);
        entityListenerButton.addStyleName("borderless");
        entityListenerButton.setIcon(StudioIcon.LISTENER);
        entityListenerButton.addClickListener(event -> {
            editEntityListener(true, tree.getValue());
            addButton.setPopupVisible(false);
        });
        popupContent.addComponent(entityListenerButton);

        // The transaction listener entry is offered only when the model's base project group
        // passes BaseProjectVersions.isBaseGroup.
        if (BaseProjectVersions.isBaseGroup(model.getBaseProjectsGroup())) {
            StudioButton listenerButton = new StudioButton(messages.getMessage("MiddlewareNavigatorContent.newTransactionListener"));
            listenerButton.setWidth(100, Sizeable.Unit.PERCENTAGE);
            listenerButton.addStyleName("borderless");
            listenerButton.setIcon(StudioIcon.LISTENER);
            listenerButton.addClickListener(event -> {
                editTransactionListener(true, tree.getValue());
                addButton.setPopupVisible(false);
            });
            popupContent.addComponent(listenerButton);
        }

        return layout;
    }

    @Subscribe
    public void onReload(ReloadEvent event) {
        // A reload only restores the expanded state, routed through app.accessSynchronously rather
        // than called directly.
        app.accessSynchronously(this::restoreExpandedState);
    }

    @Override
    protected void performAction(Action action, Object target) {
        // Edit and copy act only on selectable targets, meaning items that are not the object
        // already open in their design page. Remove warns about closing the designer instead, and
        // the IDE action reuses the double-click path.
        if (action.equals(editAction)) {
            if (isSelectable(target)) {
                openItem(false, target);
            }
        } else if (action.equals(copyAction)) {
            if (isSelectable(target)) {
                copyItem(target);
            }
        } else if (action.equals(removeAction)) {
            if (isSelectable(target)) {
                remove(target);
            } else {
                app.showWarning(messages.getMessage("MiddlewareNavigatorContent.closeDesigner"));
            }
        } else if (action.equals(ideAction)) {
            onDoubleClick(target);
        }
    }

    public void showService(Service service) {
        // findItemByKey maps the model object to its tree item, and expandPath opens every
        // ancestor node so the selection set next is visible.
        Object item = findItemByKey(service);
        TreeExpander.expandPath(tree, item);
        tree.setValue(item);
    }

    public void showEntityListener(EntityListener entityListener) {
        Object item = findItemByKey(entityListener);
        TreeExpander.expandPath(tree, item);
        tree.setValue(item);
    }

    public void showTransactionListener(TransactionListener transactionListener) {
        Object item = findItemByKey(transactionListener);
        TreeExpander.expandPath(tree, item);
        tree.setValue(item);
    }

    @Override
    protected void clearTreeState() {
        // Each time the tree state is cleared, a new container is built from this navigator and
        // the current model, replacing the old data source wholesale.
        MiddlewareNavigatorContainer dataSource = new MiddlewareNavigatorContainer(this, model);
        tree.setContainerDataSource(dataSource);
    }

    @Override
    protected void onDoubleClick(Object selected) {
        // Without a core module, none of the source files below can be located, so a double-click
        // does nothing.
        if (coreBeanLocator == null) {
            return;
        }
        // With checkSaved set to true, this is the object of the active design page only when that
        // page has no unsaved changes. It is used as the fallback when nothing is selected, so a
        // null selection over a dirty page opens nothing.
        SourceFile value = findDefaultKey(true);
        if (selected instanceof ServiceItem || selected == null && value instanceof Service) {
            Service service = selected != null ? ((ServiceItem) selected).getService() : (Service) value;
            openServiceEditor(service);
        } else if (selected instanceof EntityListenerItem || selected == null && value instanceof EntityListener) {
            EntityListener entity = selected != null ? ((EntityListenerItem) selected).getEntityListener() : (EntityListener) value;
            if (!openEntityListenerEditor(entity)) {
                // The listener is not the one shown in its design page, so its reference is
                // resolved in the core module and opened at position 0.
                preferences.openAt(coreBeanLocator.locate(entity.getReference()), 0);
            }
        } else if (selected instanceof TransactionListenerItem || (selected == null && value instanceof TransactionListener)) {
            TransactionListener entity = selected != null ? ((TransactionListenerItem) selected).getTransactionListener() : (TransactionListener) value;
            if (!openTransactionListenerEditor(entity)) {
                preferences.openAt(coreBeanLocator.locate(entity.getReference()), 0);
            }
        }
    }

    private void openServiceEditor(Service service) {
        // Identity comparison: only when the exact same Service instance is open in the active
        // design page does the page open itself in the IDE.
        if (selector instanceof ServiceDesignPage && ((ServiceDesignPage) selector).getOriginal() == service) {
            ((ServiceDesignPage) selector).openInIde();
        } else {
            ClassName beanClassName = service.getBeanClassName();
            if (beanClassName != null) {
                // The bean source wins when a bean class exists. For a bean class of
                // OrderServiceBean and a language extension "java", the core module is asked for
                // OrderServiceBean with that extension. Otherwise the interface class is looked up
                // in the interface module.
                preferences.openAt(coreBeanLocator.locate(beanClassName.withExtension(service.getLanguage().getExt())), 0);
            } else {
                preferences.openAt(interfaceBeanLocator.locate(service.getInterfaceClassName().withExtension(service.getLanguage().getExt())), 0);
            }
        }
    }

    private boolean openEntityListenerEditor(EntityListener entity) {
        // Returns false when the active page is not a ListenerDesignPage showing this very
        // listener, and the caller then opens the source file itself.
        if (selector instanceof ListenerDesignPage && ((ListenerDesignPage) selector).getOriginalListener() == entity) {
            ((ListenerDesignPage) selector).openInIde();
        } else {
            return false;
        }
        return true;
    }

    private boolean openTransactionListenerEditor(TransactionListener entity) {
        if (selector instanceof TransactionListenerDesignPage && ((TransactionListenerDesignPage) selector).getOriginal() == entity) {
            ((TransactionListenerDesignPage) selector).openInIde();
        } else {
            return false;
        }
        return true;
    }

    public static int countServiceReferences(ServiceInfo extendedService, Path beansFile) {
        // A null service or path gives 0 instead of a lookup, and any exception thrown while
        // searching also gives 0.
        if (extendedService == null || beansFile == null)
            return 0;

        try {
            // The service name is put into the pattern as it stands. For the name
            // demo_OrderService the pattern is (<service[^>]+name="demo_OrderService"), and the
            // method returns whatever findMatchingLine reports for it.
            return findMatchingLine(beansFile, String.format("(<service[^>]+name=\"%s\")", extendedService.getName()));
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    protected void openItem(boolean create, Object item) {
        // Dispatch is by item type. Category nodes and other items match no branch, so opening
        // them does nothing here.
        if (item instanceof ServiceItem) {
            editService(create, item);
        } else if (item instanceof EntityListenerItem) {
            editEntityListener(create, item);
        } else if (item instanceof TransactionListenerItem) {
            editTransactionListener(create, item);
        }
    }

    public void editService(boolean create, Object selectedItem) {

        // Checked before anything is created, so a refused check leaves the model and the open
        // pages unchanged.
        if (!editGuard.checkBaseSources(true)) {
            return;
        }

        Service service = null;
        if (create) {
            // For a new service, the location comes from the selection: a category node gives its
            // path and any other navigator item gives its caption. With no selection, for example
            // a null tree value, the empty string is used.
            if (selectedItem instanceof CategoryNode) {
                CategoryNode categoryNode = (CategoryNode) selectedItem;
                service = serviceFactory.create(categoryNode.getPath(), model.getDefaultSourceType());
            } else if (selectedItem instanceof NavigatorItem) {
                service = serviceFactory.create(((NavigatorItem) selectedItem).getCaption(), model.getDefaultSourceType());
            } else {
                service = serviceFactory.create("", model.getDefaultSourceType());
            }
        } else {
            // When editing, only a ServiceItem yields a service. Any other selection leaves it
            // null, and openService then ignores the call.
            if (selectedItem instanceof ServiceItem) {
                service = ((ServiceItem) selectedItem).getService();
            }
        }

        openService(service, create);
    }

    public void openService(Service service, boolean create) {
        // Nothing opens unless the model is a core project and a service was resolved.
        if (model.isCore() && service != null) {
            if (!create) {
                // Existing services are prepared first, because the bean class name checked next
                // is read only after prepare. A service whose bean is still unknown closes the
                // current page and shows a message instead of opening.
                serviceFactory.prepare(service);
                if (service.getBeanClassName() == null) {
                    app.showMessage(messages.getMessage("MiddlewareNavigatorContent.beanNotFound"), (CloseCallback) null);
                    appEventSource.closePage(false);
                    return;
                }
            }

            // The design page comes from app.getBean, is loaded in create or edit mode, and is
            // then handed to appEventSource to be shown.
            ServiceDesignPage page = app.getBean(ServiceDesignPage.class);
            page.open(service, create);
            appEventSource.showPage(page);
        }
    }

    public void editEntityListener(boolean create, Object selectedItem) {

        // Mirrors editService for entity listeners: new listeners take a category path, an item
        // caption or "", and edits accept only EntityListenerItem selections.
        EntityListener listener = null;
        if (create) {
            if (selectedItem instanceof CategoryNode) {
                CategoryNode categoryNode = (CategoryNode) selectedItem;
                listener = entityListenerFactory.create(categoryNode.getPath());
            } else if (selectedItem instanceof NavigatorItem) {
                listener = entityListenerFactory.create(((NavigatorItem) selectedItem).getCaption());
            } else {
                listener = entityListenerFactory.create("");
            }
        } else {
            if (selectedItem instanceof EntityListenerItem) {
                listener = ((EntityListenerItem) selectedItem).getEntityListener();
            }
        }

        openEntityListener(listener, create);
    }

    public void openEntityListener(EntityListener listener, boolean create) {
        if (model.isCore() && listener != null) {
            if (!create) {
                // Only existing listeners are prepared; new ones go straight to the design page.
                entityListenerFactory.prepare(listener);
            }

            ListenerDesignPage page = app.getBean(ListenerDesignPage.class);
            page.loadListener(listener, create);
            appEventSource.showPage(page);
        }
    }

    public void editTransactionListener(boolean create, Object selectedItem) {
        // Same selection rules as for entity listeners, using the transaction listener factory and
        // TransactionListenerItem.
        TransactionListener listener = null;
        if (create) {
            if (selectedItem instanceof CategoryNode) {
                CategoryNode categoryNode = (CategoryNode) selectedItem;
                listener = transactionListenerFactory.create(categoryNode.getPath());
            } else if (selectedItem instanceof NavigatorItem) {
                listener = transactionListenerFactory.create(((NavigatorItem) selectedItem).getCaption());
            } else {
                listener = transactionListenerFactory.create("");
            }
        } else {
            if (selectedItem instanceof TransactionListenerItem) {
                listener = ((TransactionListenerItem) selectedItem).getTransactionListener();
            }
        }

        openTransactionListener(listener, create);
    }

    public void openTransactionListener(TransactionListener listener, boolean create) {
        if (model.isCore() && listener != null) {
            if (!create) {
                transactionListenerFactory.prepare(listener);
            }

            TransactionListenerDesignPage page = app.getBean(TransactionListenerDesignPage.class);
            page.loadListener(listener, create);
            appEventSource.showPage(page);
        }
    }

    @Override
    protected void remove(Object target) {
        if (target instanceof ServiceItem) {
            Service service = ((ServiceItem) target).getService();
            // Removal happens only inside the confirmation callback, so dismissing the dialog or
            // answering no leaves the model unchanged.
            app.showConfirmDialog(messages.getMessage("MiddlewareNavigatorContent.removeServiceConfirm",
                    service.getName()),
                    confirmed -> {
                        if (confirmed) {
                            removeService(service);
                        }
                    });
        } else if (target instanceof EntityListenerItem) {
            EntityListener listener = ((EntityListenerItem) target).getEntityListener();
            // When entities still use the listener, the dialog shows the cannotRemoveListener text
            // with their list instead of the plain confirmation. Confirming it still goes on to
            // removeEntityListener.
            String msg = checkListenerReferences(listener);
            if (msg == null) {
                msg = messages.getMessage("MiddlewareNavigatorContent.removeEntityListenerConfirm", listener.getClassName());
            }
            app.showConfirmDialog(msg,
                    confirmed -> {
                        if (confirmed) {
                            removeEntityListener(listener);
                        }
                    });
        } else if (target instanceof TransactionListenerItem) {
            TransactionListener listener = ((TransactionListenerItem) target).getTransactionListener();
            app.showConfirmDialog(messages.getMessage("MiddlewareNavigatorContent.removeTransactionListenerConfirm", listener.getClassName()),
                    confirmed -> {
                        if (confirmed) {
                            removeTransactionListener(listener);
                        }
                    });
        }
    }

    private void removeService(Service service) {
        // The change event is created before the service leaves the list and is fired only after
        // ServiceRemovedEvent is posted. The last step posts a local-history commit naming the
        // removed interface.
        ProjectChangeEvent evt = new ProjectChangeEvent(model, this);

        model.getServices().remove(service);

        backend.post(new ServiceRemovedEvent(service, this));
        evt.fire(backend);

        backend.post(new NewCommitEvent(messages.getMessage("LocalHistory.removeObject",
                "service", service.getInterfaceClassName().getName())));
    }

    private void removeEntityListener(EntityListener listener) {
        // Same order as removeService: create the project change event, remove from the model
        // list, post the specific event, fire the change event, then record the commit by the
        // listener's FQN.
        ProjectChangeEvent evt = new ProjectChangeEvent(model, this);

        model.getEntityListeners().remove(listener);

        backend.post(new EntityListenerChangedEvent(listener, this));
        evt.fire(backend);

        backend.post(new NewCommitEvent(messages.getMessage("LocalHistory.removeObject",
                "entity listener", listener.getFqn())));
    }

    private void removeTransactionListener(TransactionListener listener) {
        // Follows the same sequence as the other removals, using TransactionListenerRemovedEvent
        // as the specific event.
        ProjectChangeEvent evt = new ProjectChangeEvent(model, this);

        model.getTransactionListeners().remove(listener);

        backend.post(new TransactionListenerRemovedEvent(listener, this));
        evt.fire(backend);

        backend.post(new NewCommitEvent(messages.getMessage("LocalHistory.removeObject",
                "transaction listener", listener.getFqn())));
    }

    @Nullable
    private String checkListenerReferences(EntityListener sourceEntityListener) {
        // Returns null when no entity uses the listener. Otherwise it builds an HTML list from
        // each entity's toString in set order: entities A and B give
        // "<ul><li>A</li><li>B</li></ul>", which fills the cannotRemoveListener message.
        LinkedHashSet<Entity> referencedEntities = ListenerUsage.findUsages(model, sourceEntityListener);
        if (!referencedEntities.isEmpty()) {
            StringBuilder message = new StringBuilder("<ul>");
            for (Entity referencedEntity : referencedEntities) {
                message.append("<li>").append(referencedEntity.toString()).append("</li>");
            }
            message.append("</ul>");
            return messages.getMessage("MiddlewareNavigatorContent.cannotRemoveListener", message.toString());
        }
        return null;
    }

    private void copyItem(Object target) {
        if (target instanceof ServiceItem) {
            Service service = ((ServiceItem) target).getService();
            // The service is prepared before its bean class and bean source are checked. If either
            // is missing, the copy is abandoned with a message and the current page is closed.
            serviceFactory.prepare(service);
            if (service.getBeanClassName() == null || service.getBeanSource() == null) {
                app.showMessage(messages.getMessage("MiddlewareNavigatorContent.beanNotFound"), (CloseCallback) null);
                appEventSource.closePage(false);
                return;
            }

            Service copy = new Service().copyFrom(service);
            ClassName interfaceClassName = service.getInterfaceClassName();
            ClassName beanClassName = service.getBeanClassName();
            String iSimplName = interfaceClassName.getSimpleName();
            String iPackageName = interfaceClassName.getPackageName();
            String bSimpleName = beanClassName.getSimpleName();
            String bPackageName = beanClassName.getPackageName();
            // One prefix is shared by the interface and the bean. For namespace demo, interface
            // com.x.OrderService and bean com.x.OrderServiceBean, a free prefix "Copy" gives the
            // name demo_CopyOrderService, interface com.x.CopyOrderService and bean
            // com.x.CopyOrderServiceBean, each kept in its original package.
            String prefix = nextServiceCopyName(iSimplName);
            String newISimpleName = prefix + iSimplName;
            String newBSimpleName = prefix + bSimpleName;
            copy.setName(model.getNamespace() + "_" + newISimpleName);
            copy.setInterfaceClassName(ClassName.of(iPackageName, newISimpleName));
            copy.setBeanClassName(ClassName.of(bPackageName, newBSimpleName));
            // Source generation runs before the page opens and receives the original interface
            // name alongside the renamed copy.
            serviceCopier.generate(copy, interfaceClassName);

            openService(copy, true);
        } else if (target instanceof EntityListenerItem) {
            EntityListener listener = ((EntityListenerItem) target).getEntityListener();
            // The entities that currently use the listener are stored on the source before
            // copyFrom runs. The new design page is then told to use them for entities.
            listener.setUseForEntities(ListenerUsage.findUsages(model, listener));
            EntityListener copy = new EntityListener().copyFrom(listener);
            String newClassName = nextEntityListenerCopyName(listener.getClassName());
            copy.setClassName(newClassName);
            copy.setBeanName(model.getNamespace() + "_" + newClassName);

            ListenerDesignPage page = app.getBean(ListenerDesignPage.class);
            page.loadListener(copy, true);
            page.setUseForEntities(true);
            appEventSource.showPage(page);
        } else if (target instanceof TransactionListenerItem) {
            TransactionListener listener = ((TransactionListenerItem) target).getTransactionListener();
            TransactionListener copy = new TransactionListener().copyFrom(listener);
            // Transaction listener copies share the entity listener naming, whose uniqueness check
            // covers the class names of both listener kinds.
            String newClassName = nextEntityListenerCopyName(listener.getClassName());
            copy.setClassName(newClassName);
            copy.setBeanName(model.getNamespace() + "_" + newClassName);

            TransactionListenerDesignPage page = app.getBean(TransactionListenerDesignPage.class);
            page.loadListener(copy, true);
            // Unlike the entity listener copy, this page is flagged with setSuppressEvents(true)
            // before it is shown.
            page.setSuppressEvents(true);
            appEventSource.showPage(page);
        }
    }

    private String nextServiceCopyName(String className) {
        String prefix = "Copy";
        int i = 1;
        // Tries names until one is free. For namespace demo and class OrderService, it checks
        // demo_CopyOrderService, then demo_Copy1OrderService, then demo_Copy2OrderService, and
        // returns only the prefix. The postfix i++ makes the first retry Copy1.
        while (serviceNameExists(model.getNamespace() + "_" + prefix + className)) {
            prefix = "Copy" + i++;
        }
        return prefix;
    }

    private boolean serviceNameExists(String name) {
        for (Service service : model.getServices()) {
            // Exact, case-sensitive comparison against each service name in the model; the first
            // match ends the scan.
            if (name.equals(service.getName())) {
                return true;
            }
        }
        return false;
    }

    private String nextEntityListenerCopyName(String className) {
        // Yields AuditListenerCopy, then AuditListenerCopy1, AuditListenerCopy2 and so on,
        // stopping at the first class name that no listener of either kind uses.
        String newClassName = className + "Copy";
        int i = 1;
        while (classNameExists(newClassName)) {
            newClassName = className + "Copy" + i++;
        }
        return newClassName;
    }

    private boolean classNameExists(String className) {
        for (EntityListener listener : model.getEntityListeners()) {
            if (className.equals(listener.getClassName())) {
                return true;
            }
        }
        for (TransactionListener listener : model.getTransactionListeners()) {
            if (className.equals(listener.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Subscribe
    public void onViewChanged(ComponentHolder event) {
        // Button states are refreshed only when the component in the holder is one of the three
        // design pages.
        if (event.getComponent() instanceof ServiceDesignPage
                || event.getComponent() instanceof ListenerDesignPage
                || event.getComponent() instanceof TransactionListenerDesignPage) {
            refreshButtonStates();
        }
    }

    @Subscribe
    public void onChangeSet(ProjectChangeEvent event) {
        ChangeSet changeSet = event.getChangeSet();

        // The tree is rebuilt only when the change set touches one of the three lists it shows. A
        // "core" change, checked separately, refreshes the core module lookup so later source
        // lookups use the current module.
        if (changeSet.contains("services") || event.getChangeSet().contains("entityListeners")
                || event.getChangeSet().contains("transactionListeners")) {
            app.accessSynchronously(this::restoreExpandedState);
        }

        if (changeSet.contains("core")) {
            coreBeanLocator = model.findBean(BeanAnnotation.class);
        }
    }

    @Subscribe
    public void onNameChanged(NameChangedEvent event) {
        // Only changes to the name or the interface class name can alter how items are labelled or
        // placed, so other name events are ignored.
        if (event.getChangeSet().contains("name") || event.getChangeSet().contains("interfaceClassName")) {
            app.accessSynchronously(this::restoreExpandedState);
        }
    }

    @Subscribe
    public void onServiceChanged(EntityChangeEvent2 event) {
        // Non-structural entity changes leave the tree as it is; only structural ones restore the
        // expanded state.
        if (event.isStructural()) {
            app.accessSynchronously(this::restoreExpandedState);
        }
    }

    @Subscribe
    public void onBeanChanged(BeanChangedEvent event) {
        if (event.isStructural()) {
            app.accessSynchronously(this::restoreExpandedState);
        }
    }

    @Subscribe
    public void onServiceRemoved(ServiceRemovedEvent event) {
        app.accessSynchronously(this::restoreExpandedState);
    }

    @Subscribe
    public void onModelAdded(ListenerAddedEvent event) {
        ModelObject object = event.getObject();
        if (object instanceof EntityListener) {
            showEntityListener((EntityListener) object);
        } else if (object instanceof TransactionListener) {
            showTransactionListener((TransactionListener) object);
        }
    }

    @Subscribe
    public void onModelSelected(ModelSelectedEvent event) {
        // Selects the tree item for any selected model object, expanding its ancestors first.
        Object item = findItemByKey(event.getItem());
        TreeExpander.expandPath(tree, item);
        tree.setValue(item);
    }

    @Override
    public void onPageChanged(@Nullable PageView oldPage, @Nullable PageView newPage) {
        // Assigned first, because refreshButtonStates, isSelectable and the open*Editor methods
        // all read selector.
        selector = newPage;

        if (oldPage instanceof ServiceDesignPage || newPage instanceof ServiceDesignPage
                || oldPage instanceof ListenerDesignPage || newPage instanceof ListenerDesignPage
                || oldPage instanceof TransactionListenerDesignPage || newPage instanceof TransactionListenerDesignPage) {
            refreshButtonStates();
        }

        // Leaving a design page, or starting with no page, marks the tree dirty so it is repainted
        // against the new selector.
        if (oldPage == null || oldPage instanceof ServiceDesignPage || oldPage instanceof ListenerDesignPage
                || oldPage instanceof TransactionListenerDesignPage) {
            tree.markAsDirty();
        }
    }

    @Nullable
    @Override
    protected SourceFile findDefaultKey(boolean checkSaved) {
        PageView activePage = appEventSource.getCurrentPage();
        if (activePage instanceof ServiceDesignPage) {
            // A dirty page yields no default when checkSaved is true, so callers never act on an
            // object whose edits are unsaved.
            if (checkSaved && ((ServiceDesignPage) activePage).hasUnsavedChanges()) {
                return null;
            }
            return ((ServiceDesignPage) activePage).getOriginal();
        } else if (activePage instanceof ListenerDesignPage) {
            if (checkSaved && ((ListenerDesignPage) activePage).hasUnsavedChanges()) {
                return null;
            }
            return ((ListenerDesignPage) activePage).getOriginalListener();
        } else if (activePage instanceof TransactionListenerDesignPage) {
            if (checkSaved && ((TransactionListenerDesignPage) activePage).hasUnsavedChanges()) {
                return null;
            }
            return ((TransactionListenerDesignPage) activePage).getOriginal();
        }
        return null;
    }

    @Override
    protected boolean isSelectable(Object object) {
        // Starts false, so null and items of any other type are never selectable.
        boolean selectable = false;
        if (object instanceof ServiceItem) {
            // A service item is selectable unless that same Service instance is the one open in
            // the ServiceDesignPage.
            selectable = !(selector instanceof ServiceDesignPage) || ((ServiceDesignPage) selector).getOriginal() != ((ServiceItem) object).getService();
        } else if (object != null
                && object instanceof EntityListenerItem) {
            EntityListener listener = ((EntityListenerItem) object).getEntityListener();
            // A listener item must still exist in the model under its FQN. For example, a listener
            // already removed from the model but still shown in the tree stays unselectable.
            if (model.findEntityListener(listener.getFqn()) != null) {
                selectable = !(selector instanceof ListenerDesignPage) || ((ListenerDesignPage) selector).getOriginalListener() != ((EntityListenerItem) object).getEntityListener();
            }
        } else if (object != null
                && object instanceof TransactionListenerItem) {
            TransactionListener listener = ((TransactionListenerItem) object).getTransactionListener();
            if (model.findTransactionListener(listener.getFqn()) != null) {
                selectable = !(selector instanceof TransactionListenerDesignPage) || ((TransactionListenerDesignPage) selector).getOriginal() != ((TransactionListenerItem) object).getTransactionListener();
            }
        }
        return selectable;
    }
}
