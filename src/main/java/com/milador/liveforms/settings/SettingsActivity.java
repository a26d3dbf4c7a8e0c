/*
 * Settings screen whose categories come from a headers resource. Each header opens one of the two
 * fragment classes that isValidFragment accepts. The activity binds to PenPusherService in
 * onCreate and unbinds in onDestroy, and its connection object stores or clears the service
 * reference. The nested preference fragment loads one of four preference XML files according to
 * its "setting" argument. It then fills summaries from the default SharedPreferences and wires the
 * connection-test and log-out rows. It reacts to preference edits only between onResume and
 * onPause, clearing the password whenever the username changes.
 */
package com.milador.liveforms.settings;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;

import com.milador.liveforms.App;
import com.milador.liveforms.BuildConfig;
import com.milador.liveforms.LoginActivity;
import com.milador.liveforms.PenPusherService;
import com.milador.liveforms.R;
import com.milador.liveforms.formidableconnection.FormidableConnection;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.List;

public class SettingsActivity extends PreferenceActivity {

    /**
     * The same connection instance must be passed to both bindService and unbindService; its
     * callbacks are the only writers of ppService.
     */
    private SettingsActivityServiceConnection ppServiceConnection = new SettingsActivityServiceConnection();
    /**
     * Null until the service connects and again after an unexpected disconnect.
     */
    private PenPusherService ppService = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bind to the pen pusher service
        Intent serviceIntent = new Intent(this, PenPusherService.class);
        // BIND_AUTO_CREATE starts the service if it is not already running for as long as this
        // binding exists.
        bindService(serviceIntent, ppServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home marks the event as handled; every other item defers to the framework's result.
        boolean retval = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Back to the parent activity
                this.onBackPressed();
                break;
            default:
                retval = super.onOptionsItemSelected(item);
        }
        return retval;
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        // Headers are read from preference_headers; any fragment they name must pass
        // isValidFragment or the framework refuses to load it.
        loadHeadersFromResource(R.xml.preference_headers, target);
    }

    /**
     * Shows the preferences for the category given in the "setting" argument.
     */
    public static class SettingsPreferenceFragment extends PreferenceFragment implements
            SharedPreferences.OnSharedPreferenceChangeListener {

        private static final String TAG = "SettingsPreferenceFragment";

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Without arguments no preferences are added and the screen stays empty.
            Bundle arguments = getArguments();

            if (arguments != null) {
                String category = arguments.getString("setting");
                Log.d("SettingsActivity", "Loading settings for " + category);

                // Comparing from the literal side means a missing "setting" value simply matches
                // nothing instead of throwing.
                if ("pen".equals(category)) {
                    addPreferencesFromResource(R.xml.pen_settings);
                    // Must follow addPreferencesFromResource, because findPreference only finds
                    // preferences already inflated into this fragment.
                    updatePenPreference();
                } else if ("user".equals(category)) {
                    addPreferencesFromResource(R.xml.user_settings);
                    updateNetworkPreference();

                    Preference testConnectionPreference = findPreference("test_connection");

                    testConnectionPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // Disabled while the request is in flight so repeated taps cannot
                            // start overlapping tests; both callbacks re-enable it.
                            testConnectionPreference.setEnabled(false);

                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

                            // Uses the stored server, username and password; a missing key is sent
                            // as an empty string.
                            FormidableConnection.testConnection(
                                sharedPreferences.getString("server", ""),
                                sharedPreferences.getString("username", ""),
                                sharedPreferences.getString("password", ""),
                                new AsyncHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                                        Log.i(TAG, "Connection test successful");
                                        // showAlert does nothing if the fragment was detached
                                        // before the response arrived, but the row is still
                                        // re-enabled.
                                        showAlert(true);
                                        testConnectionPreference.setEnabled(true);
                                    }

                                    @Override
                                    public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                                        Log.e(TAG, "Connection test failed", error);
                                        showAlert(false);
                                        testConnectionPreference.setEnabled(true);
                                    }
                                }
                            );
                            return true;
                        }
                    });

                    Preference logOutPreference = findPreference("log_out_button");

                    logOutPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                            //Clear the password
                            sharedPreferences.edit().putString("password", "").apply();
                            //Redirect to the LoginActivity
                            startLoginActivity();
                            return true;
                        }
                    });
                } else if ("general".equals(category)) {
                    addPreferencesFromResource(R.xml.general_settings);
                } else if ("about".equals(category)) {
                    addPreferencesFromResource(R.xml.about_settings);
                    updateAboutPreference();
                }
            }
        }

        private void startLoginActivity() {
            Intent intent = new Intent(App.getContext(), LoginActivity.class);
            // NEW_TASK with CLEAR_TASK discards the existing task, so pressing back from the login
            // screen cannot return to settings.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

        private void showAlert(Boolean isSuccess) {
            // HTTP callbacks can arrive after the fragment leaves its activity, when getActivity
            // would no longer give a dialog context.
            if (isAdded()) {
                String title;
                String messageText;

                if (isSuccess) {
                    // A success dialog has an empty title and shows only the message.
                    title = "";
                    messageText = getString(R.string.connection_success);
                } else {
                    title = getString(R.string.error);
                    messageText = getResources().getString(R.string.connection_error);
                }

                new AlertDialog.Builder(getActivity())
                        .setTitle(title)
                        .setMessage(messageText)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
        }

        @Override
        public void onStart() {
            super.onStart();
        }

        private void updatePenPreference() {
            // Prefix for every pen key, e.g. "milador_pen_name", "milador_pen_serial".
            String pen_flavor = "milador_";

            PreferenceGroup penCategory = (PreferenceGroup) findPreference(pen_flavor + "pen_category");
            if (penCategory != null) {
                // Non-persistent, so the category itself stores nothing; its rows display values
                // that the pen keys already hold.
                penCategory.setPersistent(false);
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

                String current_pen_name = sharedPreferences.getString(pen_flavor + "pen_name", "");

                // With no stored pen name the category is disabled and emptied, so no pen rows
                // appear at all.
                if (current_pen_name.equals("")) {
                    penCategory.setEnabled(false);
                    penCategory.setShouldDisableView(true);
                    penCategory.removeAll();
                } else {
                    // The name is shown as stored, while serial, firmware and battery fall back to
                    // their default summary strings when empty.
                    findPreference(pen_flavor + "pen_name").setSummary(current_pen_name);
                    findPreference(pen_flavor + "pen_serial").setSummary(getSummary(sharedPreferences, pen_flavor + "pen_serial", R.string.pen_serial_summary));
                    findPreference(pen_flavor + "pen_firmware").setSummary(getSummary(sharedPreferences, pen_flavor + "pen_firmware", R.string.pen_firmware_summary));
                    findPreference(pen_flavor + "pen_battery").setSummary(getSummary(sharedPreferences, pen_flavor + "pen_battery", R.string.pen_battery_summary));
                }
            }
        }

        private String getSummary(SharedPreferences sharedPrefs, String key, int defaultResource) {
            // An empty "milador_pen_battery" value, for example, makes the summary the
            // pen_battery_summary string instead.
            String result = sharedPrefs.getString(key, "");

            if (result.length() == 0) {
                result = getString(defaultResource);
            }
            return result;
        }

        private void updateNetworkPreference() {
            updateSummary("server");
            updateSummary("username");
            updateSummary("password");
        }

        private void updateSummary(String userField) {
            // instanceof is false for a missing preference, which also rules out null.
            if (findPreference(userField) instanceof EditTextPreference) {
                EditTextPreference editTextPreference = (EditTextPreference) findPreference(userField);
                if (editTextPreference != null) {
                    // Non-password fields show their own text; an empty non-password field keeps
                    // the summary from XML.
                    if (editTextPreference.getText().length() > 0 && !userField.equals("password"))
                        editTextPreference.setSummary(editTextPreference.getText());
                    // The password value is never shown; only an empty password gets a summary,
                    // the password_needed hint.
                    if (editTextPreference.getText().length() == 0 && userField.equals("password")) {
                        editTextPreference.setSummary(R.string.password_needed);
                    }
                }
            }
        }

        private void updateAboutPreference() {
            // The build's version name, unlike AboutLegalFragment, which reads versionName from the
            // package.
            String version = BuildConfig.VERSION_NAME;
            String appVAndBuildNumber = getString(R.string.version) + " " + version + "\n\n";
            // Formats the fixed year 2016 into the legal_copyright string pattern.
            String copyright = String.format(getString(R.string.legal_copyright), 2016) + "\n";
            String enabling = getString(R.string.legal_enabling);

            String preferenceText =
                    appVAndBuildNumber +
                            copyright +
                            enabling;

            Preference appVersionPreference = findPreference("app_version");
            appVersionPreference.setSummary(preferenceText);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            //Clear password field if username is updated
            if (key.equals("username")) {
                SharedPreferences appSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // The listener is registered on this same default store, so this write calls back
                // in with key "password". That call then runs updateSummary("password"), which
                // sets the hint again.
                appSharedPreferences.edit().putString("password", "").apply();
                EditTextPreference pref = (EditTextPreference) findPreference("password");
                pref.setText("");
                pref.setSummary(R.string.password_needed);
            }

            // Update summary for given key
            if (key.equals("server") || key.equals("username") || key.equals("password")) {
                updateSummary(key);
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Registered only while resumed and removed in onPause, so edits made elsewhere while
            // paused do not reach this fragment.
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            super.onPause();
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only these two class names may be instantiated from headers; every other fragment name
        // is rejected.
        return SettingsPreferenceFragment.class.getName().equals(fragmentName)
                || AboutLegalFragment.class.getName().equals(fragmentName);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the binding made in onCreate, using the same connection object.
        this.unbindService(ppServiceConnection);
    }

    /**
     * Inner rather than static, so its callbacks can write the enclosing activity's ppService.
     */
    class SettingsActivityServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Cast the IBinder to get the PenPusherService instance
            PenPusherService.PenPusherBinder binder = (PenPusherService.PenPusherBinder) service;
            // The cast assumes the bound service returns a PenPusherBinder from its onBind.
            ppService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this when the service's process is lost unexpectedly, not when this
            // activity unbinds.
            ppService = null;
        }
    }
}
