/*
 * Runs the details screen for one device, whose id and connection flag arrive as intent extras.
 * The activity loads that record into a DetailsRainmeterManager and shows it in a list. A clicked
 * row's meaning depends on its position and on the device's type and connection codes. Confirm
 * dialogs write changes through the manager's db_r and db_e helpers, broadcast DATA_UPDATED and,
 * in most cases, relaunch the screen with the same intent. Device commands go to the
 * UsbServiceProvider owned by the main activity. Fused location updates and two broadcast
 * receivers are live only between the lifecycle calls that register and remove them.
 */
package com.beltelin.weatherstation.details;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.beltelin.weatherstation.R;
import com.beltelin.weatherstation.data.DatetimeKt;
import com.beltelin.weatherstation.sync.DeviceDisconnectedReceiver;
import com.beltelin.weatherstation.usbserial.UsbServiceProvider;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public class DetailsActivity extends AppCompatActivity {

    // Fields

    DetailsActivity context = this;
    /**
     * Holds the loaded device record. It is assigned in onCreate after the click listener is
     * attached, which works because the listener reads it only when a row is clicked.
     */
    DetailsRainmeterManager rainmeter_list;
    /**
     * Set from the RAINMETER_ID extra. Null or empty makes onCreate call finish().
     */
    String rain_id = "";
    /**
     * Set from the CONNECTED extra and passed unchanged to the DetailsRainmeterManager
     * constructor.
     */
    String connected = "";
    Marker mMarker = null;
    /**
     * Last fix taken from a location callback. It is kept only so its coordinates can be handed to
     * rainmeter_list.
     */
    Location mLastLocation;
    FusedLocationProviderClient fusedLocationProviderClient;
    LocationRequest locationRequest;
    /**
     * Shared by both callback builders, so it holds whichever callback was built last. onStop
     * removes updates only for that one.
     */
    LocationCallback locationUpdateCallback;
    ListView listView;
    DetailsAdapter adapter;
    /**
     * Two separate receiver instances. Each is registered with its own filter in onStart and
     * unregistered in onStop.
     */
    DeviceDisconnectedReceiver dataUpdatedReceiver = new DeviceDisconnectedReceiver(this);
    DeviceDisconnectedReceiver broadcastReceiver = new DeviceDisconnectedReceiver(this);
    /**
     * Evaluated once, when the activity object is constructed. The Kotlin getter chain must
     * already return a main activity with a provider at that moment, or construction fails.
     */
    UsbServiceProvider usbServiceProvider = com.beltelin.weatherstation.data.RainmeterKt.getRainmeter_list().getMain_activity().getUsbServiceProvider();
    LayoutInflater inflater;

    // Constants
    int ACTION_IDLE = 0;
    /**
     * Command codes handed to usbServiceProvider.setupCommand. In this class only 8, 25 and 27 are
     * sent.
     */
    int ACTION_GET_VERSION = 1;
    int ACTION_GET_ID = 2;
    int ACTION_GET_BATTERY = 3;
    int ACTION_GET_MEMORY_SPACE = 4;
    int ACTION_GET_DATABLOCK = 5;
    int ACTION_GET_DATAPOINTER = 6;
    int ACTION_RESET_DATAPOINTER = 7;
    int ACTION_RESET_LOGPOINTER = 8;
    int ACTION_RESET_SECONDS = 9;
    int ACTION_RESET_MINUTES = 10;
    int ACTION_RESET_HOURS = 11;
    int ACTION_RESET_DAYS = 12;
    int ACTION_RESET_MONTHS = 13;
    int ACTION_RESET_YEARS = 14;
    int ACTION_RESET_TIME = 15;
    int ACTION_SET_ID = 16;
    int ACTION_SET_VERSION = 17;
    int ACTION_SET_TEST_DATA_1 = 18;
    int ACTION_SET_TEST_DATA_2 = 19;
    int ACTION_SET_TEST_DATA_3 = 20;
    int ACTION_SET_TEST_DATA_4 = 21;
    int ACTION_SET_TEST_DATA_5 = 22;
    int ACTION_SET_TEST_DATA_6 = 23;
    int ACTION_PING = 24;
    int ACTION_GSM_PING = 25;

    /**
     * Sent after the power-save flag has been toggled and passed to the provider.
     */
    int ACTION_POWER_SAVE_MODE = 27;

    String INTENT_ACTION_PATTERN = "%s.DEVICE_DISCONNECT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);

        Intent intent;

        // Get rainmeter id from the intent
        intent = getIntent();
        // Both extras may be null; getStringExtra returns null when a key is absent.
        rain_id = intent.getStringExtra("RAINMETER_ID");
        connected = intent.getStringExtra("CONNECTED");

        // Setup listview adapter
        inflater = LayoutInflater.from(getApplicationContext());
        listView = (ListView) findViewById(R.id.lst_details);
        // The adapter gets this activity and is bound before rainmeter_list exists. Rows that need
        // device data are drawn later, once the list lays out.
        adapter = new DetailsAdapter(this);
        listView.setAdapter(adapter);

        Switch switchButton = (Switch) listView.findViewById(R.id.switch_button);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The order of these checks decides which action a row gets when several position
                // tests match. isNameItem takes position 1 for every type. isDeleteItem is checked
                // before isPowerSaveModeItem, so it wins at G/N position 9.
                if (isNameItem(position)) {
                    // A null name is shown as an empty field, so the dialog always starts with
                    // some text.
                    String name = rainmeter_list.get_name();
                    if (name == null) name = "";
                    showNameChangeDialog(name);
                } else if (isLongitudeLatitudeItem(position)) {
                    showLocationChangeDialog();
                }
                else if (isResetAppDataItem(position)){
                    showClearThisDataDialog();
                }
                else if (isDeleteItem(position)) {
                    showDeleteDialog();
                } else if (isPowerSaveModeItem(position)) {
                    // The toggle happens in the manager first. The new value is then read back to
                    // build the flag for the provider, before setupCommand is called with code 27.
                    rainmeter_list.invert_power_save_mode();

                    Boolean power_save_mode =  false;
                    if (rainmeter_list.get_power_save_mode() == "ON"){
                        power_save_mode = true;
                    }

                    usbServiceProvider.setPowerSaveMode(power_save_mode);
                    usbServiceProvider.setupCommand(ACTION_POWER_SAVE_MODE);
                    // Redraws the rows so the toggled mode is shown without relaunching the
                    // screen.
                    adapter.notifyDataSetChanged();
                } else if (isForcePingItem(position)) {
                    // Sets up the GSM ping command, then asks the user to unplug the cable.
                    usbServiceProvider.setupCommand(ACTION_GSM_PING);
                    showPleaseDisconnectDialog();
                }
            }
        });

        // Open rainmeter database
        rainmeter_list = new DetailsRainmeterManager(context, connected);

        // Check incoming rainmeter id is null or empty
        if (rain_id != null && !rain_id.isEmpty()) {
            // Load current data
            rainmeter_list.LoadRainmeterData(rain_id);
        } else {
            // Finish activity if rainmeter id is null or empty
            finish();
        }
        // finish() only schedules closing, so location tracking still starts here even when the id
        // was missing.
        get_location();
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Register to listen for USB connection or disconnection
        IntentFilter usbFilter = new IntentFilter();
        // Attach and detach events both go to broadcastReceiver.
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(broadcastReceiver, usbFilter);

        IntentFilter filter = new IntentFilter();
        // The action is the package name plus a suffix. For example, package
        // com.beltelin.weatherstation gives com.beltelin.weatherstation.DEVICE_DISCONNECT.
        filter.addAction(String.format(INTENT_ACTION_PATTERN, context.getPackageName()));
        // The registerReceiver calls here must stay paired with the unregisterReceiver calls in
        // onStop. Unregistering a receiver that is not registered throws IllegalArgumentException.
        registerReceiver(dataUpdatedReceiver, filter);
        Log.i("DEVICE_DIS","REGISTERED");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Deactivate data updated receiver
        unregisterReceiver(dataUpdatedReceiver);
        unregisterReceiver(broadcastReceiver);
        // Location updates only exist if the permission was granted
        if (fusedLocationProviderClient != null) {
            // Updates are requested only from get_location and get_updatelocation, so after a stop
            // and restart they resume only when one of those is called again.
            fusedLocationProviderClient.removeLocationUpdates(locationUpdateCallback);
        }
        Log.i("DEVICE_DIS","UNREGISTERED");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // rainmeter_list is created in onCreate even when the id was missing, so it is non-null
        // here.
        rainmeter_list.dbHelper.close();
    }

    public void reset_log_pointer() {
        // Clears the pointer held in the manager, then sets up the matching device command, code
        // 8.
        rainmeter_list.set_log_pointer(0);
        usbServiceProvider.setupCommand(ACTION_RESET_LOGPOINTER);
    }

    /**
     * Prefills an EditText with the current name. On SAVE, the name is stored both in memory and
     * in the database.
     */
    public void showNameChangeDialog(String name) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Change title");
        builder.setMessage("Please enter a new title for the device");

        final EditText input = new EditText(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);
        input.setLayoutParams(lp);
        input.setText(name);


        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        rainmeter_list.set_name(input.getText().toString());
                        // Persists the new name with the current time from DatetimeKt.now() and a
                        // null fourth argument.
                        rainmeter_list.db_r.update_name(rainmeter_list.get_id(), input.getText().toString(), DatetimeKt.now(), null);
                        Toast.makeText(context, "Changes Saved", Toast.LENGTH_SHORT).show();

                        Intent intent = new Intent();
                        intent.setAction("com.beltelin.weatherstation.DATA_UPDATED");
                        // Listeners for DATA_UPDATED get the type UPDATE_ON_START here, while
                        // every other change in this class sends RAIN.
                        intent.putExtra("type", "UPDATE_ON_START");
                        sendBroadcast(intent);

                        // Finishing and then starting getIntent() relaunches this screen with the
                        // same extras, so the record is loaded fresh from the database.
                        finish();
                        startActivity(getIntent());
                        break;

                    // Cancel uses the neutral slot. Dismissing the dialog any other way reaches
                    // neither case and changes nothing.
                    case DialogInterface.BUTTON_NEUTRAL:
                        Toast.makeText(context, "Cancelled", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };
        builder.setPositiveButton("SAVE", dialogClickListener);
        builder.setNeutralButton("CANCEL", dialogClickListener);

        AlertDialog dialog = builder.create();
        // The input is set on the created dialog rather than on the builder, then shown below the
        // message.
        dialog.setView(input);
        dialog.show();
    }


    private class YourAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }


    /**
     * Request code passed with the location permission request and returned to the permission
     * result callback.
     */
    private int MY_PERMISSION_CODE = 1000;

    String TAG = "DETAILS_ACTIVITY";

    /**
     * Starts continuous updates that only copy each new fix into the manager. Nothing is requested
     * when the permission is missing; in that case the permission request is started instead.
     */
    public void get_location() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Log.i(TAG, "GET LOCATION");
            if (checkLocalPermission()) {
                Log.i(TAG, "LOCAL PERMISSIONS");
                // The request and the callback must be built first, because requestLocationUpdates
                // reads both fields.
                buildLocationRequest();

                buildLocationCallback();

                fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
                // Looper.myLooper() is the main looper when this runs from onCreate, so callbacks
                // arrive on the UI thread.
                fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationUpdateCallback, Looper.myLooper());
            }
        }

    }

    /**
     * Same as get_location, but uses the callback that opens the confirm dialog on every fix.
     */
    public void get_updatelocation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (checkLocalPermission()) {
                buildLocationRequest();

                buildLocationUpdateCallback();

                fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
                fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationUpdateCallback, Looper.myLooper());
            }
        }


    }


    public void buildLocationCallback() {

        locationUpdateCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // A result may batch several fixes, and the last one in the list is the newest.
                // For example, with three fixes, index 2 is taken.
                mLastLocation = locationResult.getLocations().get(locationResult.getLocations().size() - 1);

                if (mMarker != null) {
                    mMarker.remove();
                }

                // Values are narrowed to float before being logged and stored. Float keeps about
                // seven significant digits, so 23.7275388 becomes roughly 23.727539.
                Log.i(TAG, (float) mLastLocation.getLongitude() + ":" + (float) mLastLocation.getLatitude());

                // Longitude comes first in set_location's arguments, and latitude second.
                rainmeter_list.set_location((float) mLastLocation.getLongitude(), (float) mLastLocation.getLatitude());
            }
        };

    }

    public void buildLocationUpdateCallback() {
        locationUpdateCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                mLastLocation = locationResult.getLocations().get(locationResult.getLocations().size() - 1);


                if (mMarker != null) {
                    mMarker.remove();
                }

                // Stores the fix in memory only. The database is written only if the user answers
                // YES in the dialog.
                rainmeter_list.set_location((float) mLastLocation.getLongitude(), (float) mLastLocation.getLatitude());

                // A new dialog opens for every fix. At the 3 to 5 second rate set in
                // buildLocationRequest, several can pile up while the device keeps moving.
                showLocationChangeDialog();
            }
        };
    }

    public void buildLocationRequest() {
        locationRequest = new LocationRequest();
        // High accuracy with a 5000 ms interval and a 3000 ms fastest rate. Together with the 10 m
        // minimum displacement, a device standing still gets no new fixes.
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(5000);
        locationRequest.setFastestInterval(3000);
        locationRequest.setSmallestDisplacement(10);


    }

    /**
     * Returns true only when fine location is already granted. Otherwise it starts the system
     * request and returns false, and the caller skips requesting updates on this call.
     */
    public boolean checkLocalPermission() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            //Request runtime permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Both branches make the same request, with code 1000. No rationale UI is shown.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSION_CODE);

            } else {
                //Request runtime permission
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSION_CODE);
            }
            return false;
        } else return true;
    }


    /**
     * YES saves the coordinates held in memory. These are the last fix copied in by a location
     * callback, or the loaded values if no fix has arrived.
     */
    public void showLocationChangeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Update location");
        builder.setMessage("Are you sure you want to update the location?");

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:

                        rainmeter_list.set_location(rainmeter_list.get_longitude(), rainmeter_list.get_latitude());
                        // Writes the same longitude and latitude to the database under the device
                        // id. The screen then broadcasts RAIN and relaunches.
                        rainmeter_list.db_r.update_location(rainmeter_list.get_id(), rainmeter_list.get_longitude(), rainmeter_list.get_latitude());
                        Toast.makeText(context, "Changes Saved", Toast.LENGTH_SHORT).show();
                        Intent intent1 = new Intent();
                        intent1.setAction("com.beltelin.weatherstation.DATA_UPDATED");
                        intent1.putExtra("type", "RAIN");
                        sendBroadcast(intent1);
                        finish();
                        startActivity(getIntent());
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        Toast.makeText(context, "Cancelled", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };
        builder.setPositiveButton("YES", dialogClickListener);
        builder.setNegativeButton("NO", dialogClickListener);
        builder.create().show();

    }

    void showClearAllDataDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Clear device data!");
        builder.setMessage("Are you sure you want to clear all data for all devices? (All rain, temperature and humidity data for all devices will be erased)");

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The true argument is passed to the event-data helper's delete. Its
                        // message says this clears data for all devices.
                        rainmeter_list.db_e.delete(true);
                        Toast.makeText(context, "Data cleared", Toast.LENGTH_SHORT).show();

                        BottomNavigationView navView = (BottomNavigationView) findViewById(R.id.nav_view);
                        // Reselecting the item that is already selected makes the navigation view
                        // fire its selection handling again for that tab.
                        if (navView.getSelectedItemId() == R.id.navigation_rain_meters) {
                            navView.setSelectedItemId(R.id.navigation_rain_meters);
                        } else if (navView.getSelectedItemId() == R.id.navigation_details) {
                            navView.setSelectedItemId(R.id.navigation_details);
                        }

                        Intent intent = new Intent();
                        intent.setAction("com.beltelin.weatherstation.DATA_UPDATED");
                        intent.putExtra("type", "RAIN");
                        sendBroadcast(intent);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        Toast.makeText(context, "Cancelled", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };
        builder.setPositiveButton("YES", dialogClickListener);
        builder.setNegativeButton("NO", dialogClickListener);
        builder.create().show();

    }

    /**
     * Clears stored data for this device only, by id, with the other three delete arguments left
     * null.
     */
    public void showClearThisDataDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Clear device data");
        builder.setMessage("Are you sure you want to clear the data for the selected device? (All rain, temperature and humidity data on the app for the device will be erased)");

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // With an empty manager, nothing is deleted and the screen is not
                        // relaunched, yet the "Data cleared" toast below still shows.
                        if (!rainmeter_list.isEmpty()) {
                            rainmeter_list.db_e.delete(rainmeter_list.get_id(), null, null, null);

                            Intent intent = new Intent();
                            intent.setAction("com.beltelin.weatherstation.DATA_UPDATED");
                            intent.putExtra("type", "RAIN");
                            sendBroadcast(intent);

                            finish();
                            startActivity(getIntent());
                        }
                        Toast.makeText(context, "Data cleared", Toast.LENGTH_SHORT).show();

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        Toast.makeText(context, "Cancelled", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };
        builder.setPositiveButton("YES", dialogClickListener);
        builder.setNegativeButton("NO", dialogClickListener);
        builder.create().show();

    }

    /**
     * Informational only. The OK button has no action beyond the dialog's default dismissal.
     */
    public void showPleaseDisconnectDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Disconnect device");
        builder.setMessage("Please disconnect the USB cable from the device to execute a connection to the server.");

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.create().show();

    }

    public void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Delete device");
        builder.setMessage("Are you sure you want to delete this device?");

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Removes the device record by id through db_r, then tells other screens
                        // to reload through the RAIN broadcast.
                        rainmeter_list.db_r.delete(rainmeter_list.get_id());
                        Toast.makeText(context, "Device deleted", Toast.LENGTH_SHORT).show();

                        Intent intent = new Intent();
                        intent.setAction("com.beltelin.weatherstation.DATA_UPDATED");
                        intent.putExtra("type", "RAIN");
                        sendBroadcast(intent);

                        // The device is gone, so its screen is not opened again.
                        finish();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        Toast.makeText(context, "Cancelled", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };
        builder.setPositiveButton("YES", dialogClickListener);
        builder.setNegativeButton("NO", dialogClickListener);
        builder.create().show();

    }

    /**
     * Each row test reads the type and connection codes from the manager, and String.matches with
     * a plain letter succeeds only on that exact one-letter string. Both codes must be non-null,
     * or a NullPointerException is thrown. This test is true at position 1 for D/Y, D/N, G/Y, G/N
     * and C/N, and false for C/Y.
     */
    public boolean isValuesListItem(int position) {
        String type = rainmeter_list.get_type();
        String connection = rainmeter_list.get_connection();

        Log.i("CURRENT_LOG", "TYPE: " + type + ", CONN: " + connection + ", POS: " + position);

        if (type.matches("D") && connection.matches("Y") && position == 1) {
            return true;
        }
        if (type.matches("D") && connection.matches("N") && position == 1) {
            return true;
        }
        if (type.matches("G") && connection.matches("Y") && position == 1) {
            return true;
        }
        if (type.matches("G") && connection.matches("N") && position == 1) {
            return true;
        }
        if (type.matches("C") && connection.matches("N") && position == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True at position 1 whatever the device type. Because it is tested first in the click
     * listener, position 1 always opens the name dialog.
     */
    public boolean isNameItem(int position) {
        Log.i("CURRENT_LOG", "POS: " + position);

        if (position == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The location row spans two positions. For example, with a D/N device, a click on 4 or on 5
     * both open the location dialog, while a G device uses 5 and 6.
     */
    public boolean isLongitudeLatitudeItem(int position) {
        String type = rainmeter_list.get_type();
        String connection = rainmeter_list.get_connection();

        Log.i("CURRENT_LOG", "TYPE: " + type + ", CONN: " + connection + ", POS: " + position);

        if (type.matches("D") && connection.matches("Y") && (position == 5 || position == 6)) {
            return true;
        }
        if (type.matches("D") && connection.matches("N") && (position == 4 || position == 5)) {
            return true;
        }
        if (type.matches("G") && connection.matches("Y") && (position == 5 || position == 6)) {
            return true;
        }
        if (type.matches("G") && connection.matches("N") && (position == 5 || position == 6)) {
            return true;
        }
        if (type.matches("C") && connection.matches("N") && (position == 4 || position == 5)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Matches position 5 for D/Y and G/Y, which is also a location position for both. In the click
     * listener, isLongitudeLatitudeItem would take that click.
     */
    public boolean isUpdateItem(int position) {
        String type = rainmeter_list.get_type();
        String connection = rainmeter_list.get_connection();

        Log.i("CURRENT_LOG", "TYPE: " + type + ", CONN: " + connection + ", POS: " + position);

        if (type.matches("D") && connection.matches("Y") && position == 5) {
            return true;
        }
        if (type.matches("G") && connection.matches("Y") && position == 5) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same positions as the D/Y and G/Y cases of isResetAppDataItem: 10 and 12.
     */
    public boolean isResetItem(int position) {
        String type = rainmeter_list.get_type();
        String connection = rainmeter_list.get_connection();

        Log.i("CURRENT_LOG", "TYPE: " + type + ", CONN: " + connection + ", POS: " + position);

        if (type.matches("D") && connection.matches("Y") && position == 10) {
            return true;
        }
        if (type.matches("G") && connection.matches("Y") && position == 12) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isResetAppDataItem(int position) {
        String type = rainmeter_list.get_type();
        String connection = rainmeter_list.get_connection();

        Log.i("CURRENT_LOG", "TYPE: " + type + ", CONN: " + connection + ", POS: " + position);

        // Each pair has its own row, the last one: 10 for D/Y, 8 for D/N, 12 for G/Y, 10 for G/N
        // and 7 for C/N.
        if (type.matches("D") && connection.matches("Y") && position == 10) {
            return true;
        }
        if (type.matches("D") && connection.matches("N") && position == 8) {
            return true;
        }
        if (type.matches("G") && connection.matches("Y") && position == 12) {
            return true;
        }
        if (type.matches("G") && connection.matches("N") && position == 10) {
            return true;
        }
        if (type.matches("C") && connection.matches("N") && position == 7) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Delete sits at 9 for D/Y, G/Y and G/N, at 7 for D/N, and at 6 for both C/Y and C/N. C/Y has
     * no other row test in this class except the name row.
     */
    public boolean isDeleteItem(int position) {
        String type = rainmeter_list.get_type();
        String connection = rainmeter_list.get_connection();

        Log.i("CURRENT_LOG", "TYPE: " + type + ", CONN: " + connection + ", POS: " + position);

        if (type.matches("D") && connection.matches("Y") && position == 9) {
            return true;
        }
        if (type.matches("D") && connection.matches("N") && position == 7) {
            return true;
        }
        if (type.matches("G") && connection.matches("Y") && position == 9) {
            return true;
        }
        if (type.matches("G") && connection.matches("N") && position == 9) {
            return true;
        }
        if (type.matches("C") && connection.matches("Y") && position == 6) {
            return true;
        }
        if (type.matches("C") && connection.matches("N") && position == 6) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * G/Y position 10 reaches this test in the click listener, because no earlier test matches 10
     * for G/Y.
     */
    public boolean isPowerSaveModeItem(int position) {
        String type = rainmeter_list.get_type();
        String connection = rainmeter_list.get_connection();

        Log.i("CURRENT_LOG", "TYPE: " + type + ", CONN: " + connection + ", POS: " + position);

        if (type.matches("G") && connection.matches("Y") && position == 10) {
            return true;
        }
        if (type.matches("G") && connection.matches("N") && position == 9) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only G/Y devices have this row, at position 11. For example, a click on 11 passes every
     * earlier test in the click listener and lands here.
     */
    public boolean isForcePingItem(int position) {
        String type = rainmeter_list.get_type();
        String connection = rainmeter_list.get_connection();

        Log.i("CURRENT_LOG", "TYPE: " + type + ", CONN: " + connection + ", POS: " + position);

        if (type.matches("G") && connection.matches("Y") && position == 11) {
            return true;
        } else {
            return false;
        }
    }

}
