/*
 * Edits an entity's instance name, made of a String.format pattern plus an ordered list of
 * attributes whose values fill its placeholders. activate loads the entity's inherited and own
 * attributes into a list builder and splits the stored "pattern|attr1,attr2" value back into the
 * field. commit validates, rebuilds that stored form, and writes the attributes back to source.
 * The validator test-formats the pattern with a sample value for each chosen attribute's type. A
 * pattern beginning with '#' names an entity method that must take no parameters and return
 * String.
 */
package com.telsaria.studio.ui.ed.name;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.EntitySourceParser;
import com.telsaria.studio.backend.ed.datatypes.CustomDatatype;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.common.model.Datatypes;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Method;
import com.telsaria.studio.common.model.UnknownDatatype;
import com.telsaria.studio.ui.CodeNavigator;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.ListBuilder;
import com.telsaria.studio.ui.common.NavigateTextField;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.common.validator.ext.AbstractStringValidatorExt;
import com.telsaria.studio.ui.ed.EntityDesignPanel;
import com.telsaria.studio.ui.ed.instancename.AttributeListBuilder;
import com.vaadin.data.Validator;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Pattern;

public class InstanceNamePanel extends StudioPanel implements EntityDesignPanel {
    protected App app;
    /**
     * The entity last passed to activate; the navigate action commits into it.
     */
    public Entity entity;
    protected Messages msg;
    protected EntitySourceParser entitySourceParser;
    protected CodeNavigator codeNavigator;

    protected ListBuilder patternAttrs;
    protected NavigateTextField namePattern;

    public InstanceNamePanel(App app, Messages msg, EntitySourceParser entitySourceParser) {
        this.app = app;
        this.msg = msg;
        this.entitySourceParser = entitySourceParser;
        VerticalLayout content = new VerticalLayout();
        content.setMargin(true);
        content.setHeight("-1px");
        setContent(content);
        setSizeFull();
        setStyleName("light-bg");
        // codeNavigator is not assigned by this point; the navigator is supplied later through
        // setCodeNavigator.
        namePattern = new NavigateTextField(msg.get("InstanceNamePanel.namePattern"), codeNavigator);
        namePattern.setImmediate(true);
        namePattern.setAction(new NamePatternNavigateAction());
        namePattern.setWidth("200px");
        namePattern.addValidator(new NamePatternValidator());
        addComponent(namePattern);

        createListBuilder();
        addComponent(patternAttrs);
    }

    public void setCodeNavigator(CodeNavigator codeNavigator) {
        namePattern.setCodeNavigator(codeNavigator);
    }

    @Override
    public void activate(Entity entity) {
        this.entity = entity;
        // The TreeSet sorts the attributes by their natural order, and entries that compare equal,
        // such as an attribute in both the inherited and own lists, appear once.
        Set<Attribute> nameAttrs = new TreeSet<>();
        patternAttrs.removeAllItems();
        // The field is cleared first so an entity with no stored pattern does not show the
        // previous entity's pattern.
        namePattern.setValue(null);

        for (Attribute attr : EntityDesignHelper.getInheritedAttributes(entity)) {
            nameAttrs.add(attr);
        }
        for (Attribute attr : entity.getAttributes()) {
            nameAttrs.add(attr);
        }
        for (Attribute attr : nameAttrs) {
            patternAttrs.addItem(attr);
        }

        patternAttrs.setValue(new ArrayList<>(EntityDesignHelper.getNamePatternAttributes(entity, false)));

        if (!Strings.isNullOrEmpty(entity.getNamePattern())) {
            // The stored form is "pattern|attrs". Only the part before the first '|' goes into the
            // field; the chosen attributes come from getNamePatternAttributes above.
            String[] split = entity.getNamePattern().split("\\|");
            if (split.length > 0) {
                namePattern.setValue(split[0]);
            }
        }
        try {
            namePattern.validate();
            namePattern.setComponentError(null);

        } catch (Validator.InvalidValueException e) {
            // On activation an invalid stored pattern only raises a notification and stays in the
            // field; commit is where it blocks saving.
            app.showWrapNotification("Validation error", e.getMessage());
        }
    }

    @Override
    public boolean commit(Entity entity) {
        try {
            namePattern.validate();
            namePattern.setComponentError(null);
        } catch (Validator.InvalidValueException e) {
            app.showWrapNotification("Validation error", e.getMessage());
            return false;
        }
        String first = namePattern.getValue();
        String second = Joiner.on(',').join(patternAttrs.getValue());
        // Both parts empty clears the pattern. If only one part is set, commit is rejected, as it
        // is when a '#method' reference fails methodCheck.
        if (Strings.isNullOrEmpty(first) && Strings.isNullOrEmpty(second))
            entity.setNamePattern(null);
        else {
            if (!Strings.isNullOrEmpty(first) && Strings.isNullOrEmpty(second)) {
                app.showWrapNotification("Validation error", msg.get("InstanceNamePanel.emptyNamePatternAttributes"));
                return false;
            } else if (Strings.isNullOrEmpty(first) && !Strings.isNullOrEmpty(second)) {
                app.showWrapNotification("Validation error", msg.get("InstanceNamePanel.emptyNamePattern"));
                return false;
            } else if (!methodCheck(entity, first)) {
                app.showWrapNotification("Validation error", msg.get("InstanceNamePanel.incorrectMethod"));
                return false;
            }
            // For example, pattern "%s - %s" with attributes name and code is stored as "%s -
            // %s|name,code". The attribute part is the items' toString values joined with ',', and
            // a '|' in the pattern itself is rejected by the validator.
            entity.setNamePattern(Strings.nullToEmpty(first) + '|' + Strings.nullToEmpty(second));
        }
        // Source is regenerated on every successful commit, including when the pattern was
        // cleared.
        entitySourceParser.attributesToSource(entity, true);
        return true;
    }

    /**
     * Plain patterns pass. For "#getTitle" it looks for a method named getTitle with no parameters
     * and type "String". Every '#' is removed, not only the leading one, so "#get#Title" searches
     * for getTitle.
     */
    private boolean methodCheck(Entity entity, String first) {
        first = Strings.nullToEmpty(first).trim();
        if (first.length() == 0 || first.charAt(0) != '#')
            return true;
        String methodName = first.replace("#", "");
        for (Method method : entity.getMethods()) {
            if (method.getName().equals(methodName) && method.getParamNames().length == 0 && method.getType().equals("String"))
                return true;
        }
        return false;
    }

    @Override
    public void deactivate() {
    }

    @Override
    public void openingFocus() {
        if (namePattern != null && FormHelper.isEditable(namePattern))
            namePattern.focus();
    }

    private class NamePatternNavigateAction implements NavigateTextField.NavigateAction {
        @Override
        public CodeNavigator.Context navigate(String currentValue) {
            // The current state is committed into the entity before navigating, whether or not the
            // commit succeeds.
            commit(entity);
            // A value like "#getTitle" leads to creating or opening a String method named
            // getTitle. Anything else, including "%s", leads to the NamePattern annotation.
            if (currentValue.matches("#\\w+")) {
                String methodName = currentValue.substring(1);
                return new CodeNavigator.Context().setMethod(true).setName(methodName).addSignature().setType("String").setCreate(true);
            } else {
                return new CodeNavigator.Context().setAnnotation(true).setName("NamePattern");
            }
        }
    }

    public void setEnabledNamePatternButton(boolean enabled) {
        if (namePattern.getButton() != null) {
            namePattern.getButton().setEnabled(enabled);
        }
    }

    private class NamePatternValidator extends AbstractStringValidatorExt {
        /**
         * With DOTALL and matches(), this accepts the whole value when it starts with a double
         * quote or contains a quote not preceded by a backslash. So a"b is rejected and a\"b is
         * accepted.
         */
        Pattern pattern = Pattern.compile("(^\".*?)|(.*?[^\\\\]\".*?)", Pattern.DOTALL);

        public NamePatternValidator() {
            super("Invalid string format");
        }

        @Override
        protected boolean isValidNotEmptyValue(String value) {
            if (value == null) {
                return true;
            }
            if (pattern.matcher(value).matches()) {
                return false;
            }
            //Check validity of format with selected properties (as placeholders)
            if (value.indexOf('|') != -1) {
                return false;
            }
            Collection<?> attrs = patternAttrs.getValue();
            List<Object> args = new ArrayList<>(attrs.size());
            // Each chosen attribute adds one sample argument in list order. Collection attributes
            // get "" because a type sample would not fit a whole collection.
            for (Object instanceNameAttribute : attrs) {
                EntityAttribute attr = (EntityAttribute) instanceNameAttribute;
                if (attr.getCollectionType() != null) {
                    args.add("");
                } else {
                    args.add(getDatatypeInstance(attr.getType()));
                }
            }
            try {
                // The pattern is test-formatted with these samples. With one Integer attribute,
                // "%d" passes, while "%d %d" throws MissingFormatArgumentException and "%tY"
                // throws a conversion error, both IllegalFormatException. Extra arguments are
                // ignored, so fewer placeholders than attributes is allowed.
                String.format(value, args.toArray());
            } catch (IllegalFormatException e) {
                return false;
            }
            return true;
        }

        /**
         * Returns a value of the Java type each datatype maps to, so that conversions such as %d,
         * %f or %tY can be checked against it. Entities, enums, custom and unknown datatypes are
         * treated as strings, while null or any other datatype throws.
         */
        Object getDatatypeInstance(Datatype t) {
            if (t == Datatypes.BasicDatatype.Boolean) {
                return Boolean.FALSE;
            } else if (t == Datatypes.BasicDatatype.BigDecimal) {
                return new BigDecimal(0);
            } else if (t == Datatypes.BasicDatatype.ByteArray) {
                return new byte[0];
            } else if (t == Datatypes.BasicDatatype.Date
                    || t == Datatypes.BasicDatatype.DateTime
                    || t == Datatypes.BasicDatatype.Time) {
                return new Date(0);
            } else if (t == Datatypes.BasicDatatype.Double) {
                return Double.MIN_VALUE;
            } else if (t == Datatypes.BasicDatatype.Integer) {
                return Integer.MIN_VALUE;
            } else if (t == Datatypes.BasicDatatype.Long) {
                return Long.MIN_VALUE;
            } else if (t == Datatypes.BasicDatatype.String) {
                return "";
            } else if (t == Datatypes.BasicDatatype.UUID) {
                return UUID.randomUUID();
            } else if (t instanceof Datatypes.CharDatatype) {
                return ' ';
            } else if (t instanceof Entity || t instanceof com.telsaria.studio.common.model.Enum
                    || t instanceof CustomDatatype || t instanceof UnknownDatatype) {
                return "";
            } else if (t == null) {
                throw new NullPointerException("Datatype can't be null");
            } else {
                throw new IllegalStateException("Unknown datatype: " + t);
            }
        }
    }

    private void initTable(Table table) {
        table.setSizeFull();
        table.setSortEnabled(false);
        table.setSelectable(true);
        table.setMultiSelect(true);
        table.setImmediate(true);
        table.setWidth("200px");
        table.setHeight("300px");
    }

    public void changeNamePattern() {
        NavigateTextField namePatternField = namePattern;
        Object value = namePatternField.getValue();
        String namePatternString = value == null ? "" : value.toString();
        // The field is regenerated only when it is empty or consists only of
        // single-space-separated "%s" placeholders. With three attributes, "%s %s" becomes "%s %s
        // %s", while a hand-written "%s - %s" is left unchanged.
        if (namePatternString.matches("^$|%s(\\s%s)*")) {
            namePatternField.setValue(generateDefaultNamePattern(patternAttrs.getValue()));
        }
    }

    /**
     * Returns one "%s" for each attribute, separated by single spaces: none gives "", and three
     * give "%s %s %s".
     */
    private String generateDefaultNamePattern(Collection<?> attributes) {
        if (attributes.isEmpty()) {
            return "";
        } else if (attributes.size() == 1) {
            return "%s";
        }
        StringBuilder result = new StringBuilder("%s");
        for (int i = 1; i < attributes.size(); i++) {
            result.append(" %s");
        }
        return result.toString();
    }

    private void createListBuilder() {
        patternAttrs = new AttributeListBuilder(this, msg.get("InstanceNamePanel.availableAttrs"), msg.get("InstanceNamePanel.namePatternAttrs"));
        // Several attributes can be chosen, so the pattern can take more than one placeholder.
        patternAttrs.setSingleMode(false);
        patternAttrs.setWidthUndefined();
        patternAttrs.setHeight(400, Sizeable.Unit.PIXELS);
        patternAttrs.setImmediate(true);
    }

    public void selectNamePatternAttributes() {
        patternAttrs.selectAllSelected();
    }
}
