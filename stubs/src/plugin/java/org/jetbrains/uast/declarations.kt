// Stand-in for UAST's declaration nodes (org.jetbrains.uast UDeclaration, UClass, UMethod, UField,
// UEnumConstant, UAnnotation, UFile; not in kotlin-compiler): each is a thin view over the core's PSI.
// A class, method or field is its Java PSI (a Kotlin declaration's light element) with the Kotlin or
// Java source element as sourcePsi; an annotation reads its attributes from the Java annotation (a
// Kotlin one without light support: from its source, its name made full through the file's imports).
package org.jetbrains.uast

import com.intellij.psi.PsiAnnotation
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiField
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiMethod
import com.intellij.psi.PsiModifierListOwner
import com.intellij.psi.PsiNameIdentifierOwner
import com.intellij.psi.PsiParameter
import com.intellij.psi.PsiTypeElement
import com.intellij.psi.PsiVariable
import org.jetbrains.kotlin.psi.KtNamedDeclaration

interface UAnnotated : UElement {
    val uAnnotations: List<UAnnotation>
        get() = ((javaPsi as? PsiModifierListOwner)?.annotations ?: PsiAnnotation.EMPTY_ARRAY)
                .map { UAnnotationView(it.sourceOf(), it) }

    fun findAnnotation(fqName: String): UAnnotation? = uAnnotations.firstOrNull { it.qualifiedName == fqName }
}

interface UDeclaration : UAnnotated {
    val isStatic: Boolean
        get() = (javaPsi as? PsiModifierListOwner)?.hasModifierProperty(com.intellij.psi.PsiModifier.STATIC) == true

    /** The element a marker or problem is put on: the declaration's name. */
    val uastAnchor: UElement?
        get() {
            val source = sourcePsi
            val id = (source as? PsiNameIdentifierOwner)?.nameIdentifier ?: (source as? KtNamedDeclaration)?.nameIdentifier
            return id?.let { PsiUElement(it) }
        }
}

interface UClass : UDeclaration, PsiClass {
    override val javaPsi: PsiClass
    override val psi: PsiClass
        get() = javaPsi
    override fun getFields(): Array<UField>
    override fun getMethods(): Array<UMethod>
    override fun getInnerClasses(): Array<UClass>
    override fun getSuperClass(): UClass?
    val uastDeclarations: List<UDeclaration>
        get() = fields.toList() + methods.toList() + innerClasses.toList()
}

interface UMethod : UDeclaration, PsiMethod {
    override val javaPsi: PsiMethod
    override val psi: PsiMethod
        get() = javaPsi
    val uastParameters: List<UParameter>
        get() = javaPsi.parameterList.parameters.map { UParameterView(it.sourceOf(), it) }
    val uastBody: UExpression?
        get() = javaPsi.body?.let { PsiUExpressionView(it) }
    /** The written return type (a Kotlin function's type reference, a Java method's type element) with its Java type. */
    val returnTypeReference: UTypeReferenceExpression?
        get() {
            val type = javaPsi.returnType ?: return null
            val written = (sourcePsi as? org.jetbrains.kotlin.psi.KtCallableDeclaration)?.typeReference ?: javaPsi.returnTypeElement
            return written?.let { UTypeReferenceView(it, type) }
        }
}

interface UVariable : UDeclaration, PsiVariable {
    override val javaPsi: PsiVariable
    override val psi: PsiVariable
        get() = javaPsi
    val uastInitializer: UExpression?
        get() = ((sourcePsi as? org.jetbrains.kotlin.psi.KtVariableDeclaration)?.initializer ?: javaPsi.initializer)?.toUElement() as? UExpression
    val typeReference: UTypeReferenceExpression?
        get() = ((sourcePsi as? org.jetbrains.kotlin.psi.KtCallableDeclaration)?.typeReference
                ?: javaPsi.typeElement as PsiTypeElement?)?.let { UTypeReferenceView(it, javaPsi.type) }
}

interface UField : UVariable, PsiField {
    override val javaPsi: PsiField
    override val psi: PsiField
        get() = javaPsi
}

interface UParameter : UVariable, PsiParameter {
    override val javaPsi: PsiParameter
    override val psi: PsiParameter
        get() = javaPsi
}

interface UEnumConstant : UField, UCallExpression

interface UAnnotation : UElement, UResolvable {
    override val javaPsi: PsiAnnotation?
    val qualifiedName: String?
    val attributeValues: List<UNamedExpression>
    fun findAttributeValue(name: String?): UExpression?
    fun findDeclaredAttributeValue(name: String?): UExpression?
    override fun resolve(): PsiClass?
}

/** An annotation's attribute: its name (null for the unnamed value) and value. */
interface UNamedExpression : UExpression {
    val name: String?
    val expression: UExpression
}

interface UFile : UElement {
    override val sourcePsi: PsiFile
    val packageName: String
    val classes: List<UClass>
}

// --- the views ---

/** The source element of a Java view: a light element's Kotlin origin, else the element itself. */
internal fun PsiElement.sourceOf(): PsiElement =
        (this as? org.jetbrains.kotlin.asJava.elements.KtLightElement<*, *>)?.kotlinOrigin ?: this

abstract class ViewBase(override val sourcePsi: PsiElement) : UElement {
    override fun equals(other: Any?): Boolean = other is UElement && other.javaClass == javaClass && other.sourcePsi == sourcePsi
    override fun hashCode(): Int = sourcePsi.hashCode()
    override fun toString(): String = javaClass.simpleName + "(" + sourcePsi + ")"
}

internal class UClassView(source: PsiElement, override val javaPsi: PsiClass) : ViewBase(source), UClass, PsiClass by javaPsi {
    override fun getFields(): Array<UField> = javaPsi.fields.map { fieldView(it) }.toTypedArray()
    override fun getMethods(): Array<UMethod> = javaPsi.methods.map { UMethodView(it.sourceOf(), it) }.toTypedArray()
    override fun getInnerClasses(): Array<UClass> = javaPsi.innerClasses.map { UClassView(it.sourceOf(), it) }.toTypedArray()
    override fun getSuperClass(): UClass? = javaPsi.superClass?.let { UClassView(it.sourceOf(), it) }
}

internal class UMethodView(source: PsiElement, override val javaPsi: PsiMethod) : ViewBase(source), UMethod, PsiMethod by javaPsi

internal class UParameterView(source: PsiElement, override val javaPsi: PsiParameter) : ViewBase(source), UParameter, PsiParameter by javaPsi

internal fun fieldView(field: PsiField): UField =
        if (field is com.intellij.psi.PsiEnumConstant) UEnumConstantView(field.sourceOf(), field)
        else org.jetbrains.uast.java.JavaUField(field.sourceOf(), field)

open class UFieldView(source: PsiElement, override val javaPsi: PsiField) : ViewBase(source), UField, PsiField by javaPsi

internal class UEnumConstantView(source: PsiElement, javaPsi: PsiField) : UFieldView(source, javaPsi), UEnumConstant {
    override val valueArguments: List<UExpression>
        get() = when (val s = sourcePsi) {
            is org.jetbrains.kotlin.psi.KtEnumEntry -> s.initializerList?.initializers
                    ?.filterIsInstance<org.jetbrains.kotlin.psi.KtSuperTypeCallEntry>()
                    ?.flatMap { it.valueArguments }?.mapNotNull { it.getArgumentExpression()?.toUElement() as? UExpression }
                    ?: emptyList()
            is com.intellij.psi.PsiEnumConstant -> s.argumentList?.expressions?.mapNotNull { it.toUElement() as? UExpression } ?: emptyList()
            else -> emptyList()
        }
    override val methodName: String? get() = null
    override val kind: UastCallKind get() = UastCallKind.CONSTRUCTOR_CALL
    override fun resolve(): PsiMethod? = (javaPsi as? com.intellij.psi.PsiEnumConstant)?.resolveConstructor()
}

internal class UAnnotationView(source: PsiElement, override val javaPsi: PsiAnnotation?) : ViewBase(source), UAnnotation {
    /** A Kotlin annotation entry read from its source when there is no Java annotation for it. */
    private val entry: org.jetbrains.kotlin.psi.KtAnnotationEntry?
        get() = if (javaPsi == null) sourcePsi as? org.jetbrains.kotlin.psi.KtAnnotationEntry else null

    override val qualifiedName: String?
        get() = javaPsi?.qualifiedName ?: entry?.let { kotlinQualifiedName(it) }

    override val attributeValues: List<UNamedExpression>
        get() {
            javaPsi?.let { java ->
                return java.parameterList.attributes.mapNotNull { pair ->
                    pair.value?.let { v -> (v.sourceOf().toUElement() as? UExpression)?.let { UNamedExpressionView(pair, pair.name, it) } }
                }
            }
            return entry?.valueArguments?.mapNotNull { arg ->
                val expression = arg.getArgumentExpression()?.toUElement() as? UExpression ?: return@mapNotNull null
                (arg as? PsiElement)?.let { UNamedExpressionView(it, arg.getArgumentName()?.asName?.asString(), expression) }
            } ?: emptyList()
        }

    /**
     * For a Kotlin annotation with no Java annotation, this finds only arguments written in the
     * source, so an omitted attribute gives null; real UAST also returns the annotation's declared
     * default value.
     */
    override fun findAttributeValue(name: String?): UExpression? = findDeclaredAttributeValue(name)
            ?: javaPsi?.findAttributeValue(name)?.let { it.sourceOf().toUElement() as? UExpression }

    override fun findDeclaredAttributeValue(name: String?): UExpression? {
        javaPsi?.let { java -> return java.findDeclaredAttributeValue(name)?.let { it.sourceOf().toUElement() as? UExpression } }
        val wanted = name ?: "value"
        val args = entry?.valueArguments ?: return null
        val arg = args.firstOrNull { it.getArgumentName()?.asName?.asString() == wanted }
                ?: if (wanted == "value") args.firstOrNull { it.getArgumentName() == null } else null
        return arg?.getArgumentExpression()?.toUElement() as? UExpression
    }

    /**
     * For a Kotlin annotation with no Java annotation, this gives null in this stub; real UAST
     * resolves the annotation class from the Kotlin source.
     */
    override fun resolve(): PsiClass? = javaPsi?.nameReferenceElement?.resolve() as? PsiClass

    /** The written name, made full through the file's imports (the written name when none matches). */
    private fun kotlinQualifiedName(entry: org.jetbrains.kotlin.psi.KtAnnotationEntry): String? {
        val written = entry.typeReference?.text?.substringBefore('<')?.trim() ?: return null
        val first = written.substringBefore('.')
        val file = entry.containingKtFile
        val import = file.importDirectives.firstOrNull { (it.aliasName ?: it.importedFqName?.shortName()?.asString()) == first }
        // This matches the first name part against imports only, so a name from the same package
        // or from Kotlin's default imports stays as written; for example, @Deprecated with no
        // import gives "Deprecated" here, while real UAST gives the fully qualified name.
        val imported = import?.importedFqName?.asString() ?: return written
        return if (written.contains('.')) imported + written.substring(first.length) else imported
    }
}

internal class UNamedExpressionView(source: PsiElement, override val name: String?, override val expression: UExpression) :
        ViewBase(source), UNamedExpression

internal class UFileView(override val sourcePsi: PsiFile) : ViewBase(sourcePsi), UFile {
    override val packageName: String
        get() = when (val f = sourcePsi) {
            is com.intellij.psi.PsiJavaFile -> f.packageName
            is org.jetbrains.kotlin.psi.KtFile -> f.packageFqName.asString()
            else -> ""
        }
    override val classes: List<UClass>
        get() = when (val f = sourcePsi) {
            is com.intellij.psi.PsiClassOwner -> if (f is org.jetbrains.kotlin.psi.KtFile)
                // Only top-level classes and objects whose node is a UClass are kept, so this is
                // empty without light support, and there is no facade class for top-level
                // functions; real UAST's Kotlin file also lists its facade class.
                f.declarations.filterIsInstance<org.jetbrains.kotlin.psi.KtClassOrObject>().mapNotNull { it.toUElement() as? UClass }
            else f.classes.map { UClassView(it, it) }
            else -> emptyList()
        }
}
