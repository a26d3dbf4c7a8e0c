/*
 * Opens each page of the settings screen through its header list. It checks what each page shows
 * and what changing a preference does to the saved values and to location updates. setUp starts a
 * new Host process and the main screen before any page is opened. page() is the shared entry
 * point: it builds a SettingsActivity, clicks one of its seven headers and returns the fragment
 * shown. Because every call builds a new activity, each page reflects the preferences as saved at
 * that moment, and ServerJobsTest uses the same helper to reach the user page.
 */
package com.milador.liveforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.milador.liveforms.settings.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** SettingsActivity: its headers and each page they open. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The app's default preferences, written directly by the tests to set up what the pages
     * display.
     */
    private SharedPreferences preferences;

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        preferences = PreferenceManager.getDefaultSharedPreferences(Host.app());
        Host.startMain(null); // settings are opened from the main screen, with the service running
    }

    /** Clicks the header at this position; the page's fragment takes the headers' place. */
    static Fragment page(int header) {
        PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Fails at once if the header count changes, since callers pick headers 0 to 6 by
        // position.
        assertEquals(7, settings.getListAdapter().getCount());
        settings.onHeaderClick((PreferenceActivity.Header) settings.getListAdapter().getItem(header), header);
        // Runs the pending fragment transaction immediately so the page is attached before it is
        // returned.
        settings.getFragmentManager().executePendingTransactions();
        return settings.getFragmentManager().getFragments().get(0);
    }

    @Test
    public void penPageShowsTheConnectedPenOrNothing() {
        // With no pen details saved, the pen category is disabled and holds no entries.
        PreferenceGroup noPen = (PreferenceGroup) ((PreferenceFragment) page(0)).findPreference("milador_pen_category");
        assertFalse(ReflectionHelpers.<Boolean>getField(noPen, "mEnabled")); // a category's isEnabled() is always false
        assertEquals(0, noPen.getPreferenceCount());

        // Saving pen details and opening a new page shows each value as its entry's summary, and a
        // serial that was never saved reads "Not known yet".
        preferences.edit().putString("milador_pen_name", "Pen A").putString("milador_pen_firmware", "2.1.7")
                .putString("milador_pen_battery", "87%").commit();
        PreferenceFragment pen = (PreferenceFragment) page(0);
        assertEquals("Pen A", pen.findPreference("milador_pen_name").getSummary());
        assertEquals("2.1.7", pen.findPreference("milador_pen_firmware").getSummary());
        assertEquals("87%", pen.findPreference("milador_pen_battery").getSummary());
        assertEquals("Not known yet", pen.findPreference("milador_pen_serial").getSummary());
    }

    @Test
    public void userPageShowsTheLoginAndANewUsernameClearsThePassword() {
        // An empty saved password shows the prompt "A password is needed" as its summary.
        preferences.edit().putString("server", "forms.example").putString("username", "anna").putString("password", "").commit();
        PreferenceFragment user = (PreferenceFragment) page(1);
        assertEquals("forms.example", user.findPreference("server").getSummary());
        assertEquals("anna", user.findPreference("username").getSummary());
        assertEquals("A password is needed", user.findPreference("password").getSummary());

        ((EditTextPreference) user.findPreference("password")).setText("secret");
        assertEquals("A password is needed", user.findPreference("password").getSummary()); // never shown
        ((EditTextPreference) user.findPreference("username")).setText("bert");
        // Changing the user name clears the saved password to an empty string and shows the new
        // name as the summary.
        assertEquals("", preferences.getString("password", null));
        assertEquals("bert", user.findPreference("username").getSummary());
    }

    @Test
    public void gpsSwitchStartsAndStopsLocationUpdates() {
        LocationManager locations = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
        CheckBoxPreference gps = (CheckBoxPreference) ((PreferenceFragment) page(2)).findPreference("enableGps");

        // Checking the box registers one location listener with the LocationManager, and
        // unchecking removes it.
        gps.setChecked(true);
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners().size());
        gps.setChecked(false);
        assertEquals(0, shadowOf(locations).getLocationUpdateListeners().size());
    }

    @Test
    public void aboutAndLegalPagesShowTheirTexts() {
        // Headers 3 to 6 open the about, EULA, attributions and privacy pages; the last two are
        // WebViews filled through loadData.
        String about = ((PreferenceFragment) page(3)).findPreference("app_version").getSummary().toString();
        assertTrue(about.startsWith("Version 1.4.0.561\n\nCopyright © 2016 "));

        // The EULA page shows its text in a plain TextView of the fragment's view.
        String eula = ((TextView) page(4).getView().findViewById(R.id.textView)).getText().toString();
        assertTrue(eula.startsWith("Milador Live Forms™ v1.4.0.561\n\nEND USER LICENSE AGREEMENT"));
        WebView attributions = page(5).getView().findViewById(R.id.webView);
        assertTrue(shadowOf(attributions).getLastLoadData().data.contains("<h3>Attributions</h3>"));
        WebView privacy = page(6).getView().findViewById(R.id.webView);
        assertTrue(shadowOf(privacy).getLastLoadData().data.contains("<h3>Privacy policy</h3>"));
    }
}
