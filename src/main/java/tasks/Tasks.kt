/*
 * Carries how a scanner task ended, as result or exception, plus the three listener shapes that
 * receive it.
 */
package tasks

/** How a scanner task ended. */
class TaskResult(@JvmField val result: Any?, @JvmField val exception: Exception?)

fun interface SuccessListener {
    fun accept(value: Any?)
}

fun interface FailureListener {
    fun onFailure(e: Exception)
}

fun interface CompleteListener {
    fun onComplete(task: TaskResult)
}
