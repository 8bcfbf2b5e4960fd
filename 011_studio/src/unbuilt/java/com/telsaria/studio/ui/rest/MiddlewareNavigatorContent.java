/*
 * Shows the project's services, entity listeners and transaction listeners in a navigator tree,
 * and turns tree actions into design pages, copies and removals. Each tree node type maps to one
 * model kind: BeanNode holds a Service, ClassNode holds an EntityListener and ListenerNode holds a
 * TransactionListener. The inherited `state` field tracks the page shown now, and isEditable and
 * openServiceEditor use it to avoid acting on an item that is already open in its designer.
 * Handlers on the event bus rebuild or re-select tree items whenever services or listeners are
 * created, changed, merged, saved or removed.
 */
package com.telsaria.studio.ui.rest;

import com.telsaria.studio.ui.serviced.ServiceDesignPage;
import com.telsaria.studio.ui.serviced.RestMethodsPanel;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.listener.EntityListenerFactory;
import com.telsaria.studio.backend.listener.EntityListenerUsages;
import com.telsaria.studio.backend.project.ProjectGroups;
import com.telsaria.studio.backend.service.BackendContext;
import com.telsaria.studio.backend.service.SourceManager;
import com.telsaria.studio.backend.transaction.TransactionListenerModel;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.EditorNavigator;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.ClassFileName;
import com.telsaria.studio.common.event.ListenerAddedEvent;
import com.telsaria.studio.common.event.ListenerSaveTask;
import com.telsaria.studio.common.event.ModelChangedEvent2;
import com.telsaria.studio.common.event.ModelUpdatedEvent;
import com.telsaria.studio.common.events.NotificationEvent;
import com.telsaria.studio.common.event.RefreshRequestEvent;
import com.telsaria.studio.common.event.ServiceCreatedEvent;
import com.telsaria.studio.common.event.ServiceMerger;
import com.telsaria.studio.common.event.ServiceRemovedEvent;
import com.telsaria.studio.common.event.TransactionListenerRemovedEvent;
import com.telsaria.studio.common.event.EntityListenerRemovedEvent;
import com.telsaria.studio.common.model.BeanFileType;
import com.telsaria.studio.common.model.CoreModuleDependencies;
import com.telsaria.studio.common.model.EntityListener;
import com.telsaria.studio.common.model.EntityModel;
import com.telsaria.studio.common.model.ItemKey;
import com.telsaria.studio.common.model.ListenerModel;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.RestService;
import com.telsaria.studio.common.model.RestServiceConfig;
import com.telsaria.studio.common.model.Service;
import com.telsaria.studio.common.model.TransactionListener;
import com.telsaria.studio.ui.AbstractNavigatorContent;
import com.telsaria.studio.ui.ViewContent;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.AppComponentsPanel;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.common.DebugIdHelper;
import com.telsaria.studio.ui.common.ConfirmListener;
import com.telsaria.studio.ui.common.Icons;
import com.telsaria.studio.ui.common.event.ModelChangedEvent;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.editor.source.InterfaceSourceEditor;
import com.telsaria.studio.ui.listener.EntityListenerDesignPage;
import com.telsaria.studio.ui.tree.EntityTreeNode;
import com.telsaria.studio.ui.tree.FilesystemTreeHelper;
import com.telsaria.studio.ui.transactionlistener.TransactionListenerDesignPage;
import com.vaadin.event.Action;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.nio.file.Path;
import java.util.LinkedHashSet;

import javax.annotation.Nullable;
import javax.annotation.PreDestroy;

import org.vaadin.hene.popupbutton.PopupButton;

public class MiddlewareNavigatorContent extends AbstractNavigatorContent {

    private Module serviceEntities;
    private Module serviceListeners;
    private BackendContext serviceManager;
    private EntityListenerFactory entityListenerManager;
    private TransactionListenerModel transactionListenerManager;
    private AppComponentsPanel projectAccess;
    private SourceManager serviceConfigManager;

    /**
     * The backend managers are stored before the first refreshTree call at the end, so the tree is
     * built with all collaborators in place.
     */
    public MiddlewareNavigatorContent(Project project, App app, PageNavigator pageNavigator, Messages messages,
                                      EditorNavigator editorNavigator, EventEngine avatarUiCommands, BackendContext serviceManager,
                                      EntityListenerFactory entityListenerManager, TransactionListenerModel transactionListenerManager, AppComponentsPanel projectAccess,
                                      SourceManager serviceConfigManager) {
        super(project, app, pageNavigator,avatarUiCommands,messages,editorNavigator);
        this.serviceManager = serviceManager;
        this.entityListenerManager = entityListenerManager;
        this.transactionListenerManager = transactionListenerManager;
        this.projectAccess = projectAccess;
        this.serviceConfigManager = serviceConfigManager;

        this.serviceListeners = project.getModule(CoreModuleDependencies.class);
        this.serviceEntities = project.getModule(BeanFileType.class);

        // The style generator is given this navigator so that it can style each item.
        tree.setItemStyleGenerator(new NavigatorItemStyles(this));

        refreshTree();
    }

    @PreDestroy
    public void createPanel() {
        backend.unregister(this);
    }

    @Override
    protected HorizontalLayout createButtonsLayout() {
        HorizontalLayout buttonsLayout = super.createButtonsLayout();

        // The "new" popup is inserted at index 0, so it comes before the buttons that the
        // superclass creates.
        PopupButton addActionButton = new PopupButton(messages.getMessage(MessageKeys.NEW));
        addActionButton.addStyleName("borderless");
        addActionButton.addStyleName("popup-indicator-less");
        addActionButton.setIcon(Icons.ADD);
        buttonsLayout.addComponent(addActionButton, 0);

        VerticalLayout newItemsLayout = new VerticalLayout();
        newItemsLayout.setWidth("100%");
        addActionButton.setContent(newItemsLayout);

        StudioButton addServiceButton = new StudioButton(messages.getMessage("MiddlewareNavigatorContent.newService"));
        DebugIdHelper.setDebugId(addServiceButton, "ENTITY_NAVIGATOR_NEW_ENTITY_BTN");
        addServiceButton.setWidth(100.0f, Sizeable.Unit.PERCENTAGE);
        addServiceButton.addStyleName("borderless");
        addServiceButton.setIcon(Icons.SERVICE);
        // Each "new" button passes the current tree selection as the target, so the new item
        // starts in the selected package, and then it closes the popup.
        addServiceButton.addClickListener((Button.ClickListener & Serializable) event -> {
            editService(true, tree.getValue());
            addActionButton.setPopupVisible(false);
        });
        newItemsLayout.addComponent(addServiceButton);

        StudioButton newEntityListenerButton = new StudioButton(messages.getMessage("MiddlewareNavigatorContent.newEntityListener"));
        newEntityListenerButton.setWidth(100.0f, Sizeable.Unit.PERCENTAGE);
        newEntityListenerButton.addStyleName("borderless");
        newEntityListenerButton.setIcon(Icons.LISTENER);
        newEntityListenerButton.addClickListener((Button.ClickListener & Serializable) event -> {
            editEntityListener(true, tree.getValue());
            addActionButton.setPopupVisible(false);
        });
        newItemsLayout.addComponent(newEntityListenerButton);

        // The transaction listener button is offered only when the project's base group passes
        // ProjectGroups.isBaseProjectGroup.
        if(ProjectGroups.isBaseProjectGroup(model.getBaseProjectsGroup())) {
            StudioButton newTransactionListenerButton = new StudioButton(messages.getMessage("MiddlewareNavigatorContent.newTransactionListener"));
            newTransactionListenerButton.setWidth(100.0f, Sizeable.Unit.PERCENTAGE);
            newTransactionListenerButton.addStyleName("borderless");
            newTransactionListenerButton.setIcon(Icons.LISTENER);
            newTransactionListenerButton.addClickListener((Button.ClickListener & Serializable) event -> {
                editTransactionListener(true, tree.getValue());
                addActionButton.setPopupVisible(false);
            });
            newItemsLayout.addComponent(newTransactionListenerButton);
        }

        return buttonsLayout;
    }

    /**
     * Bus events can arrive outside the UI request, so the rebuild runs through
     * app.accessSynchronously instead of being called directly.
     */
    @Subscribe
    public void onRefreshRequest(RefreshRequestEvent event) {
        app.accessSynchronously(this::refreshTree);
    }

    @Override
    protected void handleAction(Action action, Object target) {
        if (action.equals(enterAction)) {
            if(isEditable(target)) {
                openItem(false, target);
            }
        } else if (action.equals(addAction)) {
            if(isEditable(target)) {
                copySelected(target);
            }
        } else if (action.equals(deleteAction)) {
            if(isEditable(target)) {
                removeItem(target);
            } else {
                app.showTrayNotification(messages.getMessage("MiddlewareNavigatorContent.closeDesigner"));
            }
        } else if (action.equals(infoAction)){
            configureItem(target);
        }
    }

    /**
     * Looks up the tree item for the model object, selects it through FilesystemTreeHelper, and
     * then sets it as the tree value.
     */
    public void showService(Service service) {
        Object itemId = findItem(service);
        FilesystemTreeHelper.select(tree, itemId);
        tree.setValue(itemId);
    }

    public void showEntityListener(EntityListener entityListener) {
        Object itemId = findItem(entityListener);
        FilesystemTreeHelper.select(tree, itemId);
        tree.setValue(itemId);
    }

    public void showTransactionListener(TransactionListener transactionListener) {
        Object itemId = findItem(transactionListener);
        FilesystemTreeHelper.select(tree, itemId);
        tree.setValue(itemId);
    }

    @Override
    protected void clearItems() {
        ServiceTreeContainer container = new ServiceTreeContainer(this, model);
        tree.setContainerDataSource(container);
    }

    @Override
    protected void configureItem(Object selected) {
        if (selected instanceof BeanNode) {
            openServiceEditor(((BeanNode) selected).getBean());
        } else if (selected instanceof ClassNode) {
            EntityListener entityListener = ((ClassNode) selected).getModel();
            context.openFile(serviceEntities.getPath(entityListener.getReference()), 0);
        } else if (selected instanceof ListenerNode) {
            TransactionListener transactionListener = ((ListenerNode) selected).getListener();
            context.openFile(serviceEntities.getPath(transactionListener.getReference()), 0);
        } else if(selected == null) {
            ItemKey beansObject = resolveKey(true);
            if(beansObject instanceof Service) {
                openServiceEditor((Service) beansObject);
            } else if(beansObject instanceof EntityListener || beansObject instanceof TransactionListener) {
                context.openFile(serviceEntities.getPath(beansObject.getReference()), 0);
            }
        }
    }

    /**
     * Picks the file to open. A service that is open in its own designer (compared by identity)
     * follows the selected tab: the interface editor opens the interface source, and the REST
     * methods panel opens the REST config at the service's line. In every other case it opens the
     * bean class, or the interface when no bean class name is set.
     */
    private void openServiceEditor(Service service) {
        // while the service is open in its designer, open the file that matches the selected tab
        if(state instanceof ServiceDesignPage && ((ServiceDesignPage) state).getOriginalService() == service) {
            TabSheet tabsheet = ((ServiceDesignPage) state).getTabSheet();
            if(tabsheet != null) {
                Component selected = tabsheet.getSelectedTab();
                if(selected instanceof InterfaceSourceEditor) {
                    ClassFileName className = service.getInterfaceClassName();
                    Path interfacePath = serviceListeners.getPath(className.withExtension(service.getLanguage().getExt()));
                    context.openFile(interfacePath, 0);
                    return;
                }
                if(selected instanceof RestMethodsPanel) {
                    RestService restService = service.getRestService();
                    RestServiceConfig restServiceConfig = restService.getRestServiceConfig();

                    // Without a REST config this falls through to the bean or interface file
                    // below.
                    if(restServiceConfig != null) {
                        Path path = restServiceConfig.getRealPath();
                        context.openFile(path, findServiceLine(restService, path));
                        return;
                    }
                }
            }
        }

        // The file name is the class name plus the extension of the service's language, resolved
        // against the module for that kind of class.
        ClassFileName className = service.getBeanClassName();

        if(className != null) {
            Path sourcePath = serviceEntities.getPath(className.withExtension(service.getLanguage().getExt()));

            context.openFile(sourcePath, 0);
        } else {
            className = service.getInterfaceClassName();
            Path interfacePath = serviceListeners.getPath(className.withExtension(service.getLanguage().getExt()));
            context.openFile(interfacePath, 0);
        }
    }

    public static int findServiceLine(RestService service, Path serviceConfig) {
        if(service == null || serviceConfig == null) {
            return 0;
        }

        try {
            String pattern = String.format("(<service[^>]+name=\"%s\")", service.getName());

            return findPatternLine(serviceConfig, pattern);
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    protected void openItem(boolean preselect, Object selected) {
        if (selected instanceof BeanNode) {
            editService(preselect, selected);
        } else if (selected instanceof ClassNode) {
            editEntityListener(preselect, selected);
        } else if (selected instanceof ListenerNode) {
            editTransactionListener(preselect, selected);
        }
    }

    /**
     * Stops at once if projectAccess.checkAccess(true) fails. When creating, the package comes
     * from the selected package node or from the selected service's interface package, and it is
     * "" otherwise. When editing, only a BeanNode yields a service, and any other target leaves it
     * null, so openServiceTab does nothing.
     */
    public void editService(boolean creating, Object target) {
        if(!projectAccess.checkAccess(true)) {
            return;
        }

        Service service = null;
        if(creating) {
            if(target instanceof EntityTreeNode) {
                EntityTreeNode node = (EntityTreeNode) target;
                service = serviceManager.createService(node.getPackageName(), model.getDefaultSourceType());
            } else if(target instanceof BeanNode) {
                Service source = ((BeanNode) target).getBean();
                service = serviceManager.createService(source.getInterfaceClassName().getPackage(), model.getDefaultSourceType());
            } else {
                service = serviceManager.createService("", model.getDefaultSourceType());
            }
        } else {
            if(target instanceof BeanNode) {
                service = ((BeanNode)target).getBean();
            }
        }

        openServiceTab(service, creating);
    }

    /**
     * A null service is ignored. An existing service is loaded first, and if it has no bean class
     * afterwards the user is told, the current page is closed and no designer opens. A new
     * ServiceDesignPage bean is fetched for each call.
     */
    public void openServiceTab(Service service, boolean creating) {
        if(service != null) {
            if(!creating) {
                serviceManager.loadService(service);
                if(service.getBeanClassName() == null) {
                    app.showConfirmDialog(
                            messages.getMessage("MiddlewareNavigatorContent.beanNotFound"),
                            (ConfirmListener) null);
                    controller.closePage(false);
                    return;
                }
            }
            ServiceDesignPage page = app.getBean(ServiceDesignPage.class);
            page.setService(service, creating);
            controller.showPage(page);
        }
    }

    /**
     * Works like editService without the access check. A new listener takes its package from the
     * selected package node or from the selected entity listener, and is otherwise created with
     * "".
     */
    public void editEntityListener(boolean creating, Object target) {
        EntityListener entityListener = null;
        if(creating) {
            if(target instanceof EntityTreeNode) {
                EntityTreeNode node = (EntityTreeNode)target;
                entityListener = entityListenerManager.createEntityListener(node.getPackageName());
            } else if(target instanceof ClassNode) {
                EntityListener source = ((ClassNode)target).getModel();
                entityListener = entityListenerManager.createEntityListener(source.getPackageName());
            } else {
                entityListener = entityListenerManager.createEntityListener("");
            }
        } else {
            if(target instanceof ClassNode) {
                entityListener = ((ClassNode) target).getModel();
            }
        }

        openEntityListenerTab(entityListener, creating);
    }

    /**
     * Existing listeners are registered with the manager before the page loads them. Newly created
     * ones skip that step.
     */
    public void openEntityListenerTab(EntityListener entityListener, boolean creating) {
        if(entityListener != null) {
            if(!creating) {
                entityListenerManager.register(entityListener);
            }
            EntityListenerDesignPage page = app.getBean(EntityListenerDesignPage.class);
            page.load(entityListener, creating);
            controller.showPage(page);
        }
    }

    /**
     * When the selection is an entity listener node, the new transaction listener reuses that
     * entity listener's package. Editing needs a ListenerNode.
     */
    public void editTransactionListener(boolean creating, Object target) {
        TransactionListener transactionListener = null;
        if(creating) {
            if(target instanceof EntityTreeNode) {
                EntityTreeNode node = (EntityTreeNode)target;
                transactionListener = transactionListenerManager.createTransactionListener(node.getPackageName());
            } else if(target instanceof ClassNode) {
                EntityListener source = ((ClassNode)target).getModel();
                transactionListener = transactionListenerManager.createTransactionListener(source.getPackageName());
            } else {
                transactionListener = transactionListenerManager.createTransactionListener("");
            }
        } else {
            if(target instanceof ListenerNode) {
                transactionListener = ((ListenerNode) target).getListener();
            }
        }

        openTransactionListenerTab(transactionListener, creating);
    }

    /**
     * Registers an existing listener before its page loads it, the same way as for entity
     * listeners.
     */
    public void openTransactionListenerTab(TransactionListener transactionListener, boolean creating) {
        if(transactionListener != null) {
            if(!creating) {
                transactionListenerManager.register(transactionListener);
            }
            TransactionListenerDesignPage page = app.getBean(TransactionListenerDesignPage.class);
            page.load(transactionListener, creating);
            controller.showPage(page);
        }
    }

    @Override
    protected void removeItem(Object target) {
        if(target instanceof BeanNode) {
            final Service service = ((BeanNode) target).getBean();
            String confirmText = messages.getMessage("MiddlewareNavigatorContent.removeServiceConfirm", new Object[]{service.getName()});
            app.showConfirmDialog(confirmText,
                    (b)-> {
                        if(b) {
                            removeService(service);
                        }
                    });
        } else if(target instanceof ClassNode) {
            final EntityListener listener = ((ClassNode) target).getModel();
            // If entities use the listener, the usage list replaces the plain confirmation text.
            // The same callback still runs when the user confirms.
            String usages = buildUsagesMessage(listener);
            String confirmText = usages != null ? usages :
                    messages.getMessage("MiddlewareNavigatorContent.removeEntityListenerConfirm", new Object[]{listener.getClassName()});

            app.showConfirmDialog(confirmText,
                    (b)-> { if(b) { removeEntityListener(listener); } });
        } else if(target instanceof ListenerNode) {
            final TransactionListener listener = ((ListenerNode) target).getListener();
            String confirmText = messages.getMessage("MiddlewareNavigatorContent.removeTransactionListenerConfirm", new Object[]{listener.getClassName()});
            app.showConfirmDialog(confirmText,
                    (b)-> { if(b) { removeTransactionListener(listener); } });
        }
    }

    /**
     * The change event is built before the service leaves the model. The order is: remove, post
     * ServiceRemovedEvent, fire the model change, then post the local-history notification that
     * names the interface's fully qualified name.
     */
    private void removeService(Service service) {
        ModelChangedEvent2 modelChangedEvent = new ModelChangedEvent2(model, this);
        model.getServices().remove(service);
        backend.post(new ServiceRemovedEvent(service, this));
        modelChangedEvent.fire(backend);
        backend.post(new NotificationEvent(messages.getMessage("LocalHistory.removeObject", new Object[]{"service", service.getInterfaceClassName().getFqn()})));
    }

    /**
     * Uses the same sequence as removeService, for the entity listener list.
     */
    private void removeEntityListener(EntityListener listener) {
        ModelChangedEvent2 modelChangedEvent = new ModelChangedEvent2(model, this);
        model.getEntityListeners().remove(listener);
        backend.post(new EntityListenerRemovedEvent(listener, this));
        modelChangedEvent.fire(backend);
        backend.post(new NotificationEvent(messages.getMessage("LocalHistory.removeObject", new Object[]{"entity listener", listener.getFqn()})));
    }

    /**
     * Uses the same sequence as removeService, for the transaction listener list.
     */
    private void removeTransactionListener(TransactionListener listener) {
        ModelChangedEvent2 modelChangedEvent = new ModelChangedEvent2(model, this);
        model.getTransactionListeners().remove(listener);
        backend.post(new TransactionListenerRemovedEvent(listener, this));
        modelChangedEvent.fire(backend);
        backend.post(new NotificationEvent(messages.getMessage("LocalHistory.removeObject", new Object[]{"transaction listener", listener.getFqn()})));
    }

    @Nullable
    private String buildUsagesMessage(EntityListener listener) {
        LinkedHashSet<EntityModel> usages = EntityListenerUsages.find(model, listener);
        if(!usages.isEmpty()) {
            StringBuilder stringBuilder = new StringBuilder("<ul>");

            for(EntityModel usage : usages) {
                stringBuilder.append("<li>").append(usage.toString()).append("</li>");
            }

            stringBuilder.append("</ul>");

            return messages.getMessage("MiddlewareNavigatorContent.cannotRemoveListener", new Object[]{stringBuilder.toString()});
        }
        return null;
    }

    private void copySelected(Object target) {
        // The service is loaded first so that its bean class and source are known. If either is
        // missing, the copy is abandoned the same way openServiceTab abandons a missing bean.
        if(target instanceof BeanNode) {
            Service service = ((BeanNode) target).getBean();
            serviceManager.loadService(service);

            if(service.getBeanClassName() == null || service.getBeanSource() == null) {
                app.showConfirmDialog(messages.getMessage("MiddlewareNavigatorContent.beanNotFound"), (ConfirmListener) null);
                controller.closePage(false);
                return;
            }

            Service clone = new Service().copyFrom(service);

            ClassFileName originInterfaceClassName = service.getInterfaceClassName();
            ClassFileName originBeanClassName = service.getBeanClassName();

            String className = originInterfaceClassName.getSimpleName();
            String classPackage = originInterfaceClassName.getPackage();
            String beanClassSimpleName = originBeanClassName.getSimpleName();
            String beanClassPackage = originBeanClassName.getPackage();

            // One prefix is shared by the interface and the bean class. For example, interface
            // OrderService with bean OrderServiceBean and namespace app gives CopyOrderService,
            // CopyOrderServiceBean and the name app_CopyOrderService.
            String namePrefix = makeUniqueServiceName(className);

            String newClassName = namePrefix + className;
            String newBeanClassName = namePrefix + beanClassSimpleName;
            String name = model.getNamespace() + "_" + newClassName;

            clone.setName(name);
            clone.setInterfaceClassName(ClassFileName.of(classPackage, newClassName));
            clone.setBeanClassName(ClassFileName.of(beanClassPackage, newBeanClassName));

            // copy source
            serviceConfigManager.copySources(clone, originInterfaceClassName);
            openServiceTab(clone, true);
        } else if(target instanceof ClassNode) {
            EntityListener original = ((ClassNode) target).getModel();
            // The original's entity usages are stored on it before copyFrom, so the copy starts
            // with the same set. The page then disables editing of that set.
            original.setUseForEntities(EntityListenerUsages.find(model, original));

            EntityListener copy = new EntityListener().copyFrom(original);
            String newClassName = makeUniqueListenerName(original.getClassName());
            copy.setClassName(newClassName);
            copy.setBeanName(model.getNamespace() + "_" + newClassName);

            EntityListenerDesignPage page = app.getBean(EntityListenerDesignPage.class);
            page.load(copy, true);
            page.disableUseForEntities(true);
            controller.showPage(page);
        } else if(target instanceof ListenerNode) {
            TransactionListener original = ((ListenerNode) target).getListener();

            TransactionListener copy = new TransactionListener().copyFrom(original);
            String newClassName = makeUniqueListenerName(original.getClassName());
            copy.setClassName(newClassName);
            copy.setBeanName(model.getNamespace() + "_" + newClassName);

            TransactionListenerDesignPage page = app.getBean(TransactionListenerDesignPage.class);
            page.load(copy, true);
            // The copied transaction listener page is marked modified from the start.
            page.setModified(true);
            controller.showPage(page);
        }
    }

    /**
     * Returns only the prefix, not the full name. It tries Copy, then Copy1, Copy2 and so on
     * against namespace_prefix+class. Example: with app_CopyOrderService taken and
     * app_Copy1OrderService free, the first loop pass sets Copy1 and the next check stops, so the
     * result is Copy1.
     */
    private String makeUniqueServiceName(String prefix) {
        String newPrefix = "Copy";
        int index = 1;
        while (serviceNameExists(model.getNamespace() + "_" + newPrefix + prefix)) {
            newPrefix = "Copy" + index++;
        }
        return newPrefix;
    }

    /**
     * Exact, case-sensitive match against each service's full name, including the namespace.
     */
    private boolean serviceNameExists(String name) {
        for (Service service : model.getServices()) {
            if (name.equals(service.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends the suffix instead of prefixing it. AuditListener becomes AuditListenerCopy, then
     * AuditListenerCopy1, AuditListenerCopy2 while each is taken.
     */
    private String makeUniqueListenerName(String prefix) {
        String classNameSuffix = "Copy";
        String result = prefix + classNameSuffix;
        int index = 1;

        while (listenerClassNameExists(result)) {
            result = prefix + classNameSuffix + index++;
        }

        return result;
    }

    /**
     * A name counts as taken if any entity listener or transaction listener uses it, so the copies
     * of the two kinds share one name space. Services are not checked.
     */
    private boolean listenerClassNameExists(String classNameSuffix) {
        for (EntityListener listener : model.getEntityListeners()) {
            if (classNameSuffix.equals(listener.getClassName())) {
                return true;
            }
        }

        for (TransactionListener listener : model.getTransactionListeners()) {
            if (classNameSuffix.equals(listener.getClassName())) {
                return true;
            }
        }

        return false;
    }

    @Subscribe
    public void onDesignPageModelChanged(ModelChangedEvent event) {
        if (event.getPage() instanceof ServiceDesignPage || event.getPage() instanceof EntityListenerDesignPage
                || event.getPage() instanceof TransactionListenerDesignPage) {
            updateState();
        }
    }

    @Subscribe
    public void onModelChanged(ModelChangedEvent2 event) {
        if (event.getChangedProperties().contains("services") || event.getChangedProperties().contains("entityListeners")
                || event.getChangedProperties().contains("transactionListeners")) {
            app.accessSynchronously(this::refreshTree);
        }
    }

    @Subscribe
    public void onModelUpdated(ModelUpdatedEvent event) {
        if (event.getChangedProperties().contains("name") || event.getChangedProperties().contains("interfaceClassName")) {
            app.accessSynchronously(this::refreshTree);
        }
    }

    @Subscribe
    public void onListenerSaved(ListenerSaveTask task) {
        if (task.isChanged()) {
            app.accessSynchronously(this::refreshTree);
        }
    }

    @Subscribe
    public void onServicesMerged(ServiceMerger merger) {
        if (merger.isChanged()) {
            app.accessSynchronously(this::refreshTree);
        }
    }

    @Subscribe
    public void onServiceRemoved(ServiceRemovedEvent event) {
        app.accessSynchronously(this::refreshTree);
    }

    @Subscribe
    public void onListenerAdded(ListenerAddedEvent event) {
        ListenerModel listener = event.getListener();
        if (listener instanceof EntityListener) {
            showEntityListener((EntityListener) listener);
        } else if (listener instanceof TransactionListener) {
            showTransactionListener((TransactionListener) listener);
        }
    }

    @Subscribe
    public void onServiceCreated(ServiceCreatedEvent event) {
        showService(event.getService());
    }

    @Override
    public void onPageChanged(@Nullable ViewContent previous, @Nullable ViewContent current) {
        this.state = current;
        if (previous instanceof ServiceDesignPage || current instanceof ServiceDesignPage
                || previous instanceof EntityListenerDesignPage || current instanceof EntityListenerDesignPage
                || previous instanceof TransactionListenerDesignPage || current instanceof TransactionListenerDesignPage) {
            updateState();
        }
        if (previous == null || previous instanceof ServiceDesignPage || previous instanceof EntityListenerDesignPage
                || previous instanceof TransactionListenerDesignPage) {
            tree.markAsDirty();
        }
    }

    @Override
    @Nullable
    protected ItemKey resolveKey(boolean existingOnly) {
        ViewContent page = controller.getCurrentPage();
        if (page instanceof ServiceDesignPage) {
            if (existingOnly && ((ServiceDesignPage) page).isNew()) {
                return null;
            }
            return ((ServiceDesignPage) page).getOriginalService();
        }
        if (page instanceof EntityListenerDesignPage) {
            if (existingOnly && ((EntityListenerDesignPage) page).isNew()) {
                return null;
            }
            return ((EntityListenerDesignPage) page).getOriginal();
        }
        if (page instanceof TransactionListenerDesignPage) {
            if (existingOnly && ((TransactionListenerDesignPage) page).isNew()) {
                return null;
            }
            return ((TransactionListenerDesignPage) page).getOriginal();
        }
        return null;
    }

    @Override
    protected boolean isEditable(Object itemId) {
        boolean result = false;
        if(itemId instanceof BeanNode) {
            result = !(state instanceof ServiceDesignPage) || ((ServiceDesignPage) state).getOriginalService() != ((BeanNode) itemId).getBean();
        } else if(itemId != null && itemId instanceof ClassNode) {
            EntityListener existing = model.findEntityListener(((ClassNode) itemId).getModel().getFqn());

            if(existing != null) {
                result = !(state instanceof EntityListenerDesignPage) || ((EntityListenerDesignPage) state).getOriginal() != ((ClassNode) itemId).getModel();
            }
        } else if(itemId != null && itemId instanceof ListenerNode) {
            TransactionListener existing = model.findTransactionListener(((ListenerNode) itemId).getListener().getFqn());

            if(existing != null) {
                result = !(state instanceof TransactionListenerDesignPage) || ((TransactionListenerDesignPage) state).getOriginal() != ((ListenerNode) itemId).getListener();
            }
        }
        return result;
    }
}
