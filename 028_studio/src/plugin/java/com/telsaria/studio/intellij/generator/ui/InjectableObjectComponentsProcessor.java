/*
 * Collects the injectable objects an XML screen descriptor offers, working as a
 * PsiElementProcessor that is handed the descriptor's elements one at a time. For each XML tag
 * that passes the validators and whose type the ComponentTypeResolver can resolve, execute appends
 * a COMPONENT entry to the caller's list. It then expands containers into that same list:
 * fieldGroup fields become COMPONENT_FIELD entries and tabSheet tabs become VBoxLayout entries.
 * Table columns are instead paired with their table in a private list that getColumns returns, so
 * they never enter the components list.
 */
package com.telsaria.studio.intellij.generator.ui;

import com.telsaria.studio.common.Pair;
import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.util.NamingUtil;
import com.telsaria.studio.intellij.indexing.screen.ScreenSearch;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNameHelper;
import com.intellij.psi.PsiType;
import com.intellij.psi.XmlRecursiveElementVisitor;
import com.intellij.psi.search.PsiElementProcessor;
import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlTag;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class InjectableObjectComponentsProcessor implements PsiElementProcessor {

    /**
     * The caller owns this list; the processor only appends to it, and table processing searches
     * it for the entry of the table being handled.
     */
    protected List<InjectableObject> components;

    private List<TagValidator> validators;
    XmlDocument childDocument;
    PsiNameHelper nameHelper;
    ComponentTypeResolver componentTypeResolver;
    /**
     * Each pair holds a column and the table entry it belongs to, in the order the columns appear
     * in the XML.
     */
    private List<Pair<InjectableObject, InjectableObject>> columnsAndTables = new ArrayList<>();

    public InjectableObjectComponentsProcessor(Project project, List<InjectableObject> components, XmlDocument childDocument) {
        this.components = components;
        this.childDocument = childDocument;
        nameHelper = PsiNameHelper.getInstance(project);
        componentTypeResolver = ComponentTypeResolver.getInstance(project);
        // Both helpers are per-project services looked up once here, so one processor serves a
        // single project.
        initValidators();
    }

    /**
     * A tag is processed only if every validator returns true; any single false makes execute skip
     * it.
     */
    private void initValidators() {
        validators = new ArrayList<>();
        // Tab tags are skipped here because processingTabSheetChildren adds them with a path
        // qualified by their sheet's id.
        validators.add(tag-> !"tab".equals(tag.getLocalName()));
        // This compares the full prefixed name, so only a label in the chart namespace written
        // with exactly that prefix is excluded.
        validators.add(tag-> !tag.getName().equals("chart:label"));
    }

    /**
     * Always returns true, so the PSI traversal driving this processor never stops early, even for
     * skipped or unresolvable tags.
     */
    @Override
    public boolean execute(@NotNull PsiElement element) {
        if (!(element instanceof XmlTag)) {
            return true;
        }
        XmlTag tag = (XmlTag) element;
        String localName = tag.getLocalName();
        String attributeValue = tag.getAttributeValue("id");

        for (TagValidator validator : validators) {
            if (!validator.doValidate(tag)) {
                return true;
            }
        }

        PsiType type = componentTypeResolver.getComponentType(tag, childDocument);
        if (type != null) {
            InjectableObject injectableObject;
            String typeName = getComponentTypeName(element, tag, localName, type);
            // An id that is already a valid Java identifier is used as the field name unchanged;
            // otherwise NamingUtil converts it. A tag without an id still yields an entry with a
            // null path and field name.
            if (attributeValue != null) {
                String fieldName = nameHelper.isIdentifier(attributeValue) ?
                    attributeValue : NamingUtil.convertToJavaIdentifier(attributeValue, nameHelper);
                injectableObject = new InjectableObject(attributeValue, fieldName, typeName,
                        type.getPresentableText(), InjectableObject.Type.COMPONENT);
            } else {
                injectableObject = new InjectableObject(null, null, typeName,
                        type.getPresentableText(), InjectableObject.Type.COMPONENT);
            }
            components.add(injectableObject);
            if ("fieldGroup".equals(localName)) {
                processingFieldGroupChildren(tag, attributeValue, components);
            } else if ("tabSheet".equals(localName)) {
                processingTabSheetChildren(tag, attributeValue, components);
            }

            // This runs after the table's own entry was added above, which is what lets
            // processingTableChildren find it by id.
            if (CubaWindows.TABLE_TAGS.contains(tag.getLocalName()) && StringUtils.isNotBlank(attributeValue)) {
                processingTableChildren(tag, attributeValue, components);
            }
        }
        return true;
    }

    /**
     * A fragment with a non-blank screen attribute takes the qualified name of its screen's single
     * controller. A missing screen, no single controller, or any other tag falls back to the
     * resolved type's canonical text.
     */
    private String getComponentTypeName(@NotNull PsiElement element, XmlTag tag, String localName, PsiType type) {
        // If component is a fragment, then we need to use the custom controller of fragment
        if ("fragment".equals(localName)) {
            String screenId = tag.getAttributeValue("screen");

            if (StringUtils.isNotBlank(screenId)) {
                ScreenSearch screenSearch = ScreenSearch.getInstance(element.getProject());
                Screen screen = screenSearch.find(screenId);
                if (screen != null) {
                    PsiClass controller = screen.getSingleController();
                    if (controller != null) {
                        return controller.getQualifiedName();
                    }
                }
            }
        }
        return type.getCanonicalText();
    }

    /**
     * Only direct tab children with a non-blank id are added. The path joins container and tab
     * ids, so sheet "main" with tab "general" gives "main.general".
     */
    private void processingTabSheetChildren(XmlTag tag, String containerId, List<InjectableObject> components) {
        XmlTag[] tabTags = tag.findSubTags("tab");
        for(XmlTag tabTag: tabTags) {
            String tabId = tabTag.getAttributeValue("id");
            if (StringUtils.isNotBlank(tabId)) {
                String tabComponentId = nameHelper.isIdentifier(tabId) ? tabId : NamingUtil.convertToJavaIdentifier(tabId, nameHelper);
                InjectableObject injectableObject = new InjectableObject(containerId + "." + tabId, tabComponentId,
                        "com.telsaria.cuba.gui.components.VBoxLayout",
                        NamingUtil.getShortClassName("com.telsaria.cuba.gui.components.VBoxLayout"),
                        InjectableObject.Type.COMPONENT);
                components.add(injectableObject);
            }
        }
    }

    private void processingFieldGroupChildren(XmlTag tag, String containerId, List<InjectableObject> components) {
        String fieldGroupDs = tag.getAttributeValue("datasource");
        // The recursive visitor reaches field tags at any depth under the field group, not just
        // its direct children.
        tag.acceptChildren(new XmlRecursiveElementVisitor(){
            @Override public void visitXmlTag(XmlTag tag) {
                // Calling super first descends into this tag's children before the checks below
                // can return.
                super.visitXmlTag(tag);
                if (!"field".equals(tag.getName()))
                    return;

                String property = CubaWindows.getFieldIdOrPropertyValue(tag);
                if (StringUtils.isBlank(property))
                    return;
                // The field name gets a "Field" suffix, so property "name" becomes "nameField",
                // converted further only if that is not a valid identifier.
                String fieldId = property + "Field";
                fieldId = nameHelper.isIdentifier(fieldId) ? fieldId : NamingUtil.convertToJavaIdentifier(fieldId, nameHelper);
                // The group's datasource attribute, which may be null, is passed so the field's
                // type can be resolved against it. Fields whose type cannot be resolved are
                // dropped.
                PsiType type = componentTypeResolver.getFieldType(tag, childDocument, fieldGroupDs);
                if (type != null) {
                    InjectableObject injectableObject = new InjectableObject(
                            containerId + "." + property,
                            fieldId,
                            type.getCanonicalText(),
                            type.getPresentableText(),
                            InjectableObject.Type.COMPONENT_FIELD);
                    components.add(injectableObject);
                }
            }
        });
    }

    /**
     * If no component has a path equal to the table id, no columns are recorded. With duplicate
     * ids, the first match in list order is used.
     */
    private void processingTableChildren(XmlTag tag, String id, List<InjectableObject> components) {
        InjectableObject table = null;

        //noinspection Duplicates
        for (InjectableObject component : components) {
            if (id.equals(component.getPath())) {
                table = component;
                break;
            }
        }

        if (table == null) {
            return;
        }

        XmlTag columnsTag = tag.findFirstSubTag("columns");
        if (columnsTag != null) {
            XmlTag[] columnTags = columnsTag.findSubTags("column");
            for (XmlTag columnTag : columnTags) {
                String colId = columnTag.getAttributeValue("id");

                if (StringUtils.isBlank(colId))
                    continue;

                // The column path is qualified by the table id, so column "login" in table
                // "usersTable" gives "usersTable.login". The bare column id serves as the field
                // name without identifier conversion.
                InjectableObject column = new InjectableObject(
                        id + "." + colId,
                        colId,
                        "com.telsaria.cuba.gui.components.Column",
                        NamingUtil.getShortClassName("com.telsaria.cuba.gui.components.Column"),
                        InjectableObject.Type.COMPONENT);

                columnsAndTables.add(new Pair(column, table));
            }
        }
    }

    /**
     * Returns a copy, so callers cannot alter the recorded pairs.
     */
    public List<Pair<InjectableObject, InjectableObject>> getColumns() {
        return new ArrayList<>(columnsAndTables);
    }

    @FunctionalInterface
    interface TagValidator {
        boolean doValidate(XmlTag tag);
    }
}
