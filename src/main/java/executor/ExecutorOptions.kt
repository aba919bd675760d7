/*
 * Holds one FrozenOptions snapshot as a single field.
 */
package executor

import cameracore.FrozenOptions

class ExecutorOptions(@JvmField val options: FrozenOptions)
