/*
 * Declares a callback that takes one string message.
 */
package functions

fun interface MessageHandler {
    fun invoke(message: String)
}
