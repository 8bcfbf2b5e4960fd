/*
 * Shows an enum's values as an editable table of name and id cells with move and remove buttons,
 * and writes them back into the enum on commit. editValues loads the enum into a fresh bean
 * container. Add, move and remove act on that container only, and commit validates every row
 * before replacing the enum's value list. Alongside the rows it keeps a list of change events, one
 * per tracked value, which the owning panel seeds and commit asks to collect their changes. Name
 * cells open a localized-message editor keyed by the enum class and value name.
 */
package com.telsaria.studio.ui.enumd.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.LocMessageLoader;
import com.telsaria.studio.backend.ast.java.JavaParser;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.common.events.Changes;
import com.telsaria.studio.common.events.EnumValueChangeEvent;
import com.telsaria.studio.common.model.Enum;
import com.telsaria.studio.common.model.LocMessage;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.enumdesign.properties.ValueIdResolver;
import com.vaadin.data.Validator;
import com.vaadin.data.util.BeanContainer;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class ValuesEditor extends VerticalLayout {

    /**
     * Id of the generated buttons column; it is not a bean property.
     */
    public static final String ACTIONS = "_ACTIONS_";

    protected Messages msg;

    protected Table table;
    protected BeanContainer<Integer, com.telsaria.studio.common.model.Enum.Value> container;
    protected LocMessageEditor messageEditor;

    /**
     * Shared with the owning panel. Added rows get a true-flagged event, and removed rows lose
     * theirs.
     */
    protected List<EnumValueChangeEvent> valueChangeEvents = new ArrayList<>();
    /**
     * Drives id checks in commit. The owning panel sets it, and it is kept separately from
     * anEnum's own type.
     */
    protected Enum.Type enumType;
    protected App app;
    protected Project project;
    protected Enum anEnum;

    public int lastAttrsId = 0;
    private LocMessageLoader messageLoader;

    public ValuesEditor(Messages msg, Enum.Type enumType, App app, Project project, LocMessageEditor messageEditor) {
        this.msg = msg;
        this.enumType = enumType;
        this.app = app;
        this.messageEditor = messageEditor;
        this.project = project;
        this.messageLoader = app.getBean(LocMessageLoader.class);
        table = new Table(msg.get("ValuesEditor.caption"));
        table.setStyleName("table-editable");
        table.setSortEnabled(false);
        table.setImmediate(true);
        setWidth(500f, Unit.PIXELS);
        setHeight("100%");
        setSpacing(true);

        table.setSizeFull();
        addComponent(table);
        setExpandRatio(table, 1);

        HorizontalLayout buttonsLayout = createButtonsLayout();
        addComponent(buttonsLayout);
    }

    private HorizontalLayout createButtonsLayout() {
        HorizontalLayout layout = new HorizontalLayout();
        layout.setWidthUndefined();

        Button addBtn = new StudioButton(msg.get(Messages.Common.ADD));
        layout.addComponent(addBtn);
        addBtn.addClickListener((Button.ClickListener & Serializable) event -> addNewValue());
        addBtn.setDescription("Ctrl+\\");
        return layout;
    }

    /**
     * Appends at the end of the container and tracks the new row as added, so commit collects it.
     */
    void addNewValue() {
        Enum.Value newValue = getNewValue();
        container.addBean(newValue);
        valueChangeEvents.add(new EnumValueChangeEvent(newValue, this, anEnum, true));
    }

    /**
     * Proposes an id for a new row. For Integer enums whose ids are all multiples of 10, it
     * returns the largest plus 10: 10, 20, 30 gives 40, and an empty table gives 10. A single id
     * like 15 or abc stops the scan and leaves the id empty. String enums always get an empty name
     * and id.
     */
    private Enum.Value getNewValue() {
        if (this.anEnum.getType() == Enum.Type.Integer) {
            boolean mathIsCorrect = true;
            int lastValue = 0;
            for (Integer id : container.getItemIds()) {
                Enum.Value v = container.getItem(id).getBean();
                try {
                    int value = Integer.valueOf(v.getValue());
                    if (value % 10 == 0) {
                        lastValue = Math.max(value, lastValue);
                    } else {
                        mathIsCorrect = false;
                        break;
                    }
                } catch (NumberFormatException e) {
                    mathIsCorrect = false;
                    break;
                }
            }
            if (mathIsCorrect) {
                return new Enum.Value("", String.valueOf(lastValue + 10));
            }
        }
        return new Enum.Value("", "");
    }

    /**
     * Must run before commit, getValues or addNewValue, which all use the container it creates.
     */
    public void editValues(Enum anEnum) {
        this.anEnum = anEnum;

        // Dropping the generated columns first lets this run on every activation, since Table
        // rejects adding a generated column id twice.
        table.removeGeneratedColumn(ACTIONS);
        table.removeGeneratedColumn("name");
        table.removeGeneratedColumn("value");

        table.addGeneratedColumn(ACTIONS, new ActionsColumnGenerator());
        table.addGeneratedColumn("name", new LocalizableTextFieldColumnGenerator());
        table.addGeneratedColumn("value", new StringColumnGenerator());

        // A new container per call, so rows from the previously edited enum are gone.
        container = new BeanContainer<>(Enum.Value.class);
        container.setBeanIdResolver(new ValueIdResolver(this));
        table.setContainerDataSource(container);

        table.setVisibleColumns(new Object[]{ACTIONS, "name", "value"});
        // The value column is headed id.
        table.setColumnHeaders(new String[]{"", "name", "id"});

        table.setColumnWidth(ACTIONS, 70);
        table.setColumnWidth("name", 235);
        table.setColumnWidth("value", 185);

        // Adds the enum's own Value objects, so cell edits change them in place.
        for (Enum.Value value : anEnum.getValues()) {
            container.addBean(value);
        }
    }

    /**
     * Checks rows in table order and throws at the first failure, leaving the enum untouched.
     * Names must be non-empty, unique, match validateName and not be Java keywords. Ids must be
     * non-empty, valid for enumType and unique. Only when all rows pass are events collected and
     * the enum's list replaced.
     */
    public void commit() {
        // Sized at twice the row count so neither set needs to resize while filling.
        Set<String> valueNames = new HashSet<>(container.size() * 2);
        Set<String> itemValues = new HashSet<>(container.size() * 2);
        for (Integer itemId : container.getItemIds()) {
            Enum.Value enumValue = container.getItem(itemId).getBean();
            String name = enumValue.getName();
            if (Strings.isNullOrEmpty(name)) {
                throw new Validator.EmptyValueException("Name can't be empty");
            } else if (valueNames.contains(name)) {
                throw new Validator.InvalidValueException("Several values with the name " + name);
            } else if (!validateName(name)) {
                throw new Validator.InvalidValueException("Invalid name: " + name);
            } else if (JavaParser.isReservedKeyword(name)) {
                throw new Validator.InvalidValueException("Name '" + name + "' is a reserved keyword in Java");
            }

            String value = enumValue.getValue();
            if (Strings.isNullOrEmpty(value)) {
                throw new Validator.EmptyValueException("Id of '" + name + "' is empty");
            } else if (!validateValue(value)) {
                throw new Validator.InvalidValueException("Invalid id: " + value);
            } else if (itemValues.contains(value)) {
                throw new Validator.InvalidValueException("Several items with the value " + value);
            } else {
                itemValues.add(value);
            }
            // Added after the checks, so a repeated name is caught when its second row is reached.
            valueNames.add(name);
        }

        for (EnumValueChangeEvent valueChangeEvent : valueChangeEvents) {
            valueChangeEvent.collectChanges();
        }
        // Clear then addAll keeps the enum's own list object and follows the table's current row
        // order.
        anEnum.getValues().clear();
        anEnum.getValues().addAll(getValues());
    }

    public void setEnumType(Enum.Type type) {
        this.enumType = type;
    }

    public List<EnumValueChangeEvent> getValueChangeEvents() {
        return valueChangeEvents;
    }

    /**
     * Beans in container order, which the move buttons change.
     */
    public Collection<Enum.Value> getValues() {
        return container.getItemIds().stream()
                .map(itemId -> container.getItem(itemId).getBean())
                .collect(Collectors.toList());
    }

    /**
     * Plain text cell bound straight to the bean property, so typing updates the value.
     */
    protected class StringColumnGenerator implements Table.ColumnGenerator {
        @Override
        public Component generateCell(Table source, Object itemId, Object columnId) {
            TextField textField = new TextField();
            textField.setWidth("100%");
            textField.setPropertyDataSource(table.getItem(itemId).getItemProperty(columnId));
            return textField;
        }
    }

    protected class LocalizableTextFieldColumnGenerator implements Table.ColumnGenerator {
        @Override
        public Component generateCell(Table source, Object itemId, Object columnId) {
            // The action checks the typed name the way commit does. When it passes, it opens the
            // message editor for this value's key.
            LocalizableTextField field = new LocalizableTextField("Value", new LocalizableTextField.Action() {
                @Override
                public void actionPerformed(Button.ClickEvent event, String currentValue) {
                    boolean isChecked = true;
                    if (Strings.isNullOrEmpty(currentValue)) {
                        app.showWrapNotification("Validation error", "Name can't be empty");
                        isChecked = false;
                    } else if (!validateName(currentValue)) {
                        app.showWrapNotification("Validation error", "Invalid name: " + currentValue);
                        isChecked = false;
                    } else if (JavaParser.isReservedKeyword(currentValue)) {
                        app.showWrapNotification("Value '" + currentValue + "' is a reserved keyword in Java");
                        isChecked = false;
                    }

                    if (isChecked) {
                        Module module = project.getModule(Module.Global.class);
                        String messagePack = anEnum.getPackageName();
                        String itemName = (String) table.getItem(itemId).getItemProperty("name").getValue();
                        String initName = getInitValueName(itemName);
                        String key = "msg://" + anEnum.getClassName() + "." + itemName;
                        LocMessage defaultLocMessage = LocMessage.createDefaultMsg(key, StudioUtils.makeNaturalMessage(itemName.toLowerCase()));
                        // When the value was renamed, the message stored under its old name is
                        // offered instead, provided it has a default text.
                        if (StringUtils.isNotBlank(initName) && !Objects.equals(itemName, initName)) {
                            String oldKey = anEnum.getClassName() + "." + initName;
                            LocMessage oldLocMessage = messageLoader.loadMessage(module, messagePack, oldKey);
                            if (oldLocMessage.getValues().get("default") != null) {
                                defaultLocMessage = oldLocMessage;
                            }
                        }
                        // The window opens only when editMessage returns true.
                        if (messageEditor.editMessage(module, messagePack, key, defaultLocMessage)) {
                            app.showWindow(messageEditor);
                        }
                    }
                }
            });
            field.setPropertyDataSource(table.getItem(itemId).getItemProperty(columnId));
            field.focus();
            return field;
        }
    }

    /**
     * Returns the name the value had when its changes began tracking. The first event whose value
     * has this name decides: it gives its recorded initial name, or itemName when none was
     * recorded. If no event matches, itemName is returned.
     */
    private String getInitValueName(String itemName) {
        for (EnumValueChangeEvent valueChangeEvent : valueChangeEvents) {
            Enum.Value value = valueChangeEvent.getObject();
            if (!Objects.equals(value.getName(), itemName)) continue;

            Changes changes = valueChangeEvent.getChanges();
            String initialValue = (String) changes.getInitialValue("name");
            if (initialValue != null) return initialValue;
            else break;
        }
        return itemName;
    }

    /**
     * Any non-empty text passes for String. Integer needs parseInt to succeed, so -5 passes and
     * 1.5 fails. Any other type throws IllegalStateException.
     */
    private boolean validateValue(String enumValue) {
        if (Strings.isNullOrEmpty(enumValue)) {
            return false;
        }
        if (enumType == Enum.Type.String) {
            return true;
        } else if (enumType == Enum.Type.Integer) {
            try {
                Integer.parseInt(enumValue);
            } catch (NumberFormatException e) {
                return false;
            }
        } else {
            throw new IllegalStateException("Unknown enum type: " + enumType);
        }
        return true;
    }

    /**
     * Whole-string match: one or more letters, then letters, digits, underscores or dollars. Red_1
     * passes, while 1Red and _x fail.
     */
    private boolean validateName(@Nonnull String name) {
        return name.matches("\\b[a-zA-Z]+[\\w\\d_$]*");
    }

    /**
     * Builds the up, down and remove buttons for one row. Ids that are not Integer get no cell.
     */
    private class ActionsColumnGenerator implements Table.ColumnGenerator {
        @Override
        public Object generateCell(Table source, Object itemId, Object columnId) {
            if (!(itemId instanceof Integer)) {
                return null;
            }

            Integer selectedItemId = (Integer) itemId;
            Enum.Value selectedValue = container.getItem(itemId).getBean();

            HorizontalLayout layout = new HorizontalLayout();
            layout.setStyleName("action-column-layout");
            layout.setSpacing(true);

            Button upBtn = new StudioButton();
            // A negative tab index keeps these buttons out of keyboard tabbing between cells.
            upBtn.setTabIndex(-2);
            upBtn.setIcon(FontAwesome.ARROW_UP);
            upBtn.addStyleName("borderless");
            upBtn.addStyleName("up-btn");
            upBtn.addClickListener((Button.ClickListener & Serializable) event -> {
                // The first row stays put. Any other row is removed and reinserted with the same
                // id and bean one place up, e.g. index 2 becomes 1.
                if (container.isFirstId(selectedItemId)) {
                    return;
                }
                int index = container.indexOfId(selectedItemId);
                container.removeItem(selectedItemId);
                container.addItemAt(index - 1, selectedItemId, selectedValue);
            });
            layout.addComponent(upBtn);

            Button downBtn = new StudioButton();
            downBtn.setTabIndex(-2);
            downBtn.setIcon(FontAwesome.ARROW_DOWN);
            downBtn.addStyleName("borderless");
            downBtn.addStyleName("down-btn");
            downBtn.addClickListener((Button.ClickListener & Serializable) event -> {
                // Mirror of the up button: the last row stays put, and any other row moves one
                // index down.
                if (container.isLastId(selectedItemId)) {
                    return;
                }
                int index = container.indexOfId(selectedItemId);
                container.removeItem(selectedItemId);
                container.addItemAt(index + 1, selectedItemId, selectedValue);
            });
            layout.addComponent(downBtn);

            Button removeBtn = new StudioButton();
            removeBtn.setTabIndex(-2);
            removeBtn.setIcon(FontAwesome.TIMES);
            removeBtn.addStyleName("borderless");
            removeBtn.addClickListener((Button.ClickListener & Serializable) event -> {
                Enum.Value v = container.getItem(selectedItemId).getBean();
                // The value's events are dropped before its row goes, so commit collects nothing
                // for it.
                valueChangeEvents.removeIf(valueChangeEvent -> ObjectUtils.equals(valueChangeEvent.getObject(), v));
                container.removeItem(selectedItemId);
            });
            layout.addComponent(removeBtn);

            return layout;
        }
    }
}
