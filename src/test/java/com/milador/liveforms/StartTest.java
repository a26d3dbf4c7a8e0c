/*
 * Robolectric tests that start the app the way the launcher does and check which screen comes up.
 * With no saved login, the launcher activity is LoginActivity: it stays open, shows the server,
 * username and password fields, and keeps its login button disabled. With a saved login and one
 * stored document, that same activity finishes at once and starts MainActivity. MainActivity's
 * list then shows the stored document, and its service's documents equal the PenDocumentStorage
 * singleton. Each test begins from Host.newProcess().
 */
package com.milador.liveforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
    }

    /** The activity that the manifest's launcher intent resolves to, started as Android starts it. */
    static Activity launch() throws Exception {
        // getLaunchIntentForPackage gives the MAIN/LAUNCHER intent the manifest declares, and
        // resolveActivity turns it into the ActivityInfo of the activity that handles it, so the
        // test follows the manifest rather than naming a class.
        Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        String activity = Host.app().getPackageManager().resolveActivity(launch, 0).activityInfo.name;
        // asSubclass throws ClassCastException if the resolved class is not an Activity. setup()
        // takes the activity through create, start, postCreate, resume and visible, as Android
        // does on launch.
        return Robolectric.buildActivity(Class.forName(activity).asSubclass(Activity.class), launch).setup().get();
    }

    @Test
    public void launcherShowsTheLoginForm() throws Exception {
        Activity login = launch();

        assertTrue(login instanceof LoginActivity);
        // Without a saved login the login screen must stay open rather than finish and hand over
        // to another activity.
        assertFalse(login.isFinishing());
        for (int id : new int[] { R.id.serverEditText, R.id.usernameEditText, R.id.passwordEditText }) {
            assertEquals(View.VISIBLE, login.findViewById(id).getVisibility());
        }
        // No values have been typed yet, and in that state the login button is expected to be
        // disabled.
        assertFalse(login.findViewById(R.id.loginButton).isEnabled());
    }

    @Test
    public void savedLoginGoesOnToTheDocumentListAndItsService() throws Exception {
        Host.saveLogin("localhost:1", "anna", "secret");
        Host.storeDocument("Order form", new byte[] { 1, 2, 3 }, PenDocument.Status.COMPLETED);

        Activity login = launch();
        // With a saved login the launcher activity is expected to finish during setup.
        // getNextStartedActivity returns the intent it recorded as started, which must name
        // MainActivity.
        assertTrue(login.isFinishing());
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Host.startMain(next).get();
        ListView list = main.findViewById(R.id.documentList);
        // The document list is filled asynchronously, so the test waits until the adapter holds
        // exactly the one stored document before reading a row.
        Host.idleUntil("the stored document to show", () -> list.getAdapter().getCount() == 1);
        // Gives the ListView 480x800 bounds before asking the adapter for the row view.
        list.layout(0, 0, 480, 800);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Order form", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals(MainActivity.getService().getPenDocuments(), PenDocumentStorage.getInstance());
    }
}
