/*
 * Shows a project's services, entity listeners and transaction listeners in a navigator tree and
 * turns tree actions into create, copy, remove, edit and open-source operations. Each operation
 * dispatches on the tree item's class (ServiceItem, EntityListenerItem, TransactionListenerItem)
 * and ends either in a designer tab opened through tabs, in a source file opened through
 * sourceOpener, or in a confirmation dialog. Removals change the project's lists and then announce
 * the change on the event bus. The @Subscribe handlers react to those and other events by
 * refreshing the tree through app.accessSynchronously. The selectedTab field is updated in
 * onTabChanged and read by openService and isNewSelection, so those two depend on tab-change
 * notifications arriving first.
 */
package com.telsaria.studio.ui.serviced;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.entitylistener.EntityListenerManager;
import com.telsaria.studio.backend.entitylistener.EntityListenerUtils;
import com.telsaria.studio.backend.project.ProjectGroupUtils;
import com.telsaria.studio.backend.service.ServiceManager;
import com.telsaria.studio.backend.service.ServiceUpdater;
import com.telsaria.studio.backend.transactionlistener.TransactionListenerManager;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.CommonCaptions;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Settings;
import com.telsaria.studio.common.events.BeanChangeEvent;
import com.telsaria.studio.common.events.BeanRemovedEvent;
import com.telsaria.studio.common.events.LocalHistoryEvent;
import com.telsaria.studio.common.events.ProjectChangedEvent;
import com.telsaria.studio.common.events.RefreshRequestedEvent;
import com.telsaria.studio.common.events.RemoveRequestedEvent;
import com.telsaria.studio.common.events.ServiceChangedEvent;
import com.telsaria.studio.common.events.ServiceRemovedEvent;
import com.telsaria.studio.common.events.ShowListenerEvent;
import com.telsaria.studio.common.events.TransactionListenerChangeEvent;
import com.telsaria.studio.common.events.TransactionListenerRemovedEvent;
import com.telsaria.studio.common.model.AbstractListener;
import com.telsaria.studio.common.model.CoreModule;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityListener;
import com.telsaria.studio.common.model.GlobalModule;
import com.telsaria.studio.common.model.ModelObject;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.RestDataSource;
import com.telsaria.studio.common.model.RestServiceConfig;
import com.telsaria.studio.common.model.Service;
import com.telsaria.studio.common.model.TransactionListener;
import com.telsaria.studio.ui.AbstractNavigatorContent;
import com.telsaria.studio.ui.DesignerTab;
import com.telsaria.studio.ui.NamespacedItem;
import com.telsaria.studio.ui.app.AccessGuard;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.UiContext;
import com.telsaria.studio.ui.common.ComponentIds;
import com.telsaria.studio.ui.common.DialogCallback;
import com.telsaria.studio.ui.common.Icons;
import com.telsaria.studio.ui.common.events.DesignerChangedEvent;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.entitylistener.EntityListenerDesigner;
import com.telsaria.studio.ui.navigator.NamespaceNode;
import com.telsaria.studio.ui.navigator.NavigatorUtils;
import com.telsaria.studio.ui.transactionlistener.TransactionListenerDesigner;
import com.vaadin.event.Action;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;

import javax.annotation.Nullable;
import javax.annotation.PreDestroy;

import org.vaadin.hene.popupbutton.PopupButton;

public class MiddlewareNavigatorContent extends AbstractNavigatorContent {

    /**
     * Holds the project's CoreModule; bean classes and both kinds of listener resolve their source
     * paths through it.
     */
    private Module entityNavigator;
    /**
     * Holds the project's GlobalModule; service interface sources resolve their paths through it.
     */
    private Module serviceNavigator;

    private ServiceManager serviceManager;
    private EntityListenerManager entityListenerManager;
    private TransactionListenerManager transactionListenerManager;
    private AccessGuard accessGuard;
    private ServiceUpdater serviceUpdater;

    public MiddlewareNavigatorContent(Project project, App app, UiContext context, Messages messages, Settings settings,
                                      EventBus eventBus,
                                      ServiceManager serviceManager,
                                      EntityListenerManager entityListenerManager,
                                      TransactionListenerManager transactionListenerManager,
                                      AccessGuard accessGuard,
                                      ServiceUpdater serviceUpdater) {
        super(project, app, context, eventBus, messages, settings);

        this.serviceManager = serviceManager;
        this.entityListenerManager = entityListenerManager;
        this.transactionListenerManager = transactionListenerManager;
        this.accessGuard = accessGuard;
        this.serviceUpdater = serviceUpdater;

        // The two modules are looked up once here, so later source lookups use the module objects
        // the project returned at construction time.
        serviceNavigator = project.getModule(GlobalModule.class);
        entityNavigator = project.getModule(CoreModule.class);

        // The style generator is installed before the first refresh, so the items loaded by that
        // refresh are styled by it.
        tree.setItemStyleGenerator(new NavigatorItemStyleGenerator(this));

        refresh();
    }

    @PreDestroy
    public void dispose() {
        eventBus.unregister(this);
    }

    @Override
    protected HorizontalLayout createButtonsLayout() {
        HorizontalLayout buttons = super.createButtonsLayout();

        // Adds an "Add" popup at index 0, which places it before the buttons created by the
        // superclass layout.
        PopupButton addPopupButton = new PopupButton(messages.getMessage(CommonCaptions.ADD));
        addPopupButton.addStyleName("borderless");
        addPopupButton.addStyleName("popup-indicator-less");
        addPopupButton.setIcon(Icons.ADD);
        buttons.addComponent(addPopupButton, 0);

        VerticalLayout popupLayout = new VerticalLayout();
        popupLayout.setWidth("100%");
        addPopupButton.setContent(popupLayout);

        StudioButton newService = new StudioButton(messages.getMessage("MiddlewareNavigatorContent.newService"));
        ComponentIds.setTestId(newService, "ENTITY_NAVIGATOR_NEW_ENTITY_BTN");
        newService.setWidth(100.0f, Sizeable.Unit.PERCENTAGE);
        newService.addStyleName("borderless");
        newService.setIcon(Icons.SERVICE);
        // The intersection cast makes the lambda Serializable, because Vaadin components and their
        // listeners are serialized with the session. The current tree selection is passed as
        // sender, so its namespace seeds the new service.
        newService.addClickListener((Button.ClickListener & Serializable) event -> {
            editService(true, tree.getValue());
            addPopupButton.setPopupVisible(false);
        });
        popupLayout.addComponent(newService);

        StudioButton newEntityListener = new StudioButton(messages.getMessage("MiddlewareNavigatorContent.newEntityListener"));
        newEntityListener.setWidth(100.0f, Sizeable.Unit.PERCENTAGE);
        newEntityListener.addStyleName("borderless");
        newEntityListener.setIcon(Icons.LISTENER);
        // As with the service button, the selected tree item only supplies the namespace for the
        // new listener; the popup is closed after the designer has been opened.
        newEntityListener.addClickListener((Button.ClickListener & Serializable) event -> {
            editEntityListener(true, tree.getValue());
            addPopupButton.setPopupVisible(false);
        });
        popupLayout.addComponent(newEntityListener);

        // The transaction-listener entry appears only when the project's base group supports
        // transaction listeners, so the popup has either two or three entries.
        if (ProjectGroupUtils.supportsTransactionListeners(project.getBaseProjectsGroup())) {
            StudioButton newTransactionListener = new StudioButton(messages.getMessage("MiddlewareNavigatorContent.newTransactionListener"));
            newTransactionListener.setWidth(100.0f, Sizeable.Unit.PERCENTAGE);
            newTransactionListener.addStyleName("borderless");
            newTransactionListener.setIcon(Icons.LISTENER);
            newTransactionListener.addClickListener((Button.ClickListener & Serializable) event -> {
                editTransactionListener(true, tree.getValue());
                addPopupButton.setPopupVisible(false);
            });
            popupLayout.addComponent(newTransactionListener);
        }

        return buttons;
    }

    @Subscribe
    public void onRefreshRequested(RefreshRequestedEvent event) {
        // Runs refresh inside app.accessSynchronously, because event-bus events may arrive outside
        // the UI request thread. Every refresh in the handlers below goes the same way.
        app.accessSynchronously(this::refresh);
    }

    /**
     * Edit and copy silently do nothing when the item is already the object in the open designer.
     * Remove shows a "close designer" notice in that case, and also when a listener is no longer
     * found in the project, because isNewSelection returns false for both. Open needs no such
     * check.
     */
    @Override
    protected void handleAction(Action action, Object sender) {
        if (action.equals(editAction)) {
            if (isNewSelection(sender))
                editItem(false, sender);
        } else if (action.equals(copyAction)) {
            if (isNewSelection(sender))
                copyItem(sender);
        } else if (action.equals(removeAction)) {
            if (isNewSelection(sender))
                confirmRemove(sender);
            else {
                app.showNotification(messages.getMessage("MiddlewareNavigatorContent.closeDesigner"));
            }
        } else if (action.equals(openAction)) {
            openItem(sender);
        }
    }

    /**
     * The three show methods convert the model object to its tree item, expand every ancestor so
     * the node is visible, and then select it.
     */
    public void showService(Service ws) {
        Object id = toItem(ws);
        NavigatorUtils.expandTo(tree, id);
        tree.setValue(id);
    }

    public void showEntityListener(EntityListener el) {
        Object id = toItem(el);
        NavigatorUtils.expandTo(tree, id);
        tree.setValue(id);
    }

    public void showTransactionListener(TransactionListener tl) {
        Object id = toItem(tl);
        NavigatorUtils.expandTo(tree, id);
        tree.setValue(id);
    }

    @Override
    protected void setupDataSource() {
        // The container receives this navigator and the project; the tree reads all its items from
        // it.
        MiddlewareContainer datasource = new MiddlewareContainer(this, project);
        tree.setContainerDataSource(datasource);
    }

    @Override
    protected void openItem(Object item) {
        if (item instanceof ServiceItem) {
            Service ws = ((ServiceItem) item).getObject();
            openService(ws);
        } else if (item instanceof EntityListenerItem) {
            EntityListener el = ((EntityListenerItem) item).getObject();
            sourceOpener.open(entityNavigator.getSourcePath(el.getReference()), 0);
        } else if (item instanceof TransactionListenerItem) {
            TransactionListener tl = ((TransactionListenerItem) item).getObject();
            sourceOpener.open(entityNavigator.getSourcePath(tl.getReference()), 0);
        } else if (item == null) {
            ModelObject selected = getSelectedItem(true);
            if (selected instanceof Service) {
                openService((Service) selected);
            } else if (selected instanceof EntityListener || selected instanceof TransactionListener) {
                sourceOpener.open(entityNavigator.getSourcePath(selected.getReference()), 0);
            }
        }
    }

    /**
     * Interface or REST-config sources are opened only when the active tab is the designer of this
     * very service object (compared by reference) and its inner tab shows that part. In every
     * other case the method falls through to the bean source, or to the interface source when no
     * bean class is known.
     */
    private void openService(Service ws) {
        if (selectedTab instanceof ServiceDesigner && ((ServiceDesigner) selectedTab).getEditedObject() == ws) {
            TabSheet tabSheet = ((ServiceDesigner) selectedTab).getTabSheet();
            if (tabSheet != null) {
                if (tabSheet.getSelectedTab() instanceof com.telsaria.studio.ui.source.InterfaceSourcePanel) {
                    sourceOpener.open(serviceNavigator.getSourcePath(ws.getInterfaceClassName().toSourceFile(ws.getLanguage().getExt())), 0);
                    return;
                } else if (tabSheet.getSelectedTab() instanceof RestServicePanel) {
                    RestDataSource restDataSource = ws.getRestService();
                    RestServiceConfig restServiceConfig = restDataSource.getRestServiceConfig();
                    if (restServiceConfig != null) {
                        // The REST config file opens at the line of this service's element. When
                        // the config is null, the return is skipped and the bean/interface
                        // fallback below runs instead.
                        sourceOpener.open(restServiceConfig.getRealPath(), findServiceLine(restDataSource, restServiceConfig.getRealPath()));
                        return;
                    }
                }
            }
        }
        // The bean source is resolved through the CoreModule and the interface source through the
        // GlobalModule. Both file names take their extension from the service's language.
        ClassName beanClassName = ws.getBeanClassName();
        if (beanClassName != null) {
            sourceOpener.open(entityNavigator.getSourcePath(beanClassName.toSourceFile(ws.getLanguage().getExt())), 0);
        } else {
            sourceOpener.open(serviceNavigator.getSourcePath(ws.getInterfaceClassName().toSourceFile(ws.getLanguage().getExt())), 0);
        }
    }

    /**
     * Builds a pattern from the data source's name and hands the file and pattern to findLine. For
     * a name of orders, it matches text such as <service id="x" name="orders". A null data source
     * or path, or any exception from the lookup, gives 0, so the file then opens at its top.
     */
    public static int findServiceLine(RestDataSource restDataSource, Path path) {
        if (restDataSource == null || path == null)
            return 0;
        try {
            return findLine(path, String.format("(<service[^>]+name=\"%s\")", restDataSource.getName()));
        } catch (Exception e) {
            // do nothing
        }
        return 0;
    }

    @Override
    protected void editItem(boolean newObject, Object sender) {
        if (sender instanceof ServiceItem) {
            editService(newObject, sender);
        } else if (sender instanceof EntityListenerItem) {
            editEntityListener(newObject, sender);
        } else if (sender instanceof TransactionListenerItem) {
            editTransactionListener(newObject, sender);
        }
    }

    public void editService(boolean newObject, Object sender) {
        // Only services are gated by the access guard; the listener edit paths below perform no
        // such check.
        if (!accessGuard.checkAccess(true)) {
            return;
        }

        Service ws = null;

        // A new service takes its namespace from a namespace node or from any namespaced item.
        // Otherwise it gets the empty namespace, and the project's default source type is used in
        // every case.
        if (newObject) {
            if (sender instanceof NamespaceNode) {
                NamespaceNode namespace = (NamespaceNode) sender;
                ws = serviceManager.createService(namespace.getNamespace(), project.getDefaultSourceType());
            } else if (sender instanceof NamespacedItem) {
                NamespacedItem namespaceEntity = (NamespacedItem) sender;
                ws = serviceManager.createService(namespaceEntity.getNamespace(), project.getDefaultSourceType());
            } else {
                ws = serviceManager.createService("", project.getDefaultSourceType());
            }
        } else {
            // For an existing service, a sender that is not a ServiceItem leaves ws null, and
            // showServiceForm then does nothing.
            if (sender instanceof ServiceItem) {
                ws = ((ServiceItem) sender).getObject();
            }
        }

        showServiceForm(ws, newObject);
    }

    /**
     * Does nothing for null. Existing services have their sources loaded first; when the bean
     * class is still unknown afterwards, a dialog is shown and the tabs' busy flag is cleared
     * instead of opening a designer. New services skip both steps.
     */
    public void showServiceForm(Service ws, boolean newObject) {
        if (ws != null) {
            if (!newObject) {
                serviceManager.loadSources(ws);

                if (ws.getBeanClassName() == null) {
                    app.showDialog(messages.getMessage("MiddlewareNavigatorContent.beanNotFound"), (DialogCallback) null);
                    tabs.setBusy(false);
                    return;
                }
            }

            // A designer bean is fetched from the app for each call and handed to tabs.open after
            // edit has bound the object.
            ServiceDesigner wsForm = app.getBean(ServiceDesigner.class);
            wsForm.edit(ws, newObject);
            tabs.open(wsForm);
        }
    }

    /**
     * Mirrors editService, picking the namespace the same way, but without the access check.
     */
    public void editEntityListener(boolean newObject, Object sender) {
        EntityListener el = null;
        if (newObject) {
            if (sender instanceof NamespaceNode) {
                NamespaceNode namespace = (NamespaceNode) sender;
                el = entityListenerManager.createEntityListener(namespace.getNamespace());
            } else if (sender instanceof NamespacedItem) {
                NamespacedItem namespaceEntity = (NamespacedItem) sender;
                el = entityListenerManager.createEntityListener(namespaceEntity.getNamespace());
            } else {
                el = entityListenerManager.createEntityListener("");
            }
        } else {
            if (sender instanceof EntityListenerItem) {
                el = ((EntityListenerItem) sender).getObject();
            }
        }

        showEntityListenerForm(el, newObject);
    }

    /**
     * Sources are loaded only for existing listeners; a new listener goes straight to the
     * designer. A null listener opens nothing.
     */
    public void showEntityListenerForm(EntityListener el, boolean newObject) {
        if (el != null) {
            if (!newObject) {
                entityListenerManager.loadSources(el);
            }
            EntityListenerDesigner elForm = app.getBean(EntityListenerDesigner.class);
            elForm.edit(el, newObject);
            tabs.open(elForm);
        }
    }

    /**
     * Same namespace selection as for entity listeners, but creation and loading go through the
     * transaction listener manager.
     */
    public void editTransactionListener(boolean newObject, Object sender) {
        TransactionListener tl = null;
        if (newObject) {
            if (sender instanceof NamespaceNode) {
                NamespaceNode namespace = (NamespaceNode) sender;
                tl = transactionListenerManager.createTransactionListener(namespace.getNamespace());
            } else if (sender instanceof NamespacedItem) {
                NamespacedItem namespaceEntity = (NamespacedItem) sender;
                tl = transactionListenerManager.createTransactionListener(namespaceEntity.getNamespace());
            } else {
                tl = transactionListenerManager.createTransactionListener("");
            }
        } else {
            if (sender instanceof TransactionListenerItem) {
                tl = ((TransactionListenerItem) sender).getObject();
            }
        }

        showTransactionListenerForm(tl, newObject);
    }

    public void showTransactionListenerForm(TransactionListener tl, boolean newObject) {
        if (tl != null) {
            if (!newObject) {
                transactionListenerManager.loadSources(tl);
            }
            TransactionListenerDesigner tlForm = app.getBean(TransactionListenerDesigner.class);
            tlForm.edit(tl, newObject);
            tabs.open(tlForm);
        }
    }

    @Override
    protected void confirmRemove(Object sender) {
        if (sender instanceof ServiceItem) {
            Service ws = ((ServiceItem) sender).getObject();
            app.showDialog(messages.getMessage("MiddlewareNavigatorContent.removeServiceConfirm",
                    new Object[]{ws.getName()}),
                    confirmed -> {
                        if (confirmed) {
                            removeService(ws);
                        }
                    });
        } else if (sender instanceof EntityListenerItem) {
            EntityListener el = ((EntityListenerItem) sender).getObject();

            String removeWarning = buildRemoveWarning(el);

            // When entities still use the listener, the warning listing them replaces the normal
            // confirmation text. The dialog and its callback are the same either way, so
            // confirming still calls removeEntityListener.
            String message = (removeWarning != null) ?
                    removeWarning :
                    messages.getMessage("MiddlewareNavigatorContent.removeEntityListenerConfirm", new Object[]{el.getClassName()});

            app.showDialog(message, confirmed -> {
                if (confirmed) {
                    removeEntityListener(el);
                }
            });
        } else if (sender instanceof TransactionListenerItem) {
            TransactionListener tl = ((TransactionListenerItem) sender).getObject();
            String message = messages.getMessage("MiddlewareNavigatorContent.removeTransactionListenerConfirm",
                    new Object[]{tl.getClassName()});
            app.showDialog(message, confirmed -> {
                if (confirmed) {
                    removeTransactionListener(tl);
                }
            });
        }
    }

    /**
     * The ProjectChangedEvent is created before the list changes and fired after the removal event
     * has been posted. onServicesChanged reads that event's diff for the "services" key, and the
     * same order is kept in all three remove methods. A local-history entry follows, naming the
     * object by its fully qualified name.
     */
    private void removeService(Service ws) {
        ProjectChangedEvent cmd = new ProjectChangedEvent(project, this);
        project.getServices().remove(ws);
        // ServiceRemovedEvent and the project change may each make this navigator refresh, because
        // onServiceRemoved reacts unconditionally and onServicesChanged reacts to the "services"
        // diff.
        eventBus.post(new ServiceRemovedEvent(ws, this));
        cmd.fire(eventBus);
        eventBus.post(new LocalHistoryEvent(
                messages.getMessage("LocalHistory.removeObject", new Object[]{"service", ws.getInterfaceClassName().getFqn()}))
        );
    }

    private void removeEntityListener(EntityListener el) {
        ProjectChangedEvent cmd = new ProjectChangedEvent(project, this);
        project.getEntityListeners().remove(el);
        eventBus.post(new BeanRemovedEvent(el, this));
        cmd.fire(eventBus);
        eventBus.post(new LocalHistoryEvent(
                messages.getMessage("LocalHistory.removeObject", new Object[]{"entity listener", el.getFqn()}))
        );
    }

    private void removeTransactionListener(TransactionListener tl) {
        ProjectChangedEvent cmd = new ProjectChangedEvent(project, this);
        project.getTransactionListeners().remove(tl);
        eventBus.post(new TransactionListenerRemovedEvent(tl, this));
        cmd.fire(eventBus);
        eventBus.post(new LocalHistoryEvent(
                messages.getMessage("LocalHistory.removeObject", new Object[]{"transaction listener", tl.getFqn()}))
        );
    }

    @Nullable
    private String buildRemoveWarning(EntityListener el) {
        LinkedHashSet<Entity> refEntities = EntityListenerUtils.getUsingEntities(project, el);
        if (!refEntities.isEmpty()) {
            StringBuilder builder = new StringBuilder("<ul>");
            for (Entity refEntity : refEntities) {
                builder.append("<li>").append(refEntity.toString()).append("</li>");
            }
            builder.append("</ul>");

            return messages.getMessage("MiddlewareNavigatorContent.cannotRemoveListener", new Object[]{builder.toString()});
        }
        return null;
    }

    private void copyItem(Object sender) {
        if (sender instanceof ServiceItem) {
            Service ws = ((ServiceItem) sender).getObject();
            // Sources must be loaded before the check, because a copy needs both the bean class
            // and its source. When either is missing, the copy is abandoned with the same dialog
            // used by showServiceForm.
            serviceManager.loadSources(ws);

            if (ws.getBeanClassName() == null || ws.getBeanSource() == null) {
                app.showDialog(messages.getMessage("MiddlewareNavigatorContent.beanNotFound"), (DialogCallback) null);
                tabs.setBusy(false);
                return;
            }

            Service copy = new Service().copyFrom(ws);
            ClassName interfaceClassName = ws.getInterfaceClassName();
            ClassName beanClassName = ws.getBeanClassName();
            String interfaceName = interfaceClassName.getSimpleName();
            String interfacePackage = interfaceClassName.getPackageName();
            String beanName = beanClassName.getSimpleName();
            String beanPackage = beanClassName.getPackageName();

            // The same prefix goes in front of both the interface name and the bean name, and each
            // keeps its package. With namespace app and interface com.x.OrderService with bean
            // com.x.OrderServiceBean, the first copy becomes com.x.CopyOrderService and
            // com.x.CopyOrderServiceBean, named app_CopyOrderService.
            String copyPrefix = nextServiceCopyName(interfaceName);
            interfaceName = copyPrefix + interfaceName;
            beanName = copyPrefix + beanName;

            copy.setName(project.getNamespace() + "_" + interfaceName);

            copy.setInterfaceClassName(ClassName.of(interfacePackage, interfaceName));

            copy.setBeanClassName(ClassName.of(beanPackage, beanName));

            // the original interface name lets the updater adjust the copied sources
            serviceUpdater.update(copy, interfaceClassName);

            // The copy opens as a new object, so showServiceForm neither reloads sources nor
            // repeats the bean check.
            showServiceForm(copy, true);
        } else if (sender instanceof EntityListenerItem) {
            EntityListener el = ((EntityListenerItem) sender).getObject();
            // The original's entity set is refreshed from the project's current usage before
            // copyFrom runs, so the copy starts from up-to-date entity assignments.
            el.setUseForEntities(EntityListenerUtils.getUsingEntities(project, el));

            EntityListener copyEl = new EntityListener().copyFrom(el);

            // The copy's bean name is the namespace, an underscore and the new class name. For
            // namespace app and class AuditListener it becomes app_AuditListenerCopy.
            String copyName = nextEntityListenerCopyName(el.getClassName());
            copyEl.setClassName(copyName);
            copyEl.setBeanName(project.getNamespace() + "_" + copyName);

            EntityListenerDesigner wizard = app.getBean(EntityListenerDesigner.class);
            //noinspection ConstantConditions
            wizard.edit(copyEl, true);
            // The designer is marked as a copy after edit, and the tab is opened only after that.
            wizard.setCopy(true);
            tabs.open(wizard);
        } else if (sender instanceof TransactionListenerItem) {
            TransactionListener tl = ((TransactionListenerItem) sender).getObject();
            TransactionListener copyTl = new TransactionListener().copyFrom(tl);

            // Transaction listeners reuse the entity-listener name generator. That generator
            // checks both listener lists, so a copy's class name never clashes with either kind of
            // listener.
            String copyName = nextEntityListenerCopyName(tl.getClassName());
            copyTl.setClassName(copyName);
            copyTl.setBeanName(project.getNamespace() + "_" + copyName);

            TransactionListenerDesigner wizard = app.getBean(TransactionListenerDesigner.class);
            //noinspection ConstantConditions
            wizard.edit(copyTl, true);
            wizard.setCopy(true);
            tabs.open(wizard);
        }
    }

    /**
     * Tries Copy first, then Copy1, Copy2 and so on; the post-increment makes the second candidate
     * Copy1. Each candidate is checked as the full service name namespace_prefix+interface, the
     * same form copyItem assigns to the copy.
     */
    private String nextServiceCopyName(String interfaceName) {
        String copyName = "Copy";
        int i = 1;
        while (serviceNameExists(project.getNamespace() + "_" + copyName + interfaceName)) {
            copyName = "Copy" + i++;
        }
        return copyName;
    }

    /**
     * Compares against each service's name with equals, so the match is exact and case-sensitive.
     */
    private boolean serviceNameExists(String serviceName) {
        for (Service ws : project.getServices()) {
            if (serviceName.equals(ws.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends a suffix rather than a prefix. AuditListener yields AuditListenerCopy, then
     * AuditListenerCopy1, AuditListenerCopy2 and so on, until no listener of either kind has that
     * class name.
     */
    private String nextEntityListenerCopyName(String className) {
        String copyClassName = className + "Copy";
        int i = 1;
        while (entityListenerExists(copyClassName)) {
            copyClassName = className + "Copy" + i++;
        }
        return copyClassName;
    }

    private boolean entityListenerExists(String className) {
        for (EntityListener el : project.getEntityListeners()) {
            if (className.equals(el.getClassName())) {
                return true;
            }
        }
        for (TransactionListener tl : project.getTransactionListeners()) {
            if (className.equals(tl.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Subscribe
    public void onViewChanged(DesignerChangedEvent event) {
        // Only changes in the three designers this navigator opens cause a view refresh; other
        // designers are ignored.
        if (event.getDesigner() instanceof ServiceDesigner
                || event.getDesigner() instanceof EntityListenerDesigner
                || event.getDesigner() instanceof TransactionListenerDesigner) {
            refreshView();
        }
    }

    @Subscribe
    public void onServicesChanged(ProjectChangedEvent event) {
        // Refreshes only when the project diff touches one of the three lists shown in the tree,
        // which covers the remove methods above.
        if (event.getDiff().isChanged("services")
                || event.getDiff().isChanged("entityListeners")
                || event.getDiff().isChanged("transactionListeners")) {
            app.accessSynchronously(this::refresh);
        }
    }

    @Subscribe
    public void onServiceRenamed(ServiceChangedEvent event) {
        // Only a change of name or interface class name affects what the tree shows, so other
        // service edits do not trigger a refresh.
        if (event.getDiff().isChanged("name")
                || event.getDiff().isChanged("interfaceClassName")) {
            app.accessSynchronously(this::refresh);
        }
    }

    @Subscribe
    public void onModelReset(BeanChangeEvent event) {
        // Refreshes only when the event itself asks for it, and the transaction listener handler
        // below follows the same rule.
        if (event.isRefreshRequired()) {
            app.accessSynchronously(this::refresh);
        }
    }

    @Subscribe
    public void onBeanChanged(TransactionListenerChangeEvent event) {
        if (event.isRefreshRequired()) {
            app.accessSynchronously(this::refresh);
        }
    }

    @Subscribe
    public void onServiceRemoved(ServiceRemovedEvent event) {
        app.accessSynchronously(this::refresh);
    }

    @Subscribe
    public void onListenerChanged(ShowListenerEvent event) {
        // Listener types other than the two handled here are ignored. The matching node is
        // expanded into view and selected.
        AbstractListener listener = event.getListener();
        if (listener instanceof EntityListener) {
            showEntityListener((EntityListener) listener);
        } else if (listener instanceof TransactionListener) {
            showTransactionListener((TransactionListener) listener);
        }
    }

    @Subscribe
    public void onRemoveRequested(RemoveRequestedEvent event) {
        // Removal requests from elsewhere go through the same confirmation dialogs as the context
        // action; items of other types are ignored.
        confirmRemove(event.getItem());
    }

    @Override
    public void onTabChanged(@Nullable DesignerTab oldTab, @Nullable DesignerTab newTab) {
        // selectedTab must be updated before anything else, because openService and isNewSelection
        // compare against it.
        selectedTab = newTab;
        // The view is refreshed when the tab being left or the tab being entered belongs to one of
        // this navigator's designers.
        if (oldTab instanceof ServiceDesigner
                || selectedTab instanceof ServiceDesigner
                || oldTab instanceof EntityListenerDesigner
                || selectedTab instanceof EntityListenerDesigner
                || oldTab instanceof TransactionListenerDesigner
                || selectedTab instanceof TransactionListenerDesigner
        ) {
            refreshView();
        }
        // The tree is also repainted when there was no previous tab, so its appearance follows the
        // newly opened designer.
        if (oldTab == null
                || oldTab instanceof ServiceDesigner
                || oldTab instanceof EntityListenerDesigner
                || oldTab instanceof TransactionListenerDesigner) {
            tree.markAsDirty();
        }
    }

    @Nullable
    @Override
    protected ModelObject getSelectedItem(boolean onLazySelection) {
        DesignerTab tab = tabs.getSelected();
        if (tab instanceof ServiceDesigner) {
            if (onLazySelection && ((ServiceDesigner) tab).isNewObject())
                return null;
            return ((ServiceDesigner) tab).getEditedObject();
        }
        if (tab instanceof EntityListenerDesigner) {
            if (onLazySelection && ((EntityListenerDesigner) tab).isNewObject())
                return null;
            return ((EntityListenerDesigner) tab).getEditedObject();
        }
        if (tab instanceof TransactionListenerDesigner) {
            if (onLazySelection && ((TransactionListenerDesigner) tab).isNewObject())
                return null;
            return ((TransactionListenerDesigner) tab).getEditedObject();
        }
        return null;
    }


    @Override
    protected boolean isNewSelection(Object selection) {
        boolean newSelection = false;
        if (selection instanceof ServiceItem) {
            newSelection = !(selectedTab instanceof ServiceDesigner) ||
                    ((ServiceDesigner) selectedTab).getEditedObject() != ((ServiceItem) selection).getObject();
        } else if (selection != null && selection instanceof EntityListenerItem) {
            if (project.findEntityListener(((EntityListenerItem) selection).getObject().getFqn()) != null) {
                newSelection = !(selectedTab instanceof EntityListenerDesigner) ||
                        ((EntityListenerDesigner) selectedTab).getEditedObject() != ((EntityListenerItem) selection).getObject();
            }
        } else if (selection != null && selection instanceof TransactionListenerItem) {
            if (project.findTransactionListener(((TransactionListenerItem) selection).getObject().getFqn()) != null) {
                newSelection = !(selectedTab instanceof TransactionListenerDesigner) ||
                        ((TransactionListenerDesigner) selectedTab).getEditedObject() != ((TransactionListenerItem) selection).getObject();
            }
        }
        return newSelection;
    }

}
