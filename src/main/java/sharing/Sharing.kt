/*
 * Wraps frozen options as use-case options and pairs them with the stream-sharing use case.
 */
package sharing

import cameracore.FrozenOptions
import cameracore.UseCaseOptions

class SharingOptions(@JvmField val options: FrozenOptions) : UseCaseOptions

/** The stream-sharing use case that kind 1 options target. */
class SharingUseCase(@JvmField val options: SharingOptions)
