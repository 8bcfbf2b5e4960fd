/*
 * Maps a datasource's query between the designer component and XML. The value lives on the
 * HasQuery component through getValue and setValue. In XML it is stored as a CDATA "query" child,
 * placed under a "loader" child for the element kinds listed in hasLoader. Choosing an entity for
 * a data datasource fills in a default select query.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent.HasQuery;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent.QueryNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.Instance;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.nogui.DatasourceEntityComponentProperty;
import com.telsaria.studio.ui.util.CubaXmlUtil;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class DatasourceQueryComponentProperty extends StringComponentProperty {

    public static final String QUERY = "query";

    public DatasourceQueryComponentProperty() {
        super(QUERY, null, HasQuery.class);
    }

    @Override
    public String fromXml(XmlTag root) {
        // A missing element reads as no query.
        if (root == null) {
            return null;
        }

        XmlTag parent = root;

        // A query inside the first loader takes precedence; otherwise a direct query child is
        // read, and text is returned trimmed.
        XmlTag loaderTag = root.findFirstSubTag("loader");
        if (loaderTag != null) {
            parent = loaderTag;
        }

        XmlTag queryTag = parent.findFirstSubTag(QUERY);
        if (queryTag != null) {
            return queryTag.getValue().getTrimmedText();
        }

        return null;
    }

    @Override
    protected void _toXml(XmlTag root, Object newVal) {
        // The first direct query tag is kept and later duplicates are deleted; if the new value is
        // a blank string, every direct query tag goes. For example, three query tags and a
        // non-blank value leave only the first.
        boolean queryTagFound = false;
        for (XmlTag queryTag : root.findSubTags(QUERY)) {
            if (queryTagFound || (newVal instanceof String && StringUtils.isBlank((String) newVal))) {
                queryTag.delete();
            }
            queryTagFound = true;
        }

        XmlTag loaderTag = null;
        // Only the first loader child is kept, and any further loaders are deleted.
        for (XmlTag loaderT : root.findSubTags("loader")) {
            if (loaderTag == null) {
                loaderTag = loaderT;
            } else {
                loaderT.delete();
            }
        }

        String tagName = root.getLocalName();
        // For non-blank text, the query goes under the loader (created if missing) for the element
        // kinds in hasLoader, and directly under the root otherwise.
        if (newVal instanceof String && StringUtils.isNotBlank((String) newVal)) {
            XmlTag queryTag;
            if (hasLoader(tagName)) {
                if (loaderTag == null) {
                    loaderTag = CubaXmlUtil.addSubTag(root, "loader");
                }
                queryTag = getActualQueryTag(loaderTag);
            } else {
                queryTag = getActualQueryTag(root);
            }
            // Existing parameter sub-tags are captured before the text is set and copies are
            // appended afterwards, so they follow the CDATA query text.
            XmlTag[] params = queryTag.getSubTags();
            // CDATA lets characters such as < appear in the query without XML escaping.
            String value = "<![CDATA[" + newVal + "]]>";

            queryTag.getValue().setEscapedText(value);
            for (XmlTag paramTag : params) {
                XmlTag newParamTag = (XmlTag) paramTag.copy();
                queryTag.addSubTag(newParamTag, false);
            }
        } else if (newVal == null || (newVal instanceof String && StringUtils.isBlank((String) newVal))) {
            XmlTag queryTag = null;
            if (hasLoader(tagName)) {
                if (loaderTag != null) {
                    queryTag = getActualQueryTag(loaderTag);
                }
            } else {
                queryTag = root.findFirstSubTag(QUERY);
            }
            if (queryTag != null) {
                queryTag.delete();
            }
        }
    }

    private boolean hasLoader(String tagName) {
        // Element names whose query lives under a loader tag rather than directly under the
        // element.
        return Arrays.asList("instance", "collection", "keyValueCollection", "keyValueInstance").contains(tagName);
    }

    @NotNull
    private XmlTag getActualQueryTag(XmlTag parent) {
        XmlTag queryTag = parent.findFirstSubTag(QUERY);
        // Returns the first query child of the given parent, creating one there if none exists, so
        // callers never get null.
        queryTag = queryTag == null ? CubaXmlUtil.addSubTag(parent, QUERY) : queryTag;
        return queryTag;
    }

    @Override
    public void otherPropertyChanged(ComponentProperty changedProperty, Object newVal, Field field, Component target, Screen screen) {
        // Reacts only to an entity property change on a data datasource that is not an Instance.
        if (!(changedProperty instanceof DatasourceEntityComponentProperty)
                || !(target instanceof AbstractDataDatasource)
                || target instanceof Instance) {
            return;
        }

        AbstractDataDatasource ds = (AbstractDataDatasource) target;
        Entity entity = ds.getEntityObj(screen.getProject());

        if (entity != null) {
            // Overwrites any existing query; for an entity named "sales_Order" the field becomes
            // "select e from sales_Order e ". Nothing changes when the entity cannot be resolved.
            field.setValue("select e from " + entity.getName() + " e ");
        }
    }

    @Override
    public void setValue(Component target, Object newVal) {
        HasQuery hasQuery = (HasQuery) target;
        // Non-null values are converted with String.valueOf, and null clears the query.
        hasQuery.setQuery(newVal == null ? null : String.valueOf(newVal));
    }

    @Override
    public Object getValue(Component target) {
        HasQuery hasQuery = (HasQuery) target;
        return hasQuery.getQuery();
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList(QUERY);
    }

    @Override
    public int getPositionIndex() {
        return 90;
    }

    @Override
    public boolean isValid(Component component) {
        // Shown only for HasQuery components that are not nested and whose class does not
        // implement QueryNotSupported.
        return super.isValid(component)
                && component instanceof HasQuery
                && !((HasQuery) component).isNested()
                && !QueryNotSupported.class.isAssignableFrom(component.getClass());
    }
}
