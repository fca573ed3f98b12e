/*
 * Tests the serial-number screen on its own, built fresh for each test by the controller field.
 * Input of the wrong length raises an alert and keeps the screen open. Four digits are written to
 * a connected sensor and close the screen. Cancel closes it, and the keyboard follows pause and
 * resume.
 */
package com.example.myapplication

import android.app.AlertDialog
import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import com.example.myapplication.bluetooth.ZiveBluetoothManager
import com.example.myapplication.bluetooth.ZiveBluetoothManagerTest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class UpdateSerialNumberActivityTest {
    /**
     * setup runs create, start and resume, so the screen is visible and its field focused before
     * each test body runs.
     */
    private val controller = Robolectric.buildActivity(UpdateSerialNumberActivity::class.java).setup()
    private val activity = controller.get()

    @Test
    fun wrongLengthShowsTheAlertAndStays() {
        // An empty field and a too-short one must both be refused the same way, each time with a
        // new alert.
        for (typed in listOf("", "12")) {
            activity.findViewById<EditText>(R.id.editText).setText(typed)
            activity.findViewById<Button>(R.id.update).performClick()

            val alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
            assertEquals("Incorrect serial number format", alert.title)
            assertEquals("Serial number must consist of 4 digits.", alert.message)
            assertEquals("OK", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).text)
            assertFalse(activity.isFinishing)
        }
    }

    @Test
    fun fourDigitsReachTheConnectedSensorAndCloseTheScreen() {
        val sensor = ZiveBluetoothManagerTest.sensor()
        // Connecting directly skips the launcher's scan. idle lets the connection and discovery
        // finish before the click.
        ZiveBluetoothManager.instance.connect(sensor.device, activity.applicationContext)
        ZiveBluetoothManagerTest.idle()

        activity.findViewById<EditText>(R.id.editText).setText("1234")
        activity.findViewById<Button>(R.id.update).performClick()

        // last() is the click's write, because connecting logs its own writes first.
        val (uuid, bytes) = sensor.written.last()
        assertEquals(ZiveBluetoothManager.ZIVE_SERIAL_NUMBER_SET_CHARACTERISTIC, uuid)
        // 1234 is 0x04D2, sent low byte first.
        assertArrayEquals(byteArrayOf(0xD2.toByte(), 0x04), bytes)
        assertTrue(activity.isFinishing)
        ZiveBluetoothManager.instance.disconnect()
        ZiveBluetoothManagerTest.idle()
    }

    @Test
    fun cancelClosesTheScreen() {
        activity.findViewById<Button>(R.id.cancel).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun keyboardIsUpOnResumeAndDownOnPause() {
        val keyboard = shadowOf(activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        assertTrue(activity.findViewById<EditText>(R.id.editText).hasFocus())
        assertTrue(keyboard.isSoftInputVisible)

        // Pausing must hide the keyboard and resuming must show it again, with no new focus
        // request from the test.
        controller.pause()
        assertFalse(keyboard.isSoftInputVisible)

        controller.resume()
        assertTrue(keyboard.isSoftInputVisible)
    }
}
