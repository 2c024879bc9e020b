/*
 * Creates the push notification channel when the process starts, before any activity.
 */
package fm.three20.android

import android.app.Application
import fm.three20.android.push.CmsPush

class Three20Application : Application() {
  override fun onCreate() {
    super.onCreate()
    CmsPush.ensureChannel(this)
  }
}
