/*
 * Single-method callback taking any value and returning a Void? result.
 */
package transform

fun interface ValueTransform {
    fun convert(input: Any?): Void?
}
