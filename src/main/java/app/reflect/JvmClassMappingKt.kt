/*
 * Maps between Kotlin class references and Java classes: javaObjectType gives the boxed wrapper
 * for a primitive and the class itself otherwise, while toKotlinClass wraps a Java class back into
 * a KClass.
 */
package app.reflect

import java.lang.Integer as JavaInteger
import java.lang.Character as JavaCharacter
import java.lang.Long as JavaLong
import java.lang.Double as JavaDouble
import java.lang.Boolean as JavaBoolean
import java.lang.Float as JavaFloat
import java.lang.Short as JavaShort
import java.lang.Byte as JavaByte
import kotlin.reflect.KClass

val <T: Any> KClass<T>.javaObjectType: Class<T>
    @Suppress("UNCHECKED_CAST")
    get() {
        if (!this.java.isPrimitive) return this.java
        val name = (this as KClass<*>).java.getName()
        // For example "int" gives Integer and "void" gives Void; any unknown name falls back to
        // the primitive class itself.
        fun boxedClassOf(aName: String?): Class<*> {
            return when (aName) {
                "int" -> JavaInteger::class.java
                "char" -> JavaCharacter::class.java
                "long" -> JavaLong::class.java
                "void" -> Void::class.java
                "double" -> JavaDouble::class.java
                "boolean" -> JavaBoolean::class.java
                "float" -> JavaFloat::class.java
                "short" -> JavaShort::class.java
                "byte" -> JavaByte::class.java
                else -> this.java
            }
        }
        // The cast is unchecked, as the wrapper class is typed Class<*>.
        return boxedClassOf(name) as Class<T>
    }

@Suppress("UNCHECKED_CAST")
fun <T : Any> Class<T>.toKotlinClass(): KClass<T> = kotlin
