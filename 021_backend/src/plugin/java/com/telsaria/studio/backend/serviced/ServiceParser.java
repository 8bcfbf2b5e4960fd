/*
 * Resolves the name under which a service is registered, based on its declared name. When the
 * declared name has the form "#{T(<qualified class>).<field>}", names the service's own interface
 * class, and that field has a non-null literal initializer, the literal's value becomes the name.
 * In that case the declared text is also returned as the name expression. Otherwise the declared
 * name itself is used and there is no expression. Results are cached on the interface class per
 * declared name and depend on that class, so they are dropped when it changes.
 */
package com.telsaria.studio.backend.serviced;

import com.telsaria.studio.common.Pair;
import com.telsaria.studio.backend.model.Service;
import com.telsaria.studio.backend.util.CacheKeyStore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;

import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServiceParser extends UserDataHolderBase {
    /**
     * Example: "#{T(com.acme.Api).NAME}" gives group 1 "com.acme.Api" and group 3 "NAME". Group 2
     * holds only the last repeated package segment, and at least one dot is required before the
     * class name.
     */
    private static final Pattern spElServiceNamePattern = Pattern.compile("#\\{T\\(((\\w+\\.)+\\w+)\\)\\.(\\w+)\\}");

    public static ServiceParser getInstance(Project project) {
        return project.getComponent(ServiceParser.class);
    }

    public String getServiceName(Service service) {
        return getServiceNameNameExpressionPair(service).first;
    }

    public String getServiceNameExpression(Service service) {
        return getServiceNameNameExpressionPair(service).second;
    }

    private static Pair<String, String> getServiceNameNameExpressionPair(Service service) {
        PsiClass clazz = service.getInterfaceClass();
        Project project = clazz.getProject();
        // The cache key is looked up by "ServiceName: " plus the declared name in a per-project
        // key map tied to this component, so different declared names on the same class get
        // separate cache entries.
        Map<String, Key<CachedValue<Pair<String, String>>>> keys = CacheKeyStore.getKeys(project, getInstance(project));
        String declaredName = service.getDeclaredName();
        return CachedValuesManager.getCachedValue(clazz, keys.get("ServiceName: " + declaredName),
                () -> CachedValueProvider.Result.create(getServiceName(clazz, declaredName), clazz));
    }

    private static Pair<String, String> getServiceName(PsiClass clazz, String declaredName) {
        Matcher matcher = spElServiceNamePattern.matcher(declaredName);

        if (matcher.matches()) {
            String className = matcher.group(1);
            String staticFieldName = matcher.group(3);
            // A reference to any other class is not resolved and falls through to the plain
            // declared name.
            if (Objects.equals(clazz.getQualifiedName(), className)) {
                for (PsiField field : clazz.getFields()) {
                    if (field.getName() == null) {
                        continue;
                    }
                    PsiExpression initializer = field.getInitializer();
                    // Only a literal initializer counts. A field initialized from another constant
                    // or an expression is skipped.
                    if (field.getName().equals(staticFieldName) && initializer instanceof PsiLiteralExpression) {
                        Object value = ((PsiLiteralExpression) initializer).getValue();
                        if (value != null) {
                            return new Pair<>(value.toString(), declaredName);
                        }
                    }
                }
            }
        }
        // Fallback pair: the declared name as given, with a null expression.
        return new Pair<>(declaredName, null);
    }
}
