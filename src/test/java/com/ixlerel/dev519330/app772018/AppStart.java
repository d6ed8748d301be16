package com.ixlerel.dev519330.app772018;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

/**
 * Starts the app as the launcher would, under Robolectric, and prints what its first screen
 * shows. Run with: mvn -B -o -q test-compile exec:java
 */
public class AppStart {

    public static void main(String[] args) {
        final Result result = new JUnitCore().run(Request.method(Launcher.class, "showLauncherScreen"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launcher {

        @Test
        public void showLauncherScreen() throws Exception {
            final Context app = RuntimeEnvironment.getApplication();
            // The MAIN/LAUNCHER entry of the manifest
            final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            if (launch == null) {
                throw new IllegalStateException("The manifest names no launcher activity");
            }
            final Class<? extends Activity> screen =
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            final Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
            shadowOf(Looper.getMainLooper()).idle();

            CharSequence title = activity.getTitle();
            if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
                title = ((AppCompatActivity) activity).getSupportActionBar().getTitle();
            }
            System.out.println("Screen: " + screen.getSimpleName());
            System.out.println("Title: " + title);
            print(activity.findViewById(android.R.id.content), "  ");
        }

        private static void print(View view, String indent) {
            if (view == null || !view.isShown()) {
                return;
            }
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
