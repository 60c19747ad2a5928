/*
 * Hosts the app's preference screen plus three buttons that manage two credential sets in shared
 * preferences. One set is the current user_name, password, org_id and org_key, and the other holds
 * a copy of each under a _default key. Load copies defaults into current and save copies current
 * into defaults, each after a confirmation dialog and followed by restarting the activity.
 * updateButtons enables each button only when it would change something, and a registered listener
 * reruns it whenever a current key changes. Create walks three chained dialogs that fill the temp
 * fields, then sends one HTTP request whose success writes both sets, and onStop schedules the
 * SyncReceiver broadcast from the update_interval preference.
 */
package com.beltelin.weatherstation.settings;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.beltelin.weatherstation.R;
import com.beltelin.weatherstation.sync.HttpRequests;
import com.beltelin.weatherstation.sync.SyncReceiver;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Filled one at a time by the chained profile dialogs and read together by requestUserID; a
     * cancelled run leaves whatever was typed before the cancel.
     */
    private String         user_name_temp  = "";
    private String         password_temp   = "";
    private String         org_name_temp   = "";
    /**
     * Lets the anonymous dialog listeners reach the activity for Toasts and preferences, since
     * their own this is the listener.
     */
    private AppCompatActivity context       = this;

    private String         TAG = "SETTINGS_ACTIVITY";

    /**
     * The preferences hold their listeners only weakly, so the activity keeps its own.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preference_listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_activity);

        // Update the GUI
        final Button      load_button   = (Button)findViewById(R.id.loadDefaultProfile);
        // Any of the three buttons may be absent from the layout, so each is null-checked before a
        // listener is attached.
        final Button      save_button   = (Button)findViewById(R.id.saveAsDefaultProfile);
        final Button      create_button = (Button)findViewById(R.id.createProfileButton);

        // Load the default profile
        SharedPreferences shared_preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // These reads serve only the log lines below; updateButtons reads the same keys again
        // itself.
        String user_name_default = shared_preferences.getString("user_name_default", "");
        String password_default  = shared_preferences.getString("password_default", "");
        String org_id_default    = shared_preferences.getString("org_id_default", "");
        String org_key_default   = shared_preferences.getString("org_key_default", "");

        String user_name = shared_preferences.getString("user_name", "");
        String password  = shared_preferences.getString("password", "");
        String org_id    = shared_preferences.getString("org_id", "");
        String org_key   = shared_preferences.getString("org_key", "");

        // Secrets are masked in the log
        Log.i(TAG, "SHRD: user_name_default: " + user_name_default);
        Log.i(TAG, "SHRD: password_default: "  + (password_default.length() > 0 ? "****" : ""));
        Log.i(TAG, "SHRD: org_id_default: "    + org_id_default);
        Log.i(TAG, "SHRD: org_key_default: "   + (org_key_default.length() > 0 ? "****" : ""));

        Log.i(TAG, "SHRD: user_name: " + user_name);
        Log.i(TAG, "SHRD: password: "  + (password.length() > 0 ? "****" : ""));
        Log.i(TAG, "SHRD: org_id: "    + org_id);
        Log.i(TAG, "SHRD: org_key: "   + (org_key.length() > 0 ? "****" : ""));

        // Sets the initial enabled state before the preference listener exists; later changes
        // arrive through preference_listener.
        updateButtons();

        // If the load button is pressed load the user defaults into the user personal details fields
        if(load_button != null) {
            load_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(TAG, "LOAD AS DEFAULT");
                    loadAsDefault();
                }
            });
        }

        // Overwrite the default profile details with the current user details
        if(save_button != null)
        {

            save_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveAsDefault();
                    Log.i(TAG, "SAVE AS DEFAULT");
                }
            });
        }

        // Create a new user profile
        if(create_button != null) {
            create_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(TAG, "CREATE PROFILE");
                    enterProfileName();
                }
            });
        }

        // The fragment inflates its preferences into the R.id.settings container, and its edits
        // land in the same default shared preferences that the buttons and SetSyncAlarms read.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.settings, new  SettingsFragment())
                .commit();

        // Add a listener to the shared preferences
        preference_listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences shared_preferences, String key) {
                // matches treats each plain-letter key as a whole-string pattern, so only these
                // four exact keys refresh the buttons; edits to the _default keys do not, and the
                // save and load paths restart the activity instead.
                if(key.matches("user_name") || key.matches("password") || key.matches("org_id") || key.matches("org_key"))
                {
                    updateButtons();
                }
            }
        };
        // Registered on every onCreate, including each restart done by the load, save and create
        // paths.
        shared_preferences.registerOnSharedPreferenceChangeListener(preference_listener);
    }



    /**
     * Update button state
     */
    public void updateButtons()
    {
        // Absent keys read as empty strings, so every comparison below works on non-null strings.
        final Button      load_button   = (Button)findViewById(R.id.loadDefaultProfile);
        final Button      save_button   = (Button)findViewById(R.id.saveAsDefaultProfile);

        // Load the default profile
        SharedPreferences shared_preferences = PreferenceManager.getDefaultSharedPreferences(this);

        String user_name_default = shared_preferences.getString("user_name_default", "");
        String password_default  = shared_preferences.getString("password_default", "");
        String org_id_default    = shared_preferences.getString("org_id_default", "");
        String org_key_default   = shared_preferences.getString("org_key_default", "");

        String user_name = shared_preferences.getString("user_name", "");
        String password  = shared_preferences.getString("password", "");
        String org_id    = shared_preferences.getString("org_id", "");
        String org_key   = shared_preferences.getString("org_key", "");

        // Secrets are masked in the log
        Log.i(TAG, "SHRD: user_name_default: " + user_name_default);
        Log.i(TAG, "SHRD: password_default: "  + (password_default.length() > 0 ? "****" : ""));
        Log.i(TAG, "SHRD: org_id_default: "    + org_id_default);
        Log.i(TAG, "SHRD: org_key_default: "   + (org_key_default.length() > 0 ? "****" : ""));

        Log.i(TAG, "SHRD: user_name: " + user_name);
        Log.i(TAG, "SHRD: password: "  + (password.length() > 0 ? "****" : ""));
        Log.i(TAG, "SHRD: org_id: "    + org_id);
        Log.i(TAG, "SHRD: org_key: "   + (org_key.length() > 0 ? "****" : ""));

        // True only when all four current values equal their defaults, e.g. two fully empty sets
        // or identical user, password, org id and key.
        boolean shared_same = (user_name_default.equals(user_name)
            && password_default.equals(password)
            && org_id_default.equals(org_id)
            && org_key_default.equals(org_key));

        // if there are no shared preferences disable button
        if((user_name_default.length() == 0
                && password_default.length() == 0
                && org_id_default.length() == 0
                && org_key_default.length() == 0))
        {
            // Nothing to load: all four defaults are empty.
            if(load_button != null)
            {
                load_button.setEnabled(false);
            }
        }
        else if(shared_same)
        {
            // Loading would change nothing because the current values already equal the defaults.
            if(load_button != null)
            {
                load_button.setEnabled(false);
            }
        }
        else
        {
            if(load_button != null)
            {
                // Defaults exist and differ, e.g. default user u1 while the current user is u2, so
                // loading has an effect.
                load_button.setEnabled(true);
            }

        }

        // if there are no shared preferences disable button
        if((user_name.length() == 0
                && password.length() == 0
                && org_id.length() == 0
                && org_key.length() == 0))
        {
            // Nothing to save: all four current values are empty.
            if(save_button != null)
            {
                save_button.setEnabled(false);
            }
        }
        else if(shared_same)
        {
            if(save_button != null)
            {
                save_button.setEnabled(false);
            }
        }
        else
        {
            if(save_button != null)
            {
                // Current values exist and differ from the defaults; since both buttons use
                // shared_same, two differing non-empty sets enable both.
                save_button.setEnabled(true);
            }

        }
    }

    /**
     * When the activity stops set the sync alarms
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Runs on every stop, so an update_interval changed in the fragment takes effect once the
        // user leaves or backgrounds this screen.
        SetSyncAlarms();
    }

    // Set the alarm that triggers the sync receiver
    public void SetSyncAlarms() {

        // Set alarm - check in shared preferences setting
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        Intent my_intent = new Intent(this, SyncReceiver.class);
        // Same target, request code 0 and flags 0 give the same PendingIntent on every call, so
        // each reschedule replaces the earlier alarm rather than adding another.
        PendingIntent pending_intent = PendingIntent.getBroadcast(this, 0, my_intent, 0);

        // Load shared preferences
        SharedPreferences shared_preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // An absent preference counts as daily.
        String update_interval = shared_preferences.getString("update_interval","daily");

        // Used only when update_interval matches none of the four known values; the calendar then
        // stays at the current time, so the first trigger is now.
        Long interval_millis = 10*60*60*1000L; // default to ten hours
        Calendar calendar = Calendar.getInstance();

        if("daily".equals(update_interval))
        {
            // check time and set to a future time
            interval_millis = 1000L*60*60*24; // One day

            // Next 07:10 local time: at 05:30 this gives today 07:10, at 08:00 tomorrow 07:10.
            // Seconds and milliseconds keep the current time's values.
            if(calendar.get(Calendar.HOUR_OF_DAY) < 7)
            {
                // set to 7 AM
                calendar.set(Calendar.HOUR_OF_DAY, 7);
                calendar.set(Calendar.MINUTE, 10);
            }
            else
            {
                // set to tomorrow 7 AM
                calendar.add(Calendar.DAY_OF_YEAR, 1);
                calendar.set(Calendar.HOUR_OF_DAY, 7);
                calendar.set(Calendar.MINUTE, 10);
            }
        }
        else if("hourly".equals(update_interval))
        {
            // set to an hour from now
            interval_millis = 1000L*60*60; // One hour
            // Top of the next hour: 14:37:22 becomes 15:00:00, with milliseconds left as they
            // were.
            calendar.add(Calendar.HOUR_OF_DAY, 1);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
        }
        else if("15_min".equals(update_interval))
        {
            // set to a quarter of an hour from now
            interval_millis = 1000L*60*15; // 15 Mins
            // At 14:37, 37 % 15 = 7, so 8 minutes are added to reach 14:45; at exactly 14:45 the
            // remainder is 0 and the full 15 minutes are added, so the start always falls in a
            // later slot.
            int quarter_hour = calendar.get(Calendar.MINUTE)%15;
            calendar.add(Calendar.MINUTE, 15 - quarter_hour); // Set to the next 15 min interval
            calendar.set(Calendar.SECOND, 0);
        }
        else if("5_min".equals(update_interval))
        {
            interval_millis = 1000L*60*5; // 5 Mins
            // Same rounding on a 5-minute grid: 14:37 gives 37 % 5 = 2 and moves to 14:40.
            int quarter_hour = calendar.get(Calendar.MINUTE)%5;
            calendar.add(Calendar.MINUTE, 5 - quarter_hour); // Set to the next 5 min interval
            calendar.set(Calendar.SECOND, 0);
        }

        Log.i(TAG, "SET ALARM: " + calendar.getTimeInMillis());

        // RTC_WAKEUP takes the wall-clock time computed above and wakes the device for it.
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pending_intent);
        // Repeats every interval_millis from that first trigger, e.g. every 86,400,000 ms for
        // daily.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), interval_millis, pending_intent);
    }

    // Methods to assist in creation of new user profile
    void enterProfileName()
    {
        // First of three dialogs: SAVE stores the text in user_name_temp and opens
        // enterProfilePassword, while CANCEL only shows a Toast and ends the chain. The text is
        // taken as typed, with no empty check.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Create User ID");
        alert.setMessage("Please enter a new user profile id");

        // Set an EditText view to get user input
        final EditText input = new EditText(this);
        input.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        input.setText("");

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                if(which == DialogInterface.BUTTON_POSITIVE)
                {
                    user_name_temp = input.getText().toString();
                    enterProfilePassword();
                }
                else if(which == DialogInterface.BUTTON_NEUTRAL)
                {
                    Toast.makeText(context, "Cancelled", Toast.LENGTH_SHORT).show();
                }
            }
        };

        alert.setPositiveButton("SAVE", listener);
        alert.setNeutralButton("CANCEL", listener);

        AlertDialog alert_dialog = alert.create();
        // The input field is attached to the created dialog, not the builder, before show.
        alert_dialog.setView(input);
        alert_dialog.show();

    }
    void enterProfilePassword()
    {
        // Second step: SAVE stores password_temp and moves on to enterOrganizationName, and CANCEL
        // ends the chain.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Create Password");
        alert.setMessage("Please enter a new password");

        // Set an EditText view to get user input
        final EditText input = new EditText(this);
        input.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        input.setText("");

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                if(which == DialogInterface.BUTTON_POSITIVE)
                {
                    password_temp = input.getText().toString();
                    enterOrganizationName();
                }
                else if(which == DialogInterface.BUTTON_NEUTRAL)
                {
                    Toast.makeText(context, "Cancelled", Toast.LENGTH_SHORT).show();
                }
            }
        };

        alert.setPositiveButton("SAVE", listener);
        alert.setNeutralButton("CANCEL", listener);

        AlertDialog alert_dialog = alert.create();
        alert_dialog.setView(input);
        alert_dialog.show();

    }
    void enterOrganizationName()
    {
        // Last step: SAVE stores org_name_temp and calls requestUserID, which sends all three temp
        // values.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Create Organization");
        alert.setMessage("Please enter a new organization name");

        // Set an EditText view to get user input
        final EditText input = new EditText(this);
        input.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        input.setText("");

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                if(which == DialogInterface.BUTTON_POSITIVE)
                {
                    org_name_temp = input.getText().toString();
                    requestUserID();
                }
                else if(which == DialogInterface.BUTTON_NEUTRAL)
                {
                    Toast.makeText(context, "Cancelled", Toast.LENGTH_SHORT).show();
                }
            }
        };

        alert.setPositiveButton("SAVE", listener);
        alert.setNeutralButton("CANCEL", listener);

        AlertDialog alert_dialog = alert.create();
        alert_dialog.setView(input);
        alert_dialog.show();

    }

    void requestUserID()
    {
        try {
            // The three temp fields go into the JSON body under user_id, password and pf_org_name.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user_id", user_name_temp);
            jsonObject.put("password", password_temp);
            jsonObject.put("pf_org_name", org_name_temp);

            // Serialized by JSONObject so that user input is escaped
            final String args = jsonObject.toString();

            Log.i(TAG, "USER NAME: " + user_name_temp);
            Log.i(TAG, "PASSWORD: "  + (password_temp.length() > 0 ? "****" : ""));
            Log.i(TAG, "ORG NAME: "  + org_name_temp);

            // The response is handled later in this lambda, where a null output counts as failure.
            // The execute arguments are the user, the password, the action name pf_user_create and
            // the JSON body.
            new HttpRequests(output -> {
                if (output != null) {
                    Log.i(TAG, "OUTPUT: received");
                    // The response must carry result, and on success a data array whose index 0 is
                    // the org id and index 1 the org key.
                    JSONObject json = new JSONObject(output);
                    String result = json.getString("result");
                    Log.i(TAG, "RESULT: " + result);
                    if (result.matches("success"))
                    {
                        // get the org id and org api key and store these in shared preferences
                        JSONArray array = json.getJSONArray("data");
                        Log.i(TAG, "ORG ID: " + array.get(0));
                        Log.i(TAG, "ORG KEY: ****");

                        // Inside a lambda this is the enclosing activity, so these preferences and
                        // the finish below act on SettingsActivity.
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                        SharedPreferences.Editor shrd = preferences.edit();
                        // The new profile becomes both the current and the default set, so
                        // afterwards shared_same is true and both buttons start disabled.
                        shrd.putString("user_name", user_name_temp);
                        shrd.putString("password", password_temp);
                        shrd.putString("org_id", array.getString(0));
                        shrd.putString("org_key", array.getString(1));
                        shrd.putString("user_name_default", user_name_temp);
                        shrd.putString("password_default", password_temp);
                        shrd.putString("org_id_default", array.getString(0));
                        shrd.putString("org_key_default", array.getString(1));
                        // commit writes synchronously, so the restarted activity reads the new
                        // values.
                        shrd.commit();

                        Toast.makeText(context, "User created", Toast.LENGTH_SHORT).show();
                        // finish followed by starting the same intent recreates the screen, so the
                        // fragment and buttons show the new profile.
                        this.finish();
                        startActivity(this.getIntent());
                    }
                    else
                    {
                        // if user exists or failed to create user send a message to user
                        if(json.getString("message").matches("user exists"))
                        {
                            Toast.makeText(context, "User already exists. Please choose another id.",
                                    Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            // Any message other than exactly user exists ends here.
                            Toast.makeText(context, "Failed to create user", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    Log.i(TAG, "OUTPUT: NULL");
                    // A null output shows the same Toast as a server-side failure.
                    Toast.makeText(context, "Failed to create user", Toast.LENGTH_SHORT).show();
                }
            }).execute(user_name_temp, password_temp,
                    "pf_user_create", args);


        }
        catch (JSONException e)
        {
            // Only the building of the request body is inside this try; the lambda runs later,
            // after this method has returned.
            Log.e(TAG, "EXCEPT: " + e.getMessage());
            e.printStackTrace();
        }


    }

    void saveAsDefault()
    {
        // YES copies the four current values over their _default keys, using empty strings for
        // absent ones, and restarts the activity so updateButtons sees shared_same true. NO only
        // shows a Toast.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Save current settings as default");
        alert.setMessage("Are you sure your want to overwrite your saved profile with this profile " +
                "(Your current default settings will be lost forever).");

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                if(which == DialogInterface.BUTTON_POSITIVE)
                {
                    SharedPreferences shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor shrd_edit = shared_preferences.edit();
                    shrd_edit.putString("user_name_default",
                            shared_preferences.getString("user_name", ""));
                    shrd_edit.putString("password_default",
                            shared_preferences.getString("password", ""));
                    shrd_edit.putString("org_id_default",
                            shared_preferences.getString("org_id", ""));
                    shrd_edit.putString("org_key_default",
                            shared_preferences.getString("org_key", ""));
                    shrd_edit.commit();

                    // Restart settings activity
                    finish();
                    startActivity(getIntent());
                }
                else if(which == DialogInterface.BUTTON_NEUTRAL)
                {
                    Toast.makeText(context, "Cancelled", Toast.LENGTH_SHORT).show();
                }
            }
        };

        alert.setPositiveButton("YES", listener);
        alert.setNeutralButton("NO", listener);

        AlertDialog alert_dialog = alert.create();
        alert_dialog.show();

    }

    void loadAsDefault()
    {
        // Load the default user profile
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Load default user settings.");
        alert.setMessage("Are you sure you want to load the default user settings?");

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                if(which == DialogInterface.BUTTON_POSITIVE)
                {
                    SharedPreferences shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor shrd_edit   = shared_preferences.edit();
                    shrd_edit.putString("user_name",
                            shared_preferences.getString("user_name_default", ""));
                    shrd_edit.putString("password",
                            shared_preferences.getString("password_default", ""));
                    shrd_edit.putString("org_id",
                            shared_preferences.getString("org_id_default", ""));
                    shrd_edit.putString("org_key",
                            shared_preferences.getString("org_key_default", ""));
                    shrd_edit.commit();

                    // Restart settings activity
                    finish();
                    startActivity(getIntent());
                }
                else if(which == DialogInterface.BUTTON_NEUTRAL)
                {
                    Toast.makeText(context, "Cancelled", Toast.LENGTH_SHORT).show();
                }
            }
        };

        alert.setPositiveButton("YES", listener);
        alert.setNeutralButton("NO", listener);

        AlertDialog alert_dialog = alert.create();
        alert_dialog.show();
    }

    // Class for handling profile settings for application
    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Inflates the preference hierarchy from R.xml.root_preferences, rooted at rootKey
            // when one is given.
            setPreferencesFromResource(R.xml.root_preferences, rootKey);
        }
    }

}
