/*
 * Starts the given intent as a foreground service through the context.
 */
package servicecompat

import android.content.Context
import android.content.Intent

object ServiceStarter {
  fun startForegroundService(context: Context, intent: Intent) = context.startForegroundService(intent)
}
