/*
 * A dialog that lets the user pick theme style names from a filterable table and appends them to
 * an existing space-separated style value. The constructor stores the starting value before init
 * builds the panel. Typing in the filter field narrows the table model. Selecting a row shows that
 * constant's formatted comment below the table. The OK action, labelled Add, first passes
 * doValidate, then appends the selected names to currentValue, which getValue returns after the
 * dialog closes.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit;

import com.telsaria.studio.backend.model.HaloThemeConstant;
import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.telsaria.studio.backend.sd.HaloThemeLoader;
import com.telsaria.studio.intellij.ui.DocumentAdapter;
import com.telsaria.studio.intellij.ui.StudioMigPanel;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper.CustomOkAction;
import com.telsaria.studio.intellij.util.swing.StudioTable;
import com.intellij.CommonBundle;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.components.JBLabel;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StyleNameEditor extends CubaDialogWrapper {

    /**
     * Starts as the value passed in. doOKAction replaces or extends it, so after Add it holds old
     * plus new names.
     */
    private String currentValue;

    private StudioTable<StyleNameTableModel, HaloThemeConstant> styleNamesTable;
    private StyleFilterField filterField;

    /**
     * Built in createDefaultActions and returned by getOKAction, so it is null until the default
     * actions have been created.
     */
    private Action addAction;

    public StyleNameEditor(@NotNull Project project, String currentValue) {
        super(project);
        this.currentValue = currentValue;

        init();
        setTitle(MainResourceBundle.message("StyleNameEditor.title"));
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        JPanel panel = new StudioMigPanel(new LC().insets("0px")
                .fill()
                .width("480px")
                .height("520px")
                .wrapAfter(1));

        List<HaloThemeConstant> themeConstants = HaloThemeLoader.getInstance(project).getThemeConstants();

        StyleNameTableModel model = new StyleNameTableModel(themeConstants);
        styleNamesTable = new StudioTable<>(model);
        styleNamesTable.setTableHeader(null);

        JPanel filterPanel = new StudioMigPanel(new LC().insets("0px")
                .fillX(),
                new AC().growPrio(200, 1));

        JBLabel filterLabel = new JBLabel(MainResourceBundle.message("StyleNameEditor.filter"));

        // On every document change the model gets a new predicate. Blank text shows all constants;
        // otherwise a row stays if its field name, not its style name, contains the text ignoring
        // case.
        filterField = new StyleFilterField(this);
        //noinspection ConstantConditions
        filterField.getTextField().getDocument().addDocumentListener((DocumentAdapter) e -> {
            String text = filterField.getText();
            model.setFilter(constant -> StringUtils.isBlank(text)
                    || StringUtils.containsIgnoreCase(constant.getFieldName(), text));
        });

        filterPanel.add(filterLabel);
        filterPanel.add(filterField, new CC().growX());

        panel.add(filterPanel, new CC().growX().dockNorth());
        panel.add(ScrollPaneFactory.createScrollPane(styleNamesTable, true),
                new CC().grow().gapTop("10px"));

        JBLabel descriptionLabel = new JBLabel();
        styleNamesTable.addSelectionListener(e -> {
            // Skips intermediate events while the selection is still changing, so the description
            // updates once the selection settles.
            if (e.getValueIsAdjusting()) {
                return;
            }

            HaloThemeConstant value = styleNamesTable.getSelectedRowValue();
            // With no selected row the label is cleared to an empty string; otherwise it gets the
            // HTML built from the constant's comment.
            descriptionLabel.setText(value == null ? "" : processJavaComment(value.getJavaComment()));
        });

        JPanel descriptionPane = new StudioMigPanel(new LC().insets("0px")
                .fill());
        descriptionPane.add(descriptionLabel, new CC().alignY("top"));

        JScrollPane descriptionScrollPane = ScrollPaneFactory.createScrollPane(descriptionPane, true);
        descriptionScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        panel.add(descriptionScrollPane,
                new CC().grow().gapTop("10px").minHeight("50px").dockSouth());

        return panel;
    }

    /**
     * Returns null for a null comment. Otherwise it removes one newline at the very start and one
     * at the very end, turns newlines inside the pre block into br tags so they show as line
     * breaks in the label, and wraps the result in html tags. For example, a comment of newline,
     * "A<pre>x", newline, "y</pre>", newline becomes "<html>A<pre>x<br/>y</pre></html>".
     */
    private String processJavaComment(String comment) {
        if (comment == null) {
            return null;
        }

        String processed = comment
                .replaceAll("\\A\n", "")
                .replaceAll("\n\\z", "");

        // The greedy group runs from the first opening pre to the last closing pre, so several pre
        // blocks are handled as one span.
        Pattern pattern = Pattern.compile("<pre>([\\s\\S]*)<\\/pre>");

        Matcher matcher = pattern.matcher(processed);
        while (matcher.find()) {
            processed = processed.replace(
                    matcher.group(1),
                    matcher.group(1).replaceAll("\n", "<br/>")
            );
        }

        return "<html>" + processed + "</html>";
    }

    @Nullable
    @Override
    protected ValidationInfo doValidate() {
        // Validation compares style names, while the filter matches field names.
        List<String> allStyleNames = StreamEx.of(styleNamesTable.getSelectedRowsValues())
                .map(HaloThemeConstant::getStyleName)
                .collect(Collectors.toList());

        if (allStyleNames.isEmpty()) {
            return new ValidationInfo(MainResourceBundle.message("StyleNameEditor.emptySelection"));
        }

        // Rejects the selection if any whitespace-separated name already in the value is among the
        // selected ones. For example, a value of "bold small" with "small" selected fails.
        for (String styleName : currentValue.split("\\s+")) {
            if (allStyleNames.contains(styleName)) {
                return new ValidationInfo(MainResourceBundle.message("StyleNameEditor.styleAlreadyApplied",
                        styleName));
            }
        }

        return null;
    }

    @Override
    protected void createDefaultActions() {
        super.createDefaultActions();
        addAction = new CustomOkAction(this, CommonBundle.getAddButtonText());
    }

    @Override
    protected void doOKAction() {
        String selectedStyleNames = StreamEx.of(styleNamesTable.getSelectedRowsValues())
                .map(HaloThemeConstant::getStyleName)
                .joining(" ");

        // A blank value is replaced, so no leading space is added. For example, "a" plus selected
        // b and c gives "a b c", and a blank value gives "b c".
        if (StringUtils.isBlank(currentValue)) {
            currentValue = selectedStyleNames;
        } else {
            currentValue += " " + selectedStyleNames;
        }

        super.doOKAction();
    }

    @Nullable
    @Override
    public JComponent getPreferredFocusedComponent() {
        return filterField;
    }

    @NotNull
    @Override
    protected Action getOKAction() {
        return addAction;
    }

    public String getValue() {
        return currentValue;
    }
}
