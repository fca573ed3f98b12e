/*
 * Screen that takes a four-character serial number and passes it to the shared
 * ZiveBluetoothManager instance, then closes; cancel closes without sending. Button listeners,
 * focus and the keyboard are set up on every resume, and the keyboard is hidden again on pause.
 */
package com.example.myapplication

import android.app.AlertDialog
import android.os.Bundle
import android.util.Log
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.example.myapplication.bluetooth.ZiveBluetoothManager

class UpdateSerialNumberActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_serial_number)
    }
    override fun onResume() {
        super.onResume()
        // Runs on each resume; setOnClickListener replaces any earlier listener, so repeated
        // resumes do not stack handlers.
        _setupInterface()
    }

    override fun onPause()  {
        super.onPause()
        val imm = getSystemService(AppCompatActivity.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the text field's window token so the forced keyboard does not linger after the
        // screen loses focus.
        imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.editText).getWindowToken(), 0)
    }

    private fun _setupInterface() {
        Log.d("Zive", "_setupInterface")
        findViewById<Button>(R.id.cancel).setOnClickListener {
            finish()
        }
        findViewById<Button>(R.id.update).setOnClickListener {
            // Only the length is checked: "1234" is sent and the screen closes, while "123" shows
            // the alert and the screen stays open.
            if (findViewById<EditText>(R.id.editText).text.toString().length == 4) {
                ZiveBluetoothManager.instance.updateSerialNumber(findViewById<EditText>(R.id.editText).text.toString())
                finish()
            } else {
                _showAlert("Incorrect serial number format", "Serial number must consist of 4 digits.")
            }
        }
        findViewById<EditText>(R.id.editText).requestFocus()
        val imm = getSystemService(AppCompatActivity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)

    }
    private fun _showAlert(title: String, message: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(title)
        builder.setMessage(message)
        // The empty handler means OK only dismisses the dialog.
        builder.setNeutralButton("OK") { _, _ -> }

        val alertDialog: AlertDialog = builder.create()
        alertDialog.show()
    }
}
