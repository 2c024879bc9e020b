/*
 * Checks ProgramReminderManager against Robolectric's AlarmManager shadow. Shows are created
 * relative to the current wall clock, and schedule keeps a reminder only if its lead is supported
 * and its alarm time lies in the future. A fired alarm goes through ProgramReminderReceiver, which
 * posts the notification and clears the stored lead. rescheduleAll drops reminders whose time has
 * passed.
 */
package fm.three20.android.reminders

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import fm.three20.android.data.ProgramItem
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ProgramReminderTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so the shadow is fetched again for each check.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val reminders = ProgramReminderManager(app)

    /**
     * startsAt is an ISO string with a +02:00 offset, placed startsIn after the current wall
     * clock.
     */
    private fun show(id: Long, startsIn: Duration) = ProgramItem(
        id, "Nachtschicht", "show",
        startsAt = Instant.ofEpochMilli(System.currentTimeMillis() + startsIn.toMillis())
            .atOffset(ZoneOffset.ofHours(2)).toString(),
    )

    @Test
    fun firedReminderPostsItsNotificationAndDropsTheRecord() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val item = show(7, Duration.ofHours(2))
        // Starts in two hours with a 15-minute lead, so the alarm falls 1 h 45 min from now and is
        // accepted.
        assert(reminders.schedule(item, 15).scheduled)
        val alarm = alarms.scheduledAlarms.single()
        // The alarm's PendingIntent must target ProgramReminderReceiver.
        assertEquals(ProgramReminderReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component?.className)
        alarms.fireAlarm(alarm)
        // Runs the main looper so the receiver's work finishes before the notification is read.
        ShadowLooper.idleMainLooper()
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Nachtschicht beginnt in 15 Minuten.", shadowOf(posted).contentText)
        // Once fired, the reminder no longer has a stored lead.
        assertNull(reminders.getLeadMinutes(item))
    }

    @Test
    fun onlyRemindersThatCanStillFireAreKept() {
        assertFalse(reminders.schedule(show(1, Duration.ofHours(2)), 20).scheduled) // unsupported lead
        // A 15-minute lead on a show 10 minutes away puts the alarm 5 minutes in the past.
        assertFalse(reminders.schedule(show(2, Duration.ofMinutes(10)), 15).scheduled) // would fire in the past
        assertEquals(0, alarms.scheduledAlarms.size)

        val cancelled = show(3, Duration.ofHours(2))
        reminders.schedule(cancelled, 30)
        reminders.cancel(cancelled)
        assertEquals(0, alarms.scheduledAlarms.size)
        assertNull(reminders.getLeadMinutes(cancelled))

        // The 15-minute alarm falls 1.5 s ahead, so it is accepted. After the 2 s sleep it lies
        // 0.5 s in the past.
        val expiring = show(4, Duration.ofMinutes(15).plusMillis(1500))
        reminders.schedule(expiring, 15)
        Thread.sleep(2000) // its alarm time passes unfired (the app reads the wall clock)
        // The stale record stays until rescheduleAll runs.
        assertEquals(15, reminders.getLeadMinutes(expiring))
        reminders.rescheduleAll()
        assertNull(reminders.getLeadMinutes(expiring))
    }
}
