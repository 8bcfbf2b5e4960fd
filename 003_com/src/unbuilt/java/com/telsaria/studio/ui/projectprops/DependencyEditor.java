/*
 * Provides a dialog that turns a pasted Gradle or Maven dependency declaration into a Dependency,
 * with a radio choice between the two formats that defaults to Gradle. commit parses the text with
 * the chosen parser and stores the outcome in result. It closes the dialog on success or on blank
 * input, and after a failed parse it shows an error and leaves the dialog open. Maven input is
 * read as XML with groupId, artifactId and version children; Gradle input is parsed by an
 * AstGenerator into a tree that is walked by node type to find the configuration name, the
 * notation and an optional closure.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstNodeType;
import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.SourceRange;
import com.telsaria.studio.common.model.Dependency;
import com.telsaria.studio.common.model.ScriptLanguage;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.LayoutDialog;
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.TextArea;

import java.util.Arrays;

import javax.annotation.Nullable;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DependencyEditor extends LayoutDialog {
    private static final String GRADLE_TYPE = "Gradle";
    private static final String MAVEN_TYPE = "Maven";

    private final TextArea inputArea;

    private final OptionGroup typeSelector;

    /**
     * Null until a parse succeeds; a later failed parse sets it back to null, while blank input
     * leaves it as it was.
     */
    private Dependency result;
    private AstGenerator groovyParser;

    public DependencyEditor(App app) {
        super(app);

        groovyParser = app.getBean(AstGenerator.class);

        setCaption(msg.get("DependencyEditor.caption"));
        setWidth("600px");
        // A height of -1 leaves the height undefined, so the dialog sizes to its content.
        setHeight(-1, Unit.PIXELS);

        typeSelector = new OptionGroup();
        // With null selection disallowed and Gradle preselected, one of the two types is always
        // chosen.
        typeSelector.setNullSelectionAllowed(false);
        typeSelector.addItems(Arrays.asList(GRADLE_TYPE, MAVEN_TYPE));
        typeSelector.setValue(GRADLE_TYPE);
        typeSelector.addStyleName("horizontal");
        typeSelector.setMultiSelect(false);

        body.addComponent(typeSelector);

        inputArea = new TextArea();
        inputArea.setHeight(100, Unit.PERCENTAGE);
        inputArea.setWidth(100, Unit.PERCENTAGE);

        body.addComponent(inputArea);
        // Lets the text area take the body space left after the type selector.
        body.setExpandRatio(inputArea, 1);
    }

    public void setText(String text) {
        inputArea.setValue(text);
    }

    @Override
    protected void commit() {
        String input = inputArea.getValue();
        // Blank input closes without changing result, so getResult returns whatever was there
        // before.
        if (StringUtils.isBlank(input)) {
            close();
            return;
        }

        Object selectedType = typeSelector.getValue();
        if (GRADLE_TYPE.equals(selectedType)) {
            result = parseGradle(input);
        } else if (MAVEN_TYPE.equals(selectedType)) {
            result = parseMaven(input);
        } else {
            app.showError(msg.get("DependencyEditor.unsupportedType"));
        }

        // The parsers have already shown their error, so a null result only keeps the dialog open.
        if (result != null) {
            close();
        }
    }

    /**
     * Expects groupId, artifactId and version as direct children of the root element and stops at
     * the first one missing. The configuration is always "compile"; any other child elements are
     * not read.
     */
    @Nullable
    private Dependency parseMaven(String input) {
        try {
            Document document = StudioXml.parseXml(input);
            Element rootNode = document.getDocumentElement();

            Element group = DomUtil.getChild(rootNode, "groupId");
            if (group == null) {
                app.showError("Group not found");
                return null;
            }

            Element artifact = DomUtil.getChild(rootNode, "artifactId");
            if (artifact == null) {
                app.showError("Artifact not found");
                return null;
            }

            Element version = DomUtil.getChild(rootNode, "version");
            if (version == null) {
                app.showError("Version not found");
                return null;
            }

            // Example: groupId org.x, artifactId lib and version 1.0 give "org.x:lib:1.0".
            String notation = DomUtil.getText(group) + ":" +
                    DomUtil.getText(artifact) + ":" +
                    DomUtil.getText(version);

            return new Dependency("compile", notation);
        } catch (Exception e) {
            app.showError(e.getMessage());
            return null;
        }
    }

    /**
     * Walks the parsed tree as a chain of findChild calls on node types 28, 27, 87 and 33. Each
     * missing link shows an error naming the part and returns null. The text of the type 87 node
     * becomes the configuration name, and the type 33 node's children give the notation.
     */
    @Nullable
    private Dependency parseGradle(String input) {
        try {
            AstNode root = groovyParser.parse(input, "", ScriptLanguage.GROOVY);

            // commit has already rejected blank input, so this branch covers non-blank text that
            // parses to no node; it yields a compile dependency with an empty notation instead of
            // an error.
            if (root == AstNode.NULL_NODE) {
                return new Dependency("compile", "");
            }

            // numeric arguments are Groovy AST token types
            AstNode expressionNode = root.findChild(AstNodeType.of(28));
            if (expressionNode == AstNode.NULL_NODE) {
                app.showError(msg.get("DependencyEditor.nodeNotFound", "expression"));
                return null;
            }

            AstNode methodParamNode = expressionNode.findChild(AstNodeType.of(27));
            if (methodParamNode == AstNode.NULL_NODE) {
                app.showError(msg.get("DependencyEditor.nodeNotFound", "method"));
                return null;
            }

            AstNode methodName = methodParamNode.findChild(AstNodeType.of(87));
            if (methodName == AstNode.NULL_NODE) {
                app.showError(msg.get("DependencyEditor.nodeNotFound", "ident"));
                return null;
            }
            String configurationName = methodName.getText();
            // The configuration name must appear in one of the two collections on
            // AdvancedProjectPropertiesPanel; any other name is rejected.
            if (!AdvancedProjectPropertiesPanel.SCOPES.contains(configurationName)
                    && !AdvancedProjectPropertiesPanel.WEB_RESOURCE_FOLDERS.contains(configurationName)) {
                app.showError(msg.get("DependencyEditor.unsupportedConfigure", configurationName));
                return null;
            }

            AstNode elist = methodParamNode.findChild(AstNodeType.of(33));
            if (elist == AstNode.NULL_NODE) {
                app.showError(msg.get("DependencyEditor.nodeNotFound", "elsit"));
                return null;
            }

            StringBuilder dependencyNotation;
            AstNode expressionFirst = elist.getFirstChild();
            // The first argument's type picks one of three shapes: labeled arguments (type 54), a
            // type 28 node wrapping a type 27 node, or otherwise a node whose first child must be
            // type 88.
            if (expressionFirst.getType() == 54) {
                dependencyNotation = new StringBuilder();

                // Joins the second child of each type 54 argument with colons and skips children
                // of other types. For example, values "org.x", "lib" and "1.0" give
                // "org.x:lib:1.0". A type 27 or 28 value contributes the text of its type 88 child
                // instead of its own text.
                for (AstNode labeledArgType : elist.getChildren()) {
                    if (labeledArgType.getType() == 54) {
                        AstNode labeledArg = labeledArgType.getSecondChild();
                        if (dependencyNotation.length() > 0) {
                            dependencyNotation.append(":");
                        }

                        if (labeledArg.getType() == 27 ||
                                labeledArg.getType() == 28) {
                            dependencyNotation.append(labeledArg.findChild(AstNodeType.of(88)).getText());
                        } else {
                            dependencyNotation.append(labeledArg.getText());
                        }
                    }
                }
            } else if (expressionFirst.getType() == 28
                    && expressionFirst.getFirstChild().getType() == 27) {
                // Copies the type 27 node's source text verbatim from the input, using its range,
                // instead of rebuilding it from child nodes.
                SourceRange range = expressionFirst.getFirstChild().getRange(input);
                dependencyNotation = new StringBuilder(input.substring(range.getStart(), range.getEnd()));
            } else {
                // For example, an argument whose first child is a type 88 node with text
                // "org.x:lib:1.0" gives that text unchanged as the notation.
                AstNode expression = expressionFirst.getFirstChild();
                if (expression.getType() != 88) {
                    app.showError(msg.get("DependencyEditor.nodeNotFound", "string literal"));
                    return null;
                }

                dependencyNotation = new StringBuilder(expression.getText());
            }

            Dependency dependency = new Dependency(configurationName, dependencyNotation.toString());

            // An optional type 50 child of the method node is stored as raw source text.
            AstNode closureBlock = methodParamNode.findChild(AstNodeType.of(50));
            if (closureBlock != AstNode.NULL_NODE) {
                SourceRange range = closureBlock.getRange(input);

                dependency.setClosureBlock(input.substring(range.getStart(), range.getEnd()));
            }

            return dependency;
        } catch (Exception e) {
            app.showError(e.getMessage());
            return null;
        }
    }

    /**
     * Holds the outcome of the last commit that was not blank.
     */
    @Nullable
    public Dependency getResult() {
        return result;
    }
}
