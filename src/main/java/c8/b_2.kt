package c8

/**
 * An interface for the types which can be represented by a [Class].
 */
internal interface b_2 : kotlin.reflect.KDeclarationContainer {
    /**
     * Represents this class as [Class].
     */
    fun a(): Class<*>
}
