/*
 * Declares a one-method callback that takes any input and returns any result.
 */
package camerabind

fun interface VoidCallback {
    fun invoke(input: Any?): Any?
}
