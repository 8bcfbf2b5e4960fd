/*
 * Gives the studio's UI pages, panels, dialogs and property editors a dependency container of
 * their own, layered as a child on top of the project-level container held by ProjectBeans. The
 * constructor registers every built-in page-level class and then lets the plugin repository add
 * its PAGE-scope extensions to the same container. Lookups go through getBean or getBeanOrNull,
 * which resolve against this child container and, through PicoContainer's parent chain, against
 * the project-level beans too. getPico exposes the container so other code can register or resolve
 * directly.
 */
package com.telsaria.studio.ui.pico;

import com.telsaria.studio.backend.plugin.ExtensionPointScope;
import com.telsaria.studio.backend.plugin.PageExtensionConstructedListenerHolder;
import com.telsaria.studio.backend.plugin.PluginsRepository;
import com.telsaria.studio.common.BeanProvider;
import com.telsaria.studio.ui.appcomponent.AppComponentDescriptorPage;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.autocomplete.JpqlSuggestionFactory;
import com.telsaria.studio.ui.common.autocomplete.jpql.DomainModelBuilder;
import com.telsaria.studio.ui.dbfirst.GenerateModelFromDbPage;
import com.telsaria.studio.ui.dbfirst.mapping.MappingPanel;
import com.telsaria.studio.ui.dbfirst.screens.StandardScreensPanel;
import com.telsaria.studio.ui.dbfirst.scripts.ScriptsPanel;
import com.telsaria.studio.ui.dbfirst.selecttables.SelectTablesForMappingPanel;
import com.telsaria.studio.ui.dbupdates.DbUpdateScriptsPage;
import com.telsaria.studio.ui.dbupdates.DbUpdateScriptsPanel;
import com.telsaria.studio.ui.ed.EntityDesignPage;
import com.telsaria.studio.ui.ed.UnappliedScriptsDialog;
import com.telsaria.studio.ui.ed.customdb.CustomDbPage;
import com.telsaria.studio.ui.ed.ddl.EntityDdlPanel;
import com.telsaria.studio.ui.ed.name.InstanceNamePanel;
import com.telsaria.studio.ui.ed.prop.EntityPropertiesPanel;
import com.telsaria.studio.ui.ed.restquery.RestQueryDesignPage;
import com.telsaria.studio.ui.ed.restquery.RestQueryPropertiesPanel;
import com.telsaria.studio.ui.ed.source.EntitySourcePanel;
import com.telsaria.studio.ui.ed.unique.EntityIndexesPanel;
import com.telsaria.studio.ui.ed.view.ViewDesignPage;
import com.telsaria.studio.ui.ed.view.ViewPropertiesPanel;
import com.telsaria.studio.ui.enumd.EnumDesignPage;
import com.telsaria.studio.ui.enumd.prop.EnumPropertiesPanel;
import com.telsaria.studio.ui.enumd.source.EnumSourcePanel;
import com.telsaria.studio.ui.license.InvalidLicenseWindow;
import com.telsaria.studio.ui.listener.EntityListenerDesignPage;
import com.telsaria.studio.ui.listener.prop.EntityListenerPropertiesPanel;
import com.telsaria.studio.ui.listener.source.EntityListenersSourcePanel;
import com.telsaria.studio.ui.md.MenuDesignPage;
import com.telsaria.studio.ui.md.ParamEditor;
import com.telsaria.studio.ui.md.PermissionEditor;
import com.telsaria.studio.ui.md.fts.FtsDesignPage;
import com.telsaria.studio.ui.md.fts.FtsPropertiesPanel;
import com.telsaria.studio.ui.msg.MessagesDesignPage;
import com.telsaria.studio.ui.msg.MessagesPropertiesPanel;
import com.telsaria.studio.ui.pm.AdvancedProjectPropertiesPanel;
import com.telsaria.studio.ui.pm.DynamicPluginGenerationPage;
import com.telsaria.studio.ui.pm.MainProjectPropertiesPanel;
import com.telsaria.studio.ui.pm.ProjectPropertiesPage;
import com.telsaria.studio.ui.pm.ThemeVariablesPage;
import com.telsaria.studio.ui.pm.appprops.AppPropertiesEditPage;
import com.telsaria.studio.ui.pm.appprops.AppPropertiesSourcePanel;
import com.telsaria.studio.ui.pm.clouddeployment.CloudDeploymentPropertiesPanel;
import com.telsaria.studio.ui.pm.clouddeployment.DeploymentDesignPage;
import com.telsaria.studio.ui.pm.clouddeployment.UberJarDeploymentPropertiesPanel;
import com.telsaria.studio.ui.pm.clouddeployment.WarDeploymentPropertiesPanel;
import com.telsaria.studio.ui.pm.uicomponent.ComponentGenerationPage;
import com.telsaria.studio.ui.polymer.PolymerComponentDesignPage;
import com.telsaria.studio.ui.polymer.source.PolymerComponentSourcePanel;
import com.telsaria.studio.ui.polymer.template.PolymerTemplateBrowse;
import com.telsaria.studio.ui.polymer.template.PolymerTemplatePropertiesLayout;
import com.telsaria.studio.ui.sd.ScreenDesignPage;
import com.telsaria.studio.ui.sd.controller.ScreenControllerPanel;
import com.telsaria.studio.ui.sd.ds.DatasourcePropertiesPanel;
import com.telsaria.studio.ui.sd.ds.DatasourcesPanel;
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
import com.telsaria.studio.ui.sd.template.ScreenTemplateBrowse;
import com.telsaria.studio.ui.sd.template.ScreenTemplatePropertiesLayout;
import com.telsaria.studio.ui.sd.xml.ScreenXmlPanel;
import com.telsaria.studio.ui.serviced.RestMethodsPanel;
import com.telsaria.studio.ui.serviced.ServiceDesignPage;
import com.telsaria.studio.ui.serviced.prop.ServicePropertiesPanel;
import com.telsaria.studio.ui.serviced.source.BeanSourcePanel;
import com.telsaria.studio.ui.serviced.source.InterfaceSourcePanel;
import com.telsaria.studio.ui.settings.StudioSettingsPage;
import com.telsaria.studio.ui.template.browse.PaletteTemplatesLayout;
import com.telsaria.studio.ui.template.editor.MessagesTemplateEditorPanel;
import com.telsaria.studio.ui.template.editor.TemplateEditor;
import com.telsaria.studio.ui.template.editor.TemplatePropertiesEditorPanel;
import com.telsaria.studio.ui.transactionlistener.TransactionListenerDesignPage;
import com.telsaria.studio.ui.transactionlistener.TransactionListenerPropertiesPanel;
import com.telsaria.studio.ui.transactionlistener.TransactionListenersSourcePanel;

import javax.annotation.Nullable;

import org.picocontainer.MutablePicoContainer;
import org.picocontainer.PicoBuilder;

/**
 * Page-level BeanProvider: resolves the classes registered here by class key and falls back to
 * project-level beans through the parent container.
 */
public class PageBeans implements BeanProvider {

    /**
     * Child container created in the constructor; its parent is the ProjectBeans container, so
     * page classes can take project beans as constructor arguments, while project beans cannot see
     * anything registered here.
     */
    private MutablePicoContainer pico;

    /**
     * Everything is registered eagerly in the constructor, so a PageBeans is fully populated,
     * plugin extensions included, before any caller can request a bean.
     */
    public PageBeans(ProjectBeans projectBeans) {
        // Passing the project container to PicoBuilder makes it the parent. A request for a key
        // not registered here, such as PluginsRepository, is answered from ProjectBeans instead of
        // returning null.
        pico = new PicoBuilder(projectBeans.getPico()).build();

        // Each addComponent(Class) call uses the class itself as both key and implementation.
        // Callers therefore ask for the concrete class, and its constructor dependencies are
        // filled from this container or its parent when the component is requested. Registering
        // the same class twice in one container is rejected by PicoContainer, so each class
        // appears once in this list.
        pico.addComponent(ProjectPropertiesPage.class);
        pico.addComponent(MainProjectPropertiesPanel.class);
        pico.addComponent(AdvancedProjectPropertiesPanel.class);
        pico.addComponent(DynamicPluginGenerationPage.class);

        pico.addComponent(ScreenDesignPage.class);
        pico.addComponent(EntityDesignPage.class);

        pico.addComponent(GenerateModelFromDbPage.class);

        pico.addComponent(EntityListenerDesignPage.class);

        pico.addComponent(EnumDesignPage.class);
        pico.addComponent(MenuDesignPage.class);

        pico.addComponent(FtsDesignPage.class);
        pico.addComponent(FtsPropertiesPanel.class);
        pico.addComponent(ViewDesignPage.class);
        pico.addComponent(MessagesDesignPage.class);
        pico.addComponent(AppComponentDescriptorPage.class);
        pico.addComponent(ServiceDesignPage.class);
        pico.addComponent(StudioSettingsPage.class);
        pico.addComponent(ComponentGenerationPage.class);

        pico.addComponent(CustomDbPage.class);

        // The license window is resolved like any other page bean, so its constructor dependencies
        // come from the same two containers.
        pico.addComponent(InvalidLicenseWindow.class);

        pico.addComponent(DeploymentDesignPage.class);
        pico.addComponent(CloudDeploymentPropertiesPanel.class);
        pico.addComponent(WarDeploymentPropertiesPanel.class);
        pico.addComponent(UberJarDeploymentPropertiesPanel.class);

        pico.addComponent(EnumPropertiesPanel.class);
        pico.addComponent(EnumSourcePanel.class);

        pico.addComponent(EntityListenerPropertiesPanel.class);
        pico.addComponent(EntityListenersSourcePanel.class);

        pico.addComponent(ServicePropertiesPanel.class);
        pico.addComponent(InterfaceSourcePanel.class);
        pico.addComponent(BeanSourcePanel.class);

        pico.addComponent(RestMethodsPanel.class);

        pico.addComponent(EntityPropertiesPanel.class);

        pico.addComponent(SelectTablesForMappingPanel.class);
        pico.addComponent(StandardScreensPanel.class);
        pico.addComponent(ScriptsPanel.class);
        pico.addComponent(MappingPanel.class);

        pico.addComponent(DbUpdateScriptsPage.class);

        pico.addComponent(InstanceNamePanel.class);
        pico.addComponent(EntityIndexesPanel.class);
        pico.addComponent(EntityDdlPanel.class);
        pico.addComponent(MessagesPropertiesPanel.class);
        pico.addComponent(EntitySourcePanel.class);
        pico.addComponent(ParamEditor.class);
        pico.addComponent(PermissionEditor.class);
        pico.addComponent(UnappliedScriptsDialog.class);
        pico.addComponent(DbUpdateScriptsPanel.class);

        pico.addComponent(ViewPropertiesPanel.class);

        pico.addComponent(ScreenPropertiesPanel.class);
        pico.addComponent(DatasourcesPanel.class);
        pico.addComponent(DatasourcePropertiesPanel.class);
        pico.addComponent(ScreenXmlPanel.class);
        pico.addComponent(ScreenControllerPanel.class);

        pico.addComponent(ScreenTemplateBrowse.class);
        pico.addComponent(PolymerTemplateBrowse.class);
        pico.addComponent(TemplateEditor.class);
        pico.addComponent(TemplatePropertiesEditorPanel.class);
        pico.addComponent(MessagesTemplateEditorPanel.class);
        pico.addComponent(PaletteTemplatesLayout.class);
        pico.addComponent(ScreenTemplatePropertiesLayout.class);
        pico.addComponent(PolymerTemplatePropertiesLayout.class);

        pico.addComponent(ScreenLayoutDesigner.class);
        pico.addComponent(ComponentPaletteContent.class);

        pico.addComponent(LocMessageEditor.class);
        pico.addComponent(IconEditor.class);
        pico.addComponent(ActionsEditor.class);
        pico.addComponent(DialogModeEditor.class);
        pico.addComponent(ScreenTimersEditor.class);
        pico.addComponent(ScreenActionsEditor.class);
        pico.addComponent(TableColumnsEditor.class);
        pico.addComponent(FieldGroupFieldsEditor.class);

        // The JPQL autocomplete helpers live at page level, so each PageBeans resolves its own
        // DomainModelBuilder and JpqlSuggestionFactory through this container rather than the
        // project one.
        pico.addComponent(DomainModelBuilder.class);
        pico.addComponent(JpqlSuggestionFactory.class);

        // Registered among the page beans, so the holder is resolved from this container alongside
        // page classes and plugin extensions.
        pico.addComponent(PageExtensionConstructedListenerHolder.class);

        pico.addComponent(PolymerComponentDesignPage.class);
        pico.addComponent(PolymerComponentSourcePanel.class);

        pico.addComponent(TransactionListenerDesignPage.class);
        pico.addComponent(TransactionListenerPropertiesPanel.class);
        pico.addComponent(TransactionListenersSourcePanel.class);

        pico.addComponent(RestQueryDesignPage.class);
        pico.addComponent(RestQueryPropertiesPanel.class);

        pico.addComponent(ThemeVariablesPage.class);

        pico.addComponent(AppPropertiesEditPage.class);
        pico.addComponent(AppPropertiesSourcePanel.class);

        // Runs last, after all built-in classes are in place. Plugin extension registration is
        // therefore the final step of construction, and extensions are added to the same container
        // as the built-in page beans.
        initPluginBeans(projectBeans);
    }

    /**
     * Takes the wider BeanProvider type. Here it receives the ProjectBeans instance, so the
     * repository comes from the project level and not from this container.
     */
    private void initPluginBeans(BeanProvider beanProvider) {
        // Resolved through the provider rather than through pico. This keeps the lookup on the
        // object passed in, which is ProjectBeans at the only call site.
        PluginsRepository pluginsRepository = beanProvider.getBean(PluginsRepository.class);
        // Hands this child container to the repository together with the PAGE scope. The
        // repository can then add those extensions directly into pico, where they are resolved
        // with the same lookup as the built-in pages.
        pluginsRepository.registerExtensionsInContainer(ExtensionPointScope.PAGE, pico);
    }

    /**
     * Strict lookup for callers that require the bean. A null from getBeanOrNull, meaning the key
     * is found neither here nor in the parent chain, becomes an IllegalStateException naming the
     * requested class. For example, asking for a class that appears in neither container fails
     * with "Cannot get bean of class" followed by its fully qualified name.
     */
    @Override
    public <T> T getBean(Class<T> beanClass) {
        // Reuses the lenient lookup so the strict and nullable paths share one resolution rule.
        T bean = getBeanOrNull(beanClass);
        if (bean != null)
            return bean;
        else
            throw new IllegalStateException("Cannot get bean of class " + beanClass.getName());
    }

    /**
     * Returns null instead of throwing when no component is registered for the class key.
     * PicoContainer first searches this container and then its parent, so project-level beans are
     * reachable here too.
     */
    @Nullable
    @Override
    public <T> T getBeanOrNull(Class<T> beanClass) {
        // The key is the class object, so only an exact registration of that class, here or in the
        // parent, is matched by this call.
        return pico.getComponent(beanClass);
    }

    /**
     * Exposes the mutable child container itself, so anything registered through it affects later
     * getBean calls on this PageBeans.
     */
    public MutablePicoContainer getPico() {
        return pico;
    }

    /**
     * The child container is not stopped or cleared here. Objects it has built stay reachable
     * through getPico for as long as this PageBeans is referenced.
     */
    public void dispose() {
        // do nothing
    }
}
