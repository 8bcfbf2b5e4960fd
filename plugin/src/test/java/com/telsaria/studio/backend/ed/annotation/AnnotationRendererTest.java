/*
 * Builds AnnotationModel instances with the builder, renders each with a Java and a Kotlin
 * renderer, and compares the exact text produced. The cases cover arrays, a lone value written
 * without its name, class and enum references, nested annotations, raw values, Kotlin string
 * escaping and line breaks. They also cover Annotation.generate, which takes a map of ready-made
 * parameter texts.
 */
package com.telsaria.studio.backend.ed.annotation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/**
 * The annotation text that the plug-in's role and entity writers put into Java and Kotlin sources.
 */
@Tag("ide")
class AnnotationRendererTest {

    private final JavaAnnotationRenderer java = new JavaAnnotationRenderer();
    /**
     * This renderer uses the default RenderOptions; a Java renderer with RenderOptions(true) is
     * built later to show shortened references.
     */
    private final KotlinAnnotationRenderer kotlin = new KotlinAnnotationRenderer(RenderOptions.Companion.getDefaultOptions());

    @Test
    void screenComponentPermissionOfARole() {
        // built as RoleWriter.buildComponentPermissionAnnotationModel does
        AnnotationModel model = AnnotationModel.builder("a.ScreenComponentAccess")
                .add("screenId", "demo_Customer.edit")
                .add("deny", new ArrayParameter<>(Arrays.asList(new StringParameter("name"), new StringParameter("email"))))
                .add("view", new ArrayParameter<>(Collections.singletonList(new StringParameter("grade"))))
                .build();

        // Java wraps the two-element deny array in braces but writes the one-element view array as
        // its bare element, whereas Kotlin brackets every array.
        assertEquals("@a.ScreenComponentAccess(screenId = \"demo_Customer.edit\", deny = {\"name\", \"email\"}, view = \"grade\")",
                java.render(model));
        assertEquals("@a.ScreenComponentAccess(screenId = \"demo_Customer.edit\", deny = [\"name\", \"email\"], view = [\"grade\"])",
                kotlin.render(model));
    }

    @Test
    void aLoneValueIsWrittenWithoutItsName() {
        AnnotationModel model = AnnotationModel.builder("a.Listeners")
                .add("value", new ArrayParameter<>(Collections.singletonList(new StringParameter("demo_Listener"))))
                .build();

        // Java omits value = for a lone value but, unlike view above, keeps the braces on its
        // one-element array; Kotlin drops both the name and the brackets.
        assertEquals("@a.Listeners({\"demo_Listener\"})", java.render(model));
        assertEquals("@a.Listeners(\"demo_Listener\")", kotlin.render(model));
        // With no parameters, Java writes the name alone, without parentheses.
        assertEquals("@a.Listeners", java.render(AnnotationModel.builder("a.Listeners").build()));
    }

    @Test
    void classesReferencesAndNestedAnnotations() {
        AnnotationModel joinColumn = AnnotationModel.builder("javax.persistence.JoinColumn").add("name", "CUSTOMER_ID").build();
        // The nested joinColumn model is passed straight to add. The false argument of the last
        // two adds writes those strings raw, so LAZY and 1 + 2 come out unquoted.
        AnnotationModel model = AnnotationModel.builder("a.EntityAccess")
                .add("entityClass", new ClassParameter("com.demo.Customer"))
                .add("operations", new ArrayParameter<>(Arrays.asList(
                        new ReferenceParameter("com.demo.EntityOp.CREATE"), new ReferenceParameter("com.demo.EntityOp.READ"))))
                .add("join", joinColumn)
                .add("fetch", "LAZY", false)
                .add("expr", "1 + 2", false)
                .build();

        // Java writes .class for the class parameter and keeps the @ on the nested annotation.
        assertEquals("@a.EntityAccess(entityClass = com.demo.Customer.class, "
                        + "operations = {com.demo.EntityOp.CREATE, com.demo.EntityOp.READ}, "
                        + "join = @javax.persistence.JoinColumn(name = \"CUSTOMER_ID\"), fetch = LAZY, expr = 1 + 2)",
                java.render(model));
        // Kotlin writes ::class, drops the @ of the nested annotation, and wraps the array in
        // brackets.
        assertEquals("@a.EntityAccess(entityClass = com.demo.Customer::class, "
                        + "operations = [com.demo.EntityOp.CREATE, com.demo.EntityOp.READ], "
                        + "join = javax.persistence.JoinColumn(name = \"CUSTOMER_ID\"), fetch = LAZY, expr = 1 + 2)",
                kotlin.render(model));
        // RenderOptions(true) shortens the enum references to EntityOp.CREATE and EntityOp.READ,
        // while the class parameter and the nested annotation keep their full names.
        assertEquals("@a.EntityAccess(entityClass = com.demo.Customer.class, operations = {EntityOp.CREATE, EntityOp.READ}, "
                        + "join = @javax.persistence.JoinColumn(name = \"CUSTOMER_ID\"), fetch = LAZY, expr = 1 + 2)",
                new JavaAnnotationRenderer(new RenderOptions(true)).render(model));
    }

    @Test
    void kotlinEscapesTemplatesAndTipsBreakLines() {
        AnnotationModel model = AnnotationModel.builder("a.Caption")
                .add("value", new StringParameter("Total $sum"))
                .build();
        // Kotlin escapes $ as \$ so the string is not read as a template; Java leaves it
        // unchanged.
        assertEquals("@a.Caption(\"Total \\$sum\")", kotlin.render(model));
        assertEquals("@a.Caption(\"Total $sum\")", java.render(model));

        AnnotationModel lines = AnnotationModel.builder("a.Role")
                .add("name", "admin")
                .add("screens", new ArrayParameter<>(Arrays.asList(new StringParameter("s1"), new StringParameter("s2"))).multiline())
                .add("description", new StringParameter("text").onNewLine())
                .build();
        // multiline puts each element and the closing brace on new lines, and onNewLine breaks
        // before description. Each comma keeps its trailing space before the break.
        assertEquals("@a.Role(name = \"admin\", screens = {\n\"s1\", \n\"s2\"\n}, \ndescription = \"text\")", java.render(lines));
    }

    @Test
    void aValueBesideOtherParametersKeepsItsName() {
        // This anonymous Annotation always inserts and names a.Caption; generate is called with a
        // null attribute, which getFqn here ignores.
        Annotation caption = new Annotation() {
            @Override
            public boolean isInsert(EntityAttribute attribute, Entity entity) {
                return true;
            }

            @Override
            public String getFqn(EntityAttribute attribute) {
                return "a.Caption";
            }
        };
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("value", "\"Total\"");
        // generate writes the simple name Caption and, because value is the only parameter, leaves
        // out value =.
        assertEquals("@Caption(\"Total\")", caption.generate(null, params));

        params.put("locale", "\"en\"");
        // A second parameter makes every parameter named, in the insertion order that
        // LinkedHashMap keeps.
        assertEquals("@Caption(value = \"Total\", locale = \"en\")", caption.generate(null, params));
    }
}
