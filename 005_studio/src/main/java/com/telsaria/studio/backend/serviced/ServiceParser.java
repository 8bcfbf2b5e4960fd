/*
 * Rewrites service interface and bean sources as text so they match the Service model, and reads
 * REST method signatures and the service name back out of them. Each edit copies the source into a
 * StringBuilder, finds nodes with a SourceParser, splices replacements in at their locations, and
 * stores the buffer back on the Service. Interface and bean sources use separate parsers, both
 * Java until setSourceType or setBeanSourceType switches them. Each parser must therefore be set
 * to the language of the source it will edit before the update methods are called.
 */
package com.telsaria.studio.backend.serviced;

import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstNodePredicates;
import com.telsaria.studio.backend.ast.SourceParser;
import com.telsaria.studio.backend.ast.SourceParserFactory;
import com.telsaria.studio.backend.ast.SourceTokens;
import com.telsaria.studio.backend.ast.java.JavaParserHelper;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.Location;
import com.telsaria.studio.common.model.RestMethod;
import com.telsaria.studio.common.model.RestMethodParam;
import com.telsaria.studio.common.model.RestService;
import com.telsaria.studio.common.model.Service;
import com.telsaria.studio.common.model.SourceType;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.parboiled.common.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceParser {


	/**
	 * Matches a SpEL type reference such as "#{T(com.example.OrderService).NAME}": group 1 is
	 * com.example.OrderService and group 3 is NAME, while group 2 holds only the last repeated
	 * package segment, here "example.".
	 */
	private final Pattern spElServiceNamePattern = Pattern.compile("#\\{T\\(((\\w+\\.)+\\w+)\\)\\.(\\w+)\\}");
	
    private Logger log = LoggerFactory.getLogger(getClass());

    private SourceParser sourceParser;
    private SourceParser beanSourceParser;
    private SourceParserFactory sourceParserFactory;

    public ServiceParser(SourceParserFactory sourceParserFactory) {
        this.sourceParserFactory = sourceParserFactory;
        this.sourceParser = this.sourceParserFactory.getSourceParser(SourceType.JAVA);
        this.beanSourceParser = this.sourceParserFactory.getSourceParser(SourceType.JAVA);
    }

    public void setSourceType(SourceType sourceType) {
        sourceParser = sourceParserFactory.getSourceParser(sourceType);
    }

    public void setBeanSourceType(SourceType sourceType) {
        beanSourceParser = sourceParserFactory.getSourceParser(sourceType);
    }

    /**
     * Does nothing without bean source; the bean class name must be set, since its package and
     * simple name are read at once. In order, it sets the package and renames the class. It then
     * drops oldInterface from the implemented interfaces if it differs from the current one, and
     * adds the current interface. Finally it points the Service annotation at Interface.NAME and
     * imports the interface across packages. A null oldInterface skips the removal.
     */
    public void updateBean(Service service, ClassName oldInterface) {
        if (service.getBeanSource() == null) {
            return;
        }

        StringBuilder sb = new StringBuilder(service.getBeanSource());
        ClassName name = service.getBeanClassName();
        String packageString = getPackageString(name, beanSourceParser);

        updatePackage(service, sb, packageString, beanSourceParser);
        updateClassname(service, sb, name.getSimple());

        if (oldInterface != null && !service.getInterfaceClassName().equals(oldInterface)) {
            updateInterface(service, sb, oldInterface, false);
        }

        updateInterface(service, sb, service.getInterfaceClassName(), true);
        updateServiceAnnotation(service, sb);

        if (service.getBeanClassName() != null
                && service.getInterfaceClassName() != null
                && service.getBeanClassName().getPackage() != null
                && !service.getBeanClassName().getPackage().equals(service.getInterfaceClassName().getPackage())) {
            // An import is added only across packages, e.g. bean com.a.impl.FooBean with interface
            // com.a.FooService gets an import of com.a.FooService.
            beanSourceParser.addImport(sb, "", service.getInterfaceClassName().getFull());
        }

        service.setBeanSource(sb.toString());
    }

    private void updateServiceAnnotation(Service service, StringBuilder sb) {
        // The Service annotation's expression is replaced with, e.g., "FooService.NAME", so the
        // bean's service name follows the interface constant; an expression located at offset 0 is
        // left as it is.
        AstNode exprServiceAnnotation = beanSourceParser.getExprClassAnnotation(sb, "Service");
        if (exprServiceAnnotation != AstNode.NOT_FOUND) {
            Location loc = exprServiceAnnotation.getLocationIn(sb);
            if(loc.getStart() != 0) {
                sb.replace(loc.getStart(), loc.getEnd(), service.getInterfaceClassName().getSimple() + ".NAME");
            }
        } else {
            log.warn("No Service annotation found. Service name hasn't been set.");
        }


    }

    /**
     * The interface counterpart of updateBean fixes package, interface name and the NAME attribute
     * value in the interface source, and returns at once if that source is null.
     */
    public void updateServiceInterface(Service service) {
        if (service.getInterfaceSource() == null) {
            return;
        }
        StringBuilder sb = new StringBuilder(service.getInterfaceSource());
        ClassName name = service.getInterfaceClassName();
        String packageString = getPackageString(name, sourceParser);
        updatePackage(service, sb, packageString, sourceParser);
        updateInterfaceName(service, sb, name.getSimple());
        updateServiceName(service, sb);
        service.setInterfaceSource(sb.toString());
    }

    private void updateServiceName(Service service, StringBuilder sb) {
        // Writes the model's service name into the interface's NAME attribute, the constant the
        // bean annotation refers to.
        sourceParser.setAttrValue(sb, service.getInterfaceClassName().getFull(), "NAME", service.getName());
    }

    private void updateClassname(Service service, StringBuilder sb, String classname) {
        // The tree is built from the buffer's current text rather than the stored source, so node
        // locations account for the package edit already made.
        AstNode rootNode = beanSourceParser.getRootNode(sb.toString(), "");
        AstNode classNameNode = beanSourceParser.getClassNameNode(rootNode);

        if (classNameNode != AstNode.NOT_FOUND) {
            Location location = classNameNode.getLocationIn(sb);
            sb.replace(location.getStart(), location.getEnd(), classname);
        } else {
            log.warn("Cannot find class name node in {} service class", service.getName());
        }
    }

    private void updateInterfaceName(Service service, StringBuilder sb, String classname) {
        AstNode rootNode = sourceParser.getRootNode(sb.toString(), "");
        AstNode classNameNode = sourceParser.getInterfaceNameNode(rootNode);

        if (classNameNode != AstNode.NOT_FOUND) {
            Location location = classNameNode.getLocationIn(sb);
            sb.replace(location.getStart(), location.getEnd(), classname);
        } else {
            log.warn("Cannot find class name node in {} service interface", service.getName());
        }
    }

    /**
     * With no package declaration the new one is inserted at the start. Otherwise everything from
     * the declaration start through its first semicolon, or the node end if none is found, is
     * replaced. For a class in the default package packageString is "", so an existing declaration
     * is removed and a missing one stays missing.
     */
    private void updatePackage(Service service, StringBuilder sb, String packageString, SourceParser sourceParser) {
        String beanSource = service.getBeanSource();
        if (beanSource == null && service.getInterfaceSource() == null) {
            return;
        }
        AstNode rootNode = sourceParser.getRootNode(sb.toString(), "");
        AstNode packageNode = rootNode.find(AstNodePredicates.type(sourceParser.getSourceTokens().packageDef()));

        if (packageNode == AstNode.NOT_FOUND) {
            sb.insert(0, packageString);
        } else {
            Location location = packageNode.getLocationIn(sb);
            Location semiLoc = sourceParser.getFirstSemicolonLocationImpl(packageNode, sb.toString());
            sb.replace(location.getStart(), semiLoc != null ? semiLoc.getEnd() : location.getEnd(), packageString);
        }

    }

    /**
     * required true adds the name to the bean's implemented interfaces and false removes it; both
     * edits go through the bean parser.
     */
    private void updateInterface(Service service, StringBuilder sb, ClassName interfaceClassname, boolean required) {
        if (required) {
            beanSourceParser.addInterface(sb, "", interfaceClassname.getFull());
        } else {
            beanSourceParser.removeInterface(sb, "", interfaceClassname.getFull());
        }
    }

    private String getPackageString(ClassName name, SourceParser sourceParser) {
        String packageString = name.getPackage();
        // The default package yields "" rather than a generated declaration.
        if (!"".equals(packageString)) {
            packageString = sourceParser.generatePackage(packageString);
        }
        return packageString;
    }

    /**
     * A null source counts as not empty.
     */
    public boolean isEmptyCodeBlock(String source) {
        return source != null && beanSourceParser.isEmptyCodeBlock(source);
    }

    /**
     * Replaces any existing REST description with a new one named after the service, then fills
     * its methods from the interface.
     */
    public void createRestMethods(Service service) {
        RestService restService = new RestService(service.getName());
        service.setRestService(restService);
        loadMethodsForRest(service);
    }

    /**
     * Rebuilds the REST method list from the interface source. Each method node that is a child of
     * the main type definition gives a RestMethod with its name and parameters, and parameter
     * types are stored fully qualified. The list is cleared first, so repeated calls do not
     * duplicate methods. A null or empty source leaves the current list untouched, and the service
     * must already have a REST description.
     */
    public void loadMethodsForRest(Service service) {
        if(StringUtils.isEmpty(service.getInterfaceSource())) {
            return;
        }

        RestService restService = service.getRestService();
        restService.getMethods().clear();

        StringBuilder sb = new StringBuilder(service.getInterfaceSource());
        SourceTokens sourceTokens = sourceParser.getSourceTokens();
        AstNode rootNode = sourceParser.getRootNode(sb.toString(), "");
        AstNode objDefNode = sourceParser.getMainObjDef(sb);
        List<AstNode> methodNodes = objDefNode.findChildren(AstNodePredicates.type(sourceTokens.methodDef()));

        for (AstNode methodNode : methodNodes) {
            RestMethod restMethod = new RestMethod();
            restMethod.setName(methodNode.findChild(AstNodePredicates.type(sourceTokens.ident())).getText());

            // Parameter definitions are searched anywhere below the method node.
            List<AstNode> paramNodes = methodNode.findAll(AstNodePredicates.type(sourceTokens.parameterDef()));
            for (AstNode paramNode : paramNodes) {
                RestMethodParam methodParam = new RestMethodParam();
                methodParam.setName(paramNode.findChild(AstNodePredicates.type(sourceTokens.ident())).getText());

                // The type name is the first identifier within the parameter whose parent is a
                // type node.
                String paramType = paramNode.find((input) -> input != null && input.getParent() != AstNode.NOT_FOUND &&
                        input.getParent().getType() == sourceTokens.getType() && input.getType() == sourceTokens.ident()
                ).getText();

                ClassName paramClassName = ClassName.from(paramType);
                String paramFQNType;

                // A simple name such as "String" becomes "java.lang.String" when that class loads.
                // Other simple names, e.g. "List", are resolved by getFQNType against the parsed
                // file, and a qualified name such as "java.util.Date" is kept as written.
                if (paramClassName.getPackage().isEmpty()) {
                    // Could be a class from java.lang, which needs no import, so it is checked separately
                    try {
                        final String javaLangPack = "java.lang.";
                        Class.forName(javaLangPack + paramType);
                        paramFQNType = javaLangPack + paramType;
                    } catch (ClassNotFoundException e) {
                        paramFQNType = sourceParser.getFQNType(paramType, rootNode);
                    }
                } else {
                    paramFQNType = paramType;
                }

                methodParam.setType(paramFQNType);
                restMethod.getParams().add(methodParam);
            }

            restService.getMethods().add(restMethod);
        }
    }

    /**
     * If name is a SpEL reference to a field of this service's own interface, e.g.
     * "#{T(com.example.OrderService).NAME}" on that interface, the name becomes the field's string
     * literal without quotes, and the expression is kept as nameExpression. Any other input is
     * stored as the name verbatim, including a reference to another class or to a field that is
     * missing or has no string literal.
     */
    public void setServiceName(Service service, String name) {
    	Matcher matcher = spElServiceNamePattern.matcher(name);
    	if(matcher.matches()) {
    		String fqn = matcher.group(1);
    		String varName = matcher.group(3);
    		String interfaceFqn = service.getInterfaceClassName().getFull();
    		
    		if(interfaceFqn.equals(fqn)) {
    			StringBuilder sb = new StringBuilder(service.getInterfaceSource());
    	    	
    			AstNode varNode = sourceParser.getAttribute(sb, varName);
    	    	if(varNode != AstNode.NOT_FOUND) {
    	    		AstNode value = varNode.find(AstNodePredicates.type(sourceParser.getSourceTokens().stringLiteral()));
    	    		if(value != AstNode.NOT_FOUND) {
    	    			service.setName(JavaParserHelper.trimQuotes(value.getText()));
    	    			service.setNameExpression(name);
    	    			return;
    	    		}
    	    	}
    			
    		}
    	}
    	
    	service.setName(name);
    }
}
