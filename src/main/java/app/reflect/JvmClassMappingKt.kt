package app.reflect

import kotlin.reflect.KClass

/**
 * Non-primitive classes are already object types, so they are returned unchanged.
 */
val <T: Any> KClass<T>.javaObjectType: Class<T>
    @Suppress("UNCHECKED_CAST")
    get() {
        if (!this.java.isPrimitive) return this.java
        val name = (this as KClass<*>).java.getName()
        // Maps a primitive's name to its boxed class, e.g. "int" to Integer; any other name falls
        // back to the class itself.
        fun getMyName(aName: String?): Class<*> {
            return when (aName) {
                "int" -> java.lang.Integer::class.java
                "char" -> java.lang.Character::class.java
                "long" -> java.lang.Long::class.java
                "void" -> Void::class.java
                "double" -> java.lang.Double::class.java
                "boolean" -> java.lang.Boolean::class.java
                "float" -> java.lang.Float::class.java
                "short" -> java.lang.Short::class.java
                "byte" -> java.lang.Byte::class.java
                else -> this.java
            }
        }
        return getMyName(name) as Class<T>
    }

@Suppress("UNCHECKED_CAST")
fun <T : Any> Class<T>.toKotlinClass(): KClass<T> = kotlin
