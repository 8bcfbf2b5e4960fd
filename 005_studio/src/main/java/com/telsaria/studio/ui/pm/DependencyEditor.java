/*
 * Dialog that turns one dependency declaration, typed in or set through setDependency, into a
 * MavenDependency. An option group chooses Gradle or Maven syntax, and commit parses the text with
 * the matching method. The dialog closes once committedMavenDependency holds a dependency; blank
 * text closes it at once without parsing. Maven text is read as an XML element with groupId,
 * artifactId and version children. Gradle text is parsed into a Groovy syntax tree and walked from
 * an expression to its method call, whose name must be a configuration listed in
 * AdvancedProjectPropertiesPanel.
 */
package com.telsaria.studio.ui.pm;

import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstNodePredicates;
import com.telsaria.studio.common.Location;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.model.MavenDependency;
import com.telsaria.studio.common.model.SourceType;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AbstractMainLayoutEditor;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.TextArea;

import java.util.Arrays;

import javax.annotation.Nullable;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

public class DependencyEditor extends AbstractMainLayoutEditor {

    private static final String GRADLE_TYPE = "Gradle";
    private static final String MAVEN_TYPE = "Maven";

    // Groovy AST node types
    private static final int METHOD_CALL = 27;
    private static final int EXPR = 28;
    private static final int ELIST = 33;
    private static final int CLOSABLE_BLOCK = 50;
    private static final int LABELED_ARG = 54;
    private static final int IDENT = 87;
    private static final int STRING_LITERAL = 88;

    private final TextArea editorArea;
    private final OptionGroup dependencyTypeField;
    /**
     * Set by commit from the chosen parser; stays null until a parse returns a dependency.
     */
    private MavenDependency committedMavenDependency;

    private AstGenerator astGenerator;

    public DependencyEditor(App app) {
        super(app);
        this.astGenerator = app.getBean(AstGenerator.class);

        setCaption(msg.get("DependencyEditor.caption"));
        setWidth("600px");
        // A height of -1 leaves the height undefined, so the window sizes itself to its content.
        setHeight(-1, Sizeable.Unit.PIXELS);

        dependencyTypeField = new OptionGroup();
        dependencyTypeField.setNullSelectionAllowed(false);
        dependencyTypeField.addItems(Arrays.asList(GRADLE_TYPE, MAVEN_TYPE));
        // Gradle is the default, and null selection is off, so one of the two types stays
        // selected.
        dependencyTypeField.setValue(GRADLE_TYPE);
        dependencyTypeField.addStyleName("horizontal");
        dependencyTypeField.setMultiSelect(false);

        mainLayout.addComponent(dependencyTypeField);

        editorArea = new TextArea();
        editorArea.setHeight(100, Sizeable.Unit.PERCENTAGE);
        editorArea.setWidth(100, Sizeable.Unit.PERCENTAGE);
        mainLayout.addComponent(editorArea);
        mainLayout.setExpandRatio(editorArea, 1f);
    }

    public void setDependency(String dependency) {
        editorArea.setValue(dependency);
    }

    @Override
    protected void commit() {
        String value = editorArea.getValue();
        // Empty or whitespace-only text closes the dialog without parsing, and the held dependency
        // is not changed.
        if (StringUtils.isBlank(value)) {
            close();
            return;
        }

        Object dependencyType = dependencyTypeField.getValue();
        if (GRADLE_TYPE.equals(dependencyType)) {
            committedMavenDependency = parseGradleDepends(value);
        } else if (MAVEN_TYPE.equals(dependencyType)) {
            committedMavenDependency = parseMavenDepends(value);
        } else {
            app.showWrapNotification(msg.get("DependencyEditor.unsupportedType"));
        }

        // A null result keeps the dialog open so the text can be corrected after the notification.
        if (committedMavenDependency != null) {
            close();
        }
    }

    @Nullable
    private MavenDependency parseMavenDepends(String value) {
        try {
            // The document element is taken as the dependency. For
            // <dependency><groupId>g</groupId><artifactId>a</artifactId><version>1.0</version></dependency>
            // the result is "g:a:1.0".
            Element dependencyElem = StudioXml.parse(value).getDocumentElement();

            Element groupId = DomUtil.getChild(dependencyElem, "groupId");
            if (groupId == null) {
                app.showWrapNotification("Group not found");
                return null;
            }

            Element artifactId = DomUtil.getChild(dependencyElem, "artifactId");
            if (artifactId == null) {
                app.showWrapNotification("Artifact not found");
                return null;
            }

            Element version = DomUtil.getChild(dependencyElem, "version");
            if (version == null) {
                app.showWrapNotification("Version not found");
                return null;
            }

            String depends = DomUtil.getText(groupId) + ":"
                    + DomUtil.getText(artifactId) + ":"
                    + DomUtil.getText(version);

            // Any scope element is not read; the configuration is always "compile".
            return new MavenDependency("compile", depends);
        } catch (Exception e) {
            // Any parse or lookup error is shown with its message, and null is returned.
            app.showWrapNotification(e.getMessage());
        }

        return null;
    }

    @Nullable
    private MavenDependency parseGradleDepends(String value) {
        try {
            // With no root node, an empty "compile" dependency is returned. Commit treats it as a
            // result and closes the dialog.
            AstNode rootNode = astGenerator.getRootNode(value, "", SourceType.GROOVY);
            if (rootNode == AstNode.NOT_FOUND) {
                return new MavenDependency("compile", "");
            }

            // The path goes from expression to method call to identifier. The identifier's text is
            // the configuration, such as compile in compile 'g:a:1.0'.
            AstNode exprNode = rootNode.findChild(AstNodePredicates.type(EXPR));
            if (exprNode == AstNode.NOT_FOUND) {
                app.showWrapNotification(msg.format("DependencyEditor.nodeNotFound", "expression"));
                return null;
            }

            AstNode methodCall = exprNode.findChild(AstNodePredicates.type(METHOD_CALL));
            if (methodCall == AstNode.NOT_FOUND) {
                app.showWrapNotification(msg.format("DependencyEditor.nodeNotFound", "method"));
                return null;
            }

            AstNode identNode = methodCall.findChild(AstNodePredicates.type(IDENT));
            if (identNode == AstNode.NOT_FOUND) {
                app.showWrapNotification(msg.format("DependencyEditor.nodeNotFound", "ident"));
                return null;
            }

            String configure = identNode.getText();
            if (AdvancedProjectPropertiesPanel.GLOBAL_KNOWN_CONFIGURATIONS.contains(configure)
                    || AdvancedProjectPropertiesPanel.WEB_KNOWN_CONFIGURATIONS.contains(configure)) {
                AstNode elistNode = methodCall.findChild(AstNodePredicates.type(ELIST));
                if (elistNode == AstNode.NOT_FOUND) {
                    app.showWrapNotification(msg.format("DependencyEditor.nodeNotFound", "elsit"));
                    return null;
                }

                // The first argument picks one of three forms: labeled arguments, an expression
                // wrapping a method call, or a string literal.
                AstNode firstChild = elistNode.getFirstChild();

                StringBuilder gav = new StringBuilder();
                // Labeled values are joined in source order. group: 'g', name: 'a', version: '1.0'
                // gives "g:a:1.0". A value that is a call or expression contributes the text of a
                // string literal found under it.
                if (firstChild.getType() == LABELED_ARG) {
                    for (AstNode childNode : elistNode.getChildren()) {
                        if (childNode.getType() != LABELED_ARG)
                            continue;

                        AstNode lastChild = childNode.getLastChild();
                        // Puts a colon before each value except the first.
                        if (gav.length() > 0) {
                            gav.append(":");
                        }

                        if (lastChild.getType() == METHOD_CALL || lastChild.getType() == EXPR) {
                            AstNode strLiteralNode = lastChild.findChild(AstNodePredicates.type(STRING_LITERAL));
                            gav.append(strLiteralNode.getText());
                        } else {
                            gav.append(lastChild.getText());
                        }
                    }
                } else if (firstChild.getType() == EXPR && firstChild.getFirstChild().getType() == METHOD_CALL) {
                    AstNode methodCallNode = firstChild.getFirstChild();
                    Location loc = methodCallNode.getLocationIn(value);
                    // The call is copied as raw source text, using its location in the input.
                    gav = new StringBuilder(value.substring(loc.getStart(), loc.getEnd()));
                } else {
                    AstNode strLiteralExpr = firstChild.getFirstChild();
                    if (strLiteralExpr.getType() != STRING_LITERAL) {
                        app.showWrapNotification(msg.format("DependencyEditor.nodeNotFound", "string literal"));
                        return null;
                    }

                    // The literal's text is used as the coordinates unchanged; for compile
                    // 'g:a:1.0' that is "g:a:1.0".
                    gav = new StringBuilder(strLiteralExpr.getText());
                }

                MavenDependency mavenDependency = new MavenDependency(configure, gav.toString());

                // A trailing closure block is kept as its exact source text on the dependency.
                AstNode closableBlock = methodCall.findChild(AstNodePredicates.type(CLOSABLE_BLOCK));
                if (closableBlock != AstNode.NOT_FOUND) {
                    Location loc = closableBlock.getLocationIn(value);
                    String closureBlock = value.substring(loc.getStart(), loc.getEnd());
                    mavenDependency.setClosureBlock(closureBlock);
                }

                return mavenDependency;
            } else {
                // Configurations in neither known list are rejected, and the notification names
                // them.
                app.showWrapNotification(msg.format("DependencyEditor.unsupportedConfigure", configure));
                return null;
            }
        } catch (Exception e) {
            app.showWrapNotification(e.getMessage());
        }

        return null;
    }

    /**
     * Null until a commit's parse returns a dependency.
     */
    @Nullable
    public MavenDependency getCommittedMavenDependency() {
        return committedMavenDependency;
    }
}
