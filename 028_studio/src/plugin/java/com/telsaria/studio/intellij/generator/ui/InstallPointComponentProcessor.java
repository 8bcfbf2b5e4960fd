/*
 * Extends the component collector so that table columns are recorded in a list of its own, which
 * its getColumns returns. execute first lets the parent add the tag's component, along with any
 * fieldGroup or tabSheet children, to the shared list. It then scans that list for the table's
 * entry and pairs each id-bearing column with it. Because the field and methods here are private
 * or overriding, the parent's getColumns is hidden, and callers of this type get only the pairs
 * built in this class.
 */
package com.telsaria.studio.intellij.generator.ui;

import com.telsaria.studio.common.Pair;
import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.util.NamingUtil;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlTag;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class InstallPointComponentProcessor extends InjectableObjectComponentsProcessor {

    /**
     * This field is separate from the parent's private list of the same name, and only this
     * class's processingTableChildren fills it.
     */
    private List<Pair<InjectableObject, InjectableObject>> columnsAndTables = new ArrayList<>();

    InstallPointComponentProcessor(Project project, List<InjectableObject> components, XmlDocument childDocument) {
        super(project, components, childDocument);
    }

    @Override
    public boolean execute(@NotNull PsiElement element) {
        if (!(element instanceof XmlTag)) {
            return true;
        }

        // The parent's processing must come first. It appends this tag's component to the shared
        // list, and the lookup below depends on finding that entry.
        super.execute(element);
        XmlTag tag = (XmlTag) element;
        String attributeValue = tag.getAttributeValue("id");

        if (CubaWindows.TABLE_TAGS.contains(tag.getLocalName()) && StringUtils.isNotBlank(attributeValue)) {
            processingTableChildren(tag, attributeValue, components);
        }
        return true;
    }

    /**
     * The first component whose path equals the container id is taken as the table; if none
     * matches, nothing is recorded. Columns without a non-blank id are skipped, and each kept
     * column gets the path "table.column".
     */
    private void processingTableChildren(XmlTag tag, String containerId, List<InjectableObject> components) {
        InjectableObject columnContainer = null;
        for (InjectableObject component : components) {
            if (containerId.equals(component.getPath())) {
                columnContainer = component;
                break;
            }
        }
        if (columnContainer == null) {
            return;
        }

        XmlTag columnsTag = tag.findFirstSubTag("columns");
        if (columnsTag != null) {
            XmlTag[] columnTags = columnsTag.findSubTags("column");
            for (XmlTag columnTag : columnTags) {
                String columnId = columnTag.getAttributeValue("id");
                if (StringUtils.isNotBlank(columnId)) {
                    InjectableObject injectableObject = new InjectableObject(containerId + "." + columnId, columnId,
                            "com.telsaria.cuba.gui.components.Column",
                            NamingUtil.getShortClassName("com.telsaria.cuba.gui.components.Column"),
                            InjectableObject.Type.COMPONENT);
                    Pair<InjectableObject, InjectableObject> columnAndTable = new Pair<>(injectableObject, columnContainer);
                    columnsAndTables.add(columnAndTable);
                }
            }
        }
    }

    /**
     * Returns a copy of this class's own pairs, not the parent's.
     */
    public List<Pair<InjectableObject, InjectableObject>> getColumns() {
        return new ArrayList<>(columnsAndTables);
    }
}
