/*
 * Builds the panel that lists the bean validation constraints for one entity attribute, one row
 * per constraint name, each with a clickable label showing the annotation text. The names come
 * from the attribute's datatype and are filtered to the annotations the project offers. The
 * attribute's existing constraints are copied into a working set, and any that no longer apply are
 * disabled. Clicking a row edits a copy of its constraint in a ConstraintParamsWindow; on OK the
 * copy is written back and the change callback runs. Nothing reaches the attribute until commit(),
 * while onMandatoryChange keeps the NotNull row in step with the mandatory flag.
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
import com.telsaria.studio.backend.model.Datatypes;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.intellij.ui.StudioMigPanel;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.codeStyle.JavaCodeStyleManager;
import com.intellij.psi.util.ClassUtil;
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

public class BeanValidationLayout extends StudioMigPanel {

    /**
     * Temporal constraint names, shared by the Date basic type and by every java.time type in
     * TIME_DATATYPE_CONSTRAINT_MAP.
     */
    private static final String[] TIME_ANNOTATIONS = new String[]{
            "Past", "Future",
            PastOrPresentAnnotation.NAME,
            FutureOrPresentAnnotation.NAME
    };

    /**
     * Candidate constraint names per basic datatype: Integer and Long get Min/Max, while
     * BigDecimal and Double get DecimalMin/DecimalMax. A basic type that is not listed gets an
     * empty collection from get, which leaves only NotNull.
     */
    private static final Multimap<Datatype, String> BASIC_DATATYPE_CONSTRAINT_MAP =
            ImmutableMultimap.<Datatype, String>builder()
                    .putAll(Datatypes.BasicDatatype.Date, TIME_ANNOTATIONS)
                    .putAll(Datatypes.BasicDatatype.String,
                            "Length", "Size", "Pattern", "Email",
                            NotEmptyAnnotation.NAME,
                            NotBlankAnnotation.NAME
                    )
                    .putAll(Datatypes.BasicDatatype.Integer,
                            "Min", "Max", "Digits",
                            PositiveAnnotation.NAME,
                            PositiveOrZeroAnnotation.NAME,
                            NegativeAnnotation.NAME,
                            NegativeOrZeroAnnotation.NAME
                    )
                    .putAll(Datatypes.BasicDatatype.Long,
                            "Min", "Max", "Digits",
                            PositiveAnnotation.NAME,
                            PositiveOrZeroAnnotation.NAME,
                            NegativeAnnotation.NAME,
                            NegativeOrZeroAnnotation.NAME
                    )
                    .putAll(Datatypes.BasicDatatype.BigDecimal,
                            "DecimalMin", "DecimalMax", "Digits",
                            PositiveAnnotation.NAME,
                            PositiveOrZeroAnnotation.NAME,
                            NegativeAnnotation.NAME,
                            NegativeOrZeroAnnotation.NAME
                    )
                    .putAll(Datatypes.BasicDatatype.Double,
                            "DecimalMin", "DecimalMax", "Digits",
                            PositiveAnnotation.NAME,
                            PositiveOrZeroAnnotation.NAME,
                            NegativeAnnotation.NAME,
                            NegativeOrZeroAnnotation.NAME
                    )
                    .build();

    /**
     * Keyed by fully qualified class name because custom datatypes are looked up through getFqn().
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
     * Annotations the project can resolve, keyed by name; candidates whose name is not a key are
     * never offered.
     */
    private final Map<String, Annotation> actualAnnotations;

    //main
    private EntityAttribute entityAttribute;
    private Entity entity;
    /**
     * Working set shown in the grid: the attribute's own constraints plus a new one for each
     * offered name that has none. commit() merges it back into the attribute.
     */
    private Set<Constraint> layoutConstraints = new HashSet<>();

    //layout
    private JPanel gridLayout;
    /**
     * Label of the NotNull row, kept so onMandatoryChange can repaint it; init always sets it
     * because NotNull is always offered.
     */
    private LinkLabel<Constraint> notNullButton;

    /**
     * Runs only when a dialog closes with OK and the edited copy differs from the constraint it
     * was copied from.
     */
    private Runnable constraintChangedCallback;

    //local cache
    private PsiElementFactory elementFactory;
    private JavaCodeStyleManager codeStyleManager;

    public BeanValidationLayout(EntityAttribute entityAttribute,
                                Entity entity,
                                Project project,
                                Runnable constraintChangedCallback) {
        // The outer panel stacks the separator, the caption and the grid in one column.
        super(new LC().insets("0px").fill().wrapAfter(1));
        this.entityAttribute = entityAttribute;
        this.entity = entity;
        this.project = project;
        this.constraintChangedCallback = constraintChangedCallback;
        // Both services are cached because printConstraint needs them on every row repaint.
        elementFactory = PsiElementFactory.SERVICE.getInstance(project);
        codeStyleManager = JavaCodeStyleManager.getInstance(project);

        actualAnnotations = AnnotationHelper.getAttrAnnotations(project);

        add(new JSeparator(), new CC().growX());
        add(new JBLabel(EntityResourceBundle.message("BeanValidationLayout.caption")));

        // Two columns, name then value link, with the second column taking the extra width.
        gridLayout = new StudioMigPanel(
                new LC().wrapAfter(2).insets("0px").fill(),
                new AC().growPrio(200, 1));

        add(gridLayout, new CC().grow());

        // init has to run last because it uses gridLayout, the PSI services and actualAnnotations
        // set above.
        init();
    }

    private void init() {
        List<String> constraintNames = this.getConstraintNames();

        // Constraints whose name is not offered for the current type, such as a Size left over
        // after a change from String to Integer, are disabled so that commit() drops them.
        layoutConstraints.addAll(entityAttribute.getConstraints());
        layoutConstraints.stream()
                .filter(constraint -> !constraintNames.contains(constraint.getName()))
                .forEach(constraint -> constraint.setEnabled(false));

        constraintNames.forEach(name -> {
            // Reuses the attribute's existing constraint with this name so that its parameters are
            // shown; otherwise a fresh one comes from Constraint.create.
            Constraint constraint = StreamEx.of(layoutConstraints)
                    .findFirst(c -> name.equals(c.getName()))
                    .orElse(Constraint.create(name));

            // A newly created constraint joins the working set here so that commit() can persist
            // it.
            layoutConstraints.add(constraint);

            // extractClassName drops any package prefix, so a qualified name shows as its short
            // form, while a plain name such as "Min" is unchanged.
            JBLabel nameLabel = new JBLabel(ClassUtil.extractClassName(name) + ":");
            gridLayout.add(nameLabel);

            // The constraint is the link data, and the listener receives it as aLinkData.
            LinkLabel<Constraint> valueLabel = new LinkLabel<>(this.printConstraint(constraint), null);
            valueLabel.setListener((aSource, aLinkData) -> {

                // The dialog edits a copy, so Cancel leaves the row's constraint unchanged.
                Constraint constraintCopy = Constraint.createCopy(aLinkData);
                ConstraintForm constraintLayout = getConstraintLayout(constraintCopy);
                ConstraintParamsWindow constraintParamsWindow = new ConstraintParamsWindow(project, constraintLayout, name);
                if (constraintParamsWindow.showAndGet()) {

                    // The comparison must come before copyFrom, because after copying the two
                    // would be equal and the callback could never fire.
                    if (!Objects.equals(aLinkData, constraintCopy)) {
                        constraintChangedCallback.run();
                    }

                    aLinkData.copyFrom(constraintCopy);
                    valueLabel.setText(this.printConstraint(aLinkData));
                }
            }, constraint);
            gridLayout.add(valueLabel);

            if ("NotNull".equals(name)) {
                this.notNullButton = valueLabel;
            }
        });
    }

    /**
     * A disabled constraint is shown through its plain toString. An enabled one is parsed as
     * annotation text and has its class references shortened, so a fully qualified annotation name
     * is shown in short form.
     */
    private String printConstraint(Constraint constraint) {

        if (!constraint.isEnabled()) {
            return constraint.toString();
        }

        PsiAnnotation psiAnnotation = elementFactory.createAnnotationFromText(constraint.toString(), null);
        return codeStyleManager.shortenClassReferences(psiAnnotation).getText();
    }

    /**
     * NotNull is always first. For a String attribute in a project that offers every listed
     * annotation, the result is NotNull, Length, Size, Pattern, Email, NotEmpty and NotBlank. An
     * entity attribute with a collection type gets NotNull and Size, and that Size is not checked
     * against actualAnnotations.
     */
    private List<String> getConstraintNames() {

        List<String> list = new ArrayList<>();
        list.add("NotNull");

        Datatype type = entityAttribute.getType();
        if (type instanceof Datatypes.BasicDatatype) {
            list.addAll(StreamEx.of(BASIC_DATATYPE_CONSTRAINT_MAP.get(type))
                    .filter(actualAnnotations::containsKey)
                    .toList());

        } else if (type instanceof CustomDatatype) {
            list.addAll(StreamEx.of(TIME_DATATYPE_CONSTRAINT_MAP.get(type.getFqn()))
                    .filter(actualAnnotations::containsKey)
                    .toList());

        } else if (type instanceof Entity && entityAttribute.getCollectionType() != null) {
            list.add("Size");
        }
        return list;
    }

    /**
     * The field factory receives the entity, the attribute and the constraint name so that it can
     * derive a message key for the constraint.
     */
    private ConstraintForm getConstraintLayout(Constraint constraint) {
        ConstraintForm constraintLayout = new ConstraintForm(
                new ConstraintFormFieldFactory(project, entity, entityAttribute, constraint.getName()));
        constraintLayout.setBeanDataSource(constraint, constraint.getPropertyIds());

        return constraintLayout;
    }

    /**
     * Rebuilds the rows for the attribute's current type; the working set is not cleared, so init
     * finds the earlier constraints again by name.
     */
    public void refresh() {
        this.gridLayout.removeAll();
        this.init();
    }

    /**
     * Turning mandatory off disables NotNull, so its label falls back to toString and commit()
     * drops it.
     */
    public void onMandatoryChange(boolean mandatory) {
        this.layoutConstraints.stream()
                .filter(constraint -> "NotNull".equals(constraint.getName()))
                .findFirst()
                .ifPresent(constraint -> {
                    constraint.setEnabled(mandatory);
                    if (notNullButton != null) {
                        this.notNullButton.setText(printConstraint(constraint));
                    }
                });
    }

    /**
     * Adding before removing matters: the disabled constraints in the working set are added first
     * and then removed, together with any disabled ones the attribute already held.
     */
    public void commit() {
        this.entityAttribute.getConstraints().addAll(this.layoutConstraints);
        this.entityAttribute.getConstraints()
                .removeIf(constraint -> !constraint.isEnabled());
    }
}
