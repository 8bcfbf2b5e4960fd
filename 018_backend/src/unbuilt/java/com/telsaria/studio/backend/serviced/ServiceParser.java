/*
 * Resolves the effective name of a service declared in a Spring XML service map. A declared name
 * in the SpEL form #{T(pkg.Iface).FIELD} that names the service's own interface is replaced by
 * that field's literal value, and the expression is kept alongside it. Any other declared name is
 * used as it stands, with no expression. The resulting pair is cached on the service map entry tag
 * under SERVICE_NAME, and the two public getters read its first and second halves.
 */
package com.telsaria.studio.backend.serviced;

import com.telsaria.studio.backend.Pair;
import com.telsaria.studio.backend.model.Service;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.xml.XmlTag;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServiceParser {
    /**
     * Cache key for a pair whose first element is the resolved name and whose second is the
     * original expression, or null when no expression was resolved.
     */
    public static final Key<CachedValue<Pair<String,String>>> SERVICE_NAME = Key.create("ServiceName");
    /**
     * Group 1 captures the dotted class name and group 3 the field name; for
     * "#{T(com.x.Api).NAME}" these are "com.x.Api" and "NAME". At least one dot is required in the
     * class name.
     */
    private static final Pattern spElServiceNamePattern = Pattern.compile("#\\{T\\(((\\w+\\.)+\\w+)\\)\\.(\\w+)\\}");

    public static ServiceParser getInstance(Project project) {
        return (ServiceParser) project.getComponent(ServiceParser.class);
    }

    public String getServiceName(Service service) {
        return getServiceNameNameExpressionPair(service).first;
    }

    @SuppressWarnings("UnusedDeclaration")
    public String getServiceNameExpression(Service service) {
        // Null whenever the declared name did not resolve through an interface field.
        return getServiceNameNameExpressionPair(service).second;
    }

    private static Pair<String, String> getServiceNameNameExpressionPair(Service service) {
        XmlTag serviceMapEntry = service.getServiceMapEntry();
        // The entry tag is the cache dependency, so the pair is recomputed after that PSI changes
        // rather than on every call.
        return CachedValuesManager.getCachedValue(serviceMapEntry, SERVICE_NAME,
                () -> CachedValueProvider.Result.create(
                        getServiceName(service, service.getDeclaredName()),
                        serviceMapEntry));
    }

    private static Pair<String,String> getServiceName(Service service, String declaredName) {
        Matcher matcher = spElServiceNamePattern.matcher(declaredName);
        // matches() needs the whole declared name to fit the pattern, so text before or after the
        // expression makes it a plain name.
        if (matcher.matches()) {
            String interfaceName = matcher.group(1);
            String fieldName = matcher.group(3);
            // The expression must reference the service's own interface; a constant on any other
            // class falls through to the declared name.
            if (Objects.equals(service.getInterfaceClass().getQualifiedName(), interfaceName)) {
                for (PsiField field : service.getInterfaceClass().getFields()) {
                    if (field.getName() != null) {
                        PsiExpression initializer = field.getInitializer();
                        // The first field with the matching name and a non-null literal
                        // initializer wins; a field initialized by a non-literal expression is
                        // passed over.
                        if (field.getName().equals(fieldName) && initializer instanceof PsiLiteralExpression) {
                            Object value = ((PsiLiteralExpression) initializer).getValue();
                            if (value != null) {
                                return new Pair<>(value.toString(), declaredName);
                            }
                        }
                    }
                }
            }
        }
        // Fallback: the declared name itself, with no expression.
        return new Pair<>(declaredName, null);
    }
}
