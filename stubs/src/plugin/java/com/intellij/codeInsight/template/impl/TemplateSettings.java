// Stand-in for IntelliJ's com.intellij.codeInsight.template.impl.TemplateSettings (not in kotlin-compiler): the live templates known to the host, by key and group: as the IDE's, those of the files that the declared defaultLiveTemplatesProvider extensions name (in the IDE's templateSet form), and those added.
package com.intellij.codeInsight.template.impl;

import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.Macro;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.extensions.ExtensionsArea;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

public class TemplateSettings {
    private static final TemplateSettings INSTANCE = new TemplateSettings();
    /** A variable of a template's text ($NAME$; $END$ is where the caret goes, $$ a dollar sign). */
    private static final Pattern VARIABLE = Pattern.compile("\\$(\\w*)\\$");

    private final Map<String, TemplateImpl> templates = new LinkedHashMap<>();
    private boolean defaultsLoaded;

    public static TemplateSettings getInstance() {
        INSTANCE.loadDefaultTemplates();
        return INSTANCE;
    }

    public synchronized void addTemplate(@NotNull TemplateImpl template) {
        templates.put(template.getGroupName() + "/" + template.getKey(), template);
    }

    @Nullable
    public synchronized TemplateImpl getTemplate(@NotNull String key, @NotNull String group) {
        return templates.get(group + "/" + key);
    }

    /** Once the application holds the providers' point: the templates of each file they name, as the IDE loads them. */
    private synchronized void loadDefaultTemplates() {
        Application application = ApplicationManager.getApplication();
        if (defaultsLoaded || application == null
                || !application.getExtensionArea().hasExtensionPoint(DefaultLiveTemplatesProvider.EP_NAME.getName())) {
            return;
        }
        defaultsLoaded = true;
        ExtensionsArea area = application.getExtensionArea();
        for (DefaultLiveTemplatesProvider provider : area.getExtensionPoint(DefaultLiveTemplatesProvider.EP_NAME).getExtensionList()) {
            for (String path : provider.getDefaultLiveTemplateFiles()) {
                try (InputStream in = provider.getClass().getResourceAsStream(path)) {
                    Element set = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
                    NodeList declared = set.getElementsByTagName("template");
                    for (int i = 0; i < declared.getLength(); i++) {
                        addTemplate(readTemplate((Element) declared.item(i), set.getAttribute("group"), area));
                    }
                } catch (Exception e) {
                    throw new IllegalStateException("Cannot read the live templates " + path, e);
                }
            }
        }
    }

    private static TemplateImpl readTemplate(Element declared, String group, ExtensionsArea area) {
        TemplateImpl template = new TemplateImpl(declared.getAttribute("name"), group);
        template.setToReformat(Boolean.parseBoolean(declared.getAttribute("toReformat")));
        template.setToShortenLongNames(!"false".equals(declared.getAttribute("toShortenFQNames")));
        Map<String, Expression> expressions = new HashMap<>();
        NodeList variables = declared.getElementsByTagName("variable");
        for (int i = 0; i < variables.getLength(); i++) {
            Element variable = (Element) variables.item(i);
            String expression = variable.getAttribute("expression").isEmpty()
                    ? variable.getAttribute("defaultValue") : variable.getAttribute("expression");
            expressions.put(variable.getAttribute("name"),
                    expression.isEmpty() ? new TextExpression("") : parseExpression(expression, new int[1], area));
        }
        NodeList options = declared.getElementsByTagName("option");
        for (int i = 0; i < options.getLength(); i++) {
            Element option = (Element) options.item(i);
            if (Boolean.parseBoolean(option.getAttribute("value"))) {
                template.addContext(option.getAttribute("name"));
            }
        }
        String value = declared.getAttribute("value");
        Matcher matcher = VARIABLE.matcher(value);
        int last = 0;
        while (matcher.find()) {
            template.addTextSegment(value.substring(last, matcher.start()));
            String name = matcher.group(1);
            if (name.isEmpty()) {
                template.addTextSegment("$");
            } else if (name.equals("END")) {
                template.addEndVariable();
            } else {
                template.addVariable(new VariableNode(name, expressions.getOrDefault(name, new TextExpression(""))), true);
            }
            last = matcher.end();
        }
        template.addTextSegment(value.substring(last));
        return template;
    }

    /**
     * A variable's expression, from at[0] on: a call of a declared macro (name(parameter, ...)), a "text", or the
     * name of another variable of the template, which stands for its value.
     */
    private static Expression parseExpression(String text, int[] at, ExtensionsArea area) {
        while (Character.isWhitespace(text.charAt(at[0]))) {
            at[0]++;
        }
        if (text.charAt(at[0]) == '"') {
            int end = text.indexOf('"', at[0] + 1);
            String literal = text.substring(at[0] + 1, end);
            at[0] = end + 1;
            return new TextExpression(literal);
        }
        int start = at[0];
        while (at[0] < text.length() && Character.isJavaIdentifierPart(text.charAt(at[0]))) {
            at[0]++;
        }
        String name = text.substring(start, at[0]);
        if (at[0] == text.length() || text.charAt(at[0]) != '(') {
            return new VariableNode(name, null);
        }
        at[0]++;
        Macro macro = area.getExtensionPoint(Macro.EP_NAME).getExtensionList().stream()
                .filter(declared -> declared.getName().equals(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No live template macro " + name));
        MacroCallNode call = new MacroCallNode(macro);
        while (text.charAt(at[0]) != ')') {
            call.addParameter(parseExpression(text, at, area));
            while (Character.isWhitespace(text.charAt(at[0])) || text.charAt(at[0]) == ',') {
                at[0]++;
            }
        }
        at[0]++;
        return call;
    }
}
