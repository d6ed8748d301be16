/*
 * Launches the app's MAIN/LAUNCHER activity under Robolectric and prints what its first screen
 * shows: the activity class, its title and the visible text of its view tree. main runs the single
 * test method through JUnitCore, prints each failure's stack trace and exits with 0 on success and
 * 1 otherwise. The test plays the device's part for background work. After setting up the
 * activity, it hands each IntentService start to one service instance per class and idles the main
 * looper, so results the services post reach the screen before it is printed.
 */
package com.ixlerel.dev519330.app772018;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts the app as the launcher would, under Robolectric, and prints what its first screen
 * shows. Run with: mvn -B -o -q test-compile exec:java
 */
public class AppStart {

    public static void main(String[] args) {
        // A bindService to a service of the manifest creates and binds it, as on a device.
        System.setProperty("robolectric.bindRealServices", "true");
        final Result result = new JUnitCore().run(Request.method(Launcher.class, "showLauncherScreen"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit code lets a calling script see whether the screen came up, and System.exit ends
        // the JVM even if other threads are still running.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launcher {

        @Test
        public void showLauncherScreen() throws Exception {
            final Context app = RuntimeEnvironment.getApplication();
            // The MAIN/LAUNCHER entry of the manifest
            final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // Without a launcher entry, getLaunchIntentForPackage returns null and the component
            // lookup below would fail with a less telling error.
            if (launch == null) {
                throw new IllegalStateException("The manifest names no launcher activity");
            }
            final Class<? extends Activity> screen =
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() drives the activity through create, start, post-create, resume and visible,
            // as a launcher start would.
            final Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
            // The device's part: each IntentService the screen starts gets its intent (Robolectric
            // lists bind intents with the started ones), until nothing is started for a second.
            final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
            int startId = 0;
            // The loop ends one second after the last IntentService start, and never later than
            // ten seconds after it began: end is quiet + 9000, so Math.min caps the wait at 10000
            // ms even when starts keep coming. Each pass is followed by a 20 ms sleep.
            for (long quiet = System.currentTimeMillis() + 1000, end = quiet + 9000;
                    System.currentTimeMillis() < Math.min(quiet, end); Thread.sleep(20)) {
                // Each pass drains the whole queue of started intents; intents for classes that
                // are not IntentServices, bind intents among them, are taken off and dropped.
                for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                    final Class<?> type = Class.forName(started.getComponent().getClassName());
                    if (IntentService.class.isAssignableFrom(type)) {
                        // computeIfAbsent creates each service class once and reuses it for later
                        // intents. startId is shared by all services, so the first three starts
                        // get ids 1, 2 and 3 whatever their class.
                        services.computeIfAbsent(type.getName(), n -> Robolectric.buildService(type.asSubclass(Service.class)).create())
                                .withIntent(started).startCommand(0, ++startId);
                        quiet = System.currentTimeMillis() + 1000;
                    }
                }
                // Idling runs what the services and the activity posted to the main thread during
                // this pass.
                shadowOf(Looper.getMainLooper()).idle();
            }

            CharSequence title = activity.getTitle();
            // An AppCompat activity with a support action bar shows that bar's title, which can
            // differ from the activity's own title.
            if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
                title = ((AppCompatActivity) activity).getSupportActionBar().getTitle();
            }
            System.out.println("Screen: " + screen.getSimpleName());
            System.out.println("Title: " + title);
            print(activity.findViewById(android.R.id.content), "  ");
        }

        private static void print(View view, String indent) {
            // isShown is false when the view or any ancestor is not visible, so a hidden subtree
            // prints nothing.
            if (view == null || !view.isShown()) {
                return;
            }
            // A list prints its adapter's row count, then its attached rows one level deeper; a
            // list without an adapter counts 0.
            if (view instanceof RecyclerView) {
                final RecyclerView.Adapter<?> adapter = ((RecyclerView) view).getAdapter();
                System.out.println(indent + "List: " + (adapter == null ? 0 : adapter.getItemCount()) + " rows");
                indent += "  ";
            } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println(indent + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                final ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    print(group.getChildAt(i), indent);
                }
            }
        }
    }
}
