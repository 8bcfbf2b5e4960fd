/*
 * Edits an entity's instance name pattern, stored on the entity as a format string and a
 * comma-separated attribute list joined by '|', such as "%s %s|name,code". The constructor builds
 * a text field and an attribute picker, collects attribute names, then activate loads the current
 * pattern into both. Picker changes call back into changeNamePattern to keep a generated format in
 * step. commit runs its checks in order and returns the first failure, writing to the entity only
 * when the pattern is cleared or every check passes.
 */
package com.telsaria.studio.intellij.ui.entity;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.datatypes.CustomDatatype;
import com.telsaria.studio.backend.exceptions.CyclicViewReferenceException;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Datatypes.BasicDatatype;
import com.telsaria.studio.common.model.Datatypes.CharDatatype;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityModel;
import com.telsaria.studio.common.model.Method;
import com.telsaria.studio.common.model.UnknownDatatype;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.view.ViewController;
import com.telsaria.studio.intellij.inspection.NamePatternCyclicInspection;
import com.telsaria.studio.intellij.ui.StudioMigPanel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.ui.CollectionListModel;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBTextField;

import java.awt.Dimension;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JTextField;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

import static com.telsaria.studio.backend.msg.EntityResourceBundle.message;

public class InstanceNamePanel extends StudioMigPanel {

    private EntityModel entity;
    /**
     * Inherited attributes are added first and the entity's own attributes after, so an own
     * attribute with the same name replaces the inherited one; the tree map keeps names sorted.
     */
    private Map<String, EntityAttribute> actualAttributes = new TreeMap<>();
    private ViewController viewController;
    private AttributesSelectionPanel patternAttrs;
    private JTextField namePattern;

    /**
     * Cyclic-check results keyed by the full stored value and kept for the panel's lifetime, so a
     * repeated commit of the same value skips rebuilding the view.
     */
    private Map<String, Boolean> cyclicCheckCache = new HashMap<>();

    public InstanceNamePanel(EntityModel entity, Project project) {
        // Rows are label, text field and picker; growPrio(200, 2) applies to row index 2, the
        // picker.
        super(new LC().width("400px").height("320px").insets("0px").fill(), new AC(), new AC().growPrio(200, 2));
        this.entity = entity;
        viewController = ViewController.getInstance(project);

        add(new JBLabel(message("InstanceNamePanel.namePattern")), new CC().wrap());

        namePattern = new JBTextField();
        namePattern.setPreferredSize(new Dimension(200, -1));
        add(namePattern, new CC().wrap());

        patternAttrs = new MyAttributesSelectionPanel(this);
        add(patternAttrs, new CC().grow());

        EntityDesignHelper.getInheritedAttributes(entity).forEach(
                attribute -> actualAttributes.put(attribute.getName(), attribute)
        );
        entity.getAttributes().forEach(
                attribute -> actualAttributes.put(attribute.getName(), attribute)
        );

        // Must run after actualAttributes is filled, since the available list comes from its keys.
        activate();
    }

    private void activate() {
        CollectionListModel<String> availableAttributesModel = patternAttrs.getAvailableAttributesModel();
        CollectionListModel<String> selectedAttributesModel = patternAttrs.getSelectedAttributesModel();
        availableAttributesModel.removeAll();
        selectedAttributesModel.removeAll();
        namePattern.setText(null);
        List<String> selectedNames = EntityDesignHelper.getNamePatternAttributes(entity, false).stream()
                .map(EntityAttribute::getName)
                .collect(Collectors.toList());
        selectedAttributesModel.add(selectedNames);
        List<String> availableNames = new ArrayList<>(actualAttributes.keySet());
        availableNames.removeAll(selectedNames);
        availableAttributesModel.add(availableNames);

        if (!Strings.isNullOrEmpty(entity.getNamePattern())) {
            // Only the format part before the first '|' goes into the field; the length guard
            // matters because "|" alone splits into an empty array.
            String[] parts = entity.getNamePattern().split("\\|");
            if (parts.length > 0) {
                namePattern.setText(parts[0]);
            }
        }
    }

    public ValidationInfo commit() {
        String namePatternText = namePattern.getText();
        // The format is tried first, so "%s" with no selected attribute is reported as an invalid
        // pattern before the empty-attributes check is reached.
        if (!isValidNamePattern(namePatternText)) {
            return new ValidationInfo(message("InstanceNamePanel.invalidNamePattern"), namePattern);
        }

        String patternAttributesText = Joiner.on(',').join(patternAttrs.getValue());
        // For text "%s %s" and attributes [name, code] this gives "%s %s|name,code", which is also
        // the cyclic-check cache key.
        String namePatternValue = Strings.nullToEmpty(namePatternText) + "|" + Strings.nullToEmpty(patternAttributesText);
        // Both parts empty means the pattern was cleared, so it is removed rather than stored as
        // "|".
        if (Strings.isNullOrEmpty(namePatternText) && Strings.isNullOrEmpty(patternAttributesText)) {
            entity.setNamePattern(null);
        } else if (!Strings.isNullOrEmpty(namePatternText) && Strings.isNullOrEmpty(patternAttributesText)) {
            return new ValidationInfo(message("InstanceNamePanel.emptyNamePatternAttributes"), patternAttrs);
        } else if (Strings.isNullOrEmpty(namePatternText) && !Strings.isNullOrEmpty(patternAttributesText)) {
            return new ValidationInfo(message("InstanceNamePanel.emptyNamePattern"), patternAttrs);
        } else if (!methodCheck(entity, namePatternText)) {
            return new ValidationInfo(message("InstanceNamePanel.incorrectMethod"), patternAttrs);
        } else if (checkCyclicMinimalView(namePatternValue)) {
            return new ValidationInfo(message("InstanceNamePanel.cyclicMinimalView"), patternAttrs);
        } else {
            entity.setNamePattern(namePatternValue);
        }

        return null;
    }

    private boolean isValidNamePattern(String value) {
        if (value == null) return true;
        // matches() needs the whole text to fit: the first branch catches a leading quote, the
        // second any quote not preceded by a backslash, so a\"b passes and a"b fails.
        Pattern unclosedQuote = Pattern.compile("(^\".*?)|(.*?[^\\\\]\".*?)", Pattern.DOTALL);
        if (unclosedQuote.matcher(value).matches()) return false;
        // '|' would break the stored value, where it separates format from attributes.
        if (value.indexOf('|') != -1) return false;
        Collection<String> patternAttrValue = patternAttrs.getValue();
        List<Object> attrValues = new ArrayList<>(patternAttrValue.size());
        // One sample argument per selected attribute, in selection order; unknown names are
        // skipped and collection attributes get an empty string.
        for (String attrValue : patternAttrValue) {
            EntityAttribute entityAttribute = actualAttributes.get(attrValue);
            if (entityAttribute == null) continue;
            if (entityAttribute.getCollectionType() != null) {
                attrValues.add("");
            } else {
                attrValues.add(getDatatypeInstance(entityAttribute.getType()));
            }
        }
        try {
            // A wrong conversion or a missing argument throws, so "%d" with a String attribute
            // fails; extra arguments are ignored.
            String.format(value, attrValues.toArray());
            return true;
        } catch (IllegalFormatException ignored) {
            return false;
        }
    }

    private boolean checkCyclicMinimalView(String namePatternValue) {
        if (cyclicCheckCache.containsKey(namePatternValue)) {
            return cyclicCheckCache.get(namePatternValue);
        }
        // Works on a copy so the edited entity keeps its old pattern if a cycle is found.
        EntityModel entityModel = new EntityModel().copyFrom(entity);
        entityModel.setNamePattern(namePatternValue);
        View minimalView = viewController.getMinimal(entityModel);

        List<Method> methods = new ArrayList<>();
        boolean isCyclic;
        try {
            // A cycle surfaces as CyclicViewReferenceException from checkViewProperty; the methods
            // list is shared across all properties.
            minimalView.getProperties().forEach(property ->
                    NamePatternCyclicInspection.checkViewProperty(viewController, property, methods));
            isCyclic = false;
        } catch (CyclicViewReferenceException ex) {
            isCyclic = true;
        }
        cyclicCheckCache.put(namePatternValue, isCyclic);

        return isCyclic;
    }

    /**
     * Gives each datatype a sample value that String.format can test conversions against, such as
     * a number for %d, a Date for %t and a char for %c. Null gets past every type test and reaches
     * its own branch.
     */
    private Object getDatatypeInstance(Datatype datatype) {
        if (datatype == BasicDatatype.Boolean) {
            return Boolean.FALSE;
        } else if (datatype == BasicDatatype.BigDecimal) {
            return new BigDecimal(0);
        } else if (datatype == BasicDatatype.ByteArray) {
            return new byte[]{};
        } else if (datatype == BasicDatatype.Date || datatype == BasicDatatype.DateTime || datatype == BasicDatatype.Time) {
            return new Date(0);
        } else if (datatype == BasicDatatype.Double) {
            return Double.MIN_VALUE;
        } else if (datatype == BasicDatatype.Integer) {
            return Integer.MIN_VALUE;
        } else if (datatype == BasicDatatype.Long) {
            return Long.MIN_VALUE;
        } else if (datatype == BasicDatatype.String) {
            return "";
        } else if (datatype == BasicDatatype.UUID) {
            return UUID.randomUUID();
        } else if (datatype instanceof CharDatatype) {
            return ' ';
        } else if (datatype instanceof Entity || datatype instanceof com.telsaria.studio.backend.model.Enum || datatype instanceof CustomDatatype || datatype instanceof UnknownDatatype) {
            return "";
        } else if (datatype == null) {
            throw new NullPointerException("Datatype can't be null");
        } else {
            throw new IllegalStateException("Unknown datatype: " + datatype);
        }
    }

    /**
     * Text starting with '#' names a method: every '#' is stripped, so "#getCaption" needs a
     * method getCaption with no parameters and return type "String". Any other text passes.
     */
    private boolean methodCheck(Entity entity, String namePattern) {
        String name = Strings.nullToEmpty(namePattern).trim();

        if (name.length() == 0 || name.charAt(0) != '#') return true;

        name = name.replace("#", "");
        for (Method method : entity.getMethods()) {
            if (method.getName().equals(name)
                    && method.getParamNames().length == 0
                    && method.getType().equals("String")) return true;
        }
        return false;
    }

    public JComponent getPreferredFocusedComponent() {
        return namePattern;
    }

    /**
     * Regenerates the text only when it is empty or made of "%s" placeholders split by single
     * whitespace, so a hand-written format is kept; "%s %s" becomes "%s %s %s" when a third
     * attribute is selected.
     */
    final void changeNamePattern(List<String> selectedProperties) {
        String text = this.namePattern.getText();
        if (text == null) {
            text = "";
        }
        if (text.matches("^$|%s(\\s%s)*")) {
            String format = generateDefaultNamePattern(selectedProperties);
            this.namePattern.setText(format);
        }
    }

    /**
     * One "%s" per value joined by spaces; an empty collection gives an empty string.
     */
    private String generateDefaultNamePattern(Collection<?> values) {
        if (values.isEmpty()) return "";
        if (values.size() == 1) return "%s";

        StringBuilder sb = new StringBuilder("%s");
        for (int i = 1; i < values.size(); i++) {
            sb.append(" %s");
        }
        return sb.toString();
    }
}
