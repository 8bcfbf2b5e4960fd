/*
 * Checks JavaParser over source text against a StudioTestProject folder. The tests cover reading
 * the class name, ancestor, imports and annotations, and resolving simple type names through
 * imports, the own package and java.lang. They also cover editing source held in a StringBuilder:
 * removing interfaces, adding a method and setting an ancestor. For the ancestor case the test
 * compares the Java parser with the Groovy one.
 */
package com.telsaria.studio.backend.ast.java;

import com.telsaria.studio.backend.StudioTestProject;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.groovy.GroovyParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class JavaParserTest {

    @TempDir
    Path dir;

    /**
     * The shared source has a nested class with its own extends clause, a wildcard import and two
     * interfaces, the cases where a naive reading of a plain class would go wrong.
     */
    private static final String ORDER = "package com.demo.entity;\n\n"
            + "import com.demo.base.StandardEntity;\n"
            + "import com.demo.util.*;\n\n"
            + "@Table(name = \"DEMO_ORDER\")\n"
            + "public class Order extends StandardEntity implements Named, Cloneable {\n"
            + "    static class Inner extends Other { }\n"
            + "    private String number;\n"
            + "}\n";

    @Test
    void parsesClassAncestorImportsAndAnnotations() throws Exception {
        // A real file in the wildcard package and an empty file in the entity's own package, both
        // under the global module's src, give getAllImports package contents to list; the empty
        // file still counts by its file name.
        Path util = dir.resolve("modules/global/src/com/demo/util");
        Files.createDirectories(util);
        Files.writeString(util.resolve("Named.java"), "package com.demo.util; public interface Named {}");
        Path entity = Files.createDirectories(dir.resolve("modules/global/src/com/demo/entity"));
        Files.writeString(entity.resolve("Sibling.java"), "");
        JavaParser parser = new StudioTestProject(dir).javaParser;

        AstNode root = parser.getRootNode(ORDER, "Order.java");
        assertEquals("Order", parser.getClassNameNode(root).getText());
        assertTrue(parser.isValid(ORDER, "Order.java"));
        assertFalse(parser.isEnum(root));
        // the top-level extends clause wins over the nested class's, resolved through the imports
        assertEquals("com.demo.base.StandardEntity", parser.getAncestor(ORDER, "Order.java"));
        // declared imports, the wildcard's contents, then the own package and its contents
        assertEquals(java.util.List.of("com.demo.base.StandardEntity", "com.demo.util.*", "com.demo.util.Named",
                "com.demo.entity.*", "com.demo.entity.Sibling"), parser.getAllImports(root));
        assertNotNull(parser.findClassAnnotation(ORDER, "Order.java", "Table"));
        assertNull(parser.findClassAnnotation(ORDER, "Order.java", "Entity"));
        assertTrue(JavaParser.isReservedKeyword("class"));
        assertFalse(JavaParser.isReservedKeyword("order"));
    }

    @Test
    void removesInterfacesFromImplementsClause() {
        JavaParser parser = new StudioTestProject(dir).javaParser;
        StringBuilder src = new StringBuilder(ORDER);
        // removeInterface takes a fully qualified name and matches it to the simple name in the
        // clause, returning false when nothing was removed.
        assertTrue(parser.removeInterface(src, "Order.java", "com.demo.util.Named"));
        assertTrue(src.toString().contains("extends StandardEntity implements Cloneable {"), src.toString());
        assertFalse(parser.removeInterface(src, "Order.java", "java.io.Serializable"));
        // Cloneable matches through java.lang without any import, and removing the last interface
        // drops the implements keyword too.
        assertTrue(parser.removeInterface(src, "Order.java", "java.lang.Cloneable"));
        assertTrue(src.toString().contains("extends StandardEntity {"), src.toString());
    }

    @Test
    void unreadableSourceGivesEmptyTreeAndIsNotValid() {
        JavaParser parser = new StudioTestProject(dir).javaParser;
        String broken = "package a;\npublic class X { String s = \"open;\n}\n";
        // Unlike AstGenerator, which throws ParseException for this text, getRootNode returns
        // NOT_FOUND.
        assertSame(AstNode.NOT_FOUND, parser.getRootNode(broken, "X.java"));
        assertFalse(parser.isValid(broken, "X.java"));
        // A package declaration with no type is also not valid.
        assertFalse(parser.isValid("package a;\n", "X.java"));
    }

    @Test
    void resolvesSimpleTypeNamesAgainstTheSource() {
        JavaParser parser = new StudioTestProject(dir).javaParser;
        String head = "package com.demo.entity;\nimport com.demo.base.Outer;\nimport java.util.*;\n";
        AstNode root = parser.getRootNode(head + "class A {}", "A.java");
        // The checks below run in this order: an explicit import, an explicit import plus a nested
        // name, the java.util wildcard, java.lang, the own package as fallback, and an already
        // dotted name returned unchanged.
        assertEquals("com.demo.base.Outer", parser.getFQNType("Outer", root));
        assertEquals("com.demo.base.Outer.Inner", parser.getFQNType("Outer.Inner", root));
        assertEquals("java.util.Date", parser.getFQNType("Date", root));
        assertEquals("java.lang.String", parser.getFQNType("String", root));
        assertEquals("com.demo.entity.Status", parser.getFQNType("Status", root));
        assertEquals("a.b.Given", parser.getFQNType("a.b.Given", root));
        // one non-java wildcard: taken from it; two: ambiguous
        AstNode one = parser.getRootNode(head + "import com.x.*;\nclass A {}", "A.java");
        assertEquals("com.x.Status", parser.getFQNType("Status", one));
        AstNode two = parser.getRootNode(head + "import com.x.*;\nimport com.y.*;\nclass A {}", "A.java");
        assertNull(parser.getFQNType("Status", two));
    }

    @Test
    void removesALaterInterfaceAfterALineBreak() {
        JavaParser parser = new StudioTestProject(dir).javaParser;
        // The interfaces are split over two lines, so removing the later one must also drop the
        // comma and the line break before it.
        StringBuilder src = new StringBuilder(ORDER.replace("Named, Cloneable", "Named,\n        Cloneable"));
        assertTrue(parser.removeInterface(src, "Order.java", "java.lang.Cloneable"));
        assertTrue(src.toString().contains("extends StandardEntity implements Named {"), src.toString());
    }

    @Test
    void addedMethodImportsNoPrimitiveType() {
        JavaParser parser = new StudioTestProject(dir).javaParser;
        StringBuilder src = new StringBuilder("package a;\n\npublic class X {\n}\n");
        // Parameter types and names are parallel arrays. The qualified Date is written by its
        // simple name and int stays as is, and isValid then checks that the edited source still
        // parses.
        parser.addMethod(src, "X.java", "public void", "run", new String[]{"int", "java.util.Date"},
                new String[]{"count", "date"});
        assertTrue(src.toString().contains("public void run(int count, Date date)"), src.toString());
        assertTrue(parser.isValid(src.toString(), "X.java"), src.toString());
    }

    @Test
    void ancestorOfAGenericClassGoesAfterItsTypeParameters() {
        StudioTestProject p = new StudioTestProject(dir);
        StringBuilder src = new StringBuilder("package a;\n\npublic class X<T> implements Runnable {\n}\n");
        // The extends clause goes after the type parameters and before implements in both parsers,
        // and the base class is written by its simple name.
        p.javaParser.setAncestor(src, "X.java", "b.Base");
        assertTrue(src.toString().contains("public class X<T> extends Base implements Runnable {"), src.toString());
        StringBuilder groovy = new StringBuilder("package a\n\nclass X<T> implements Runnable {\n}\n");
        new GroovyParser(p.astGenerator, p.console, p.baseSources, p.project).setAncestor(groovy, "X.groovy", "b.Base");
        assertTrue(groovy.toString().contains("class X<T> extends Base implements Runnable {"), groovy.toString());
    }

    @Test
    void nestedTypeIsNotResolvedThroughAnImportThatOnlyEndsWithItsOuterName() {
        JavaParser parser = new StudioTestProject(dir).javaParser;
        // MyOuter ends with the text Outer, so a plain suffix match on imports would wrongly
        // resolve Outer.Inner through it.
        AstNode root = parser.getRootNode("package com.demo.entity;\nimport com.demo.base.MyOuter;\nclass A {}", "A.java");
        assertNotEquals("com.demo.base.MyOuter.Inner", parser.getFQNType("Outer.Inner", root));
    }
}
