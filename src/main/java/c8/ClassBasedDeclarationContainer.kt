package c8

/**
 * An interface for the types which can be represented by a [Class].
 */
internal interface ClassBasedDeclarationContainer : kotlin.reflect.KDeclarationContainer {
    /**
     * Represents this class as [Class].
     */
    fun jClass(): Class<*>
}
