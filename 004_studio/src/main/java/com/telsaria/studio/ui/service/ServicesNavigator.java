/*
 * Builds the services navigation panel: a row of action buttons above a tree of services grouped
 * by package, and opens, creates, copies and removes services through the page container. Button,
 * double-click and context-menu listeners call back into this class, which reads the tree
 * selection and the shown page (currentView) to decide what to do. The tree's data is a
 * ServicesTreeContainer rebuilt from the project on each refreshTree. Event-bus subscriptions on
 * service and project changes re-run refreshTree through app.accessSynchronously, and pageChanged
 * keeps currentView and the button states in step with the open designer.
 */
package com.telsaria.studio.ui.service;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.serviced.ServiceLoader;
import com.telsaria.studio.backend.serviced.ServiceParser;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.IdeIntegration;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.NewCommitEvent;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.events.ServiceChangeEvent;
import com.telsaria.studio.common.events.ServiceRemoveEvent;
import com.telsaria.studio.common.events.ServicesLoadedEvent;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Service;
import com.telsaria.studio.ui.Page;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageContainer;
import com.telsaria.studio.ui.app.ProjectState;
import com.telsaria.studio.ui.common.ConfirmListener;
import com.telsaria.studio.ui.common.StudioMoon;
import com.telsaria.studio.ui.common.events.ApplyNotificationEvent;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.util.TreeExpander;
import com.telsaria.studio.ui.util.TreeNode;
import com.telsaria.studio.ui.serviced.ServiceDesignPage;
import com.telsaria.studio.ui.serviced.source.BeanSourcePanel;
import com.vaadin.event.Action;
import com.vaadin.server.FontAwesome;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Layout;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.Tree;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Content of the services navigator tab
 */
public class ServicesNavigator extends VerticalLayout implements PageContainer.Listener {

    protected Project project;
    protected final App app;
	private PageContainer appEventBus;
	Messages messages;
	private IdeIntegration navigator;
	/**
	 * Module used to resolve the bean class reference path; taken from the project's Core module.
	 */
	private Module beanDesignerFactory;
	/**
	 * Module used to resolve the interface class reference path; taken from the project's Global
	 * module.
	 */
	private Module interfaceDesignerFactory;	
	private EventEngine globalEventBus;
	private ServiceLoader serviceBuilder;
	private ProjectState editorGuard;
	private ServiceParser serviceCopier;
	
    /**
     * Its item ids are TreeNode packages and ServiceItem entries; the listener and handler classes
     * of this package read its value directly.
     */
    protected Tree servicesTree;

    protected Button addButton;
    protected Button editButton;
    protected Button removeButton;
    protected Button settingsButton;
    
    /**
     * Last page reported by pageChanged; compared by reference to decide whether a service is
     * already open in the designer.
     */
    protected Page currentView;

    /**
     * Context-menu actions, matched with equals in TreeActionHandler; they are created before
     * bindTreeListeners so the handler finds them set.
     */
    final Action openAction;
    final Action designAction;
    final Action removeAction;
    final Action settingsAction;
   
    
	public ServicesNavigator(
			Project project, 
			App app, 
			PageContainer appEventBus, 
			Messages messages,
			IdeIntegration navigator, 
			EventEngine globalEventBus,
			ServiceLoader serviceBuilder, 
			ProjectState editorGuard,
			ServiceParser serviceCopier) {
		super();
		
		this.project = project;
        this.app = app;
		this.appEventBus = appEventBus;
		this.messages = messages;
		this.navigator = navigator;
		this.globalEventBus = globalEventBus;
		this.serviceBuilder = serviceBuilder;
		this.editorGuard = editorGuard;
		this.serviceCopier = serviceCopier;
		
		// Registers this object's @Subscribe methods on the global bus, so reload, change and
		// removal events reach it.
		globalEventBus.register(this);
		
		this.interfaceDesignerFactory = project.getModule(Module.Global.class);
		this.beanDesignerFactory = project.getModule(Module.Core.class);
		
        // Receives pageChanged callbacks so currentView tracks the page being shown.
        appEventBus.addListener(this);
        
        setSizeFull();
        setMargin(new MarginInfo(false, false, true, false));
        setSpacing(true);
		
        // buttons panel
        addComponent(createButtons());

        // designAction carries the COPY caption and settingsAction the OPEN_IN_IDE caption;
        // TreeActionHandler maps them to copyService and openInterfaceDesigner.
        openAction = new Action(messages.getMessage(MessageKeys.EDIT));
        designAction = new Action(messages.getMessage(MessageKeys.COPY));
        removeAction = new Action(messages.getMessage(MessageKeys.REMOVE));
        settingsAction = new Action(messages.getMessage(MessageKeys.OPEN_IN_IDE));

        servicesTree = new Tree();
        servicesTree.setSizeFull();
        // Immediate mode sends selection changes to the server at once, so SelectionChangeListener
        // can update the buttons.
        servicesTree.setImmediate(true);
        servicesTree.setItemStyleGenerator(new TreeItemStyleGenerator(this));

        bindTreeListeners();

        StudioPanel panel = new StudioPanel();
        panel.setStyleName("light");
        panel.setSizeFull();
        panel.addComponent(servicesTree);
        addComponent(panel);
        // The tree panel takes all remaining height while the button row keeps its natural size.
        setExpandRatio(panel, 1);
        
        globalEventBus.register(this);

        // First fill of the tree; with no nodes expanded yet, refreshTree expands each root.
        refreshTree();
        
	}	
	
    @Subscribe
    public void onReloadEvent(ServicesLoadedEvent event) {
        // The refresh is handed to app.accessSynchronously instead of touching the tree directly
        // from the event callback.
        app.accessSynchronously(new RefreshOnReloadEvent(this));
    }	
	
    private void bindTreeListeners() {
        servicesTree.addValueChangeListener(new SelectionChangeListener(this));

        servicesTree.addItemClickListener(new ItemDoubleClickHandler(this));

        servicesTree.addActionHandler(new TreeActionHandler(this));
    }
	
	/**
	 * Expands the service's ancestors and selects its entry; if the service is not in the tree,
	 * findItem returns null and that null is passed on.
	 */
	public void selectService(Service service) {
        Object item = findItem(service);
        TreeExpander.expandWithParents(servicesTree, item);
        servicesTree.setValue(item);
    }
    
    @Nullable
    private Object findItem(Service service) {
        // Linear scan over every id the container yields, which rebuilds the whole id set on each
        // call; the first ServiceItem whose service equals the argument wins.
        for (Object id : servicesTree.getItemIds()) {
            if (id instanceof ServiceItem && ((ServiceItem)id).getService().equals(service))
                return id;
        }
        return null;
    }

    /**
     * Replaces the container with one rebuilt from the project while keeping the user's view:
     * expanded ids and the selected id are captured from the old container first, then reapplied
     * to the new one by id equality.
     */
    final void refreshTree() {
        List<Object> expandedNodes = new ArrayList<>();
        if (servicesTree.getContainerDataSource() != null) {
            for (Object id : servicesTree.getContainerDataSource().getItemIds()) {
                if (servicesTree.isExpanded(id))
                    expandedNodes.add(id);
            }
        }
        Object selectedId = servicesTree.getValue();
        ServicesTreeContainer cds = new ServicesTreeContainer(this, project);
        servicesTree.setContainerDataSource(cds);
        if (!expandedNodes.isEmpty()) {
            for (Object expandedNode : expandedNodes) {
                List<Object> ids = new ArrayList<>();
                ids.add(expandedNode);
                // Each expanded node's ancestors are collected and reversed so parents are
                // expanded before children; e.g. node c under b under root a gives [c, b, a],
                // reversed to [a, b, c].
                Object parent = servicesTree.getParent(expandedNode);
                while (parent != null) {
                    ids.add(parent);
                    parent = servicesTree.getParent(parent);
                }
                Collections.reverse(ids);
                for (Object id : ids) {
                    servicesTree.expandItem(id);
                }
            }
        } else {
            // With nothing expanded, every root is expanded instead; a root has no parent, so
            // expandPath opens just the root itself.
            for (Object id : servicesTree.rootItemIds()) {
                expandPath(id);
            }
        }
        // The old selection is expanded and reselected; this relies on an equal id existing in the
        // new container.
        if (selectedId != null) {
            servicesTree.expandItem(selectedId);
            servicesTree.select(selectedId);
        }
    }

    /**
     * Expands id and all its ancestors, outermost first, the same way refreshTree restores
     * expanded nodes.
     */
    private void expandPath(Object id) {
        List<Object> ids = new ArrayList<>();
        ids.add(id);
        Object parent = servicesTree.getParent(id);
        while (parent != null) {
            ids.add(parent);
            parent = servicesTree.getParent(parent);
        }
        Collections.reverse(ids);
        for (Object id1 : ids) {
            servicesTree.expandItem(id1);
        }
    }	
	
	/**
	 * Builds the button row; the final setEnabled(false) calls leave Edit, Remove and the IDE
	 * button disabled until refreshButtons runs, so only Create starts enabled.
	 */
	private Layout createButtons() {
        HorizontalLayout panel = new HorizontalLayout();
        panel.addStyleName("navigator-buttons-panel");

        addButton = new StudioButton(messages.getMessage(MessageKeys.CREATE));
        addButton.addStyleName("borderless");
        addButton.setIcon(StudioMoon.ADD);
        addButton.setEnabled(true);
        addButton.addClickListener(new AddServiceButtonListener(this));
        panel.addComponent(addButton);
        
        editButton = new StudioButton(messages.getMessage(MessageKeys.EDIT));
        editButton.addStyleName("borderless");
        editButton.setIcon(StudioMoon.EDIT);
        editButton.setEnabled(false);
        editButton.addClickListener(new EditServiceButtonListener(this));
        panel.addComponent(editButton);

        removeButton = new StudioButton(messages.getMessage(MessageKeys.REMOVE));
        removeButton.setEnabled(!app.isReadOnlyMode());
        removeButton.addStyleName("borderless");
        removeButton.setIcon(StudioMoon.REMOVE);
        removeButton.setEnabled(false);
        // The Remove button's listener class is CopyServiceButtonListener, which opens the remove
        // confirmation.
        removeButton.addClickListener(new CopyServiceButtonListener(this));
        panel.addComponent(removeButton);
        
        settingsButton = new StudioButton(messages.getMessage(MessageKeys.OPEN_IN_IDE));
        settingsButton.addStyleName("borderless");
        settingsButton.setIcon(FontAwesome.GEARS);
        settingsButton.setEnabled(false);
        // The IDE button's listener class is RemoveServiceButtonListener, which calls
        // openInterfaceDesigner.
        settingsButton.addClickListener(new RemoveServiceButtonListener(this));
        panel.addComponent(settingsButton);

        return panel;
      }	
	
    /**
     * An explicit ServiceItem id wins; with a null id it falls back to the service open in the
     * designer, but only when that page's notChanged() is true. Package nodes, or a null id with
     * no such designer, do nothing.
     */
    void openInterfaceDesigner(Object id) {
        Service service = getSelectedService(true);
        if (id instanceof ServiceItem || (id == null && service != null)) {
            if (id != null)
                service = ((ServiceItem) id).getService();

            // If the designer shows this service with its bean source tab selected, the bean class
            // is opened instead; otherwise the interface reference, built with the language's file
            // extension, is opened.
            if (!showBeanDesigner(service)) {
                navigator.open(interfaceDesignerFactory.getReferencePath(
                        service.getInterfaceClassName().getReference(service.getLanguage().getExt())
                ), 0);
            }
        }
    }

    /**
     * Returns true only after opening the bean class, which needs the same service object open in
     * currentView, a BeanSourcePanel as the selected tab and a non-null bean class name.
     */
    private boolean showBeanDesigner(Service service) {
        if (currentView instanceof ServiceDesignPage) {
            if (((ServiceDesignPage) currentView).getService() == service) {
                TabSheet tabSheet = ((ServiceDesignPage) currentView).getTabSheet();
                if (tabSheet != null && tabSheet.getSelectedTab() instanceof BeanSourcePanel) {
                    ClassName beanClassName = service.getBeanClassName();
                    if (beanClassName != null) {
                        navigator.open(beanDesignerFactory.getReferencePath(
                                beanClassName.getReference(service.getLanguage().getExt())
                        ), 0);
                        return true;
                    }
                }
            }
        }
        return false;
    }	

    /**
     * Resolves the service to open from a tree id; nothing happens until editorGuard reports
     * entities loaded. When creating, the package comes from the selected package node's full
     * name, from the selected service's interface package, or is empty; when editing, only a
     * ServiceItem yields a service, otherwise null reaches openServiceDesigner and nothing opens.
     */
    public void editOrCreate(boolean newItem, Object id) {
        if (!editorGuard.checkEntitiesLoaded(true))
            return;

        Service service = null;
        if (newItem) {
            if (id instanceof TreeNode) {
                TreeNode page = (TreeNode) id;
                service = serviceBuilder.create(page.getFullName(), project.getDefaultSourceType());
            } else if (id instanceof ServiceItem) {
                Service originalService = ((ServiceItem) id).getService();
                ClassName interfaceClassName = originalService.getInterfaceClassName();
                service = serviceBuilder.create(interfaceClassName.getPackage(), project.getDefaultSourceType());
            } else {
                service = serviceBuilder.create("", project.getDefaultSourceType());
            }
        } else {
            if (id instanceof ServiceItem) {
                service = ((ServiceItem) id).getService();
            }
        }
        openServiceDesigner(service, newItem);
    }
	
    /**
     * A null service does nothing. For an existing service the full definition is loaded first;
     * without a bean class the user is told and the current page is closed instead of opening the
     * designer.
     */
    public void openServiceDesigner(Service service, boolean newItem) {
        if (service != null) {
            if (!newItem) {
                serviceBuilder.load(service);

                if (service.getBeanClassName() == null) {
                	app.showConfirmDialog(messages.getMessage("ServicesNavigatorContent.beanNotFound"), (ConfirmListener) null);
                    appEventBus.closePage(false);
                    return;
                }
            }

            // The designer page is obtained from app.getBean and given the service before being
            // opened in the page container.
            ServiceDesignPage panel = app.getBean(ServiceDesignPage.class);
            panel.setService(service, newItem);

            appEventBus.openPage(panel);
        }
    }	
	
    /**
     * Only ServiceItem ids trigger the dialog; the service is captured in RemoveConfirmListener,
     * so the removal targets it even if the selection changes meanwhile.
     */
    void confirmRemove(Object id) {
        if (id instanceof ServiceItem) {
            Service service = ((ServiceItem) id).getService();
            app.showConfirmDialog(messages.format("ServicesNavigatorContent.removeConfirm", service.getName())
            	, new RemoveConfirmListener(this, service));
        }
    }
    
    void removeService(Service service) {
        // The ProjectChangeEvent is built before the list changes and posted afterwards through
        // postIfChanged; keep that order around the removal. Its event reaches onServicesChanged
        // and ServiceRemoveEvent reaches onServiceEvent, each rebuilding the tree.
        ProjectChangeEvent listener = new ProjectChangeEvent(project, this);
        project.getServices().remove(service);
        globalEventBus.post(new ServiceRemoveEvent(service, this));
        listener.postIfChanged(globalEventBus);
        globalEventBus.post(new NewCommitEvent(messages.format("LocalHistory.removeObject", "service",
                service.getInterfaceClassName().getFull())));
    }	
	
    /**
     * Loads the service and, if both bean class and bean source exist, clones it under unique
     * names and opens the clone as a new item. Example: interface Foo with bean FooImpl in
     * namespace ns, where ns_CopyFoo exists, gets prefix Copy1: name ns_Copy1Foo, interface
     * Copy1Foo, bean Copy1FooImpl, both in their original packages.
     */
    void copyService(Object id) {
        if (id instanceof ServiceItem) {
            Service service = ((ServiceItem) id).getService();

            serviceBuilder.load(service);

            if (service.getBeanClassName() == null || service.getBeanSource() == null) {
            	app.showConfirmDialog(messages.getMessage("ServicesNavigatorContent.beanNotFound"), (ConfirmListener) null);
                appEventBus.closePage(false);
                return;
            }

            Service copy = new Service().copyFrom(service);

            ClassName interfaceClassName = service.getInterfaceClassName();
            ClassName javaClassName = service.getBeanClassName();

            String interfaceSimpleName = interfaceClassName.getSimple();
            String interfaceSimplePackage = interfaceClassName.getPackage();
            String javaClassSimpleName = javaClassName.getSimple();
            String javaClassSimplePackage = javaClassName.getPackage();

            String suffix = uniqueCopyName(interfaceSimpleName);

            String newInterfaceSimpleName = suffix + interfaceSimpleName;
            String newClassSimpleName = suffix + javaClassSimpleName;

            copy.setName(project.getNamespace() + "_" + newInterfaceSimpleName);
            copy.setInterfaceClassName(ClassName.from(interfaceSimplePackage, newInterfaceSimpleName));
            copy.setBeanClassName(ClassName.from(javaClassSimplePackage, newClassSimpleName));

            serviceCopier.updateBean(copy, interfaceClassName);

            openServiceDesigner(copy, true);
        }
    }	
	
    // Finds a "Copy", "Copy1", "Copy2"... prefix that gives a service name not yet in the project
    private String uniqueCopyName(String prefix) {
        // Example: with ns_CopyFoo and ns_Copy1Foo taken, the loop tries Copy, Copy1, then returns
        // Copy2; only service names built from the interface name are checked.
        String suffix = "Copy";
        int i = 1;
        while (nameExists(project.getNamespace() + "_" + suffix + prefix))
            suffix = "Copy" + i++;
        return suffix;
    }

    /**
     * Exact, case-sensitive comparison against every service name in the project.
     */
    private boolean nameExists(String name) {
        for (Service service : project.getServices()) {
            if (name.equals(service.getName()))
                return true;
        }
        return false;
    }	
	
    @Subscribe
    public void onDesignerChanged(ApplyNotificationEvent event) {
        // Only apply notifications from a ServiceDesignPage recompute the buttons.
        if (event.getPage() instanceof ServiceDesignPage)
            refreshButtons();
    }	
	
    @Subscribe
    public void onServicesChanged(ProjectChangeEvent event) {
        // Only a ProjectChangeEvent whose changes include "services" rebuilds the tree, such as
        // the one removeService posts.
        if (event.getChanges().isChanged("services")) {
            app.accessSynchronously(new RefreshOnServicesEvent(this));
        }
    }	
	
    @Subscribe
    public void onServiceNameChanged(ServiceChangeEvent event) {
        // Tree entries show the service name, so a "name" change rebuilds the tree.
        if (event.getChanges().isChanged("name")) {
            app.accessSynchronously(new RefreshOnNameChange(this));
        }
    }	
	
    @Subscribe
    public void onServiceEvent(ServiceRemoveEvent event) {
        app.accessSynchronously(new RefreshOnServiceEvent(this));
    }

	/**
	 * Keeps currentView in step with the page container; entering or leaving a service designer
	 * recomputes the buttons, and leaving one marks the tree dirty so TreeItemStyleGenerator
	 * repaints it without the opened-in-designer style.
	 */
	@Override
	public void pageChanged(@Nullable Page previousPage, @Nullable Page currentPage) {
        this.currentView = currentPage;

        if (previousPage instanceof ServiceDesignPage || currentPage instanceof ServiceDesignPage) {
            refreshButtons();
        }
        if (previousPage instanceof ServiceDesignPage) {
            servicesTree.markAsDirty();
        }
	}
	
    /**
     * Edit is enabled for a service not open in the designer; Remove also needs write mode; the
     * IDE button needs write mode and either a selected service or, with nothing selected, an open
     * designer whose notChanged() is true.
     */
    final void refreshButtons() {
        Object value = servicesTree.getValue();
        boolean canEdit = canEdit(value);
        editButton.setEnabled(canEdit);
        removeButton.setEnabled(!app.isReadOnlyMode() && canEdit);
        settingsButton.setEnabled(!app.isReadOnlyMode() && (value instanceof ServiceItem || (value == null && getSelectedService(true) != null)));
    }
	
    @Nullable
    private Service getSelectedService(boolean checkOpenedInEditor) {
        Page page = appEventBus.getPage();
        if (page != null && page instanceof ServiceDesignPage)  {
            if (checkOpenedInEditor && !((ServiceDesignPage) page).notChanged()) {
                return null;
            }
            return ((ServiceDesignPage) page).getService();
        }
        return null;
    }	
	
    /**
     * True only for a ServiceItem whose service is not, by reference, the one open in the current
     * ServiceDesignPage; packages and null give false.
     */
    final boolean canEdit(Object id) {
        boolean canEdit = false;
        if (id instanceof ServiceItem) {
            canEdit = !(currentView instanceof ServiceDesignPage) ||
                ((ServiceDesignPage)currentView).getService() != ((ServiceItem) id).getService();
        }
        return canEdit;
    	
    }
	
}
