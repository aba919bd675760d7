/*
 * Reports a channel call's outcome: a value, an error, or not implemented.
 */
package reply

/** The engine's answer to one channel call. */
interface MethodResult {
    fun success(result: Any?)

    fun error(code: String, message: String?, details: Any?)

    fun notImplemented()
}
