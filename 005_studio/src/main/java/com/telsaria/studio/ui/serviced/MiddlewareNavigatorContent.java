/*
 * Shows a Vaadin tree of the project's services, entity listeners and transaction listeners,
 * grouped under package nodes, and sends tree actions to designer pages, the IDE, copying and
 * removal. MiddlewareContainer builds the package hierarchy once from the project's lists and
 * wraps each file in a wrapper tied to its package node. The tree, the action handler and the
 * style generator all work on those wrappers. Guava @Subscribe handlers on eventEngine rebuild the
 * container when services or listeners change, and move the selection when positioning events
 * arrive. currentPage, set in pageChanged, is shared state that decides which item is highlighted
 * and which edit actions are allowed.
 */
package com.telsaria.studio.ui.serviced;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.listener.EntityListenerLoader;
import com.telsaria.studio.backend.listener.ListenerDesignHelper;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.backend.serviced.ServiceLoader;
import com.telsaria.studio.backend.serviced.ServiceParser;
import com.telsaria.studio.backend.transactionlistener.TransactionListenerLoader;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.IdeIntegration;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.Changes;
import com.telsaria.studio.common.events.EntityListenerChangeEvent;
import com.telsaria.studio.common.events.EntityListenerRemoveEvent;
import com.telsaria.studio.common.events.ListenersNavigatorPositioningEvent;
import com.telsaria.studio.common.events.NewCommitEvent;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.events.ServiceChangeEvent;
import com.telsaria.studio.common.events.ServiceNavigatorPositioningEvent;
import com.telsaria.studio.common.events.ServiceRemoveEvent;
import com.telsaria.studio.common.events.ServicesLoadedEvent;
import com.telsaria.studio.common.events.TransactionListenerChangeEvent;
import com.telsaria.studio.common.events.TransactionListenerRemoveEvent;
import com.telsaria.studio.common.model.AbstractListener;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityListener;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.RestService;
import com.telsaria.studio.common.model.Service;
import com.telsaria.studio.common.model.SourceFile;
import com.telsaria.studio.common.model.TransactionListener;
import com.telsaria.studio.ui.AbstractNavigatorContent;
import com.telsaria.studio.ui.Page;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageContainer;
import com.telsaria.studio.ui.app.ProjectState;
import com.telsaria.studio.ui.common.DebugIdHelper;
import com.telsaria.studio.ui.common.StudioMoon;
import com.telsaria.studio.ui.common.events.ApplyNotificationEvent;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.listener.EntityListenerDesignPage;
import com.telsaria.studio.ui.transactionlistener.TransactionListenerDesignPage;
import com.telsaria.studio.ui.util.PackageNode;
import com.telsaria.studio.ui.util.PackageNodes;
import com.telsaria.studio.ui.util.TreeHelper;
import com.vaadin.event.Action;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Tree;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.annotation.PreDestroy;

import org.vaadin.hene.popupbutton.PopupButton;

/**
 * Tree panel for the middleware section. It uses inherited state from AbstractNavigatorContent,
 * such as tree, currentPage, project, app, pageContainer and the editAction, copyAction,
 * removeAction and ideAction objects.
 */
public class MiddlewareNavigatorContent extends AbstractNavigatorContent {

    /**
     * Core module, or null. It is read with getModuleOrNull in the constructor and again when the
     * project reports a change to "core". openInIDE does nothing while it is null.
     */
    private Module core;
    /**
     * Global module. It is only used to open a service's interface source when the service has no
     * bean class name.
     */
    private Module global;

    private ServiceLoader serviceLoader;
    private EntityListenerLoader entityListenerLoader;
    private TransactionListenerLoader transactionListenerLoader;
    private ProjectState projectState;
    private ServiceParser serviceParser;

    public MiddlewareNavigatorContent(Project project, App app, PageContainer pageContainer, Messages messages,
                                      IdeIntegration ide, EventEngine eventEngine, ServiceLoader serviceLoader,
                                      EntityListenerLoader entityListenerLoader,
                                      TransactionListenerLoader transactionListenerLoader, ProjectState projectState,
                                      ServiceParser serviceParser) {
        // The base class receives the shared collaborators. The loaders and parser below are
        // specific to services and listeners.
        super(project, app, pageContainer, eventEngine, messages, ide);

        this.serviceLoader = serviceLoader;
        this.entityListenerLoader = entityListenerLoader;
        this.transactionListenerLoader = transactionListenerLoader;
        this.projectState = projectState;
        this.serviceParser = serviceParser;

        // getModule is used for global and getModuleOrNull for core, so only core is expected to
        // be absent.
        global = project.getModule(Module.Global.class);
        core = project.getModuleOrNull(Module.Core.class);

        // The style generator is installed before initContainer fills the tree, so the first
        // rendering already gets the package, service and listener styles.
        tree.setItemStyleGenerator(new MiddlewareTreeStyleGenerator());

        initContainer();
    }

    @PreDestroy
    public void stop() {
        eventEngine.unregister(this);
    }

    @Override
    protected HorizontalLayout createButtonsLayout() {
        // Adds a "New" popup to the inherited buttons. Each entry opens a designer in create mode,
        // using the tree's current selection as the package context.
        HorizontalLayout buttonsLayout = super.createButtonsLayout();

        PopupButton newBtn = new PopupButton(messages.get(Messages.Common.NEW));
        newBtn.addStyleName("borderless");
        newBtn.addStyleName("popup-indicator-less");
        newBtn.setIcon(StudioMoon.ADD);
        // Index 0 puts the popup ahead of every button the base layout already holds.
        buttonsLayout.addComponent(newBtn, 0);

        VerticalLayout createContent = new VerticalLayout();
        createContent.setWidth("100%");
        newBtn.setContent(createContent);

        StudioButton createServiceButton = new StudioButton(messages.get("MiddlewareNavigatorContent.newService"));
        DebugIdHelper.setDebugId(createServiceButton, "ENTITY_NAVIGATOR_NEW_ENTITY_BTN");
        createServiceButton.setWidth(100f, Sizeable.Unit.PERCENTAGE);
        createServiceButton.addStyleName("borderless");
        createServiceButton.setIcon(StudioMoon.SERVICE);
        // The intersection cast makes the lambda implement Serializable, so the listener can be
        // serialized along with the component.
        createServiceButton.addClickListener((Button.ClickListener & Serializable) event -> {
            openServiceDesigner(true, tree.getValue());
            // The popup is hidden after the designer call returns, even when that call opened
            // nothing, for example when entities are not loaded yet.
            newBtn.setPopupVisible(false);
        });
        createContent.addComponent(createServiceButton);

        StudioButton createEntityListenerButton = new StudioButton(messages.get("MiddlewareNavigatorContent.newEntityListener"));
        createEntityListenerButton.setWidth(100f, Sizeable.Unit.PERCENTAGE);
        createEntityListenerButton.addStyleName("borderless");
        createEntityListenerButton.setIcon(StudioMoon.LISTENER);
        createEntityListenerButton.addClickListener((Button.ClickListener & Serializable) event -> {
            openEntityListenerDesigner(true, tree.getValue());
            newBtn.setPopupVisible(false);
        });
        createContent.addComponent(createEntityListenerButton);

        // The transaction listener entry is offered only when
        // BaseProjectVersions.platform_6_4_plus is true. MiddlewareContainer uses the same check
        // to decide whether transaction listeners appear in the tree.
        if (BaseProjectVersions.platform_6_4_plus(project.getBaseProjectsGroup())) {
            StudioButton createTransactionListenerButton = new StudioButton(messages.get("MiddlewareNavigatorContent.newTransactionListener"));
            createTransactionListenerButton.setWidth(100f, Sizeable.Unit.PERCENTAGE);
            createTransactionListenerButton.addStyleName("borderless");
            createTransactionListenerButton.setIcon(StudioMoon.LISTENER);
            createTransactionListenerButton.addClickListener((Button.ClickListener & Serializable) event -> {
                openTransactionListenerDesigner(true, tree.getValue());
                newBtn.setPopupVisible(false);
            });
            createContent.addComponent(createTransactionListenerButton);
        }

        return buttonsLayout;
    }

    @Subscribe
    public void onServicesLoaded(ServicesLoadedEvent event) {
        // A full reload of services rebuilds the whole tree container inside
        // app.accessSynchronously.
        app.accessSynchronously(this::initContainer);
    }

    @Override
    protected void doHandleAction(Action action, Object target) {
        if (action.equals(editAction)) {
            if (isEditEnabled(target)) {
                openDesigner(false, target);
            }
        } else if (action.equals(copyAction)) {
            if (isEditEnabled(target)) {
                copy(target);
            }
        } else if (action.equals(removeAction)) {
            if (isEditEnabled(target)) {
                remove(target);
            } else {
                app.showWrapNotification(messages.get("MiddlewareNavigatorContent.closeDesigner"));
            }
        } else if (action.equals(ideAction)) {
            openInIDE(target);
        }
    }

    /**
     * Looks up the tree item for the service through getWrapper, expands its ancestor package
     * nodes so it is visible, and then selects it.
     */
    public void selectService(Service service) {
        Object serviceWrapper = getWrapper(service);
        TreeHelper.expandItemsRecursivelyUp(tree, serviceWrapper);
        tree.setValue(serviceWrapper);
    }

    /**
     * Same steps as selectService, applied to an entity listener.
     */
    public void selectEntityListener(EntityListener listener) {
        Object listenerWrapper = getWrapper(listener);
        TreeHelper.expandItemsRecursivelyUp(tree, listenerWrapper);
        tree.setValue(listenerWrapper);
    }

    /**
     * Same steps as selectService, applied to a transaction listener.
     */
    public void selectTransactionListener(TransactionListener listener) {
        Object listenerWrapper = getWrapper(listener);
        TreeHelper.expandItemsRecursivelyUp(tree, listenerWrapper);
        tree.setValue(listenerWrapper);
    }

    @Override
    protected void setTreeContainer() {
        // A new container takes a snapshot of the project's lists when it is built. Later changes
        // to the project reach the tree only when a new container replaces this one, which is why
        // the change handlers call initContainer.
        MiddlewareContainer middlewareContainer = new MiddlewareContainer(project);
        tree.setContainerDataSource(middlewareContainer);
    }

    @Override
    protected void openInIDE(Object value) {
        // Every branch below resolves paths through core, so nothing can be opened without a core
        // module.
        if (this.core == null) return;

        SourceFile openedSource = getOpenedSource(true);

        if (value instanceof ServiceWrapper || (value == null && openedSource instanceof Service)) {
            Service service = value != null ? ((ServiceWrapper) value).getService() : (Service) openedSource;
            openServiceInIde(service);
        } else if (value instanceof EntityListenerWrapper || (value == null && openedSource instanceof EntityListener)) {
            EntityListener listener = value != null ? ((EntityListenerWrapper) value).getListener() : (EntityListener) openedSource;
            // If that listener is open in its designer, the page applies its edits and opens the
            // file itself. Otherwise the listener's reference is resolved in the core module.
            if (!openEditedEntityListenerInIde(listener)) {
                ide.open(core.getReferencePath(listener.getReference()), 0);
            }
        }  else if (value instanceof TransactionListenerWrapper || (value == null && openedSource instanceof TransactionListener)) {
            TransactionListener listener = value != null ?
                    ((TransactionListenerWrapper) value).getListener() : (TransactionListener) openedSource;
            if (!openEditedTransactionListenerInIde(listener)) {
                ide.open(core.getReferencePath(listener.getReference()), 0);
            }
        }
    }

    private void openServiceInIde(Service service) {
        // The match is by reference (==), not equals, so only the exact Service instance held by
        // the open designer counts as being edited.
        if (currentPage instanceof ServiceDesignPage && ((ServiceDesignPage) currentPage).getService() == service) {
            ((ServiceDesignPage) currentPage).applyAndOpenInIde();
        } else {
            ClassName beanClassName = service.getBeanClassName();
            // The bean implementation lives in core and is preferred. A service without a bean
            // class name falls back to its interface in the global module. Both references use the
            // extension of the service's language.
            if (beanClassName != null) {
                ide.open(core.getReferencePath(beanClassName.getReference(service.getLanguage().getExt())), 0);
            } else {
                ide.open(global.getReferencePath(service.getInterfaceClassName().getReference(service.getLanguage().getExt())), 0);
            }
        }
    }

    /**
     * Returns true when the open designer handled the request, so the caller skips its own
     * ide.open call.
     */
    private boolean openEditedEntityListenerInIde(EntityListener entityListener) {
        if (currentPage instanceof EntityListenerDesignPage && ((EntityListenerDesignPage) currentPage).getListener() == entityListener) {
            ((EntityListenerDesignPage) currentPage).applyAndOpenInIde();
            return true;
        }
        return false;
    }

    private boolean openEditedTransactionListenerInIde(TransactionListener transactionListener) {
        if (currentPage instanceof TransactionListenerDesignPage && ((TransactionListenerDesignPage) currentPage).getListener() == transactionListener) {
            ((TransactionListenerDesignPage) currentPage).applyAndOpenInIde();
            return true;
        }
        return false;
    }

    /**
     * Returns 0 when either argument is null or when anything throws, including the overload that
     * does the search. The pattern matches a service tag whose attributes include the given name;
     * for name "demo_Orders" it matches text like <service id="x" name="demo_Orders".
     */
    public static int getLineForIde(RestService restService, Path path) {
        if (restService == null || path == null) {
            return 0;
        }

        try {
            String regex = String.format("(<service[^>]+name=\"%s\")", restService.getName());
            return getLineForIde(path, regex);
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    protected void openDesigner(boolean toCreate, Object value) {
        if (value instanceof ServiceWrapper) {
            openServiceDesigner(toCreate, value);
        } else if (value instanceof EntityListenerWrapper) {
            openEntityListenerDesigner(toCreate, value);
        } else if (value instanceof TransactionListenerWrapper) {
            openTransactionListenerDesigner(toCreate, value);
        }
    }

    /**
     * Entry point for both creating and editing a service. Only this designer waits for entities:
     * if checkEntitiesLoaded(true) fails, nothing opens.
     */
    public void openServiceDesigner(boolean toCreate, Object value) {
        if(! projectState.checkEntitiesLoaded(true)) {
            return;
        }
        Service service = null;
        if (toCreate) {
            // In create mode the new service's package comes from the selected package node, from
            // the selected item's package, or is empty when nothing usable is selected.
            if (value instanceof PackageNode) {
                PackageNode packageNode = (PackageNode) value;
                service = serviceLoader.create(packageNode.getFullName(), project.getDefaultSourceType());
            } else if (value instanceof AbstractWrapper) {
                service = serviceLoader.create(((AbstractWrapper) value).getPackageName(), project.getDefaultSourceType());
            } else {
                service = serviceLoader.create("", project.getDefaultSourceType());
            }
        } else if (value instanceof ServiceWrapper) {
            service = ((ServiceWrapper) value).getService();
        }
        // In edit mode a value that is not a ServiceWrapper leaves service null, and designService
        // then does nothing.
        designService(service, toCreate);
    }

    /**
     * Acts only on core projects and non-null services. An existing service is reloaded from its
     * sources before the page is filled. A new service skips the reload and the bean check, which
     * lets copy pass in an unsaved copy.
     */
    public void designService(Service service, boolean isNew) {
        if(project.isCore() && service != null) {
            if (! isNew) {
                serviceLoader.load(service);
                // After the load, an existing service without a bean class cannot be designed. The
                // user is told, the current page is closed, and no designer opens.
                if (service.getBeanClassName() == null) {
                    app.showConfirmDialog(messages.get("MiddlewareNavigatorContent.beanNotFound"), null);
                    pageContainer.closePage(false);
                    return;
                }
            }
            ServiceDesignPage page = app.getBean(ServiceDesignPage.class);
            page.setService(service, isNew);
            pageContainer.openPage(page);
        }
    }

    /**
     * Same package choice as openServiceDesigner, but with no entities-loaded check. A value that
     * is neither a package node nor a wrapper in create mode gives the empty package.
     */
    public void openEntityListenerDesigner(boolean toCreate, Object value) {
        EntityListener listener = null;
        if (toCreate) {
            if (value instanceof PackageNode) {
                PackageNode packageNode = (PackageNode) value;
                listener = entityListenerLoader.create(packageNode.getFullName());
            } else if (value instanceof AbstractWrapper) {
                listener = entityListenerLoader.create(((AbstractWrapper) value).getPackageName());
            } else {
                listener = entityListenerLoader.create("");
            }
        } else if (value instanceof EntityListenerWrapper) {
            listener = ((EntityListenerWrapper) value).getListener();
        }
        designEntityListener(listener, toCreate);
    }

    /**
     * For core projects only. An existing listener is reloaded before editing, while a new one is
     * handed to the page as is.
     */
    public void designEntityListener(EntityListener listener, boolean toCreate) {
        if(project.isCore() && listener != null) {
            if (! toCreate) {
                entityListenerLoader.load(listener);
            }

            EntityListenerDesignPage page = app.getBean(EntityListenerDesignPage.class);
            page.setListener(listener, toCreate);
            pageContainer.openPage(page);
        }
    }

    /**
     * Mirrors openEntityListenerDesigner, using transactionListenerLoader.
     */
    public void openTransactionListenerDesigner(boolean toCreate, Object value) {
        TransactionListener listener = null;
        if (toCreate) {
            if (value instanceof PackageNode) {
                PackageNode packageNode = (PackageNode) value;
                listener = transactionListenerLoader.create(packageNode.getFullName());
            } else if (value instanceof AbstractWrapper) {
                listener = transactionListenerLoader.create(((AbstractWrapper) value).getPackageName());
            } else {
                listener = transactionListenerLoader.create("");
            }
        } else if (value instanceof TransactionListenerWrapper) {
            listener = ((TransactionListenerWrapper) value).getListener();
        }
        designTransactionListener(listener, toCreate);
    }

    /**
     * For core projects only. An existing transaction listener is reloaded before editing, while a
     * new one is passed unchanged.
     */
    public void designTransactionListener(TransactionListener listener, boolean toCreate) {
        if(project.isCore() && listener != null) {
            if (! toCreate) {
                transactionListenerLoader.load(listener);
            }

            TransactionListenerDesignPage page = app.getBean(TransactionListenerDesignPage.class);
            page.setListener(listener, toCreate);
            pageContainer.openPage(page);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void remove(Object value) {
        if (value instanceof ServiceWrapper) {
            Service service = ((ServiceWrapper) value).getService();

            app.showConfirmDialog(
                    messages.format("MiddlewareNavigatorContent.removeServiceConfirm", new Object[]{service.getName()}),
                    confirmed -> {
                        if (confirmed) {
                            removeService(service);
                        }
                    });

        } else if (value instanceof EntityListenerWrapper) {
            EntityListener listener = ((EntityListenerWrapper) value).getListener();
            // If entities still use the listener, the usage message replaces the standard confirm
            // text. The callback below is the same either way.
            String msgUsingEntity = getMsgUsingEntity(listener);

            String notificationMsg = msgUsingEntity != null ? msgUsingEntity :
                    messages.format("MiddlewareNavigatorContent.removeEntityListenerConfirm", new Object[]{listener.getClassName()});

            app.showConfirmDialog(notificationMsg,
                    confirmed -> {
                        if (confirmed) {
                            removeEntityListener(listener);
                        }
                    });

        } else if (value instanceof TransactionListenerWrapper) {
            TransactionListener listener = ((TransactionListenerWrapper) value).getListener();

            String notificationMsg = messages.format("MiddlewareNavigatorContent.removeTransactionListenerConfirm",
                    new Object[]{listener.getClassName()});

            app.showConfirmDialog(notificationMsg,
                    confirmed -> {
                        if (confirmed) {
                            removeTransactionListener(listener);
                        }
                    });
        }
    }

    /**
     * The ProjectChangeEvent is built before the service leaves the list, and postIfChanged runs
     * only after the removal and the ServiceRemoveEvent. The final NewCommitEvent records the
     * removal under the interface's full class name. The two listener removals below use the same
     * order.
     */
    private void removeService(Service service) {
        ProjectChangeEvent projectChangeEvent = new ProjectChangeEvent(project, this);
        project.getServices().remove(service);

        eventEngine.post(new ServiceRemoveEvent(service, this));
        projectChangeEvent.postIfChanged(eventEngine);

        eventEngine.post(new NewCommitEvent(messages.format("LocalHistory.removeObject", new Object[]{"service", service.getInterfaceClassName().getFull()})));
    }

    /**
     * Same sequence as removeService. The history entry names the listener by its fqn.
     */
    private void removeEntityListener(EntityListener listener) {
        ProjectChangeEvent projectChangeEvent = new ProjectChangeEvent(project, this);
        project.getEntityListeners().remove(listener);

        eventEngine.post(new EntityListenerRemoveEvent(listener, this));
        projectChangeEvent.postIfChanged(eventEngine);

        eventEngine.post(new NewCommitEvent(messages.format("LocalHistory.removeObject", new Object[]{"entity listener", listener.getFqn()})));
    }

    /**
     * Same sequence as removeService, applied to the project's transaction listeners.
     */
    private void removeTransactionListener(TransactionListener listener) {
        ProjectChangeEvent projectChangeEvent = new ProjectChangeEvent(project, this);
        project.getTransactionListeners().remove(listener);

        eventEngine.post(new TransactionListenerRemoveEvent(listener, this));
        projectChangeEvent.postIfChanged(eventEngine);

        eventEngine.post(new NewCommitEvent(messages.format("LocalHistory.removeObject", new Object[]{"transaction listener", listener.getFqn()})));
    }

    @Nullable
    private String getMsgUsingEntity(EntityListener listener) {
        LinkedHashSet<Entity> uses = ListenerDesignHelper.getListenerUsages(project, listener);
        if (!uses.isEmpty()) {
            StringBuilder sb = new StringBuilder("<ul>");
            for (Entity entity : uses) {
                sb.append("<li>").append(entity.toString()).append("</li>");
            }
            sb.append("</ul>");

            return messages.format("MiddlewareNavigatorContent.cannotRemoveListener", new Object[]{sb.toString()});
        }

        return null;
    }

    @SuppressWarnings("unchecked")
    private void copy(Object value) {
        if (value instanceof ServiceWrapper) {
            Service sourceService = ((ServiceWrapper) value).getService();

            // The source is loaded first so its bean class and bean source are known. A service
            // missing either one cannot be copied, and the current page is closed.
            serviceLoader.load(sourceService);
            if (sourceService.getBeanClassName() == null || sourceService.getBeanSource() == null) {
                app.showConfirmDialog(messages.get("MiddlewareNavigatorContent.beanNotFound"), null);
                pageContainer.closePage(false);
                return;
            }

            Service service = new Service().copyFrom(sourceService);

            ClassName srcInterfaceName = sourceService.getInterfaceClassName();
            ClassName srcBeanName = sourceService.getBeanClassName();

            String srcInterfaceSimpleName = srcInterfaceName.getSimple();
            String srcInterfacePackageName = srcInterfaceName.getPackage();
            String srcBeanSimpleName = srcBeanName.getSimple();
            String srcBeanPackageName = srcBeanName.getPackage();

            // Only the service name derived from the interface is checked for collisions. For
            // namespace "demo", interface "Orders" and bean "OrdersBean", a free "demo_CopyOrders"
            // gives interface CopyOrders, bean CopyOrdersBean and name demo_CopyOrders, each kept
            // in its source package.
            String prefix = generateCopyPrefix(srcInterfaceSimpleName);
            String interfaceSimpleName = prefix + srcInterfaceSimpleName;
            String beanSimpleName = prefix + srcBeanSimpleName;

            service.setName(project.getNamespace() + "_" + interfaceSimpleName);
            service.setInterfaceClassName(ClassName.from(srcInterfacePackageName, interfaceSimpleName));
            service.setBeanClassName(ClassName.from(srcBeanPackageName, beanSimpleName));
            // Runs after all three names are set, and receives the copy together with the source
            // interface name.
            serviceParser.updateBean(service, srcInterfaceName);

            // isNew=true makes designService skip the reload and bean check, so the unsaved copy
            // reaches the page as built here.
            designService(service, true);
        } else if (value instanceof EntityListenerWrapper) {
            EntityListener sourceListener = ((EntityListenerWrapper) value).getListener();
            // The source listener's useForEntities is reset from the project's current usages just
            // before copyFrom runs. This changes the source object itself.
            sourceListener.setUseForEntities(ListenerDesignHelper.getListenerUsages(project, sourceListener));
            EntityListener listener = new EntityListener().copyFrom(sourceListener);

            String className = generateListenerClassName(sourceListener.getClassName());
            listener.setClassName(className);
            // The bean name is the project namespace, an underscore and the new class name, for
            // example demo_AuditListenerCopy.
            listener.setBeanName(project.getNamespace() + "_" + className);

            // The page is opened directly rather than through designEntityListener, so the isCore
            // check is skipped and the page is flagged as opened from the context menu.
            EntityListenerDesignPage page = app.getBean(EntityListenerDesignPage.class);
            page.setListener(listener, true);
            page.setOpenedFromContextMenu(true);
            pageContainer.openPage(page);
        } else if (value instanceof TransactionListenerWrapper) {
            // Unlike the entity listener branch, no usages are refreshed before copying.
            TransactionListener sourceListener = ((TransactionListenerWrapper) value).getListener();
            TransactionListener listener = new TransactionListener().copyFrom(sourceListener);

            String className = generateListenerClassName(sourceListener.getClassName());
            listener.setClassName(className);
            listener.setBeanName(project.getNamespace() + "_" + className);

            TransactionListenerDesignPage page = app.getBean(TransactionListenerDesignPage.class);
            page.setListener(listener, true);
            page.setOpenedFromContextMenu(true);
            pageContainer.openPage(page);
        }
    }

    /**
     * Tries Copy, then Copy1, Copy2 and so on until namespace_prefix+interface matches no existing
     * service name. If demo_CopyOrders and demo_Copy1Orders exist, the loop returns Copy2.
     */
    private String generateCopyPrefix(String srcInterfaceSimpleName) {
        String prefix = "Copy";

        int i = 1;
        while (serviceNameIsUsed(project.getNamespace() + "_" + prefix + srcInterfaceSimpleName)) {
            prefix = "Copy" + i++;
        }
        return prefix;
    }

    /**
     * Linear scan with an exact, case-sensitive match on Service.getName.
     */
    private boolean serviceNameIsUsed(String serviceName) {
        for (Service s : project.getServices()) {
            if (serviceName.equals(s.getName())) return true;
        }
        return false;
    }

    /**
     * Appends Copy, then Copy1, Copy2 and so on: AuditListener gives AuditListenerCopy, or
     * AuditListenerCopy1 if that name is already taken.
     */
    private String generateListenerClassName(String sourceName) {
        String className = sourceName + "Copy";

        int i = 1;
        while (listenerNameIsUsed(className)) {
            className = sourceName + "Copy" + i++;
        }

        return className;
    }

    /**
     * Entity and transaction listeners share one name space here, so a copy never reuses a class
     * name held by either kind.
     */
    private boolean listenerNameIsUsed(String className) {
        for (EntityListener el : project.getEntityListeners()) {
            if (className.equals(el.getClassName())) return true;
        }
        for (TransactionListener tl : project.getTransactionListeners()) {
            if (className.equals(tl.getClassName())) return true;
        }
        return false;
    }

    @Subscribe
    public void onApplyNotification(ApplyNotificationEvent event) {
        if (event.getPage() instanceof ServiceDesignPage
                || event.getPage() instanceof EntityListenerDesignPage
                || event.getPage() instanceof TransactionListenerDesignPage) {
            updateButtons();
        }
    }

    @Subscribe
    public void onProjectChange(ProjectChangeEvent event) {
        Changes changes = event.getChanges();
        if (changes.isChanged("services") ||
                event.getChanges().isChanged("entityListeners") ||
                event.getChanges().isChanged("transactionListeners")) {
            app.accessSynchronously(this::initContainer);
        }
        if (changes.isChanged("core")) {
            this.core = project.getModuleOrNull(Module.Core.class);
        }
    }

    @Subscribe
    public void onServiceChange(ServiceChangeEvent event) {
        // Only renames of the service or its interface change where or how it appears in the tree,
        // so other edits leave the tree untouched.
        if (event.getChanges().isChanged("name") || event.getChanges().isChanged("interfaceClassName")) {
            app.accessSynchronously(this::initContainer);
        }
    }

    @Subscribe
    public void onEntityListenerChange(EntityListenerChangeEvent event) {
        // Only a change of fqn can move the listener to another package or rename its node.
        if (event.isFqnChanged()) {
            app.accessSynchronously(this::initContainer);
        }
    }

    @Subscribe
    public void onTransactionListenerChange(TransactionListenerChangeEvent event) {
        // Same rule as for entity listeners: the tree is rebuilt only when the fqn changes.
        if (event.isFqnChanged()) {
            app.accessSynchronously(this::initContainer);
        }
    }

    @Subscribe
    public void onServiceRemove(ServiceRemoveEvent event) {
        // Every service removal rebuilds the tree, whatever its source.
        app.accessSynchronously(this::initContainer);
    }

    @Subscribe
    public void onListenerNavigatorPositioning(ListenersNavigatorPositioningEvent event) {
        // Listener types other than entity and transaction listeners are ignored.
        AbstractListener listener = event.getListener();
        if (listener instanceof EntityListener) {
            selectEntityListener((EntityListener) listener);
        } else if (listener instanceof TransactionListener) {
            selectTransactionListener((TransactionListener) listener);
        }
    }

    @Subscribe
    public void onServiceNavigatorPositioning(ServiceNavigatorPositioningEvent event) {
        selectService(event.getService());
    }

    @Override
    public void pageChanged(@Nullable Page prevPage, @Nullable Page currPage) {
        // currentPage must be updated first, because updateButtons, isEditEnabled and the style
        // generator all read it.
        currentPage = currPage;

        if (prevPage instanceof ServiceDesignPage || currPage instanceof ServiceDesignPage ||
                (prevPage instanceof EntityListenerDesignPage || currPage instanceof EntityListenerDesignPage) ||
                (prevPage instanceof TransactionListenerDesignPage || currPage instanceof TransactionListenerDesignPage)) {
            updateButtons();
        }
        // Repainting lets the style generator run again, so the item that was open in the designer
        // loses its opened-in-designer style.
        if (prevPage == null || prevPage instanceof ServiceDesignPage ||
                prevPage instanceof EntityListenerDesignPage || prevPage instanceof TransactionListenerDesignPage) {// editor is closed
            tree.markAsDirty();
        }
    }

    @Override
    @Nullable
    protected SourceFile getOpenedSource(boolean onlyExists) {
        Page page = pageContainer.getPage();

        if (page instanceof ServiceDesignPage) {
            if (onlyExists && ((ServiceDesignPage) page).isNew()) {
                return null;
            }
            return ((ServiceDesignPage) page).getService();
        }

        if (page instanceof EntityListenerDesignPage) {
            if (onlyExists && ((EntityListenerDesignPage) page).isNew()) {
                return null;
            }
            return ((EntityListenerDesignPage) page).getListener();
        }

        if (page instanceof TransactionListenerDesignPage) {
            if (onlyExists && ((TransactionListenerDesignPage) page).isNew()) {
                return null;
            }
            return ((TransactionListenerDesignPage) page).getListener();
        }

        return null;
    }

    @Override
    protected boolean isEditEnabled(Object value) {
        boolean enableEdit = false;
        if (value instanceof ServiceWrapper) {
            enableEdit = !(currentPage instanceof ServiceDesignPage) ||
                    ((ServiceDesignPage) currentPage).getService() != ((ServiceWrapper) value).getService();
        } else if (value != null && value instanceof EntityListenerWrapper) {
            // A listener is editable only if the project still holds one with its fqn and that
            // instance is not the one open in the designer.
            if (project.getEntityListener(((EntityListenerWrapper) value).getListener().getFqn()) != null) {// entity listener was added to project
                enableEdit = !(currentPage instanceof EntityListenerDesignPage) ||
                        ((EntityListenerDesignPage) currentPage).getListener() != ((EntityListenerWrapper) value).getListener();
            }
        } else if (value != null && value instanceof TransactionListenerWrapper) {
            if (project.getTransactionListener(((TransactionListenerWrapper) value).getListener().getFqn()) != null) {// transaction listener was added to project
                enableEdit = !(currentPage instanceof TransactionListenerDesignPage) ||
                        ((TransactionListenerDesignPage) currentPage).getListener() != ((TransactionListenerWrapper) value).getListener();
            }
        }
        return enableEdit;
    }

    @SuppressWarnings("unchecked")
    private class MiddlewareContainer extends AbstractNavigatorContainer {
        private List<PackageNode<SourceFile>> roots;

        /**
         * Cached once, so every getChildren call uses the same rule as the list built in the
         * constructor.
         */
        private boolean isPlatform_6_4_plus;

        MiddlewareContainer(Project project) {
            super();

            this.isPlatform_6_4_plus = BaseProjectVersions.platform_6_4_plus(project.getBaseProjectsGroup());

            // Transaction listeners are left out entirely unless platform_6_4_plus holds, so the
            // tree never shows them in that case.
            List<SourceFile> files = new ArrayList<>();
            files.addAll(project.getServices());
            files.addAll(project.getEntityListeners());
            if (isPlatform_6_4_plus) {
                files.addAll(project.getTransactionListeners());
            }

            roots = new PackageNodes<>(files, true, true).getRoots();
        }

        @Override
        public Collection<?> getChildren(Object itemId) {
            // For a package, sub-packages come first, followed by services, entity listeners and,
            // if allowed, transaction listeners, each group sorted by its own natural order. For
            // example, packages b and a with listener L and service S give a, b, S, L.
            if (itemId instanceof PackageNode) {
                PackageNode<SourceFile> node = (PackageNode<SourceFile>) itemId;
                // Sort nodes, services and listeners separately and then merge them in one list
                List<PackageNode<SourceFile>> nodes = new ArrayList<>(node.getNodes());
                Collections.sort(nodes);

                List<Object> list = new ArrayList<>(nodes);

                List<Service> servicesList = node.getFiles().stream()
                        .filter(sourceFile -> sourceFile instanceof Service)
                        .map(sourceFile -> (Service) sourceFile)
                        .sorted()
                        .collect(Collectors.toList());
                for (Service service : servicesList) {
                    list.add(new ServiceWrapper(service, node));
                }

                List<EntityListener> entityListeners = node.getFiles().stream()
                        .filter(sourceFile -> sourceFile instanceof EntityListener)
                        .map(sourceFile -> (EntityListener) sourceFile)
                        .sorted()
                        .collect(Collectors.toList());
                for (EntityListener listener : entityListeners) {
                    list.add(new EntityListenerWrapper(listener, node));
                }
                if (isPlatform_6_4_plus) {
                    List<TransactionListener> transactionListeners = node.getFiles().stream()
                            .filter(sourceFile -> sourceFile instanceof TransactionListener)
                            .map(sourceFile -> (TransactionListener) sourceFile)
                            .sorted()
                            .collect(Collectors.toList());
                    for (TransactionListener listener : transactionListeners) {
                        list.add(new TransactionListenerWrapper(listener, node));
                    }
                }
                return list;
            }
            // Wrappers are leaves, so any non-package item reports no children.
            return Collections.emptyList();
        }

        public Object getParent(Object itemId) {
            // A wrapper's parent is the package node it was created with. A top-level package has
            // a null parent, which isRoot relies on.
            if (itemId instanceof AbstractWrapper) {
                return ((AbstractWrapper) itemId).getPackageNode();
            }
            if (itemId instanceof PackageNode) {
                return ((PackageNode) itemId).getParent();
            }
            return null;
        }

        @Override
        public Collection<?> rootItemIds() {
            return roots;
        }

        public boolean areChildrenAllowed(Object itemId) {
            return itemId instanceof PackageNode;
        }

        public boolean isRoot(Object itemId) {
            // Consistent with getParent: a package node with no parent is a root.
            return itemId instanceof PackageNode && ((PackageNode) itemId).getParent() == null;
        }

        @Override
        public boolean hasChildren(Object itemId) {
            // Every package node reports children, even one that turns out to be empty once its
            // files are filtered.
            return itemId instanceof PackageNode;
        }
    }

    /**
     * Tree item for a service, tied to the package node it appears under.
     */
    private static class ServiceWrapper extends AbstractWrapper {
        private Service service;

        ServiceWrapper(Service service, PackageNode<SourceFile> packageNode) {
            super(service, packageNode);
            this.service = service;
        }

        public Service getService() {
            return service;
        }

        public void setService(Service service) {
            this.service = service;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ServiceWrapper that = (ServiceWrapper) o;

            if (packageNode != null ? !packageNode.equals(that.packageNode) : that.packageNode != null) return false;
            if (service != null ? !service.equals(that.service) : that.service != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = service != null ? service.hashCode() : 0;
            result = 31 * result + (packageNode != null ? packageNode.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            // Shows the bean's simple class name when known, otherwise the service name.
            return service.getBeanClassName() != null ? service.getBeanClassName().getSimple() : service.getName();
        }
    }

    /**
     * Tree item for an entity listener. It overrides neither equals nor hashCode.
     */
    private static class EntityListenerWrapper extends AbstractWrapper {
        private EntityListener listener;

        private EntityListenerWrapper(EntityListener listener, PackageNode<SourceFile> packageNode) {
            super(listener, packageNode);
            this.listener = listener;
        }

        public EntityListener getListener() {
            return listener;
        }

        public void setListener(EntityListener listener) {
            this.listener = listener;
        }

        @Override
        public String toString() {
            return listener.getClassName();
        }
    }

    /**
     * Gives tree items CSS style names. Services and listeners also get "opened-in-designer" when
     * they are the exact instance held by currentPage.
     */
    private class MiddlewareTreeStyleGenerator implements Tree.ItemStyleGenerator {
        @Override
        public String getStyle(Tree source, Object itemId) {
            if (itemId instanceof ServiceWrapper) {
                if (currentPage instanceof ServiceDesignPage) {
                    Service wrappedService = ((ServiceWrapper) itemId).getService();
                    if (wrappedService == ((ServiceDesignPage) currentPage).getService()) {
                        return "service opened-in-designer";
                    }
                }
                return "service";
            } else if (itemId instanceof EntityListenerWrapper) {
                if (currentPage instanceof EntityListenerDesignPage) {
                    EntityListener wrappedListener = ((EntityListenerWrapper) itemId).getListener();
                    if (wrappedListener == ((EntityListenerDesignPage) currentPage).getListener()) {
                        return "listener opened-in-designer";
                    }
                }
                return "listener";

            } else if (itemId instanceof TransactionListenerWrapper) {
                if (currentPage instanceof TransactionListenerDesignPage) {
                    TransactionListener wrappedListener = ((TransactionListenerWrapper) itemId).getListener();
                    if (wrappedListener == ((TransactionListenerDesignPage) currentPage).getListener()) {
                        return "listener opened-in-designer";
                    }
                }
                return "listener";

            } else if (itemId instanceof PackageNode) {
                return "package";
            }

            // Items of any other kind get an empty style name.
            return "";
        }
    }

    /**
     * Tree item for a transaction listener. Its text is the listener's class name.
     */
    private static class TransactionListenerWrapper extends AbstractWrapper {
        private TransactionListener listener;

        private TransactionListenerWrapper(TransactionListener listener, PackageNode<SourceFile> packageNode) {
            super(listener, packageNode);
            this.listener = listener;
        }

        public TransactionListener getListener() {
            return listener;
        }

        public void setListener(TransactionListener listener) {
            this.listener = listener;
        }

        @Override
        public String toString() {
            return listener.getClassName();
        }
    }
}
