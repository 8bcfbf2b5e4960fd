/*
 * Builds the page-level scope as a child PicoContainer of one project's container, holding the
 * design pages, property panels, source panels and editors of the studio UI. Unlike its parent, it
 * is built without withCaching or withJavaEE5Lifecycle and is never started here. The constructor
 * registers every page class and finally registers the container with the plugin registry under
 * the page scope. Page classes get their project and server dependencies through the parent chain,
 * so the page objects themselves come from this scope while the backend services they use are the
 * parent's shared singletons.
 */
package com.telsaria.studio.ui.container;

import com.telsaria.studio.backend.plugin.PluginDescriptorLoader;
import com.telsaria.studio.backend.plugin.PluginRegistry;
import com.telsaria.studio.backend.plugin.PluginScope;
import com.telsaria.studio.common.ServiceLocator;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.autocomplete.JpqlSuggester;
import com.telsaria.studio.ui.common.autocomplete.jpql.JpqlParserFactory;
import com.telsaria.studio.ui.dbupdate.DbUpdateOptionsPanel;
import com.telsaria.studio.ui.dbupdate.DbUpdateScriptsPanel;
import com.telsaria.studio.ui.explorer.EntityDesignPage;
import com.telsaria.studio.ui.explorer.UnappliedScriptsDialog;
import com.telsaria.studio.ui.ed.customdb.CustomDbPage;
import com.telsaria.studio.ui.ed.ddlview.DdlPreviewPanel;
import com.telsaria.studio.ui.ed.unique.EntityIndexesPanel;
import com.telsaria.studio.ui.ed.instancename.InstanceNamePanel;
import com.telsaria.studio.ui.ed.prop.EntityPropertiesPanel;
import com.telsaria.studio.ui.ed.restquery.RestQueryDesignPage;
import com.telsaria.studio.ui.ed.restquery.RestQueryPropertiesPanel;
import com.telsaria.studio.ui.ed.view.ViewDesignPage;
import com.telsaria.studio.ui.ed.view.ViewPropertiesPanel;
import com.telsaria.studio.ui.enumdesign.EnumDesignPage;
import com.telsaria.studio.ui.enums.attributes.AttributesPanel;
import com.telsaria.studio.ui.enums.source.SourceEditorPanel;
import com.telsaria.studio.ui.license.LicenseErrorWindow;
import com.telsaria.studio.ui.listener.ListenerDesignPage;
import com.telsaria.studio.ui.listener.prop.EntityListenerPropertiesPanel;
import com.telsaria.studio.ui.listener2.EntityListenerSourcePanel;
import com.telsaria.studio.ui.md.MenuDesignPage;
import com.telsaria.studio.ui.md.ParamsEditor;
import com.telsaria.studio.ui.md.PermissionsEditor;
import com.telsaria.studio.ui.md.fts.FtsDesignPanel;
import com.telsaria.studio.ui.md.fts.FtsPropertiesPanel;
import com.telsaria.studio.ui.messages.LocaleMessagesTabs;
import com.telsaria.studio.ui.messages.MessagesDesignPage;
import com.telsaria.studio.ui.newproject.ProjectWizardPage;
import com.telsaria.studio.ui.projectprops.AdvancedProjectPropertiesPanel;
import com.telsaria.studio.ui.projectprops.DynamicPluginGenerationPage;
import com.telsaria.studio.ui.projectprops.MainProjectPropertiesPanel;
import com.telsaria.studio.ui.projectprops.ProjectPropertiesPage;
import com.telsaria.studio.ui.projectprops.ThemeVariablesPage;
import com.telsaria.studio.ui.pm.appprops.AppPropertiesEditPage;
import com.telsaria.studio.ui.pm.appprops.AppPropertiesSourcePanel;
import com.telsaria.studio.ui.pm.clouddeployment.CloudDeploymentPropertiesPanel;
import com.telsaria.studio.ui.pm.clouddeployment.DeploymentDesignPage;
import com.telsaria.studio.ui.pm.clouddeployment.UberJarDeploymentPropertiesPanel;
import com.telsaria.studio.ui.pm.clouddeployment.WarDeploymentPropertiesPanel;
import com.telsaria.studio.ui.pm.wizard.WizardPage;
import com.telsaria.studio.ui.polymer.PolymerComponentDesignPage;
import com.telsaria.studio.ui.polymer.source.SourcePanel;
import com.telsaria.studio.ui.polymer.templates.TemplateDesignPanel;
import com.telsaria.studio.ui.polymer.template.TemplatePropertiesLayout;
import com.telsaria.studio.ui.screentemplate.editor.TemplateEditorPanel;
import com.telsaria.studio.ui.screentemplate.editor.TemplatePropertyEditor;
import com.telsaria.studio.ui.screentemplate.editor.TemplateSourcePanel;
import com.telsaria.studio.ui.template.browse.PaletteTemplatesLayout;
import com.telsaria.studio.ui.screendesigner.ScreenDesignPage;
import com.telsaria.studio.ui.sd.binding.DatasourceEditor;
import com.telsaria.studio.ui.sd.binding.DatasourcePanel;
import com.telsaria.studio.ui.sd.controller.ControllerEditor;
import com.telsaria.studio.ui.sd.conflict.ScreenCreationWindow;
import com.telsaria.studio.ui.sd.conflict.ScreenTemplatePropertiesLayout;
import com.telsaria.studio.ui.sd.layout.ComponentPaletteContent;
import com.telsaria.studio.ui.sd.layout.IconEditor;
import com.telsaria.studio.ui.sd.layout.ScreenLayoutDesigner;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.ActionsEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.DialogModeEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.FieldGroupFieldsEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.ScreenActionsEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.ScreenTimersEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.TableColumnsEditor;
import com.telsaria.studio.ui.sd.prop.ScreenPropertiesPanel;
import com.telsaria.studio.ui.sd.xml.XmlEditorPanel;
import com.telsaria.studio.ui.service.ServiceDesignPage;
import com.telsaria.studio.ui.service.ServiceTypeEditor;
import com.telsaria.studio.ui.serviced.prop.ServicePropertiesPanel;
import com.telsaria.studio.ui.serviced.source.BeanSourcePanel;
import com.telsaria.studio.ui.serviced.source.InterfaceSourcePanel;
import com.telsaria.studio.ui.namelist.StudioSettingsPage;
import com.telsaria.studio.ui.transactionlistener.TransactionListenerDesignPage;
import com.telsaria.studio.ui.transactionlistener.TransactionListenerPropertiesPanel;
import com.telsaria.studio.ui.transactionlistener.TransactionListenerSourcePanel;
import com.telsaria.studio.ui.wizard.SidePanel;
import com.telsaria.studio.ui.wizard.factory.WizardFactory;
import com.telsaria.studio.ui.screens.StandardScreensPanel;
import com.telsaria.studio.ui.scripts.ScriptsPanel;
import com.telsaria.studio.ui.selecttables.SelectTablesForMappingPanel;

import javax.annotation.Nullable;

import org.picocontainer.MutablePicoContainer;
import org.picocontainer.PicoBuilder;

/**
 * Service locator for UI pages of one project; it implements only ServiceLocator.
 */
public class UiBeanContainer
        implements ServiceLocator {

    /**
     * Assigned once in the constructor; it is the scope registered with PluginRegistry and the one
     * returned by getContainer.
     */
    private MutablePicoContainer container;

    public UiBeanContainer(ProjectBeanContainer parentContainer) {
        // Built from the project container, so page constructors can take any project or server
        // bean as an argument. Without withCaching, each lookup of a page class constructs a new
        // instance, while project-scoped dependencies injected into it stay the parent's cached
        // singletons.
        container = new PicoBuilder(parentContainer.getContainer()).build();
        // Registers page classes by class key; Pico rejects a class key already registered in this
        // container, so each class may appear only once in this list.
        container.addComponent(ProjectPropertiesPage.class);
        container.addComponent(MainProjectPropertiesPanel.class);
        container.addComponent(AdvancedProjectPropertiesPanel.class);
        container.addComponent(DynamicPluginGenerationPage.class);
        container.addComponent(ScreenDesignPage.class);
        container.addComponent(EntityDesignPage.class);
        // SidePanel is registered here, so every page that takes it as a constructor argument
        // receives its own new instance.
        container.addComponent(SidePanel.class);
        container.addComponent(ListenerDesignPage.class);
        container.addComponent(EnumDesignPage.class);
        container.addComponent(MenuDesignPage.class);
        container.addComponent(FtsDesignPanel.class);
        container.addComponent(FtsPropertiesPanel.class);
        container.addComponent(ViewDesignPage.class);
        container.addComponent(MessagesDesignPage.class);
        container.addComponent(ProjectWizardPage.class);
        container.addComponent(ServiceDesignPage.class);
        container.addComponent(StudioSettingsPage.class);
        container.addComponent(WizardPage.class);
        container.addComponent(CustomDbPage.class);
        container.addComponent(LicenseErrorWindow.class);

        container.addComponent(DeploymentDesignPage.class);
        container.addComponent(CloudDeploymentPropertiesPanel.class);
        container.addComponent(WarDeploymentPropertiesPanel.class);
        container.addComponent(UberJarDeploymentPropertiesPanel.class);

        // The enum design panels are registered by class key like the other pages, so a lookup of
        // AttributesPanel or SourceEditorPanel yields a new panel each time.
        container.addComponent(AttributesPanel.class);
        container.addComponent(SourceEditorPanel.class);
        container.addComponent(EntityListenerPropertiesPanel.class);
        container.addComponent(EntityListenerSourcePanel.class);

        container.addComponent(ServicePropertiesPanel.class);
        container.addComponent(InterfaceSourcePanel.class);
        container.addComponent(BeanSourcePanel.class);
        container.addComponent(ServiceTypeEditor.class);

        container.addComponent(EntityPropertiesPanel.class);
        container.addComponent(SelectTablesForMappingPanel.class);

        container.addComponent(StandardScreensPanel.class);
        container.addComponent(ScriptsPanel.class);

        // WizardFactory is constructed anew on each lookup, but any project-scoped beans it takes
        // as constructor arguments are the shared instances from the parent.
        container.addComponent(WizardFactory.class);

        container.addComponent(DbUpdateOptionsPanel.class);
        container.addComponent(InstanceNamePanel.class);
        container.addComponent(EntityIndexesPanel.class);
        container.addComponent(DdlPreviewPanel.class);
        container.addComponent(LocaleMessagesTabs.class);

        // Written fully qualified because another class with the simple name SourceEditorPanel is
        // imported; the two are different class keys, so both can be registered without clashing.
        container.addComponent(com.telsaria.studio.ui.ed.source.SourceEditorPanel.class);
        container.addComponent(ParamsEditor.class);
        container.addComponent(PermissionsEditor.class);
        container.addComponent(UnappliedScriptsDialog.class);

        container.addComponent(DbUpdateScriptsPanel.class);

        container.addComponent(ViewPropertiesPanel.class);

        container.addComponent(ScreenPropertiesPanel.class);
        container.addComponent(DatasourcePanel.class);
        container.addComponent(DatasourceEditor.class);
        container.addComponent(XmlEditorPanel.class);
        container.addComponent(ControllerEditor.class);
        container.addComponent(ScreenCreationWindow.class);

        container.addComponent(TemplateDesignPanel.class);
        container.addComponent(TemplateEditorPanel.class);
        container.addComponent(TemplatePropertyEditor.class);
        container.addComponent(TemplateSourcePanel.class);
        container.addComponent(PaletteTemplatesLayout.class);
        container.addComponent(ScreenTemplatePropertiesLayout.class);
        container.addComponent(TemplatePropertiesLayout.class);

        // The screen layout editors are constructed anew on each lookup, and any project beans
        // they receive come from the parent's cache.
        container.addComponent(ScreenLayoutDesigner.class);
        container.addComponent(ComponentPaletteContent.class);
        container.addComponent(LocMessageEditor.class);
        container.addComponent(IconEditor.class);
        container.addComponent(ActionsEditor.class);
        container.addComponent(DialogModeEditor.class);
        container.addComponent(ScreenTimersEditor.class);
        container.addComponent(ScreenActionsEditor.class);
        container.addComponent(TableColumnsEditor.class);
        container.addComponent(FieldGroupFieldsEditor.class);

        // The JPQL parser factory and suggester are page-level here, so a component needing them
        // gets a new instance, not one shared with other pages.
        container.addComponent(JpqlParserFactory.class);
        container.addComponent(JpqlSuggester.class);
        container.addComponent(PluginDescriptorLoader.class);

        container.addComponent(PolymerComponentDesignPage.class);
        container.addComponent(SourcePanel.class);

        container.addComponent(TransactionListenerDesignPage.class);
        container.addComponent(TransactionListenerPropertiesPanel.class);
        container.addComponent(TransactionListenerSourcePanel.class);

        container.addComponent(RestQueryDesignPage.class);
        container.addComponent(RestQueryPropertiesPanel.class);
        container.addComponent(ThemeVariablesPage.class);

        container.addComponent(AppPropertiesEditPage.class);
        container.addComponent(AppPropertiesSourcePanel.class);

        // Runs after all page classes are added, so the registry receives the full page set; it
        // needs the parent to supply PluginRegistry.
        registerPagePlugin(parentContainer);
    }

    private void registerPagePlugin(ServiceLocator parentContainer) {
        // Resolved through the parent's getBean, which searches the project container and its own
        // parent chain; if no PluginRegistry is found an IllegalStateException is thrown and this
        // UiBeanContainer is never returned.
        parentContainer.getBean(PluginRegistry.class)
                .register(PluginScope.PAGE, container);
    }

    @Override
    public <T> T getBean(Class<T> type) {
        T result = findBean(type);
        if (result != null) {
            return result;
        }
        throw new IllegalStateException("Cannot get bean of class " + type.getName());
    }

    @Override
    @Nullable
    public <T> T findBean(Class<T> type) {
        // The cast is unchecked. Pico looks in this container and then the parent chain and
        // returns null when nothing matches. Constructing a page may throw if one of its
        // constructor dependencies cannot be resolved.
        return (T) container.getComponent(type);
    }

    public MutablePicoContainer getContainer() {
        // Exposes the mutable page container; components added to it directly are also reachable
        // through getBean and findBean.
        return container;
    }

    public void close() {
    }
}
