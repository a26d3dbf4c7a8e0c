/*
 * Launch screen that opens MainActivity straight away when a username, password and server are all
 * available, and otherwise shows a login form. A launch URI overrides the stored username and
 * server and blanks the password, which forces the form. Text watchers keep the login button
 * enabled only while all three fields are non-empty. Clicking it tests the connection: on success
 * the credentials are saved to the default shared preferences and MainActivity opens, and on
 * failure the form shakes and shows a toast. In debug mode, empty fields are filled from debug
 * settings and login is clicked automatically.
 */
package com.milador.liveforms;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.milador.liveforms.formidableconnection.FormidableConnection;
import com.crashlytics.android.Crashlytics;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import io.fabric.sdk.android.Fabric;

public class LoginActivity extends Activity {

    private static final String TAG = "LoginActivity";
    private Button loginButton;
    private EditText usernameEditText;
    private EditText passwordEditText;
    private EditText hostnameEditText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Debug setup runs before any preference is read.
        if (DEBUG_SETTINGS.DEBUG_MODE) {
            DEBUG_SETTINGS.setupDebug();
        }
        // With readAgain false, the XML defaults are written only the first time, so values the
        // user has changed are kept.
        PreferenceManager.setDefaultValues(this, R.xml.general_settings, false);
        PreferenceManager.setDefaultValues(this, R.xml.pen_settings, false);
        PreferenceManager.setDefaultValues(this, R.xml.user_settings, false);
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Crash reporting is on unless the user has turned it off.
        final boolean allowCrashlytics = preferences.getBoolean("crashlytics", true);

        String username = preferences.getString("username", "");
        String password = preferences.getString("password", "");
        String server = preferences.getString("server", "");

        Intent intent = getIntent();
        Uri data = intent.getData();
        // Values from the launch URI replace the stored ones, and the password is cleared so the
        // user must type it.
        if (data != null) {
            username = data.getQueryParameter("username");
            server = data.getQueryParameter("server");
            password = "";
        }

        if (allowCrashlytics) {
            Fabric.with(this, new Crashlytics());
        }

        // Blanking the server makes the check below fail, so the form is always shown in this
        // debug setup.
        if (DEBUG_SETTINGS.DEBUG_MODE && DEBUG_SETTINGS.OVERWRITE_USER_SERVER) {
            server = "";
        }

        // Query parameters may be missing from the launch URI, so the values can be null
        if (!"".equals(username) && !"".equals(password) && !"".equals(server)) {
            // startMainActivity also finishes this activity, so Back does not return to the login
            // screen.
            startMainActivity();
        } else {
            setContentView(R.layout.login_layout);

            usernameEditText = (EditText) findViewById(R.id.usernameEditText);
            passwordEditText = (EditText) findViewById(R.id.passwordEditText);
            hostnameEditText = (EditText) findViewById(R.id.serverEditText);
            loginButton = (Button) findViewById(R.id.loginButton);

            // The watchers are added only after these calls, so filling the fields here does not
            // change the button's state.
            usernameEditText.setText(username, TextView.BufferType.EDITABLE);
            passwordEditText.setText(password, TextView.BufferType.EDITABLE);
            hostnameEditText.setText(server, TextView.BufferType.EDITABLE);
            addTextChangedListeners();
            setupLoginButton(preferences);

            // Watchers are now attached, so each debug fill below also re-evaluates the button.
            if (DEBUG_SETTINGS.DEBUG_MODE) {
                if (usernameEditText.getText().length() == 0) {
                    usernameEditText.setText(DEBUG_SETTINGS.username, TextView.BufferType.EDITABLE);
                }

                if (passwordEditText.getText().length() == 0) {
                    passwordEditText.setText(DEBUG_SETTINGS.password, TextView.BufferType.EDITABLE);
                }

                if (hostnameEditText.getText().length() == 0 || DEBUG_SETTINGS.OVERWRITE_USER_SERVER) {
                    hostnameEditText.setText(DEBUG_SETTINGS.server, TextView.BufferType.EDITABLE);
                }

                // The automatic click happens only when all three fields ended up non-empty.
                if (usernameEditText.getText().length() > 0 && passwordEditText.getText().length() > 0 && hostnameEditText.getText().length() > 0) {
                    if (Build.VERSION.SDK_INT >= 15) {
                        loginButton.callOnClick(); // We don't have that option in API 9.
                    }
                }
            }
        }
    }

    private void setupLoginButton(final SharedPreferences preferences) {
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The values are captured at click time, so the success callback saves exactly the
                // credentials that were tested, even if the fields are edited meanwhile.
                final String username = usernameEditText.getText().toString();
                final String password = passwordEditText.getText().toString();
                final String hostname = hostnameEditText.getText().toString();

                final ProgressBar spinner = (ProgressBar) findViewById(R.id.progressBar);
                spinner.setVisibility(View.VISIBLE);

                // The grey text signals a request in progress; on failure, updateLoginButton
                // restores the colour that matches the fields.
                loginButton.setTextColor(Color.GRAY);

                FormidableConnection.testConnection(hostname, username, password, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        Log.i(TAG, "Connection test successful");
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("username", username);
                        editor.putString("password", password);
                        editor.putString("server", hostname);
                        // apply writes the preferences asynchronously, so MainActivity can be
                        // started without waiting for the disk.
                        editor.apply();
                        startMainActivity();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        spinner.setVisibility(View.GONE);
                        updateLoginButton();
                        Animation shake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
                        // The shake animation runs on the view with id dateTimeLayout.
                        findViewById(R.id.dateTimeLayout).startAnimation(shake);
                        Toast.makeText(LoginActivity.this, getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                        Log.e(TAG, "Connection test failed", error);
                    }
                });



            }
        });
    }

    private void addTextChangedListeners() {
        TextWatcher credentialsWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit in any of the three fields re-checks whether login is allowed.
                updateLoginButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        // One watcher instance is shared by all three fields.
        usernameEditText.addTextChangedListener(credentialsWatcher);
        passwordEditText.addTextChangedListener(credentialsWatcher);
        hostnameEditText.addTextChangedListener(credentialsWatcher);
    }

    private void startMainActivity() {
        Intent i = new Intent(LoginActivity.this, MainActivity.class);
        startActivity(i);
        // Finishing removes the login screen from the back stack.
        finish();
    }

    private void updateLoginButton() {
        // length() counts the characters in each field, so a single space is enough to count as
        // filled.
        if (usernameEditText.length() > 0 && passwordEditText.length() > 0 && hostnameEditText.length() > 0) {
            loginButton.setEnabled(true);
            loginButton.setTextColor(Color.WHITE);
        } else {
            loginButton.setEnabled(false);
            loginButton.setTextColor(Color.GRAY);
        }
    }
}
