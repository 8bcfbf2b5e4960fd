/*
 * Offers code completion for a text field that holds a dotted entity attribute path, such as
 * "customer.name". The target entity comes from a datasource, chosen by dsId and the
 * useComponentDs flag, or from the component's meta class when no datasource is found. Its fully
 * qualified name is cached in entityFqn and recomputed at construction, in setDsId and in
 * setDataAwareComponent. On completion, the typed text is wrapped in a temporary XML attribute so
 * that entity property path references can be built over it. Only the variants of the reference
 * whose range holds the caret are offered.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.intellij.reference.provider.screen.EntityPropertyPathReference;
import com.telsaria.studio.ui.sd.layout.ScreenDesignHelper;
import com.telsaria.studio.ui.sd.layout.gui.DataAware;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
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
import com.intellij.util.TextFieldCompletionProvider;
import com.vaadin.ui.Component;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EntityAttributeTextCompletionProvider extends TextFieldCompletionProvider {
    /**
     * Not final, because setDataAwareComponent swaps in a new instance built for the selected
     * component.
     */
    private DataAwarePropertyUtils dataAwarePropertyUtils;
    private final Project project;
    private final XmlElementFactory xmlElementFactory;
    private final StudioProject studioProject;
    /**
     * Stays null until setDsId is called, and is passed to getDatasource together with
     * useComponentDs.
     */
    private String dsId;

    /**
     * When this is null or empty, addCompletionVariants offers nothing, so a field with no
     * resolvable entity stays silent.
     */
    private String entityFqn;
    /**
     * Changing this through setUseComponentDs does not recompute entityFqn; the new value only
     * counts at the next initEntityFqn, setDsId or setDataAwareComponent call.
     */
    private boolean useComponentDs = true;

    public EntityAttributeTextCompletionProvider(@NotNull Project project,
                                                 @NotNull DataAwarePropertyUtils dataAwarePropertyUtils) {
        this.dataAwarePropertyUtils = dataAwarePropertyUtils;
        this.project = project;
        xmlElementFactory = XmlElementFactory.getInstance(project);

        studioProject = StudioProject.getInstance(project);
        // At this point dsId is still null, so the entity is found through the component
        // datasource or the meta class fallback.
        initEntityFqn();
    }

    /**
     * Only the entity half of the search result is kept; the view is ignored here.
     */
    public void initEntityFqn() {
        Pair<Entity, View> searchElement = getSearchElement();
        entityFqn = searchElement == null ? null : (searchElement.first == null ? null : searchElement.first.getFqn());
    }

    public void setUseComponentDs(boolean useComponentDs) {
        this.useComponentDs = useComponentDs;
    }

    /**
     * Returns null when there is no datasource and no meta class, or when the datasource's entity
     * has no original entity; otherwise the view half may still be null.
     */
    @Nullable
    public Pair<Entity, View> getSearchElement() {
        AbstractDataDatasource datasource = dataAwarePropertyUtils.getDatasource(dsId, useComponentDs);
        if (datasource == null) {
            PsiClass metaClass = dataAwarePropertyUtils.getMetaClass();
            if (metaClass == null) {
                return null;
            }
            // The fallback pair never carries a view, and its entity may itself be null, which
            // leaves entityFqn null.
            Entity originalEntity = dataAwarePropertyUtils.getOriginalEntity(EntityPsi.getInstance(metaClass), studioProject);

            return new Pair<>(originalEntity, null);
        }

        Entity entityDs = ScreenDesignHelper.getEntityDs(studioProject, datasource);
        Entity originalEntity = dataAwarePropertyUtils.getOriginalEntity(entityDs, studioProject);
        if (originalEntity == null) {
            return null;
        }

        // A nested datasource has no view of its own, so the loop climbs parents until it reaches
        // a non-nested one or runs out.
        if (datasource.isNested()) {
            // the view is taken from the closest non-nested parent datasource
            AbstractDataDatasource datasource1 = datasource;
            while (datasource1 != null && datasource1.isNested()) {
                datasource1 = datasource1.getDatasourceParent();
            }

            // Any missing parent, parent entity or view name still yields the entity, just without
            // a view.
            if (datasource1 == null || datasource1.getEntityObj(studioProject) == null || datasource1.getViewName() == null) {
                return new Pair<>(originalEntity, null);
            }
            Entity entityObj = datasource1.getEntityObj(studioProject);
            if (entityObj.getView(datasource1.getViewName()) == null) {
                return new Pair<>(originalEntity, null);
            }
            View view = entityObj.getView(datasource1.getViewName());
            return new Pair<>(originalEntity, view);
        }
        // A non-nested datasource resolves its view through the helper, from its own view name.
        String viewName = datasource.getViewName();
        View view = dataAwarePropertyUtils.getView(entityDs, originalEntity, viewName);
        return new Pair<>(originalEntity, view);
    }

    /**
     * Completion follows the data of the given component from now on (none when null).
     */
    public void setDataAwareComponent(@Nullable DataAware dataAware) {
        dataAwarePropertyUtils = new DataAwarePropertyUtils((Component) dataAware, project);
        initEntityFqn();
    }

    public void setDsId(String dsId) {
        this.dsId = dsId;
        initEntityFqn();
    }

    @NotNull
    @Override
    protected String getPrefix(@NotNull String currentTextPrefix) {
        // Only the last path segment is matched. For example, "customer.na" gives "na", and text
        // without a dot is used whole.
        // StringUtil.substringAfterLast (null without a dot) in place, which kotlin-compiler's StringUtil lacks
        int lastDot = currentTextPrefix.lastIndexOf(".");
        String afterLastDot = lastDot < 0 ? null : currentTextPrefix.substring(lastDot + 1);
        return afterLastDot == null ? currentTextPrefix : afterLastDot;
    }

    @Override
    protected void addCompletionVariants(@NotNull String text,
                                         int offset,
                                         @NotNull String prefix,
                                         @NotNull CompletionResultSet result) {
        if (StringUtil.isEmpty(entityFqn)) {
            return;
        }
        String trimmed = StringUtil.trim(text);

        // The attribute named "id" exists only to give the references a PSI value element to
        // attach to; it is never added to a file.
        XmlAttribute attribute = xmlElementFactory.createAttribute("id", trimmed, null);
        EntityPropertyPathReference[] references = EntityPropertyPathReference.createArray(entityFqn,
                trimmed,
                attribute.getValueElement(),
                true,
                false);
        // No references means the path could not be parsed against the entity, so no variants are
        // offered.
        if (references.length == 0) {
            return;
        }
        // A trailing dot moves the checked offset one place right; for example, "customer." at
        // offset 9 is tested as 10 against the reference ranges.
        int adjustedOffset = trimmed.endsWith(".") ? offset + 1 : offset;
        // The first reference whose range holds the offset wins, with both ends inclusive, and the
        // method returns after adding its variants.
        for (EntityPropertyPathReference reference : references) {
            TextRange rangeInElement = reference.getRangeInElement();
            if (adjustedOffset >= rangeInElement.getStartOffset() &&
                    adjustedOffset <= rangeInElement.getEndOffset()) {
                // Variants that are not LookupElement instances are dropped rather than wrapped.
                Arrays.stream(reference.getVariants())
                        .filter(o -> o instanceof LookupElement)
                        .map(o -> (LookupElement) o)
                        .forEach(result::addElement);
                return;
            }
        }
    }
}
