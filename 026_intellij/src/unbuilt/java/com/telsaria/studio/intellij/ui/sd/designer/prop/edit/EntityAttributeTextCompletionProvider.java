/*
 * Supplies completion variants for a text field in which the user types a dotted entity attribute
 * path. The constructor and the setters for the component and the datasource id each recompute the
 * cached entity FQN through getSearchElement. getSearchElement resolves an entity, and optionally
 * a view, from the datasource bound to the data-aware component, or from its meta class when no
 * datasource is found. Completion wraps the typed text in a synthetic XML attribute, splits it
 * into property-path references against that entity, and offers the variants of the reference
 * under the caret. getView exposes the same resolution and falls back to a system view.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit;

import com.telsaria.studio.backend.metadata.view.CubaViews;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.model.View.Property;
import com.telsaria.studio.backend.model.ViewPsi;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.intellij.reference.provider.screen.EntityPropertyPathReference;
import com.telsaria.studio.ui.sd.layout.ScreenDesignHelper;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent.HasDatasourceView;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent.KeyValueDatasource;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.model.prop.ComponentPropertyHelper;
import com.telsaria.studio.ui.sd.layout.model.prop.DataAwarePropertyUtils;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiClass;
import com.intellij.psi.XmlElementFactory;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.TextFieldCompletionProvider;
import com.vaadin.ui.Component;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EntityAttributeTextCompletionProvider extends TextFieldCompletionProvider {
    private Project project;
    private final DataAwarePropertyUtils dataAwarePropertyUtils;
    private final XmlElementFactory xmlElementFactory;
    private final StudioProject studioProject;
    /**
     * Passed with useComponentDs to getDatasource; setDsId recomputes entityFqn because a
     * different datasource can mean a different entity.
     */
    private String dsId;
    /**
     * Cached result of initEntityFqn; while it is null or empty, addCompletionVariants returns
     * without offering anything.
     */
    private String entityFqn;
    private boolean useComponentDs = true;

    public EntityAttributeTextCompletionProvider(@NotNull Project project,
                                                 @NotNull DataAwarePropertyUtils dataAwarePropertyUtils) {
        this.project = project;
        this.dataAwarePropertyUtils = dataAwarePropertyUtils;
        this.xmlElementFactory = XmlElementFactory.getInstance(project);
        this.studioProject = StudioProject.getInstance(project);

        // Without a component the FQN stays null until setDataAwareComponent or setDsId triggers
        // initEntityFqn.
        if (dataAwarePropertyUtils.getComponent() != null) {
            initEntityFqn();
        }
    }

    public void initEntityFqn() {
        Pair<Entity, View> searchElement = getSearchElement();
        // Null both when nothing was resolved and when the resolved pair carries no entity.
        this.entityFqn = searchElement == null ? null : searchElement.first == null ? null : searchElement.first.getFqn();
    }

    public void setUseComponentDs(boolean useComponentDs) {
        this.useComponentDs = useComponentDs;
    }

    public void setDataAwareComponent(Component component) {
        this.dataAwarePropertyUtils.setComponent(component);
        initEntityFqn();
    }

    public Component getDataAwareComponent() {
        return dataAwarePropertyUtils.getComponent();
    }

    @Nullable
    public View getView() {
        Pair<Entity, View> searchElement = getSearchElement();
        if (searchElement == null || searchElement.first == null) {
            CubaNotificationsManager.showNotification("Entity is null", project);
            return null;
        }

        // A view resolved for the datasource wins; otherwise the entity's system view is used,
        // which may itself be null after a notification.
        return searchElement.second != null ? searchElement.second
                : getSystemView(searchElement.first);
    }

    @Nullable
    public Pair<Entity, View> getSearchElement() {
        AbstractDataDatasource datasource = dataAwarePropertyUtils.getDatasource(dsId, useComponentDs);

        // With no datasource the entity comes from the meta class and the view part is null, so
        // getView falls back to the system view.
        if (datasource == null) {
            PsiClass metaClass = dataAwarePropertyUtils.getMetaClass();
            if (metaClass == null) {
                return null;
            }
            EntityPsi entityPsi = EntityPsi.getInstance(metaClass);
            Entity originalEntity = dataAwarePropertyUtils.getOriginalEntity(entityPsi, project);

            return new Pair<>(originalEntity, null);
        }

        // Key-value datasources get a synthesized view, and the entity is taken from that view
        // rather than from the datasource.
        if (datasource instanceof KeyValueDatasource) {
            View keyValueView = ComponentPropertyHelper.createKeyValueView(project, (KeyValueDatasource) datasource);
            return keyValueView == null ? null : new Pair<>(keyValueView.getEntity(), keyValueView);
        }

        Entity entity = ScreenDesignHelper.getEntityDs(studioProject, datasource);
        Entity originalEntity = dataAwarePropertyUtils.getOriginalEntity(entity, project);

        if (originalEntity == null) {
            return null;
        }

        AbstractDataDatasource datasourceParent = datasource;
        if (datasource.isNested()) {
            // for nested datasource property
            List<String> nestedProperty = new LinkedList<>();
            // Walks up while datasources are nested, prepending each property so the path runs
            // outermost first; e.g. "items" nested under "order" nested under a plain datasource
            // yields ["order", "items"], and datasourceParent ends on the plain one.
            while (datasourceParent != null) {
                if (!datasourceParent.isNested()) {
                    break;
                }
                nestedProperty.add(0, datasourceParent.getProperty());
                datasourceParent = datasourceParent.getDatasourceParent();
            }
            // Every failure below still returns the entity, just without a view.
            Pair<Entity, View> result = new Pair<>(originalEntity, null);
            // Null here means the chain had no non-nested ancestor to anchor the path.
            if (datasourceParent == null) return result;

            Entity parentEntity = datasourceParent.getEntityObj(studioProject);
            if (parentEntity == null) return result;

            View parentView = datasourceParent.getView(parentEntity);
            if (parentView == null) return result;

            View.Property property = findProperty(parentView, nestedProperty);
            // Only PSI-backed properties carry an XML tag that a view can be built from.
            if (property instanceof ViewPsi.PropertyPsi) {
                ViewPsi viewFromProperty = createViewFromProperty(originalEntity, ((ViewPsi.PropertyPsi) property));
                return new Pair<>(originalEntity, viewFromProperty);
            } else {
                return result;
            }
        }
        // For a non-nested datasource, a View object held directly takes precedence over a lookup
        // by view name.
        if (datasource instanceof HasDatasourceView) {
            Object viewObject = ((HasDatasourceView) datasource).getViewObject();
            if (viewObject instanceof View) {
                return new Pair<>(originalEntity, (View) viewObject);
            }
        }

        String viewName = datasource.getViewName();
        View view = dataAwarePropertyUtils.getView(entity, originalEntity, viewName);

        return new Pair<>(originalEntity, view);
    }

    @Nullable
    private ViewPsi createViewFromProperty(@NotNull Entity entity, @NotNull ViewPsi.PropertyPsi nestedProperty) {
        XmlTag xmlTag = nestedProperty.getConfigItem().getXmlTag();
        if (xmlTag == null) return null;

        // The copy is edited so the property's own tag stays unchanged.
        xmlTag = (XmlTag) xmlTag.copy();
        xmlTag.setName("view");

        XmlAttribute viewAttribute = xmlTag.getAttribute("view");
        if (viewAttribute != null) {
            viewAttribute.setName("extends");
        }

        return CubaViews.createViewFromTag(xmlTag, entity.getFqn(), null);
    }

    @Nullable
    private com.telsaria.studio.backend.model.View.Property findProperty(View parentView, List<String> nestedProperty) {
        if (nestedProperty.isEmpty()) return null;

        Property property = parentView.getPropertyEx(nestedProperty.get(0));
        if (nestedProperty.size() == 1 || property == null) {
            return property;
        }

        for (String name : nestedProperty.subList(1, nestedProperty.size())) {
            Property subProperty = property.getSubProperty(name);
            if (subProperty == null) {
                View innerView = property.getView();
                if (innerView != null) {
                    subProperty = innerView.getPropertyEx(name);
                }
            }

            if (subProperty == null) {
                return null;
            } else {
                property = subProperty;
            }
        }
        return property;
    }

    @Nullable
    private View getSystemView(Entity entity) {
        View systemView;
        // Platform 7.0 and later use "_base" as the system view, earlier versions "_local".
        if (PlatformVersion.platform_7_0_plus(project)) {
            systemView = entity.getView("_base");
        } else {
            systemView = entity.getView("_local");
        }

        if (systemView == null) {
            CubaNotificationsManager.showNotification("System view not found for entity: " + entity.getName(), project);
            return null;
        }
        return systemView;
    }

    public void setDsId(String dsId) {
        this.dsId = dsId;

        initEntityFqn();
    }

    @NotNull
    @Override
    protected String getPrefix(@NotNull String currentTextPrefix) {
        // Only the segment after the last dot is matched, e.g. "customer.na" gives "na"; text
        // without a dot is used whole.
        String substringAfterLast = StringUtil.substringAfterLast(currentTextPrefix, ".");
        return substringAfterLast == null ? currentTextPrefix : substringAfterLast;
    }

    @Override
    protected void addCompletionVariants(@NotNull String text, int offset, @NotNull String prefix, @NotNull CompletionResultSet result) {
        if (StringUtil.isEmpty(entityFqn)) return;

        String trim = StringUtil.trim(text);

        // The synthetic attribute provides a value element, so EntityPropertyPathReference can
        // split the path into per-segment references with ranges inside it.
        XmlAttribute idAttribute = xmlElementFactory.createAttribute("id", trim, null);
        EntityPropertyPathReference[] referenceArray = EntityPropertyPathReference.createArray(entityFqn, trim,
                idAttribute.getValueElement(), true, false);

        if (referenceArray.length == 0) return;

        // After a trailing dot the offset is shifted by one so it is compared against the ranges
        // as they lie past that dot.
        if (trim.endsWith(".")) {
            offset++;
        }

        for (EntityPropertyPathReference entityPropertyPathReference : referenceArray) {
            TextRange rangeInElement = entityPropertyPathReference.getRangeInElement();
            // Range ends are inclusive; the first reference covering the offset supplies variants,
            // and only LookupElement variants are added.
            if (offset >= rangeInElement.getStartOffset() && offset <= rangeInElement.getEndOffset()) {
                Arrays.stream(entityPropertyPathReference.getVariants())
                        .filter(o -> o instanceof LookupElement)
                        .map(o -> (LookupElement) o)
                        .forEach(result::addElement);
                break;
            }
        }
    }
}
