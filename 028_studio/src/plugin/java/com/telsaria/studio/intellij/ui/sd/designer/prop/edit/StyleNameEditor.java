/*
 * Dialog that lets the user pick one or more theme style names from a filterable table and appends
 * them to an existing space-separated style string. The constructor stores the starting value
 * before init() builds the dialog, and createCenterPanel loads the theme constants into the table,
 * links the filter field to the table model's filter, and shows the selected row's Java comment as
 * HTML below the table. doValidate rejects an empty selection or a style already present,
 * doOKAction joins the chosen names and appends them, and callers read the result through
 * getValue().
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit;

import com.google.common.collect.ImmutableList;
import com.telsaria.studio.backend.model.HaloThemeConstant;
import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.telsaria.studio.backend.sd.HaloThemeLoader;
import com.telsaria.studio.intellij.ui.DocumentAdapter;
import com.telsaria.studio.intellij.ui.StudioMigLayout;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.telsaria.studio.intellij.util.swing.CubaAbstractTableModel;
import com.telsaria.studio.intellij.util.swing.StudioTable;
import com.intellij.CommonBundle;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBPanel;

import java.util.Collection;
import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StyleNameEditor extends CubaDialogWrapper {

    /**
     * Space-separated style string; it starts as the constructor argument and, after doOKAction,
     * also holds the newly chosen names.
     */
    private String currentValue;
    private StudioTable<StyleNameTableModel, HaloThemeConstant> styleNamesTable;
    private StyleFilterField filterField;
    private Action addAction;

    public StyleNameEditor(@NotNull Project project, String initialValue) {
        super(project);
        currentValue = initialValue;
        init();

        setTitle(MainResourceBundle.message("StyleNameEditor.title"));
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        // wrapAfter(1) gives a single column, so the filter row, the table and the comment area
        // stack vertically inside a fixed 480 by 520 pixel area.
        JPanel centerPanel = new JBPanel(new StudioMigLayout(
                new LC()
                        .insets("0px")
                        .fill()
                        .width("480px")
                        .height("520px")
                        .wrapAfter(1)));

        List<HaloThemeConstant> styles = HaloThemeLoader.getInstance(project).getThemeConstants();
        StyleNameTableModel tableModel = new StyleNameTableModel(styles);
        styleNamesTable = new StudioTable<>(tableModel);
        // Without a header the two columns, field name then style name, are shown with no titles.
        styleNamesTable.setTableHeader(null);

        // growPrio(200, 1) gives the second column, the text field, the higher grow priority, so
        // the label keeps its natural width.
        JPanel filterPanel = new JBPanel(
                new StudioMigLayout(
                        new LC().insets("0px").fillX(),
                        new AC().growPrio(200, 1)));

        JBLabel filterLabel = new JBLabel(MainResourceBundle.message("StyleNameEditor.filter"));
        filterField = new StyleFilterField();
        // Every edit of the filter text installs a new predicate: blank text shows all rows,
        // otherwise a row stays when its field name contains the text ignoring case, so typing
        // "bord" keeps a field named "BORDERLESS"; style names are not searched.
        filterField.getTextField().getDocument().addDocumentListener(
                (DocumentAdapter) e -> {
                    String textInFilter = filterField.getText();
                    tableModel.setFilter(item -> StringUtils.isBlank(textInFilter) ||
                            StringUtils.containsIgnoreCase(item.getFieldName(), textInFilter));
                });

        filterPanel.add(filterLabel);
        filterPanel.add(filterField, new CC().growX());

        centerPanel.add(filterPanel, new CC().growX());
        centerPanel.add(ScrollPaneFactory.createScrollPane(styleNamesTable, true), new CC().grow());

        JBLabel javaCommentLabel = new JBLabel();
        // Events fired while the selection is still changing are skipped, so the label is updated
        // once the selection settles.
        styleNamesTable.addSelectionListener(e -> {
            if (e.getValueIsAdjusting()) {
                return;
            }
            HaloThemeConstant selectedStyle = styleNamesTable.getSelectedRowValue();
            // No selection clears the label; a constant without a comment passes null through
            // processJavaComment, which also returns null.
            String comment = selectedStyle == null ? "" : processJavaComment(selectedStyle.getJavaComment());
            javaCommentLabel.setText(comment);
        });

        JPanel javaCommentLabelPanel =
                new JBPanel(
                        new StudioMigLayout(
                                new LC().insets("0px").fillX().height("72px:n:n")));
        // Top alignment keeps a short comment at the top of the panel, whose minimum height is
        // 72px.
        javaCommentLabelPanel.add(javaCommentLabel, new CC().alignY("top"));
        JScrollPane commentScrollPane = ScrollPaneFactory.createScrollPane(javaCommentLabelPanel, true);
        // Long comments can only be scrolled vertically.
        commentScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        centerPanel.add(commentScrollPane, new CC().growX().gapTop("unrel").height("80px"));

        return centerPanel;
    }

    /**
     * Strips one newline at the very start and one at the very end, turns the remaining newlines
     * into <br/> and wraps the text in html so the label renders it on several lines; for example
     * "\nFirst\nSecond\n" becomes "<html>First<br/>Second</html>".
     */
    private String processJavaComment(String javaComment) {
        if (javaComment == null) {
            return null;
        }

        return "<html>" +
                javaComment.replaceAll("\\A\n", "")
                        .replaceAll("\n\\z", "")
                        .replaceAll("\n", "<br/>")
                + "</html>";
    }

    @Nullable
    @Override
    protected ValidationInfo doValidate() {
        // Style names of all selected rows, in table selection order.
        List<String> selectedStyles = StreamEx.of(styleNamesTable.getSelectedRowsValues())
                .map(HaloThemeConstant::getStyleName).toList();

        if (selectedStyles.isEmpty()) {
            return new ValidationInfo(MainResourceBundle.message("StyleNameEditor.emptySelection"));
        }

        // The current value is split on runs of whitespace and each token is checked against the
        // selection; with "bold small" already applied, selecting "small" fails and the message
        // names "small".
        if (currentValue != null) {
            for (String existingStyle : currentValue.split("\\s+")) {
                if (selectedStyles.contains(existingStyle)) {
                    return new ValidationInfo(MainResourceBundle.message("StyleNameEditor.styleAlreadyApplied", existingStyle));
                }
            }
        }
        return null;
    }

    @Override
    protected void createDefaultActions() {
        super.createDefaultActions();
        // The OK action is replaced by one labelled with the standard Add text, and getOKAction
        // returns it as the dialog's confirm button.
        addAction = new CustomOkAction(CommonBundle.getAddButtonText());
    }

    @Override
    protected void doOKAction() {
        // Selected names are joined with single spaces, for example "small" and "large" give
        // "small large".
        String selectedStyles = StreamEx.of(styleNamesTable.getSelectedRowsValues())
                .map(HaloThemeConstant::getStyleName).joining(" ");

        // A null, empty or whitespace-only value is replaced outright so the result has no leading
        // space; otherwise "bold" plus the selection above gives "bold small large".
        if (StringUtils.isBlank(currentValue)) {
            currentValue = selectedStyles;
        } else {
            currentValue += " " + selectedStyles;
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

    /**
     * Text field whose button shows a close icon and empties the text; emptying it fires the
     * document listener, so the filter resets and every row is shown again. The button is made
     * focusable so it can be reached from the keyboard.
     */
    class StyleFilterField extends TextFieldWithBrowseButton {

        StyleFilterField() {
            getButton().setFocusable(true);
            getButton().addActionListener(e -> setText(""));
        }

        @NotNull
        @Override
        protected Icon getDefaultIcon() {
            return AllIcons.Actions.Close;
        }

        @NotNull
        @Override
        protected Icon getHoveredIcon() {
            return AllIcons.Actions.CloseHovered;
        }
    }

    /**
     * Table model with two String columns, the constant's field name and its style name; init() is
     * called once super(data) has stored the rows.
     */
    static class StyleNameTableModel extends CubaAbstractTableModel<HaloThemeConstant> {

        StyleNameTableModel(@NotNull Collection<HaloThemeConstant> data) {
            super(data);
            init();
        }

        @Override
        protected List<ColumnMetaInfo<HaloThemeConstant, ?>> createColumnMetaInfo() {
            return ImmutableList.<ColumnMetaInfo<HaloThemeConstant, ?>>builder()
                    .add(new ColumnMetaInfo<>(MainResourceBundle.message("StyleNameEditor.fieldName"),
                            HaloThemeConstant::getFieldName,
                            String.class))
                    .add(new ColumnMetaInfo<>(MainResourceBundle.message("StyleNameEditor.styleName"),
                            HaloThemeConstant::getStyleName,
                            String.class))
                    .build();
        }
    }

}
