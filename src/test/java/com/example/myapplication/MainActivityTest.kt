/*
 * Starts the launcher under Robolectric the way a user would. Location is granted, the permission
 * answer is fed back, the sensor advertises, and the main looper runs until the manager has
 * connected. startApp is shared with RunApp, so both begin with a connected manager and a pending
 * start of UpdateSerialNumberActivity.
 */
package com.example.myapplication

import android.Manifest
import android.content.pm.PackageManager
import com.example.myapplication.bluetooth.ZiveBluetoothManager
import com.example.myapplication.bluetooth.ZiveBluetoothManagerTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.SensorStandIn

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launcherConnectsToTheAdvertisingSensorAndOpensTheUpdateScreen() {
        val sensor = ZiveBluetoothManagerTest.sensor()
        val activity = startApp(sensor)

        assertTrue(ZiveBluetoothManager.instance.isConnected)
        assertEquals(sensor.device, ZiveBluetoothManager.instance.getConnectedBluetoothDevice())
        // nextStartedActivity is the intent the connected listener started, and its component
        // names the screen class.
        assertEquals(UpdateSerialNumberActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // The manager is one singleton shared by every test, so it is disconnected and idled here
        // to leave it free.
        ZiveBluetoothManager.instance.disconnect()
        ZiveBluetoothManagerTest.idle()
    }

    companion object {
        // Starts the launcher as a user does, allowing location, and lets the sensor advertise.
        fun startApp(sensor: SensorStandIn): MainActivity {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // Android's answer to the launcher's request, as it gives one when the permission is granted.
            val request = shadowOf(activity).lastRequestedPermission
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
            // The scan is already running, so the advertisement reaches its callback at once; the
            // callback stops the scan and calls connect.
            sensor.advertise()
            // The sensor posts its connection and discovery answers to the main looper, so idling
            // runs them before the launcher is returned.
            ZiveBluetoothManagerTest.idle()
            return activity
        }
    }
}
