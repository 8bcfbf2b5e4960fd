/*
 * Builds the container that creates the studio's UI objects: a child PicoContainer on top of the
 * container supplied by the ContainerContext, into which the constructor registers the pages,
 * panels, editors, dialogs, the core plugin and the settings panels by class. PicoContainer
 * creates instances when they are looked up, filling constructor parameters from this container
 * or, failing that, from its parent. Once every class is registered, the container is handed to
 * the PluginRegistry found through the context. Callers then resolve objects through getBean,
 * which throws when nothing is found, or findBean, which returns null.
 */
package com.telsaria.studio.ui.container;

import com.telsaria.studio.backend.plugin.CorePlugin;
import com.telsaria.studio.backend.plugin.PluginPoints;
import com.telsaria.studio.backend.plugin.PluginRegistry;
import com.telsaria.studio.common.BeanLocator;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.mapping.AttributeMapper;
import com.telsaria.studio.ui.common.completion.domain.AttributeMappingBuilder;
import com.telsaria.studio.ui.component.RenderedPage;
import com.telsaria.studio.ui.component.editor.ComponentEditorPanel;
import com.telsaria.studio.ui.component.selection.ComponentSelectionPanel;
import com.telsaria.studio.ui.datamodel.DatasourcePanel;
import com.telsaria.studio.ui.datamodel.EntityPersister;
import com.telsaria.studio.ui.entityproperties.PanelAccessor;
import com.telsaria.studio.ui.datamodel.config.DatasourceConfigPanel;
import com.telsaria.studio.ui.datamodel.data.EntityDataPanel;
import com.telsaria.studio.ui.datamodel.mapping.MappingSettingsPanel;
import com.telsaria.studio.ui.datamodel.tree.DatasourceTree;
import com.telsaria.studio.ui.view.properties.ViewDesignPage;
import com.telsaria.studio.ui.view.properties.ViewPropertiesPanel;
import com.telsaria.studio.ui.dbfirst.DbFirstPage;
import com.telsaria.studio.ui.dbfirst.attributes.EntityAttributeEditor;
import com.telsaria.studio.ui.dbfirst.dbimport.ImportPage;
import com.telsaria.studio.ui.dbfirst.design.MappingDesignPage;
import com.telsaria.studio.ui.dbfirst.mapping.MappingPanel;
import com.telsaria.studio.ui.designer.ComponentTree;
import com.telsaria.studio.ui.designer.ScreenLayoutEditor;
import com.telsaria.studio.ui.fts.FtsEditor;
import com.telsaria.studio.ui.fts.FtsEntityListPanel;
import com.telsaria.studio.ui.fts.FtsOverviewPanel;
import com.telsaria.studio.ui.fts.design.FtsDesignPage;
import com.telsaria.studio.ui.fts.design.FtsPropertiesPanel;
import com.telsaria.studio.ui.entitylistener.EntityListenerDesignPage;
import com.telsaria.studio.ui.listener.prop.EntityListenerPropertiesPanel;
import com.telsaria.studio.ui.listener.type.ListenerTypePanel;
import com.telsaria.studio.ui.pm.ProjectListPanel;
import com.telsaria.studio.ui.pm.ProjectPropertiesPage;
import com.telsaria.studio.ui.pm.ProjectPropertiesPanel;
import com.telsaria.studio.ui.pm.ProjectSettingsPanel;
import com.telsaria.studio.ui.clouddeployment.CloudPropertiesPanel;
import com.telsaria.studio.ui.clouddeployment.DeploymentDesignPage;
import com.telsaria.studio.ui.clouddeployment.UberJarPropertiesPanel;
import com.telsaria.studio.ui.clouddeployment.WarDeploymentPropertiesPanel;
import com.telsaria.studio.ui.componentgen.ComponentGenerationPage;
import com.telsaria.studio.ui.polymer.PolymerProjectPage;
import com.telsaria.studio.ui.polymer.component.ComponentNameDialog;
import com.telsaria.studio.ui.polymer.component.NewComponentDialog;
import com.telsaria.studio.ui.polymer.editor.PolymerEditorPanel;
import com.telsaria.studio.ui.query.QueryPanel;
import com.telsaria.studio.ui.report.editor.ReportEditorPanel;
import com.telsaria.studio.ui.report.editor.ReportParamsPanel;
import com.telsaria.studio.ui.report.editor.ReportTemplatePanel;
import com.telsaria.studio.ui.report.list.ReportListPanel;
import com.telsaria.studio.ui.schedule.SchedulePage;
import com.telsaria.studio.ui.schedule.TreeEditor;
import com.telsaria.studio.ui.sd.ScreenDesignPage;
import com.telsaria.studio.ui.sd.actions.ScreenActionsPanel;
import com.telsaria.studio.ui.sd.datasource.ScreenDatasourcePanel;
import com.telsaria.studio.ui.sd.layout.ComponentPaletteContent;
import com.telsaria.studio.ui.sd.layout.IconEditor;
import com.telsaria.studio.ui.sd.layout.ScreenLayoutDesigner;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.ActionsEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.DialogModeEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.FieldGroupFieldsEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.ScreenActionsEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.ScreenTimersEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.TableColumnsEditor;
import com.telsaria.studio.ui.sd.palette.LayoutPalette;
import com.telsaria.studio.ui.sd.palette.ScreenLayoutSettings;
import com.telsaria.studio.ui.sd.properties.ScreenPropertiesPanel;
import com.telsaria.studio.ui.sd.template.ScreenTemplatePropertiesLayout;
import com.telsaria.studio.ui.sd.template.ScreenTemplateWindow;
import com.telsaria.studio.ui.servicedesign.ServiceDesignPage;
import com.telsaria.studio.ui.service.bean.BeanPanel;
import com.telsaria.studio.ui.service.bean.InterfacePanel;
import com.telsaria.studio.ui.service.properties.PropertiesPanel;
import com.telsaria.studio.ui.settings.ExportPanel;
import com.telsaria.studio.ui.settings.ImportPanel;
import com.telsaria.studio.ui.settings.SettingsPanel;
import com.telsaria.studio.ui.theme.ThemeEditor;
import com.telsaria.studio.ui.wizard.ModuleWizard;

import javax.annotation.Nullable;

import org.picocontainer.MutablePicoContainer;
import org.picocontainer.PicoBuilder;

/**
 * Implements BeanLocator by passing every lookup to the Pico container, so code that holds only a
 * BeanLocator can resolve any class registered below.
 */
public class UiContainer implements BeanLocator {

    /**
     * Built once in the constructor and shared as the same reference with getContainer callers and
     * the plugin registry, so a component any of them adds is visible to every later lookup.
     */
    private MutablePicoContainer container;

    /**
     * Types that the registered classes need but that are not registered below have to come from
     * this parent; for example, FtsDesignPage's constructor needs Project and Messages, and
     * neither is added here.
     */
    public UiContainer(ContainerContext context) {
        container = new PicoBuilder(context.getContainer())
                .build();

        // Each call registers the class as both key and implementation without building an
        // instance, so the order of these calls does not change how constructor dependencies
        // between them are resolved.
        container.addComponent(ProjectPropertiesPage.class);
        container.addComponent(ProjectPropertiesPanel.class);
        container.addComponent(ProjectListPanel.class);
        container.addComponent(ProjectSettingsPanel.class);

        container.addComponent(ScreenDesignPage.class);
        container.addComponent(EntityPersister.class);
        container.addComponent(DbFirstPage.class);
        container.addComponent(EntityListenerDesignPage.class);

        container.addComponent(RenderedPage.class);

        // Full text search

        container.addComponent(FtsOverviewPanel.class);
        // FtsDesignPage declares an FtsPropertiesPanel constructor parameter, so requesting the
        // page makes Pico build the panel registered on the next line and pass it in.
        container.addComponent(FtsDesignPage.class);
        container.addComponent(FtsPropertiesPanel.class);

        container.addComponent(ViewDesignPage.class);

        container.addComponent(SchedulePage.class);

        container.addComponent(ModuleWizard.class);

        container.addComponent(ServiceDesignPage.class);

        container.addComponent(QueryPanel.class);

        container.addComponent(ComponentGenerationPage.class);

        container.addComponent(ThemeEditor.class);

        // The deployment design page and its three property panels are registered together;
        // removing one panel leaves any constructor that asks for it without a matching component.
        container.addComponent(DeploymentDesignPage.class);
        container.addComponent(CloudPropertiesPanel.class);
        container.addComponent(WarDeploymentPropertiesPanel.class);
        container.addComponent(UberJarPropertiesPanel.class);

        container.addComponent(ComponentSelectionPanel.class);
        container.addComponent(ComponentEditorPanel.class);

        container.addComponent(EntityListenerPropertiesPanel.class);
        container.addComponent(ListenerTypePanel.class);

        container.addComponent(PropertiesPanel.class);
        container.addComponent(InterfacePanel.class);
        container.addComponent(BeanPanel.class);

        container.addComponent(PanelAccessor.class);
        container.addComponent(EntityAttributeEditor.class);

        container.addComponent(MappingDesignPage.class);
        container.addComponent(ImportPage.class);
        container.addComponent(MappingPanel.class);

        container.addComponent(ComponentTree.class);

        container.addComponent(DatasourceTree.class);
        container.addComponent(DatasourceConfigPanel.class);
        container.addComponent(EntityDataPanel.class);

        container.addComponent(TreeEditor.class);

        container.addComponent(MappingSettingsPanel.class);

        container.addComponent(FtsEditor.class);
        container.addComponent(FtsEntityListPanel.class);

        container.addComponent(DatasourcePanel.class);

        container.addComponent(ScreenLayoutEditor.class);
        container.addComponent(ViewPropertiesPanel.class);
        container.addComponent(ScreenPropertiesPanel.class);
        container.addComponent(LayoutPalette.class);
        container.addComponent(ScreenLayoutSettings.class);

        container.addComponent(ScreenDatasourcePanel.class);
        container.addComponent(ScreenActionsPanel.class);
        container.addComponent(ScreenTemplateWindow.class);
        container.addComponent(NewComponentDialog.class);

        container.addComponent(ReportEditorPanel.class);
        container.addComponent(ReportParamsPanel.class);
        container.addComponent(ReportTemplatePanel.class);
        container.addComponent(ReportListPanel.class);

        container.addComponent(ScreenTemplatePropertiesLayout.class);
        container.addComponent(ComponentNameDialog.class);

        container.addComponent(ScreenLayoutDesigner.class);
        container.addComponent(ComponentPaletteContent.class);

        // Registration is by concrete class only, so a lookup finds these editors by their own
        // class and not by any interface they might implement.
        container.addComponent(LocMessageEditor.class);
        container.addComponent(IconEditor.class);
        container.addComponent(ActionsEditor.class);
        container.addComponent(DialogModeEditor.class);
        container.addComponent(ScreenTimersEditor.class);
        container.addComponent(ScreenActionsEditor.class);
        container.addComponent(TableColumnsEditor.class);
        container.addComponent(FieldGroupFieldsEditor.class);

        container.addComponent(AttributeMappingBuilder.class);
        container.addComponent(AttributeMapper.class);

        // Plugins

        container.addComponent(CorePlugin.class);

        // Plugin-related pages are added the same way as the core classes, before the container is
        // handed to the registry.
        container.addComponent(PolymerProjectPage.class);
        container.addComponent(PolymerEditorPanel.class);

        container.addComponent(ImportPanel.class);
        container.addComponent(ExportPanel.class);
        container.addComponent(SettingsPanel.class);

        // Runs last, so the registry receives a container that already holds every registration
        // above.
        registerPlugins(context);
    }

    /**
     * The context is passed in as a BeanLocator, so the registry is looked up in the context and
     * not in the new container, which does not register a PluginRegistry.
     */
    private void registerPlugins(BeanLocator locator) {
        PluginRegistry pluginRegistry = locator.getBean(PluginRegistry.class);
        // Publishes the mutable Pico container itself, not this UiContainer wrapper, under the
        // CONTAINER plugin point.
        pluginRegistry.register(PluginPoints.CONTAINER, container);
    }

    /**
     * Does the same lookup as findBean but never returns null; asking for a class that neither
     * this container nor its parent can supply throws IllegalStateException with the class's full
     * name in the message.
     */
    @Override
    public <T> T getBean(Class<T> type) {
        Object instance = findBean(type);
        if (instance != null) {
            return (T) instance;
        }
        throw new IllegalStateException("Cannot get bean of class " + type.getName());
    }

    /**
     * Returns null instead of throwing when the type cannot be resolved; a successful lookup may
     * construct the instance together with its constructor dependencies.
     */
    @Nullable
    @Override
    public <T> T findBean(Class<T> type) {
        return (T) container.getComponent(type);
    }

    /**
     * Exposes the live mutable container, so callers can register further components after
     * construction.
     */
    public MutablePicoContainer getContainer() {
        return container;
    }

    /**
     * Does nothing; registration and plugin wiring already happened in the constructor, so calling
     * it has no effect.
     */
    public void init() {
        // nothing
    }
}
