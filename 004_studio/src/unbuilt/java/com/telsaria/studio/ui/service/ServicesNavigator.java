package com.telsaria.studio.ui.service;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.lookup.EntityLookup;
import com.telsaria.studio.backend.generator.ModelUpdater;
import com.telsaria.studio.backend.generator.ServiceGenerator;
import com.telsaria.studio.common.FileOpener;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.QualifiedName;
import com.telsaria.studio.common.event.EntityListenerHistoryAction;
import com.telsaria.studio.common.events.HistoryEvent;
import com.telsaria.studio.common.event.ServiceChange;
import com.telsaria.studio.common.event.ServiceRemovedEvent;
import com.telsaria.studio.common.event.ReloadEvent;
import com.telsaria.studio.common.model.BeanSource;
import com.telsaria.studio.common.model.CoreDependencies;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ServiceDescriptor;
import com.telsaria.studio.ui.PageView;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageChangeListener;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.app.ProjectStateTracker;
import com.telsaria.studio.ui.common.ButtonIcons;
import com.telsaria.studio.ui.common.CloseListener;
import com.telsaria.studio.ui.common.event.ViewEvent;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.util.TreeExpander;
import com.telsaria.studio.ui.util.TreeNode;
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
public class ServicesNavigator extends VerticalLayout implements PageChangeListener {

    /**
     * The project's service list is what the tree shows, and copies and removals change it.
     */
    protected Project project;
    protected final App app;
	private PageNavigator appEventBus;
	Messages messages;
	private FileOpener navigator;
	private Module beanDesignerFactory;
	private Module interfaceDesignerFactory;	
	private EventEngine globalEventBus;
	private ServiceGenerator serviceBuilder;
	private ProjectStateTracker editorGuard;
	private ModelUpdater serviceCopier;
	
    protected Tree servicesTree;

    protected Button addButton;
    protected Button editButton;
    protected Button removeButton;
    protected Button settingsButton;
    
    protected PageView currentView;

    /**
     * The same Action instances are returned by TreeActionHandler.getActions and matched by equals
     * in handleAction. They must stay single final instances.
     */
    final Action openAction;
    final Action designAction;
    final Action removeAction;
    final Action settingsAction;
   
    private EntityLookup serviceRegistry;
    
	public ServicesNavigator(
			Project project, 
			App app, 
			PageNavigator appEventBus, 
			Messages messages,
			FileOpener navigator, 
			EventEngine globalEventBus,
			ServiceGenerator serviceBuilder, 
			ProjectStateTracker editorGuard,
			EntityLookup servicRegistry,
			ModelUpdater serviceCopier) {
		super();
		
		this.project = project;
        this.app = app;
		this.appEventBus = appEventBus;
		this.messages = messages;
		this.navigator = navigator;
		this.globalEventBus = globalEventBus;
		this.serviceBuilder = serviceBuilder;
		this.editorGuard = editorGuard;
		this.serviceRegistry = servicRegistry;
		this.serviceCopier = serviceCopier;
		
		globalEventBus.register(this);
		
		// Interface source paths in openInterfaceDesigner resolve against
		// interfaceDesignerFactory. Bean source paths in showBeanDesigner resolve against
		// beanDesignerFactory.
		this.interfaceDesignerFactory = project.getModule(CoreDependencies.class);
		this.beanDesignerFactory = project.getModule(BeanSource.class);
		
        // Page changes update currentView, which canEdit, the style generator and the double-click
        // handler all read.
        appEventBus.addPageChangeListener(this);
        
        setSizeFull();
        setMargin(new MarginInfo(false, false, true, false));
        setSpacing(true);
		
        // buttons panel
        addComponent(createButtons());

        // These are assigned before bindTreeListeners, which hands them to the tree's action
        // handler. Labels are EDIT, COPY, REMOVE and OPEN_IN_IDE.
        openAction = new Action(messages.getMessage(MessageKeys.EDIT));
        designAction = new Action(messages.getMessage(MessageKeys.COPY));
        removeAction = new Action(messages.getMessage(MessageKeys.REMOVE));
        settingsAction = new Action(messages.getMessage(MessageKeys.OPEN_IN_IDE));

        servicesTree = new Tree();
        servicesTree.setSizeFull();
        // Selection changes reach the server right away, so SelectionChangeListener can update the
        // buttons.
        servicesTree.setImmediate(true);
        servicesTree.setItemStyleGenerator(new TreeItemStyleGenerator(this));

        bindTreeListeners();

        StudioPanel panel = new StudioPanel();
        panel.setStyleName("light");
        panel.setSizeFull();
        panel.addComponent(servicesTree);
        addComponent(panel);
        // The tree panel takes all the height left after the buttons row.
        setExpandRatio(panel, 1);
        
        globalEventBus.register(this);

        // At first build nothing is expanded yet, so every root gets expanded.
        refreshTree();
        
	}	
	
    @Subscribe
    public void onReloadEvent(ReloadEvent event) {
        // Like every bus handler here, this runs the tree refresh through app.accessSynchronously,
        // not directly in the handler.
        app.accessSynchronously(new RefreshOnReloadEvent(this));
    }	
	
    private void bindTreeListeners() {
        servicesTree.addValueChangeListener(new SelectionChangeListener(this));

        servicesTree.addItemClickListener(new ItemDoubleClickHandler(this));

        servicesTree.addActionHandler(new TreeActionHandler(this));
    }
	
	public void selectService(ServiceDescriptor service) {
        // If the service has no tree item, findItem gives null, and that null is passed on to the
        // expander and to setValue.
        Object item = findItem(service);
        TreeExpander.expandWithParents(servicesTree, item);
        servicesTree.setValue(item);
    }
    
    @Nullable
    private Object findItem(ServiceDescriptor service) {
        for (Object id : servicesTree.getItemIds()) {
            if (id instanceof ServiceItem && ((ServiceItem)id).getService().equals(service))
                return id;
        }
        return null;
    }

    /**
     * Builds a new container from the project's services and reapplies the old expansion and
     * selection. Old ids are reused on the new container, so this relies on ServiceItem value
     * equality (service plus parent package).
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
        // Each previously expanded node is reopened with all its ancestors, outermost first.
        // Opening only the node would leave it hidden under a collapsed parent.
        if (!expandedNodes.isEmpty()) {
            for (Object expandedNode : expandedNodes) {
                List<Object> ids = new ArrayList<>();
                ids.add(expandedNode);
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
            // Nothing was expanded: roots have no parent, so expandPath opens just each root.
            for (Object id : servicesTree.rootItemIds()) {
                expandPath(id);
            }
        }
        if (selectedId != null) {
            // The old selection is expanded as well as selected, so a selected package keeps
            // showing its contents.
            servicesTree.expandItem(selectedId);
            servicesTree.select(selectedId);
        }
    }

    private void expandPath(Object id) {
        // Same ancestor walk as in refreshTree: id plus all parents, expanded from the root down.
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
	
	private Layout createButtons() {
        // Only Create starts enabled; refreshButtons decides the others once something is
        // selected.
        HorizontalLayout panel = new HorizontalLayout();
        panel.addStyleName("navigator-buttons-panel");

        addButton = new StudioButton(messages.getMessage(MessageKeys.CREATE));
        addButton.addStyleName("borderless");
        addButton.setIcon(ButtonIcons.ADD);
        addButton.setEnabled(true);
        addButton.addClickListener(new AddServiceButtonListener(this));
        panel.addComponent(addButton);
        
        editButton = new StudioButton(messages.getMessage(MessageKeys.EDIT));
        editButton.addStyleName("borderless");
        editButton.setIcon(ButtonIcons.EDIT);
        editButton.setEnabled(false);
        editButton.addClickListener(new EditServiceButtonListener(this));
        panel.addComponent(editButton);

        removeButton = new StudioButton(messages.getMessage(MessageKeys.REMOVE));
        removeButton.setEnabled(!app.isReadOnlyMode());
        removeButton.addStyleName("borderless");
        removeButton.setIcon(ButtonIcons.REMOVE);
        removeButton.setEnabled(false);
        // This button asks to confirm removal of the selected service.
        removeButton.addClickListener(new CopyServiceButtonListener(this));
        panel.addComponent(removeButton);
        
        settingsButton = new StudioButton(messages.getMessage(MessageKeys.OPEN_IN_IDE));
        settingsButton.addStyleName("borderless");
        settingsButton.setIcon(FontAwesome.GEARS);
        settingsButton.setEnabled(false);
        // This button opens the selected service's interface source.
        settingsButton.addClickListener(new RemoveServiceButtonListener(this));
        panel.addComponent(settingsButton);

        return panel;
      }	
	
    void openInterfaceDesigner(Object id) {
        // With id null, this falls back to the service of the current design page, but only if
        // that page has no unsaved changes.
        ServiceDescriptor service = getSelectedService(true);
        if (id instanceof ServiceItem || (id == null && service != null)) {
            // An explicit tree item takes priority over the design page's service.
            if (id != null)
                service = ((ServiceItem) id).getService();

            if (!showBeanDesigner(service)) {
                // The path is the interface qualified name plus the language extension. For
                // example, a Java interface becomes a file path ending in .java.
                navigator.openFile(interfaceDesignerFactory.resolveFile(
                        service.getInterfaceClassName().toFilePath(service.getLanguage().getExt())
                ), 0);
            }
        }
    }

    /**
     * Returns true only after opening the bean file. That needs three things: the current page
     * designs this exact descriptor object, its selected tab is the bean source panel, and a bean
     * class name is known. Otherwise the caller opens the interface.
     */
    private boolean showBeanDesigner(ServiceDescriptor service) {
        if (currentView instanceof ServiceDesignPage) {
            if (((ServiceDesignPage) currentView).getOriginalService() == service) {
                TabSheet tabSheet = ((ServiceDesignPage) currentView).getTabSheet();
                if (tabSheet != null && tabSheet.getSelectedTab() instanceof BeanSourcePanel) {
                    QualifiedName beanClassName = service.getBeanClassName();
                    if (beanClassName != null) {
                        navigator.openFile(beanDesignerFactory.resolveFile(
                                beanClassName.toFilePath(service.getLanguage().getExt())
                        ), 0);
                        return true;
                    }
                }
            }
        }
        return false;
    }	

    public void editOrCreate(boolean newItem, Object id) {
        // Nothing happens while the project is not ready.
        if (!editorGuard.checkProjectReady(true))
            return;

        ServiceDescriptor service = null;
        // A new service's package comes from the selection: a package node's full name, or the
        // interface package of a selected service. Otherwise it is created with an empty string.
        if (newItem) {
            if (id instanceof TreeNode) {
                TreeNode page = (TreeNode) id;
                service = serviceBuilder.createService(page.getFullName(), project.getDefaultSourceType());
            } else if (id instanceof ServiceItem) {
                ServiceDescriptor originalService = ((ServiceItem) id).getService();
                QualifiedName interfaceClassName = originalService.getInterfaceClassName();
                service = serviceBuilder.createService(interfaceClassName.getPackageName(), project.getDefaultSourceType());
            } else {
                service = serviceBuilder.createService("", project.getDefaultSourceType());
            }
        } else {
            // Editing needs a ServiceItem. Any other id leaves service null, and
            // openServiceDesigner then does nothing.
            if (id instanceof ServiceItem) {
                service = ((ServiceItem) id).getService();
            }
        }
        openServiceDesigner(service, newItem);
    }
	
    public void openServiceDesigner(ServiceDescriptor service, boolean newItem) {
        if (service != null) {
            if (!newItem) {
                // Only existing services resolve their bean here. Without a bean class, a message
                // is shown and the current page closes instead of opening the designer.
                serviceBuilder.resolveBean(service);

                if (service.getBeanClassName() == null) {
                	app.showConfirmDialog(messages.getMessage("ServicesNavigatorContent.beanNotFound"), (CloseListener) null);
                    appEventBus.closePage(false);
                    return;
                }
            }

            ServiceDesignPage panel = app.getBean(ServiceDesignPage.class);
            panel.edit(service, newItem);

            appEventBus.openPage(panel);
        }
    }	
	
    void confirmRemove(Object id) {
        // Only services can be removed. The actual removal waits for RemoveConfirmListener.
        if (id instanceof ServiceItem) {
            ServiceDescriptor service = ((ServiceItem) id).getService();
            app.showConfirmDialog(messages.format("ServicesNavigatorContent.removeConfirm", service.getName())
            	, new RemoveConfirmListener(this, service));
        }
    }
    
    void removeService(ServiceDescriptor service) {
        // The history action is built before the service leaves the list and published after it;
        // keep that order around the remove. This class subscribes to both posts, so they also
        // trigger tree refreshes.
        EntityListenerHistoryAction listener = new EntityListenerHistoryAction(project, this);
        project.getServices().remove(service);
        globalEventBus.post(new ServiceRemovedEvent(service, this));
        listener.publish(globalEventBus);
        globalEventBus.post(new HistoryEvent(messages.format("LocalHistory.removeObject", "service",
                service.getInterfaceClassName().getFullName())));
    }	
	
    /**
     * Copies a service under a free name. The interface and bean simple names get the same prefix,
     * and packages stay unchanged. Example: namespace sales, interface OrderService, bean
     * OrderServiceBean gives sales_CopyOrderService, CopyOrderService and CopyOrderServiceBean. If
     * that name is taken, Copy1 is tried next.
     */
    void copyService(Object id) {
        if (id instanceof ServiceItem) {
            ServiceDescriptor service = ((ServiceItem) id).getService();

            // The bean must be resolved first, because the copy's bean class name is derived from
            // it. Without a bean class or bean source, this shows a message and closes the current
            // page.
            serviceBuilder.resolveBean(service);

            if (service.getBeanClassName() == null || service.getBeanSource() == null) {
            	app.showConfirmDialog(messages.getMessage("ServicesNavigatorContent.beanNotFound"), (CloseListener) null);
                appEventBus.closePage(false);
                return;
            }

            ServiceDescriptor copy = new ServiceDescriptor().copyFrom(service);

            QualifiedName interfaceClassName = service.getInterfaceClassName();
            QualifiedName javaClassName = service.getBeanClassName();

            String interfaceSimpleName = interfaceClassName.getSimpleName();
            String interfaceSimplePackage = interfaceClassName.getPackageName();
            String javaClassSimpleName = javaClassName.getSimpleName();
            String javaClassSimplePackage = javaClassName.getPackageName();

            String suffix = uniqueCopyName(interfaceSimpleName);

            String newInterfaceSimpleName = suffix + interfaceSimpleName;
            String newClassSimpleName = suffix + javaClassSimpleName;

            copy.setName(project.getNamespace() + "_" + newInterfaceSimpleName);
            copy.setInterfaceClassName(QualifiedName.of(interfaceSimplePackage, newInterfaceSimpleName));
            copy.setBeanClassName(QualifiedName.of(javaClassSimplePackage, newClassSimpleName));

            // Sources are copied before the designer opens the copy.
            serviceCopier.copySources(copy, interfaceClassName);

            // Opened as a new item, so openServiceDesigner skips bean resolution for the copy.
            openServiceDesigner(copy, true);
        }
    }	
	
    // Finds a "Copy", "Copy1", "Copy2"... prefix that gives a service name not yet in the project
    private String uniqueCopyName(String prefix) {
        String suffix = "Copy";
        int i = 1;
        // This builds the same namespace_ + prefix + name form that copyService assigns to
        // copy.setName; change both together.
        while (nameExists(project.getNamespace() + "_" + suffix + prefix))
            suffix = "Copy" + i++;
        return suffix;
    }

    private boolean nameExists(String name) {
        // Exact, case-sensitive match; a service with a null name never matches.
        for (ServiceDescriptor service : project.getServices()) {
            if (name.equals(service.getName()))
                return true;
        }
        return false;
    }	
	
    @Subscribe
    public void onDesignerChanged(ViewEvent event) {
        // A design page's dirty state feeds getSelectedService, which gates the settings button,
        // so buttons are recomputed.
        if (event.getView() instanceof ServiceDesignPage)
            refreshButtons();
    }	
	
    @Subscribe
    public void onServicesChanged(EntityListenerHistoryAction event) {
        // Only changes that affect "services" rebuild the tree.
        if (event.getChange().affects("services")) {
            app.accessSynchronously(new RefreshOnServicesEvent(this));
        }
    }	
	
    @Subscribe
    public void onServiceNameChanged(ServiceChange event) {
        // The tree labels are service names (ServiceItem.toString), so a rename rebuilds the tree.
        if (event.getChange().affects("name")) {
            app.accessSynchronously(new RefreshOnNameChange(this));
        }
    }	
	
    @Subscribe
    public void onServiceEvent(ServiceRemovedEvent event) {
        app.accessSynchronously(new RefreshOnServiceEvent(this));
    }

	@Override
	public void pageChanged(@Nullable PageView previousPage, @Nullable PageView currentPage) {
        // currentView must be set before refreshButtons, which reads it through canEdit.
        this.currentView = currentPage;

        if (previousPage instanceof ServiceDesignPage || currentPage instanceof ServiceDesignPage) {
            refreshButtons();
        }
        if (previousPage instanceof ServiceDesignPage) {
            // Repaints the tree so the opened-in-designer style set by TreeItemStyleGenerator is
            // dropped after leaving the design page.
            servicesTree.markAsDirty();
        }
	}
	
    final void refreshButtons() {
        // Edit and Remove need a selected service that is not the one open in the current design
        // page. In debug mode, Remove and Open-in-IDE are always off. Open-in-IDE also works with
        // no selection when a clean design page shows a service.
        Object value = servicesTree.getValue();
        boolean canEdit = canEdit(value);
        editButton.setEnabled(canEdit);
        removeButton.setEnabled(!app.isReadOnlyMode() && canEdit);
        settingsButton.setEnabled(!app.isReadOnlyMode() && (value instanceof ServiceItem || (value == null && getSelectedService(true) != null)));
    }
	
    @Nullable
    private ServiceDescriptor getSelectedService(boolean checkOpenedInEditor) {
        PageView page = appEventBus.getCurrentPage();
        if (page != null && page instanceof ServiceDesignPage)  {
            if (checkOpenedInEditor && ((ServiceDesignPage) page).isDirty()) {
                return null;
            }
            return ((ServiceDesignPage) page).getOriginalService();
        }
        return null;
    }	
	
    /**
     * Uses an identity check: only the exact descriptor object open in the design page blocks
     * editing. Non-service ids are never editable.
     */
    final boolean canEdit(Object id) {
        boolean canEdit = false;
        if (id instanceof ServiceItem) {
            canEdit = !(currentView instanceof ServiceDesignPage) ||
                ((ServiceDesignPage)currentView).getOriginalService() != ((ServiceItem) id).getService();
        }
        return canEdit;
    	
    }
	
}
