/*
 * Drives one launch of the app and, when asked, one login, then dumps each screen it reaches as
 * indented text. start resets the process through Host and launches through StartTest, then prints
 * the first screen. It stops there unless both system properties are set and the first activity is
 * still open. Otherwise it fills the login form and clicks, waits on the looper, and follows any
 * activity intent the login screen started into MainActivity through Host.startMain. The two print
 * overloads walk the view tree recursively from the window's decor view.
 */
package com.milador.liveforms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.FormidableServerStandIn;

/**
 * The start command (see README): starts the app under Robolectric as Android starts it, from the
 * manifest's launcher intent, and prints what its screen shows. With -Dstart.user and
 * -Dstart.password it also starts the Formidable server stand-in on loopback with that user,
 * logs in to it from the login screen and prints the main screen it reaches. Not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        // Clears the singletons and any services from an earlier run in the same JVM, so the
        // launch starts with no stored state.
        Host.newProcess();
        Activity activity = StartTest.launch();
        print(activity);
        String user = System.getProperty("start.user");
        String password = System.getProperty("start.password");
        // Either property missing means a plain launch. A finishing first activity is left alone,
        // since the steps below expect its login form.
        if (user == null || password == null || activity.isFinishing()) {
            return;
        }
        FormidableServerStandIn server = new FormidableServerStandIn(user, password);
        System.out.println("Formidable server stand-in at " + server.address() + ", user " + user);
        try {
            ((EditText) activity.findViewById(R.id.serverEditText)).setText(server.address());
            ((EditText) activity.findViewById(R.id.usernameEditText)).setText(user);
            ((EditText) activity.findViewById(R.id.passwordEditText)).setText(password);
            System.out.println("Pressing Login");
            activity.findViewById(R.id.loginButton).performClick();
            // Either the activity finishing or its progress bar hiding ends the wait. If neither
            // happens within 20 s, idleUntil fails the run.
            Host.idleUntil("the server's answer", () -> activity.isFinishing()
                    || activity.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
            // A successful login shows only as an activity started by the login screen. With none,
            // the same screen is printed again to show what it now displays.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                System.out.println("Login failed: the login screen stays");
                print(activity);
                return;
            }
            // startMain also starts and binds PenPusherService, and returns once MainActivity sees
            // the service.
            MainActivity main = Host.startMain(next).get();
            // The list's adapter is set later, and print would fail on a null adapter in its
            // ListView branch.
            Host.idleUntil("the document list", () -> ((ListView) main.findViewById(R.id.documentList)).getAdapter() != null);
            print(main);
        } finally {
            // Runs even when a wait or assertion fails, ending the service's queue and pen manager
            // before the server stops.
            Host.stop();
            server.stop();
        }
    }

    private static void print(Activity activity) {
        System.out.println("== Screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\""
                + (activity.isFinishing() ? " (finishing)" : ""));
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        // A view that is not visible is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Rows come from the adapter rather than from child views, so rows that are not laid out
        // are printed too. Each row view is built fresh and printed one indent deeper.
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            System.out.println(indent + "list of " + list.getAdapter().getCount() + " document(s)");
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                print(list.getAdapter().getView(i, null, list), indent + "  ");
            }
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Button and EditText both extend TextView, so they are told apart here. For example,
            // an empty field with hint x prints "field: (x)".
            String kind = view instanceof Button ? "button" : view instanceof EditText ? "field" : "text";
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() == null || text.getHint().length() == 0 ? "" : "(" + text.getHint() + ")";
            // A text view with neither text nor hint prints no line.
            if (!shown.isEmpty()) {
                System.out.println(indent + kind + ": " + shown + (view.isEnabled() ? "" : " [disabled]"));
            }
        } else if (view instanceof ViewGroup) {
            // Plain groups add no line and no indent. Only list rows indent deeper.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
