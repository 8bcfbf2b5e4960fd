/*
 * Walks the tags of a screen XML document and turns each accepted tag into an injectable object,
 * appending it to a list owned by the caller. For each XmlTag, execute first runs the validators
 * and then asks ComponentTypeResolver for a type. Only after both pass does it derive a path and a
 * Java field name. A fieldGroup tag also adds one object per nested field. A table tag with an id
 * records its columns as (column, table) pairs, kept apart from the list and read back through
 * getColumns.
 */
package com.telsaria.studio.intellij.generator.ui;

import com.telsaria.studio.common.Pair;
import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.util.NamingUtil;
import com.telsaria.studio.intellij.indexing.screen.ScreenSearch;
import com.telsaria.studio.intellij.inspection.window.JavaIdentifierInspection;
import com.telsaria.studio.intellij.util.HandlersUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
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

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Processed xml tags and picks injectable objects from them
 */
public class InjectableObjectComponentsProcessor implements PsiElementProcessor {

    /**
     * Shared with the caller and mutated in place; processingTableChildren also searches it to
     * find the table whose columns it records.
     */
    protected List<InjectableObject> components;
    private List<TagValidator> validators;
    XmlDocument childDocument;
    PsiNameHelper nameHelper;
    ComponentTypeResolver componentTypeResolver;
    /**
     * Each pair holds a column object and the table object it belongs to; columns are never added
     * to components.
     */
    private List<Pair<InjectableObject, InjectableObject>> columnsAndTables = new ArrayList<>();

    public InjectableObjectComponentsProcessor(Project project,
                                               List<InjectableObject> components,
                                               XmlDocument childDocument) {
        this.components = components;
        this.childDocument = childDocument;
        this.nameHelper = PsiNameHelper.getInstance(project);
        this.componentTypeResolver = ComponentTypeResolver.getInstance(project);
        initValidators();
    }

    /**
     * Validators run in list order and the first false skips the tag: chart:label tags are
     * rejected before the identifier check runs.
     */
    private void initValidators() {
        validators = new ArrayList<>();
        validators.add(tag -> !tag.getName().equals("chart:label"));
        validators.add(JavaIdentifierInspection::validate);
    }

    /**
     * Always returns true, so a skipped or non-tag element never stops the traversal.
     */
    @Override
    public boolean execute(@NotNull PsiElement element) {
        if (!(element instanceof XmlTag)) {
            return true;
        }

        XmlTag tag = (XmlTag) element;

        String localName = tag.getLocalName();

        String id = tag.getAttributeValue("id");

        for (TagValidator validator : validators) {
            if (!validator.doValidate(tag))
                return true;
        }

        // Tags with no resolvable component type produce nothing, not even their fieldGroup or
        // table children.
        PsiType c = componentTypeResolver.getComponentType(tag, childDocument);
        if (c == null) {
            return true;
        }

        String classString = getComponentTypeName(element, tag, localName, c);

        InjectableObject applicationComponent;
        if (id != null) {
            String path;
            // A tab's path comes from HandlersUtil; if none can be found the whole tab is skipped.
            if ("tab".equals(tag.getLocalName())) {
                path = HandlersUtil.getTabPath(tag);
                if (path == null)
                    return true;
            } else {
                String studioElementPath = HandlersUtil.getStudioElementPath(tag);
                // When no studio element path exists, the plain id serves as the path.
                path = studioElementPath != null ? studioElementPath : id;
            }

            // An id that is already a valid Java identifier is used as the field name unchanged;
            // any other id is converted by NamingUtil.
            String fieldName = nameHelper.isIdentifier(id) ?
                    id :
                    NamingUtil.convertToJavaIdentifier(id, nameHelper);

            applicationComponent = new InjectableObject(path, fieldName, classString, c.getPresentableText(), InjectableObject.Type.COMPONENT);
        } else {
            if ("tab".equals(tag.getLocalName()))
                //skip tabs without id
                return true;

            // Components without an id are still recorded, with null path and field name, so their
            // type stays known; tabs are the exception.
            applicationComponent = new InjectableObject(null, null, classString, c.getPresentableText(), InjectableObject.Type.COMPONENT);
        }

        components.add(applicationComponent);

        // Field objects are appended after the fieldGroup itself, so the group precedes its fields
        // in the list.
        if ("fieldGroup".equals(localName)) {
            processingFieldGroupChildren(tag, id, components);
        }

        // Requires a non-blank id because columns are keyed by "id.columnId" and the table is
        // found by matching its path to this id.
        if (CubaWindows.TABLE_TAGS.contains(tag.getLocalName()) && StringUtils.isNotBlank(id)) {
            processingTableChildren(tag, id, components);
        }

        return true;
    }

    /**
     * For a fragment tag whose screen attribute names a known screen with a single controller, the
     * controller's qualified name is used. Every other case falls back to the canonical text of
     * the resolved type.
     */
    private String getComponentTypeName(@NotNull PsiElement element, XmlTag tag, String localName, PsiType c) {
        String classString;
        if ("fragment".equals(localName)) {
            String fragmentScreenId = tag.getAttributeValue("screen");
            if (StringUtils.isNotBlank(fragmentScreenId)) {
                ScreenSearch screenSearch = ScreenSearch.getInstance(element.getProject());
                Screen fragmentScreen = screenSearch.find(fragmentScreenId);
                if (fragmentScreen != null) {
                    PsiClass controllerClass = fragmentScreen.getSingleController();
                    classString = controllerClass != null ? controllerClass.getQualifiedName() : c.getCanonicalText();
                } else {
                    classString = c.getCanonicalText();
                }
            } else {
                classString = c.getCanonicalText();
            }
        } else {
            classString = c.getCanonicalText();
        }
        return classString;
    }

    private void processingFieldGroupChildren(XmlTag tag, String id, List<InjectableObject> components) {
        // Read once from the group tag and passed to the resolver for every nested field.
        String datasource = tag.getAttributeValue("datasource");
        tag.acceptChildren(new XmlRecursiveElementVisitor() {
            @Override
            public void visitXmlTag(XmlTag xmlTag) {
                // Calling super first keeps the recursion going into nested tags before this tag
                // is filtered by name.
                super.visitXmlTag(xmlTag);

                if (!"field".equals(xmlTag.getName())) {
                    return;
                }

                String fieldIdOrPropertyValue = CubaWindows.getFieldIdOrPropertyValue(xmlTag);
                if (StringUtils.isBlank(fieldIdOrPropertyValue))
                    return;

                // Appends "Field" unless the value already ends with it, ignoring case: "name"
                // becomes "nameField", while "nameField" is kept as is.
                String fieldName = StringUtil.endsWithIgnoreCase(fieldIdOrPropertyValue, "Field")
                        ? fieldIdOrPropertyValue : fieldIdOrPropertyValue + "Field";
                String validJavaIdentifier = nameHelper.isIdentifier(fieldName) ?
                        fieldName : NamingUtil.convertToJavaIdentifier(fieldName, nameHelper);

                // Fields whose type cannot be resolved are skipped.
                PsiType fieldType = componentTypeResolver.getFieldType(xmlTag, childDocument, datasource);
                if (fieldType == null) {
                    return;
                }

                // The path joins the group id and the raw field value, so group "fg" with field
                // "name" gives "fg.name".
                InjectableObject fieldGroupApplicationComponent = new InjectableObject(
                        id + "." + fieldIdOrPropertyValue,
                        validJavaIdentifier,
                        fieldType.getCanonicalText(),
                        fieldType.getPresentableText(),
                        InjectableObject.Type.COMPONENT_FIELD);

                components.add(fieldGroupApplicationComponent);
            }
        });
    }

    private void processingTableChildren(XmlTag tag, String id, List<InjectableObject> components) {
        // If the table's path came from a studio element path rather than its id, no match is
        // found and its columns are not recorded.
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
            // Only direct column children of the first columns sub-tag are read.
            XmlTag[] columnTags = columnsTag.findSubTags("column");
            for (XmlTag columnTag : columnTags) {
                String colId = columnTag.getAttributeValue("id");

                if (StringUtils.isBlank(colId))
                    continue;

                // Unlike other components, the column id is used as the field name without any
                // identifier conversion.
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

    public List<Pair<InjectableObject, InjectableObject>> getColumns() {
        // Returns a copy, so callers cannot alter the collected pairs.
        return new ArrayList<>(columnsAndTables);
    }

    /**
     * Check a tag must pass before it is turned into an injectable object.
     */
    interface TagValidator {
        /**
         * Returning false causes execute to skip the tag.
         */
        boolean doValidate(XmlTag tag);
    }

}
