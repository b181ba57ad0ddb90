// Small working replacement for androidx.core's ContextCompat (an AAR that no registry here serves):
// hands on to the platform's own Context.checkSelfPermission and Context.startForegroundService.
package androidx.core.content

import android.content.Context
import android.content.Intent

object ContextCompat {
    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String) = context.checkSelfPermission(permission)

    @JvmStatic
    fun startForegroundService(context: Context, intent: Intent) {
        context.startForegroundService(intent)
    }
}
