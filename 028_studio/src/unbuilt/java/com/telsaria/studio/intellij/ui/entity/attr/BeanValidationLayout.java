/*
 * Builds the panel that lists the bean validation constraints an entity attribute may carry, with
 * one name label and one link per constraint. The offered names come from the attribute's
 * datatype, filtered to the annotations known for the project, and NotNull is always added.
 * Clicking a link edits a copy of the constraint in ConstraintParamsWindow and copies it back on
 * OK. Edits stay in layoutConstraints until commit writes the enabled ones to the attribute.
 * onMandatoryChange keeps the NotNull entry in step with the mandatory flag, and refresh rebuilds
 * the grid.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.telsaria.studio.backend.ed.annotation.Annotation;
import com.telsaria.studio.backend.ed.annotation.AnnotationHelper;
import com.telsaria.studio.backend.ed.annotation.attr.FutureOrPresentAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.NegativeAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.NegativeOrZeroAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.NotBlankAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.NotEmptyAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.PastOrPresentAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.PositiveAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.PositiveOrZeroAnnotation;
import com.telsaria.studio.backend.ed.datatypes.CustomDatatype;
import com.telsaria.studio.backend.model.Constraint;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Datatypes.BasicDatatype;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.intellij.ui.StudioMigLayout;
import com.intellij.openapi.project.Project;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.labels.LinkLabel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.JSeparator;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

import one.util.streamex.StreamEx;

public class BeanValidationLayout extends JPanel {

    /**
     * Past and Future are given as literal strings, while the other two entries come from
     * annotation classes. Every name is later kept only if the project's annotation map contains
     * it.
     */
    private static final String[] TIME_ANNOTATIONS = new String[]{"Past", "Future", PastOrPresentAnnotation.NAME, FutureOrPresentAnnotation.NAME};

    /**
     * Keyed by basic datatype. Integer and Long share the Min, Max and Digits bounds, BigDecimal
     * and Double use the decimal bounds, and every numeric type gets the four sign annotations.
     */
    private static final Multimap<Datatype, String> BASIC_DATATYPE_CONSTRAINT_MAP =
            ImmutableMultimap.<Datatype, String>builder()
                    .putAll(BasicDatatype.Date, TIME_ANNOTATIONS)
                    .putAll(BasicDatatype.String, "Length", "Pattern", "Email", NotEmptyAnnotation.NAME, NotBlankAnnotation.NAME)
                    .putAll(BasicDatatype.Integer, "Min", "Max", "Digits", PositiveAnnotation.NAME, PositiveOrZeroAnnotation.NAME, NegativeAnnotation.NAME, NegativeOrZeroAnnotation.NAME)
                    .putAll(BasicDatatype.Long, "Min", "Max", "Digits", PositiveAnnotation.NAME, PositiveOrZeroAnnotation.NAME, NegativeAnnotation.NAME, NegativeOrZeroAnnotation.NAME)
                    .putAll(BasicDatatype.BigDecimal, "DecimalMin", "DecimalMax", "Digits", PositiveAnnotation.NAME, PositiveOrZeroAnnotation.NAME, NegativeAnnotation.NAME, NegativeOrZeroAnnotation.NAME)
                    .putAll(BasicDatatype.Double, "DecimalMin", "DecimalMax", "Digits", PositiveAnnotation.NAME, PositiveOrZeroAnnotation.NAME, NegativeAnnotation.NAME, NegativeOrZeroAnnotation.NAME)
                    .build();

    /**
     * Keyed by fully qualified class name because custom datatypes are looked up through getFqn;
     * all five java.time types share the same time annotations.
     */
    private static final Multimap<String, String> TIME_DATATYPE_CONSTRAINT_MAP =
            ImmutableMultimap.<String, String>builder()
                    .putAll("java.time.LocalDate", TIME_ANNOTATIONS)
                    .putAll("java.time.LocalTime", TIME_ANNOTATIONS)
                    .putAll("java.time.OffsetTime", TIME_ANNOTATIONS)
                    .putAll("java.time.LocalDateTime", TIME_ANNOTATIONS)
                    .putAll("java.time.OffsetDateTime", TIME_ANNOTATIONS)
                    .build();

    private final Project project;
    /**
     * Annotation names known for the project, loaded once in the constructor and used to filter
     * the offered constraint names.
     */
    private final Map<String, Annotation> actualAnnotations;

    private EntityAttribute entityAttribute;

    /**
     * Working set of constraints edited by the panel. It starts from the attribute's constraints
     * and gains a new constraint for each offered name that had none.
     */
    private Set<Constraint> layoutConstraints = new HashSet<>();
    private JPanel gridLayout;
    /**
     * Link of the NotNull row, kept so that onMandatoryChange can update its text; it stays null
     * until init has processed a NotNull name.
     */
    private LinkLabel<Constraint> notNullButton;
    private Entity entity;
    private Runnable constraintChangedCallback;

    public BeanValidationLayout(EntityAttribute entityAttribute, Entity entity, Project project, Runnable constraintChangedCallback) {
        super(new StudioMigLayout(new LC().insets("0px").fill().wrapAfter(1)));
        this.entityAttribute = entityAttribute;
        this.entity = entity;
        this.project = project;
        this.constraintChangedCallback = constraintChangedCallback;

        actualAnnotations = AnnotationHelper.getAttrAnnotations(project);

        add(new JSeparator(), new CC().growX());
        add(new JBLabel(EntityResourceBundle.message("BeanValidationLayout.caption")));

        // Two-column grid, with constraint names in the first column and their links in the
        // second.
        gridLayout = new JPanel(new StudioMigLayout(new LC().wrapAfter(2).insets("unrel/2px", "0px", "0px", "0px").fill(),
                new AC().growPrio(200, 1)));
        add(gridLayout, new CC().grow());

        init();
    }

    private void init() {
        List<String> constraintNames = getConstraintNames();
        // Constraints whose names are not offered for the current type are disabled, so commit
        // later removes them from the attribute.
        layoutConstraints.addAll(entityAttribute.getConstraints());

        layoutConstraints.stream().filter(it -> !constraintNames.contains(it.getName()))
            .forEach(it -> it.setEnabled(false));

        for (String constraintName : constraintNames) {

            // Reuses the working constraint with this name, or creates a new one if there is none;
            // adding a constraint that is already in the set leaves the set unchanged.
            Constraint constraint = StreamEx.of(layoutConstraints)
                    .findFirst(it -> constraintName.equals(it.getName()))
                    .orElse(Constraint.create(constraintName));

            layoutConstraints.add(constraint);

            JBLabel nameLabel = new JBLabel(constraintName);
            gridLayout.add(nameLabel);

            LinkLabel<Constraint> constraintLink = new LinkLabel<Constraint>(constraint.toString(), null);
            constraintLink.setListener((aSource, val) -> {
                Constraint item = val;
                // The dialog edits a copy, so cancelling leaves the original constraint untouched.
                Constraint modifiedItem = Constraint.createCopy(val);
                ConstraintForm constraintLayout = getConstraintLayout(modifiedItem);
                ConstraintParamsWindow dialog = new ConstraintParamsWindow(project, constraintLayout, constraintName);
                if (dialog.showAndGet()) {
                    // The callback runs only when the accepted copy differs from the original. The
                    // original is then updated from the copy and the link text is redrawn from it.
                    if (!Objects.equals(item, modifiedItem)) {
                        constraintChangedCallback.run();
                    }
                    item.copyFrom(modifiedItem);
                    constraintLink.setText(item.toString());
                }
            }, constraint);
            gridLayout.add(constraintLink);

            if ("NotNull".equals(constraintName)) {
                notNullButton = constraintLink;
            }
        }
    }

    private List<String> getConstraintNames() {
        List<String> names = new ArrayList<>();
        // NotNull is offered for every attribute type and always comes first in the list.
        names.add("NotNull");

        Datatype attributeType = entityAttribute.getType();
        if (attributeType instanceof BasicDatatype) {
            names.addAll(StreamEx.of(BASIC_DATATYPE_CONSTRAINT_MAP.get(attributeType))
                    .filter(actualAnnotations::containsKey)
                    .toList()
            );
        } else if (attributeType instanceof CustomDatatype) {
            names.addAll(StreamEx.of(TIME_DATATYPE_CONSTRAINT_MAP.get(attributeType.getFqn()))
                    .filter(actualAnnotations::containsKey)
                    .toList()
            );
        } else if (attributeType instanceof Entity && entityAttribute.getCollectionType() != null) {
            names.add("Size");
        }

        return names;
    }

    private ConstraintForm getConstraintLayout(Constraint constraint) {
        ConstraintForm form = new ConstraintForm(
                new ConstraintFormFieldFactory(project, entity, entityAttribute, constraint.getName()));
        // Binds the form to the given constraint and its own property ids, so a field is created
        // for each property of that constraint.
        form.setBeanDataSource(constraint, constraint.getPropertyIds());
        return form;
    }

    public void refresh() {
        // Clears only the widgets; init then rebuilds the rows from layoutConstraints and the
        // attribute's constraints.
        gridLayout.removeAll();

        init();
    }

    /**
     * Sets the enabled flag of NotNull to the mandatory value and redraws its link; nothing
     * happens when the working set holds no NotNull constraint.
     */
    public void onMandatoryChange(boolean mandatory) {
        layoutConstraints.stream()
            .filter(constraint -> "NotNull".equals(constraint.getName()))
            .findFirst()
            .ifPresent(notNullConstraint -> {
                notNullConstraint.setEnabled(mandatory);

                if (notNullButton != null) {
                    notNullButton.setText(notNullConstraint.toString());
                }
            });
    }

    public void commit() {
        // Adds every working constraint to the attribute and then removes the disabled ones, so
        // disabling a constraint in the panel removes it from the attribute.
        entityAttribute.getConstraints().addAll(layoutConstraints);
        entityAttribute.getConstraints().removeIf(it -> !it.isEnabled());
    }
}
