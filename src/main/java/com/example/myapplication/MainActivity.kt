package com.example.myapplication

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.ParcelUuid
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.example.myapplication.bluetooth.ZiveBluetoothManager

/**
 * The app's start: finds the sensor advertising the ZIVE service, connects the manager to it and
 * opens the Update Serial Number screen once connected.
 */
class MainActivity : AppCompatActivity() {
    /**
     * The scan runs with a ZIVE_SERVICE filter, so every result reaching this callback advertises
     * that service.
     */
    private val _scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            Log.d("Zive", "found sensor " + result.device.address)
            // The first result is the sensor; scanning on would only find it again.
            _bluetoothManager().adapter.bluetoothLeScanner?.stopScan(this)

            ZiveBluetoothManager.instance.setOnConnectedListener {
                startActivity(Intent(this@MainActivity, UpdateSerialNumberActivity::class.java))
            }
            // The application context is passed because the manager is a shared instance that
            // outlives this screen.
            ZiveBluetoothManager.instance.connect(result.device, applicationContext)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Android answers at once through onRequestPermissionsResult when it is already granted.
        requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), LOCATION_REQUEST)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty grantResults, which Android gives when the request is cancelled, counts as
        // denied here.
        if (requestCode == LOCATION_REQUEST && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            _startScan()
        } else {
            Log.e("Zive", "location permission denied, the sensor cannot be scanned for!")
        }
    }

    private fun _startScan() {
        // The scanner is null while Bluetooth is off.
        val scanner = _bluetoothManager().adapter.bluetoothLeScanner
        if (scanner == null) {
            Log.e("Zive", "Bluetooth is off, the sensor cannot be scanned for!")
            return
        }
        val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid(ZiveBluetoothManager.ZIVE_SERVICE)).build()
        // The default ScanSettings are used, and the filter does the selecting.
        scanner.startScan(listOf(filter), ScanSettings.Builder().build(), _scanCallback)
    }

    private fun _bluetoothManager(): BluetoothManager {
        return getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
    }

    companion object {
        /**
         * This code only matches the answer in onRequestPermissionsResult to this request.
         */
        private const val LOCATION_REQUEST = 1
    }
}
