// Small working replacement for androidx.core's ActivityCompat (an AAR that no registry here serves):
// hands on to the platform's own Activity.requestPermissions.
package androidx.core.app

import android.app.Activity

object ActivityCompat {
    @JvmStatic
    fun requestPermissions(activity: Activity, permissions: Array<String>, requestCode: Int) =
        activity.requestPermissions(permissions, requestCode)
}
