/*
 * Dialog window that turns a pasted dependency declaration, in Gradle or Maven form as chosen by a
 * radio group, into a Dependency that the caller reads through getDependency. commit parses the
 * text in the selected format and closes the window only when parsing produced a dependency.
 * Otherwise a message is shown through app.showMessage and the window stays open for correction.
 * Maven text is read as XML, while Gradle text goes through DependencyParser and its parse tree is
 * walked by numeric token types.
 */
package com.telsaria.studio.ui.importproject;

import com.telsaria.studio.backend.parser.DependencyParser;
import com.telsaria.studio.backend.parser.ParseNode;
import com.telsaria.studio.backend.parser.TokenType;
import com.telsaria.studio.common.TextRange;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.model.Dependency;
import com.telsaria.studio.common.model.Language;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AbstractEditorWindow;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.TextArea;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DependencyEditor extends AbstractEditorWindow {

    private final static String GRADLE_TYPE ="Gradle";
    private final static String MAVEN_TYPE ="Maven";

    private final TextArea input;
    private final OptionGroup typeSelector;

    /**
     * Holds the result of the last parse. It stays null until one succeeds, is overwritten with
     * null by a failed parse, and is left untouched when blank text closes the window.
     */
    private Dependency dependency;

    private DependencyParser parser;

    public DependencyEditor(App app) {
        super(app);
        parser = app.get(DependencyParser.class);
        setCaption(msg.get("DependencyEditor.caption"));
        setWidth("600px");
        setHeight("260px");

        typeSelector = new OptionGroup();
        typeSelector.setNullSelectionAllowed(false);
        typeSelector.addItems(Arrays.asList(GRADLE_TYPE, MAVEN_TYPE));
        // Gradle is preselected, and null selection is disallowed so that getValue yields one of
        // the two type strings.
        typeSelector.setValue(GRADLE_TYPE);
        typeSelector.addStyleName("horizontal");
        typeSelector.setMultiSelect(false);
        layout.addComponent(typeSelector);

        input = new TextArea();
        input.setHeight(100, Sizeable.Unit.PERCENTAGE);
        input.setWidth(100, Sizeable.Unit.PERCENTAGE);
        layout.addComponent(input);
        layout.setExpandRatio(input, 1.0f);
    }

    public void setText(String text) {
        this.input.setValue(text);
    }

    @Override
    protected void commit() {
        String text = input.getValue();
        // Blank input closes the window without changing dependency, so a fresh window then
        // reports null.
        if(StringUtils.isBlank(text)) {
            close();
            return;
        }

        Object type = typeSelector.getValue();
        if(GRADLE_TYPE.equals(type)) {
            dependency = parseGradle(text);
        } else if(MAVEN_TYPE.equals(type)) {
            dependency = parseMaven(text);
        } else {
            app.showMessage(msg.get("DependencyEditor.unsupportedType"));
        }
        // A failed parse has stored null here, so the window stays open with the error already
        // shown.
        if(dependency != null) {
            close();
        }
    }

    @Nullable
    private Dependency parseMaven(String text) {
        try {
            Document doc = XmlUtils.parse(text);
            Element element = doc.getDocumentElement();

            Element groupE = DomUtil.getChild(element, "groupId");
            if(groupE == null) {
                app.showMessage("Group not found");
                return null;
            }
            Element artifactE = DomUtil.getChild(element, "artifactId");
            if(artifactE == null) {
                app.showMessage("Artifact not found");
                return null;
            }
            Element versionE = DomUtil.getChild(element, "version");
            if(versionE == null) {
                app.showMessage("Version not found");
                return null;
            }

            String config = DomUtil.getText(groupE) + ":" + DomUtil.getText(artifactE) + ":"
                    + DomUtil.getText(versionE);
            return new Dependency("compile", config);
        } catch (Exception e) {
            app.showMessage(e.getMessage());
            return null;
        }
    }

    @Nullable
    private Dependency parseGradle(String text) {
        try {
            ParseNode n = parser.parse(text, "", Language.DEFAULT);
            // Text that parses to an empty tree still yields a "compile" dependency with an empty
            // coordinate, so commit closes the window.
            if(n == ParseNode.EMPTY) {
                return new Dependency("compile", "");
            }

            // expression node
            n = n.findChild(TokenType.of(28));
            if (n == ParseNode.EMPTY) {
                app.showMessage(msg.get("DependencyEditor.nodeNotFound", "expression"));
                return null;

            }

            // method call node
            n = n.findChild(TokenType.of(27));
            if (n == ParseNode.EMPTY) {
                app.showMessage(msg.get("DependencyEditor.nodeNotFound", "method"));
                return null;
            }

            // identifier naming the configuration
            ParseNode identity = n.findChild(TokenType.of(87));

            if (identity == ParseNode.EMPTY) {
                app.showMessage(msg.get("DependencyEditor.nodeNotFound", "ident"));
                return null;
            }

            String configuration = identity.getText();
            if (!SupportedConfigurations.COMPILE_SET.contains(configuration)
                    && !SupportedConfigurations.IMPLEMENTATION_SET.contains(configuration)) {
                app.showMessage(msg.get("DependencyEditor.unsupportedConfigure", configuration));
                return null;
            }

            // argument list node
            ParseNode elist = n.findChild(TokenType.of(33));

            if (elist == ParseNode.EMPTY) {
                app.showMessage(msg.get("DependencyEditor.nodeNotFound", "elsit"));
                return null;
            }
            ParseNode fc = elist.getFirstChild();
            StringBuilder config = new StringBuilder();

            // When the first argument has type 54, each type-54 child of the argument list adds
            // its second child's value, and the values are joined with ":". Three such children
            // with values g, a and 1 give "g:a:1".
            if (fc.getType() == 54) {
                for (ParseNode c : (List<ParseNode>) (List) elist.getChildren()) {
                    if (c.getType() == 54) {
                        ParseNode secondC = c.getSecondChild();
                        if (config.length() > 0) {
                            config.append(":");
                        }
                        // For a call or expression (27 or 28), the text of the type-88 node found
                        // below it is used instead of the node's whole text.
                        if (secondC.getType() == 27 || secondC.getType() == 28) {
                            // take the string literal inside the call or expression
                            config.append(secondC.findChild(TokenType.of(88)).getText());
                        } else {
                            config.append(secondC.getText());
                        }
                    }
                }
            } else {
                // A call wrapped in an expression as the first argument is copied verbatim from
                // the source text by its range, so the whole call becomes the coordinate.
                if (fc.getType() == 28 && fc.getFirstChild().getType() == 27) {
                    TextRange range = fc.getFirstChild().getRange(text);
                    config = new StringBuilder(text.substring(range.start(), range.end()));
                } else {
                    // Otherwise the first argument's own first child must be a type-88 node, and
                    // its text becomes the coordinate. Anything else is rejected.
                    fc = fc.getFirstChild();
                    if (fc.getType() == 88) {
                        config = new StringBuilder(fc.getText());
                    } else {
                        app.showMessage(msg.get("DependencyEditor.nodeNotFound", "string literal"));
                        return null;
                    }

                }
            }

            Dependency dep = new Dependency(configuration, config.toString());

            // optional closure block following the dependency
            ParseNode closureNode = n.findChild(TokenType.of(50));
            // The closure is optional. When present, its exact source text is cut out by range and
            // stored on the dependency unchanged.
            if (closureNode != ParseNode.EMPTY) {
                TextRange range = closureNode.getRange(text);
                String body = text.substring(range.start(), range.end());
                dep.setClosureBlock(body);
            }
            return dep;
        } catch (Exception e) {
            app.showMessage(e.getMessage());
            return null;
        }
    }

    @Nullable
    public Dependency getDependency() {
        return dependency;
    }
}
