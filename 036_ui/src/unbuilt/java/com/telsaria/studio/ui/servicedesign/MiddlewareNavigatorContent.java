/*
 * Navigator panel that shows the project's services, entity listeners and, where the project group
 * allows them, transaction listeners in a tree, and turns tree actions into editor work.
 * reloadData fills the tree from a ServiceTreeContainer built on the model. handleAction sends
 * edit, copy and remove requests through isEditable, which compares the item against
 * parentContent, the active view that onActiveViewChanged stores. Opening, copying and creating
 * all end in a design page fetched from app.getBean and shown through navigator.open. Removal
 * edits the model's lists inside an AppLockHolder and posts events on backend. The @Subscribe
 * handlers refresh the tree or the buttons when those events, or model changes, touch services or
 * listeners.
 */
package com.telsaria.studio.ui.servicedesign;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.entitylistener.EntityListenerService;
import com.telsaria.studio.backend.entitylistener.EntityListenerUtils;
import com.telsaria.studio.backend.project.ProjectGroupUtils;
import com.telsaria.studio.backend.service.ServiceConfigurator;
import com.telsaria.studio.backend.service.ServiceSourceArtifact;
import com.telsaria.studio.backend.transactionlistener.TransactionListenerService;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.Configuration;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.events.HistoryEvent;
import com.telsaria.studio.common.events.AppLockHolder;
import com.telsaria.studio.common.events.ServiceEditCommand;
import com.telsaria.studio.common.events.ShowItemEvent;
import com.telsaria.studio.common.events.ServiceRemovedEvent;
import com.telsaria.studio.common.events.ServicesUpdatedEvent;
import com.telsaria.studio.common.events.TransactionListenerChangeEvent;
import com.telsaria.studio.common.events.TransactionListenerRemovedEvent;
import com.telsaria.studio.common.events.EntityListenerChangeEvent;
import com.telsaria.studio.common.events.EntityListenerRemovedEvent;
import com.telsaria.studio.common.model.BaseProjectModule;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityListener;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.BeanSource;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Service;
import com.telsaria.studio.common.model.ItemModel;
import com.telsaria.studio.common.model.TransactionListener;
import com.telsaria.studio.ui.AbstractNavigatorContent;
import com.telsaria.studio.ui.ActiveView;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.AppNavigator;
import com.telsaria.studio.ui.app.DialogConfirmer;
import com.telsaria.studio.ui.common.ButtonIcon;
import com.telsaria.studio.ui.common.ComponentRegistry;
import com.telsaria.studio.ui.common.ConfirmListener;
import com.telsaria.studio.ui.common.events.WarningEvent;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.entitylistener.EntityListenerDesignPage;
import com.telsaria.studio.ui.transactionlistener.TransactionListenerDesignPage;
import com.telsaria.studio.ui.servicedesign.tabs.InterfacePanel;
import com.telsaria.studio.ui.tree.ItemContent;
import com.telsaria.studio.ui.tree.TreeUtils;
import com.vaadin.event.Action;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.LinkedHashSet;

import javax.annotation.Nullable;
import javax.annotation.PreDestroy;

import org.vaadin.hene.popupbutton.PopupButton;

public class MiddlewareNavigatorContent extends AbstractNavigatorContent {

    /**
     * Module that bean-side paths are resolved against: service bean classes and the references of
     * both listener kinds.
     */
    private Module serviceItemFilter;
    /**
     * Module that service interface source paths are resolved against.
     */
    private Module interfaceItemFilter;

    private ServiceSourceArtifact serviceService;
    private EntityListenerService entityListenerService;
    private TransactionListenerService transactionListenerService;
    /**
     * Asked canLeave(true) before a service editor is opened; a false answer makes
     * openServiceEditor do nothing.
     */
    private DialogConfirmer navigatorWindow;
    private ServiceConfigurator serviceConfigurator;

    /**
     * Stores the collaborators, resolves the two modules used for file paths, sets the tree's item
     * style generator and fills the tree once.
     */
    public MiddlewareNavigatorContent(Project project, App app, AppNavigator navigator, Messages messages,
                                      Configuration configuration, EventEngine backend,
                                      ServiceSourceArtifact serviceService, EntityListenerService entityListenerService,
                                      TransactionListenerService transactionListenerService, DialogConfirmer navigatorWindow,
                                      ServiceConfigurator serviceConfigurator) {

        super(project, app, navigator, backend, messages, configuration);

        this.serviceService = serviceService;
        this.entityListenerService = entityListenerService;
        this.transactionListenerService = transactionListenerService;
        this.navigatorWindow = navigatorWindow;
        this.serviceConfigurator = serviceConfigurator;

        // Both modules are looked up once here; configureItem and showInterfaceIfOpen resolve
        // every file path against them.
        interfaceItemFilter = project.getModule(BaseProjectModule.class);
        serviceItemFilter = project.getModule(BeanSource.class);

        tree.setItemStyleGenerator(new ServiceItemStyleGenerator(this));

        // First fill of the tree; later refreshes come from the event handlers further down.
        refreshTree();
    }

    @PreDestroy
    public void onDestroy() {
        backend.unregister(this);
    }

    /**
     * Adds an "add" popup in front of the base buttons. It holds buttons for a new service and a
     * new entity listener, plus a new transaction listener when the project group supports them.
     * Each button creates its item relative to the tree's current selection and then closes the
     * popup.
     */
    @Override
    protected HorizontalLayout createButtonsLayout() {
        HorizontalLayout layout = super.createButtonsLayout();
        PopupButton popupButton = new PopupButton(messages.getMessage(MessageKeys.ADD));
        popupButton.addStyleName("borderless");
        popupButton.addStyleName("popup-indicator-less");
        popupButton.setIcon(ButtonIcon.ADD);
        // Index 0 puts the popup before every component the base layout already holds.
        layout.addComponent(popupButton, 0);

        VerticalLayout buttonsLayout = new VerticalLayout();
        buttonsLayout.setWidthUndefined();
        popupButton.setContent(buttonsLayout);

        StudioButton createBtn = new StudioButton(messages.getMessage("MiddlewareNavigatorContent.newService"));
        ComponentRegistry.register(createBtn, "ENTITY_NAVIGATOR_NEW_ENTITY_BTN");
        createBtn.setWidth(100, Sizeable.Unit.PERCENTAGE);
        createBtn.addStyleName("borderless");
        createBtn.setIcon(ButtonIcon.SERVICE);
        // The intersection cast makes the lambda itself Serializable, so the listener can be
        // serialized along with the button.
        createBtn.addClickListener((Button.ClickListener & Serializable) event -> {
            // The selected tree item, which may be null, decides the new service's package (see
            // openServiceEditor).
            openServiceEditor(true, tree.getValue());
            popupButton.setPopupVisible(false);
        });
        buttonsLayout.addComponent(createBtn);

        StudioButton createEntityListenerBtn = new StudioButton(messages.getMessage("MiddlewareNavigatorContent.newEntityListener"));
        createEntityListenerBtn.setWidth(100, Sizeable.Unit.PERCENTAGE);
        createEntityListenerBtn.addStyleName("borderless");
        createEntityListenerBtn.setIcon(ButtonIcon.LISTENER);
        createEntityListenerBtn.addClickListener((Button.ClickListener & Serializable) event -> {
            openEntityListenerEditor(true, tree.getValue());
            popupButton.setPopupVisible(false);
        });
        buttonsLayout.addComponent(createEntityListenerBtn);

        // The transaction listener button exists only for project groups that report support for
        // transaction listeners.
        if (ProjectGroupUtils.supportsTransactionListeners(model.getBaseProjectsGroup())) {
            StudioButton createTransactionListenerBtn = new StudioButton(messages.getMessage("MiddlewareNavigatorContent.newTransactionListener"));
            createTransactionListenerBtn.setWidth(100, Sizeable.Unit.PERCENTAGE);
            createTransactionListenerBtn.addStyleName("borderless");
            createTransactionListenerBtn.setIcon(ButtonIcon.LISTENER);
            createTransactionListenerBtn.addClickListener((Button.ClickListener & Serializable) event -> {
                openTransactionListenerEditor(true, tree.getValue());
                popupButton.setPopupVisible(false);
            });
            buttonsLayout.addComponent(createTransactionListenerBtn);
        }
        return layout;
    }

    /**
     * A bulk service update always rebuilds the tree, through app.accessSynchronously like every
     * other refresh in this class.
     */
    @Subscribe
    public void onServicesUpdated(ServicesUpdatedEvent event) {
        app.accessSynchronously(this::refreshTree);
    }

    /**
     * Edit, copy and remove are refused with a closeDesigner notification when isEditable says no.
     * That happens when the item is the one open in the current designer, or when a listener is
     * not found in the model. The settings action skips that check.
     */
    @Override
    protected void handleAction(Action action, Object target) {
        if (action.equals(editAction)) {
            // Edit opens the existing item; copy=false means no new object is created.
            if (isEditable(target))
                openItem(false, target);
            else
                app.showNotification(messages.getMessage("MiddlewareNavigatorContent.closeDesigner"));
        } else if (action.equals(addAction)) {
            if (isEditable(target))
                copyItem(target);
            else
                app.showNotification(messages.getMessage("MiddlewareNavigatorContent.closeDesigner"));
        } else if (action.equals(removeAction)) {
            if (isEditable(target))
                removeItem(target);
            else
                app.showNotification(messages.getMessage("MiddlewareNavigatorContent.closeDesigner"));
        } else if (action.equals(settingsAction)) {
            configureItem(target);
        }
    }

    /**
     * Maps the service to its tree id, expands every ancestor so the node is visible, then selects
     * it.
     */
    public void selectService(Service service) {
        Object itemId = findItem(service);
        TreeUtils.expandTo(tree, itemId);
        tree.setValue(itemId);
    }

    /**
     * Same expand-then-select sequence as selectService, for an entity listener node.
     */
    public void selectEntityListener(EntityListener entityListener) {
        Object itemId = findItem(entityListener);
        TreeUtils.expandTo(tree, itemId);
        tree.setValue(itemId);
    }

    /**
     * Same expand-then-select sequence, for a transaction listener node.
     */
    public void selectTransactionListener(TransactionListener transactionListener) {
        Object itemId = findItem(transactionListener);
        TreeUtils.expandTo(tree, itemId);
        tree.setValue(itemId);
    }

    /**
     * Builds a new ServiceTreeContainer over the current model and swaps it in whole, so the tree
     * always mirrors the model at call time.
     */
    @Override
    protected void reloadData() {
        ServiceTreeContainer treeData = new ServiceTreeContainer(this, model);
        tree.setContainerDataSource(treeData);
    }

    /**
     * Opens a source file for the item through preferences.openFile. For a service, it opens the
     * interface if the service's designer is on its interface tab, otherwise the bean source, or
     * the interface when no bean class is known. For a listener, it opens the file its reference
     * resolves to. For no selection, it uses the model of the active design page instead.
     */
    @Override
    protected void configureItem(Object itemId) {
        if (itemId instanceof ServiceNode) {
            Service service = ((ServiceNode) itemId).getService();
            // A true result means the interface file is already open, so no other file is opened.
            if (!showInterfaceIfOpen(service)) {
                ClassName beanClassName = service.getBeanClassName();
                // A service without a bean class falls back to its interface source file.
                if (beanClassName != null)
                    preferences.openFile(serviceItemFilter.resolveFile(
                            beanClassName.getSourcePath(service.getLanguage().getExt())), 0);
                else
                    preferences.openFile(interfaceItemFilter.resolveFile(
                            service.getInterfaceClassName().getSourcePath(service.getLanguage().getExt())), 0);
            }

        } else if (itemId instanceof EntityListenerItem) {
            EntityListener listener = ((EntityListenerItem) itemId).getEntityListener();
            // Listener references are resolved against the bean-side module, not the interface
            // module.
            preferences.openFile(serviceItemFilter.resolveFile(listener.getReference()), 0);

        } else if (itemId instanceof TransactionListenerNode) {
            TransactionListener listener = ((TransactionListenerNode) itemId).getTransactionListener();
            preferences.openFile(serviceItemFilter.resolveFile(listener.getReference()), 0);

        } else if (itemId == null) {
            ItemModel item = createModel(true);
            if (item instanceof Service) {
                Service service = (Service) item;
                if (!showInterfaceIfOpen(service))
                    preferences.openFile(interfaceItemFilter.resolveFile(
                            service.getInterfaceClassName().getSourcePath(service.getLanguage().getExt())), 0);
            } else if (item instanceof EntityListener || item instanceof TransactionListener) {
                // Both listener kinds take the same path: their reference resolved against the
                // bean-side module.
                preferences.openFile(serviceItemFilter.resolveFile(item.getReference()), 0);
            }
        }
    }

    /**
     * Returns true, after opening the interface file, only when parentContent is a
     * ServiceDesignPage holding this very service instance (reference comparison) and its selected
     * tab is an InterfacePanel. In every other case it opens nothing and returns false; a null tab
     * sheet counts as not on the interface tab.
     */
    private boolean showInterfaceIfOpen(Service service) {
        if (parentContent instanceof ServiceDesignPage
                && ((ServiceDesignPage) parentContent).getService() == service) {
            TabSheet tabSheet = ((ServiceDesignPage) parentContent).getTabSheet();
            if (tabSheet != null && tabSheet.getSelectedTab() instanceof InterfacePanel) {
                preferences.openFile(interfaceItemFilter.resolveFile(
                        service.getInterfaceClassName().getSourcePath(service.getLanguage().getExt())), 0);
                return true;
            }
        }
        return false;
    }

    /**
     * Dispatches by node type; any other id, such as a package node, is ignored.
     */
    @Override
    protected void openItem(boolean copy, Object itemId) {
        if (itemId instanceof ServiceNode) {
            openServiceEditor(copy, itemId);
        } else if (itemId instanceof EntityListenerItem) {
            openEntityListenerEditor(copy, itemId);
        } else if (itemId instanceof TransactionListenerNode) {
            openTransactionListenerEditor(copy, itemId);
        }
    }

    /**
     * For create, the new service's package comes from the selected package node, or from the
     * selected service's interface package, or is empty when neither is selected. For example,
     * with com.example.OrderService selected, the new service goes into com.example. Without
     * create, only a ServiceNode yields a service; anything else leaves it null, and
     * showServiceEditor then does nothing.
     */
    public void openServiceEditor(boolean create, Object itemId) {
        if (!navigatorWindow.canLeave(true))
            return;
        Service service = null;
        if (create) {
            if (itemId instanceof ItemContent) {
                ItemContent parent = (ItemContent) itemId;
                service = serviceService.createService(parent.getPackageName(), model.getDefaultSourceType());
            } else if (itemId instanceof ServiceNode) {
                Service parentService = ((ServiceNode) itemId).getService();
                service = serviceService.createService(parentService.getInterfaceClassName().getPackageName(),
                        model.getDefaultSourceType());
            } else {
                service = serviceService.createService("", model.getDefaultSourceType());
            }
        } else {
            if (itemId instanceof ServiceNode) {
                service = ((ServiceNode) itemId).getService();
            }
        }
        showServiceEditor(service, create);
    }

    /**
     * A null service does nothing. An existing service has its source loaded first; if no bean
     * class is known afterwards, the beanNotFound dialog is shown, the active view is closed, and
     * no design page opens. New services skip the load.
     */
    public void showServiceEditor(Service service, boolean isNew) {
        if (service != null) {
            if (!isNew) {
                serviceService.loadSource(service);

                if (service.getBeanClassName() == null) {
                    app.showDialog(messages.getMessage("MiddlewareNavigatorContent.beanNotFound"), (ConfirmListener) null);
                    navigator.closeActiveView(false);
                    return;
                }
            }

            // The page is filled with the service before navigator.open shows it.
            ServiceDesignPage designPage = app.getBean(ServiceDesignPage.class);
            designPage.open(service, isNew);
            navigator.open(designPage);
        }
    }

    /**
     * Picks the new listener's package the same way openServiceEditor does: the selected package
     * node, the selected entity listener's package, or an empty package. Without create, only an
     * EntityListenerItem yields a listener; anything else leaves it null and nothing opens.
     */
    public void openEntityListenerEditor(boolean create, Object itemId) {
        EntityListener entityListener = null;

        if (create) {
            if (itemId instanceof ItemContent) {
                ItemContent item = (ItemContent) itemId;
                entityListener = entityListenerService.createListener(item.getPackageName());
            } else if (itemId instanceof EntityListenerItem) {
                EntityListener listener = ((EntityListenerItem) itemId).getEntityListener();
                entityListener = entityListenerService.createListener(listener.getPackageName());
            } else {
                entityListener = entityListenerService.createListener("");
            }
        } else {
            if (itemId instanceof EntityListenerItem) {
                entityListener = ((EntityListenerItem) itemId).getEntityListener();
            }
        }

        showEntityListenerEditor(entityListener, create);
    }

    /**
     * Null does nothing. Existing listeners are loaded from source before the page receives them;
     * new ones are handed over as they are.
     */
    public void showEntityListenerEditor(EntityListener entityListener, boolean isNew) {
        if (entityListener != null) {
            if (!isNew)
                entityListenerService.loadSource(entityListener);
            EntityListenerDesignPage designPage = app.getBean(EntityListenerDesignPage.class);
            designPage.setListener(entityListener, isNew);
            navigator.open(designPage);
        }
    }

    /**
     * Also takes the package of a selected entity listener. For example, with an entity listener
     * in com.example.listeners selected, a new transaction listener is created in
     * com.example.listeners.
     */
    public void openTransactionListenerEditor(boolean create, Object itemId) {
        TransactionListener transactionListener = null;

        if (create) {
            if (itemId instanceof ItemContent) {
                ItemContent item = (ItemContent) itemId;
                transactionListener = transactionListenerService.createListener(item.getPackageName());
            } else if (itemId instanceof TransactionListenerNode) {
                TransactionListener listener = ((TransactionListenerNode) itemId).getTransactionListener();
                transactionListener = transactionListenerService.createListener(listener.getPackageName());
            } else if (itemId instanceof EntityListenerItem) {
                EntityListener listener = ((EntityListenerItem) itemId).getEntityListener();
                transactionListener = transactionListenerService.createListener(listener.getPackageName());
            } else {
                transactionListener = transactionListenerService.createListener("");
            }
        } else {
            if (itemId instanceof TransactionListenerNode) {
                transactionListener = ((TransactionListenerNode) itemId).getTransactionListener();
            }
        }

        showTransactionListenerEditor(transactionListener, create);
    }

    /**
     * Same sequence as showEntityListenerEditor: load unless new, fill the page, then open it.
     */
    public void showTransactionListenerEditor(TransactionListener transactionListener, boolean isNew) {
        if (transactionListener != null) {
            if (!isNew)
                transactionListenerService.loadSource(transactionListener);
            TransactionListenerDesignPage designPage = app.getBean(TransactionListenerDesignPage.class);
            designPage.setListener(transactionListener, isNew);
            navigator.open(designPage);
        }
    }

    /**
     * Every removal goes through a confirmation dialog, and the actual removal runs only when the
     * response is true. Services and transaction listeners get a plain confirmation naming them.
     */
    @Override
    protected void removeItem(Object itemId) {
        if (itemId instanceof ServiceNode) {
            Service service = ((ServiceNode) itemId).getService();
            app.showDialog(messages.formatMessage("MiddlewareNavigatorContent.removeServiceConfirm", service.getName()),
                    (response) -> {
                        if (response)
                            removeService(service);
                    });
        } else if (itemId instanceof EntityListenerItem) {
            EntityListener entityListener = ((EntityListenerItem) itemId).getEntityListener();

            // When entities still use the listener, the usage list replaces the plain confirmation
            // as the dialog text.
            String removeMsg = buildUsageMessage(entityListener);
            if (removeMsg == null)
                removeMsg = messages.formatMessage("MiddlewareNavigatorContent.removeEntityListenerConfirm",
                        entityListener.getClassName());

            app.showDialog(removeMsg,
                    (response) -> {
                        if (response)
                            removeEntityListener(entityListener);
                    });
        } else if (itemId instanceof TransactionListenerNode) {
            TransactionListener transactionListener = ((TransactionListenerNode) itemId).getTransactionListener();
            String removeMsg = messages.formatMessage("MiddlewareNavigatorContent.removeTransactionListenerConfirm",
                    transactionListener.getClassName());
            app.showDialog(removeMsg,
                    (response) -> {
                        if (response)
                            removeTransactionListener(transactionListener);
                    });
        }
    }

    /**
     * Order matters. The lock holder is created before the list changes, the removal event follows
     * the change, and publish comes next, with the history entry posted last. For example,
     * removing com.example.OrderService formats LocalHistory.removeObject with "service" and
     * "com.example.OrderService".
     */
    private void removeService(Service service) {
        AppLockHolder lockHolder = new AppLockHolder(model, this);
        model.getServices().remove(service);
        // onServiceRemoved in this class subscribes to this event type and rebuilds the tree.
        backend.post(new ServiceRemovedEvent(service, this));
        lockHolder.publish(backend);

        backend.post(new HistoryEvent(
                messages.formatMessage("LocalHistory.removeObject",
                        "service", service.getInterfaceClassName().getFqn())));
    }

    /**
     * Same lock, remove, event, publish and history sequence as removeService, keyed by the
     * listener's fully qualified name.
     */
    private void removeEntityListener(EntityListener entityListener) {
        AppLockHolder lockHolder = new AppLockHolder(model, this);
        model.getEntityListeners().remove(entityListener);
        backend.post(new EntityListenerRemovedEvent(entityListener, this));
        lockHolder.publish(backend);

        backend.post(new HistoryEvent(
                messages.formatMessage("LocalHistory.removeObject",
                        "entity listener", entityListener.getFqn())));
    }

    /**
     * Same sequence again for a transaction listener.
     */
    private void removeTransactionListener(TransactionListener transactionListener) {
        AppLockHolder lockHolder = new AppLockHolder(model, this);
        model.getTransactionListeners().remove(transactionListener);
        backend.post(new TransactionListenerRemovedEvent(transactionListener, this));
        lockHolder.publish(backend);

        backend.post(new HistoryEvent(
                messages.formatMessage("LocalHistory.removeObject",
                        "transaction listener", transactionListener.getFqn())));
    }

    // Lists the entities still using the listener as HTML; null if none use it
    @Nullable
    private String buildUsageMessage(EntityListener entityListener) {
        // findUsingEntities scans the model; the LinkedHashSet keeps the order it returns, so the
        // list shows entities in that order.
        LinkedHashSet<Entity> entities = EntityListenerUtils.findUsingEntities(model, entityListener);
        if (!entities.isEmpty()) {
            StringBuilder elements = new StringBuilder("<ul>");
            for (Entity element : entities) {
                // Each entity's toString becomes one list item; two entities A and B give
                // "<ul><li>A</li><li>B</li></ul>", which is passed into the cannotRemoveListener
                // message.
                elements.append("<li>").append(element.toString()).append("</li>");
            }
            elements.append("</ul>");
            return messages.formatMessage("MiddlewareNavigatorContent.cannotRemoveListener", elements.toString());
        }
        return null;
    }

    /**
     * Builds an unsaved copy and opens it as a new item; nothing is added to the model here. A
     * service needs both a bean class and bean source after loading, or the copy stops with
     * beanNotFound.
     */
    private void copyItem(Object itemId) {
        if (itemId instanceof ServiceNode) {
            Service service = ((ServiceNode) itemId).getService();
            serviceService.loadSource(service);

            if (service.getBeanClassName() == null || service.getBeanSource() == null) {
                app.showDialog(messages.getMessage("MiddlewareNavigatorContent.beanNotFound"), (ConfirmListener) null);
                navigator.closeActiveView(false);
                return;
            }

            Service newService = new Service().copyFrom(service);
            ClassName sourceInterfaceClass = service.getInterfaceClassName();
            ClassName implClass = service.getBeanClassName();

            String sourceInterfaceName = sourceInterfaceClass.getSimpleName();
            String sourceInterfacePkg = sourceInterfaceClass.getPackageName();
            String sourceBeanName = implClass.getSimpleName();
            String sourceBeanPkg = implClass.getPackageName();

            // One prefix is shared by interface and bean, and packages are kept. With namespace
            // demo, interface OrderService and bean OrderServiceBean, if demo_CopyOrderService is
            // taken the prefix becomes Copy1. That gives Copy1OrderService, Copy1OrderServiceBean
            // and the name demo_Copy1OrderService.
            String copyPrefix = makeCopyServiceName(sourceInterfaceName);
            String newInterfaceName = copyPrefix + sourceInterfaceName;
            String newBeanName = copyPrefix + sourceBeanName;

            newService.setName(model.getNamespace() + "_" + newInterfaceName);
            newService.setInterfaceClassName(ClassName.of(sourceInterfacePkg, newInterfaceName));
            newService.setBeanClassName(ClassName.of(sourceBeanPkg, newBeanName));

            // The configurator receives both the copy and the source interface class.
            serviceConfigurator.configureCopy(newService, sourceInterfaceClass);

            showServiceEditor(newService, true);

        } else if (itemId instanceof EntityListenerItem) {
            EntityListener listener = ((EntityListenerItem) itemId).getEntityListener();
            // Refreshes the source listener's entity list from the model just before copyFrom
            // runs.
            listener.setUseForEntities(EntityListenerUtils.findUsingEntities(model, listener));
            EntityListener newListener = new EntityListener()
                    .copyFrom(listener);
            // Listener copies get a suffix rather than a prefix. OrderListener becomes
            // OrderListenerCopy, or OrderListenerCopy1 if that name is taken, and the bean name is
            // namespace + "_" + that name.
            String newName = makeCopyListenerName(listener.getClassName());
            newListener.setClassName(newName);
            newListener.setBeanName(model.getNamespace() + "_" + newName);
            EntityListenerDesignPage editor = app.getBean(EntityListenerDesignPage.class);
            editor.setListener(newListener, true);
            editor.setDiscardChanges(true);
            navigator.open(editor);

        } else if (itemId instanceof TransactionListenerNode) {
            TransactionListener listener = ((TransactionListenerNode) itemId).getTransactionListener();
            TransactionListener newListener = new TransactionListener()
                    .copyFrom(listener);
            String newName = makeCopyListenerName(listener.getClassName());
            newListener.setClassName(newName);
            newListener.setBeanName(model.getNamespace() + "_" + newName);
            TransactionListenerDesignPage editor = app.getBean(TransactionListenerDesignPage.class);
            editor.setListener(newListener, true);
            editor.setDiscardChanges(true);
            navigator.open(editor);

        }
    }

    // Returns the first "Copy", "Copy1", ... prefix that gives an unused service name
    private String makeCopyServiceName(String name) {
        String suffix = "Copy";
        int i = 1;
        // Only the full service name is checked, namespace included. i is used and then
        // incremented, so the tries run Copy, Copy1, Copy2, and so on.
        while (hasServiceName(model.getNamespace() + "_" + suffix + name)) {
            suffix = "Copy" + i++;
        }
        return suffix;
    }

    /**
     * Linear scan of the model's services with an exact, case-sensitive match on getName.
     */
    private boolean hasServiceName(String name) {
        for (Service service : model.getServices()) {
            if (name.equals(service.getName()))
                return true;
        }
        return false;
    }

    /**
     * Tries name + "Copy", then name + "Copy1", "Copy2", and so on, until hasListenerName finds no
     * clash.
     */
    private String makeCopyListenerName(String name) {
        String newName = name + "Copy";
        int i = 1;
        while (hasListenerName(newName)) {
            newName = name + "Copy" + i++;
        }
        return newName;
    }

    /**
     * Checks both listener lists, so a copied name cannot match the class name of any entity
     * listener or transaction listener.
     */
    private boolean hasListenerName(String name) {
        for (EntityListener entityListener : model.getEntityListeners()) {
            if (name.equals(entityListener.getClassName()))
                return true;
        }
        for (TransactionListener transactionListener : model.getTransactionListeners()) {
            if (name.equals(transactionListener.getClassName()))
                return true;
        }
        return false;
    }

    /**
     * Buttons are refreshed only for warnings raised by one of the three design pages this
     * navigator opens.
     */
    @Subscribe
    public void onWarning(WarningEvent event) {
        if (event.getView() instanceof ServiceDesignPage
                || event.getView() instanceof EntityListenerDesignPage
                || event.getView() instanceof TransactionListenerDesignPage) {
            updateButtons();
        }
    }

    /**
     * Refreshes only when the change set names services, entity listeners or transaction
     * listeners. A lock holder whose changes contain only "entities" leaves the tree untouched.
     */
    @Subscribe
    public void onModelChanged(AppLockHolder lockHolder) {
        if (lockHolder.getChanges().contains("services")
                || lockHolder.getChanges().contains("entityListeners")
                || lockHolder.getChanges().contains("transactionListeners")) {
            app.accessSynchronously(this::refreshTree);
        }
    }

    /**
     * Only edits to a service's name or interface class name rebuild the tree; other service edits
     * do not.
     */
    @Subscribe
    public void onServiceEdited(ServiceEditCommand command) {
        if (command.getChanges().contains("name") || command.getChanges().contains("interfaceClassName")) {
            app.accessSynchronously(this::refreshTree);
        }
    }

    /**
     * The event itself decides, through requiresRefresh, whether the tree is rebuilt.
     */
    @Subscribe
    public void onEntityListenerChanged(EntityListenerChangeEvent command) {
        if (command.requiresRefresh()) {
            app.accessSynchronously(this::refreshTree);
        }
    }

    @Subscribe
    public void onTransactionListenerChanged(TransactionListenerChangeEvent event) {
        if (event.requiresRefresh()) {
            app.accessSynchronously(this::refreshTree);
        }
    }

    /**
     * A removed service always triggers a rebuild.
     */
    @Subscribe
    public void onServiceRemoved(ServiceRemovedEvent event) {
        app.accessSynchronously(this::refreshTree);
    }

    /**
     * The item is cast to ItemModel, and an item of another type makes the cast throw. When the
     * item is found, its parents are expanded but it is not selected, unlike selectService.
     */
    @Subscribe
    public void onShowItem(ShowItemEvent command) {
        Object itemId = findItem((ItemModel) command.getItem());
        if (itemId != null)
            expandParents(itemId);
    }

    /**
     * parentContent is set first, so isEditable and showInterfaceIfOpen judge items against the
     * view now shown. Buttons are refreshed when either view is one of the three design pages. The
     * tree is marked dirty, so Vaadin repaints it, when there was no previous view or the previous
     * view was a design page.
     */
    @Override
    public void onActiveViewChanged(@Nullable ActiveView oldView, @Nullable ActiveView newView) {
        parentContent = newView;

        if (oldView instanceof ServiceDesignPage
                || newView instanceof ServiceDesignPage
                || oldView instanceof EntityListenerDesignPage
                || newView instanceof EntityListenerDesignPage
                || oldView instanceof TransactionListenerDesignPage
                || newView instanceof TransactionListenerDesignPage) {
            updateButtons();
        }

        if (oldView == null ||
                oldView instanceof ServiceDesignPage
                        || oldView instanceof EntityListenerDesignPage
                        || oldView instanceof TransactionListenerDesignPage) {
            tree.markAsDirty();
        }
    }

    /**
     * Returns the object being edited on the active design page, or null for any other view. With
     * forProperty true, the page's own flag can make it return null: isCreating on the service and
     * transaction listener pages, isExisting on the entity listener page.
     */
    @Nullable
    @Override
    protected ItemModel createModel(boolean forProperty) {
        ActiveView activeView = navigator.getActiveView();

        if (activeView instanceof ServiceDesignPage) {
            if (forProperty && ((ServiceDesignPage) activeView).isCreating())
                return null;
            return ((ServiceDesignPage) activeView).getService();

        } else if (activeView instanceof EntityListenerDesignPage) {
            if (forProperty && ((EntityListenerDesignPage) activeView).isExisting())
                return null;
            return ((EntityListenerDesignPage) activeView).getListener();

        } else if (activeView instanceof TransactionListenerDesignPage) {
            if (forProperty && ((TransactionListenerDesignPage) activeView).isCreating())
                return null;
            return ((TransactionListenerDesignPage) activeView).getListener();
        }
        return null;
    }

    /**
     * Starts from false, so null and unknown ids are never editable. A service is editable unless
     * the open ServiceDesignPage holds that same instance. A listener must also be found in the
     * model by its fully qualified name: a listener missing from the model stays false, even when
     * no designer is open.
     */
    @Override
    protected boolean isEditable(Object itemId) {
        boolean isEditable = false;
        if (itemId instanceof ServiceNode) {
            isEditable = !(parentContent instanceof ServiceDesignPage)
                    || ((ServiceDesignPage) parentContent).getService() != ((ServiceNode) itemId).getService();

        } else if (itemId != null && itemId instanceof EntityListenerItem) {
            if (model.findEntityListener(((EntityListenerItem) itemId).getEntityListener().getFqn()) != null)
                isEditable = !(parentContent instanceof EntityListenerDesignPage)
                        || ((EntityListenerDesignPage) parentContent).getListener() != ((EntityListenerItem) itemId).getEntityListener();

        } else if (itemId != null && itemId instanceof TransactionListenerNode) {
            if (model.findTransactionListener(((TransactionListenerNode) itemId).getTransactionListener().getFqn()) != null)
                isEditable = !(parentContent instanceof TransactionListenerDesignPage)
                        || ((TransactionListenerDesignPage) parentContent).getListener() != ((TransactionListenerNode) itemId).getTransactionListener();

        }

        return isEditable;
    }
}
