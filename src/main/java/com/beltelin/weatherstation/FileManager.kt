/*
 * Exports the rain meter definitions and all stored readings as one JSON-shaped text file at the
 * root of external storage. writeDataStorageFile builds the text by string concatenation from the
 * shared rainmeter_list and its entry table, then hands it to writeFile. writeFile writes only
 * when storage is mounted and the write permission is held or no context is given, and it shows a
 * toast for the result when a context exists. readFile prints the same file line by line.
 * rainmeter_list must be initialised before an export, since it is dereferenced with !!.
 */
package com.beltelin.weatherstation

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Environment
import android.util.Log
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.beltelin.weatherstation.data.table_rainmeters_data_manage

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Bare file name, resolved against the external storage directory by both writeFile and readFile.
 */
val fileLocation = "WeatherStationDataFile.dat"
/* Checks if external storage is available for read and write */
fun isExternalStorageWritable(): Boolean {
    if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
        Log.i("STATE", "Yes, it is writable")
        return true
    }
    return false
}

/* Checks if external storage is available to at least read */
fun isExternalStorageReadable(): Boolean {
    // Storage counts as readable when it is mounted read-write or read-only; any other state, e.g.
    // unmounted, returns false.
    if (Environment.MEDIA_MOUNTED != Environment.getExternalStorageState() &&
        Environment.MEDIA_MOUNTED_READ_ONLY != Environment.getExternalStorageState()
    ) {
        return false
    }
    Log.i("STATE", "Yes, it is readable")
    return true
}

fun writeDataStorageFile(context: Context?) {
    var data = "{ \"weatherstations\": ["
    // Rain Meter Definitions
    var entryCount = 0
    // A separator goes before every element except the first, so one meter gives [{...}] and three
    // give [{...}, {...}, {...}].
    for (i in 0..rainmeter_list!!.size() - 1) {
        if (i != 0) {
            data += ", "
        }
        val m = rainmeter_list!!.get_rainmeter(i)
        data += "{ \"dev_id\": \"" + m!!.get_id() + "\", " +
                "\"org_id\": \"" + m.get_org_id() + "\"" +
                ", \"name\": \"" + m.get_name() + "\"" +
                ", \"battery\": " + m.get_battery_life().toString() +
                ", \"last_updated\": \"" + m.get_last_update() + "\"" +
                ", \"memory\": " + m.get_memory_used().toString() +
                ", \"version\": \"" + m.get_version() + "\"" +
                ", \"cell\": \"" + m.get_cell_data() + "\"" +
                ", \"cell_data\": \"" + m.get_cell_num() + "\"" +
                ", \"longitude\": \"" + m.get_longitude() + "\"" +
                ", \"latitude\": \"" + m.get_latitude() + "\"" +
                ", \"latitude\": \"" + m.get_latitude() + "\"" +
                ", \"power_save\": \"" + m.get_power_save_mode() + "\"" + "}"
    }
    // Data Definitions
    data += "]," + " \"entries\": ["
    // Without a context the entries array stays empty, and the file holds only the meter
    // definitions followed by "entries": [].
    if (context != null) {
        // Fetch data from database
        val db_e: table_rainmeters_data_manage = rainmeter_list!!.db_e!!
        // All arguments are null. Each cursor row becomes one entry object built from its value,
        // datetime, type, interval and id columns.
        val cursor = db_e.select(
            null,
            null,
            null,
            null
        )
        with(cursor) {
            while (moveToNext()) {
                val v = getString(getColumnIndexOrThrow("value"))
                val d = getLong(getColumnIndexOrThrow("datetime")) * 10000
                val t = getString(getColumnIndexOrThrow("type"))
                val i = getString(getColumnIndexOrThrow("interval"))
                val id = getString(getColumnIndexOrThrow("id"))
                // entryCount records whether an entry was already written, so the comma goes
                // before every entry but the first.
                if (entryCount != 0) {
                    data += ", "
                }
                entryCount++
                data += "{ \"value\": $v" +
                        ", \"datetime\": $d" +
                        ", \"type\": \"$t\"" +
                        ", \"interval\": \"$i\"" +
                        ", \"dev_id\": \"$id\"" + "}"
            }
        }
        cursor.close()
    }
    data += "]}"
    writeFile(context, data)
}

fun writeFile(context: Context?, data: String) {
    // With a null context checkPermission counts as granted, so only the storage state decides,
    // and the toasts are skipped.
    if (isExternalStorageWritable() && checkPermission(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            context
        )
    ) {
        val storage_location = Environment.getExternalStorageDirectory()
        val file = File(storage_location, fileLocation)
        try {
            val fileOutputStream = FileOutputStream(file)
            fileOutputStream.write(data.toByteArray())
            Log.i("EXTERNAL_DATA", data.toByteArray().toString())
            fileOutputStream.close()
            // Without a context there is no toast to show.
            if (context != null) Toast.makeText(
                context,
                "File Saved", Toast.LENGTH_SHORT
            ).show()
        } catch (e: IOException) {
            // A failed open or write is only printed as a stack trace; no toast follows.
            e.printStackTrace()
        }
    } else if (context != null) {
        Toast.makeText(
            context,
            "Cannot Write to External Storage", Toast.LENGTH_SHORT
        ).show()
    }
}

@Throws(IOException::class)
fun readFile(context: Context?, data: String) {
    // The file sits at the external storage root, where writeFile puts it.
    val file = File(Environment.getExternalStorageDirectory(), fileLocation)
    // A missing file throws FileNotFoundException, which is an IOException, as @Throws declares;
    // each line goes to standard output.
    file.forEachLine {
        println(it)
    }
}

/**
 * Returns true when the permission is granted, and also for a null context, where the comparison
 * sees PERMISSION_GRANTED directly.
 */
fun checkPermission(permission: String, context: Context?): Boolean {
    return if (context != null) {
        ContextCompat.checkSelfPermission(context,
            permission
        )
    } else {
        // no context: treated as granted
        PackageManager.PERMISSION_GRANTED
    } == PackageManager.PERMISSION_GRANTED
}
