/*
 * Starts the screen named by the screen system property, which defaults to Audio471013, and lets
 * Device run its services. It then prints the screen's title, the cover view's size and each list
 * item to standard output.
 */
package com.renrilin.phamquynhanhofflinemusic;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts the screen named by -Dscreen under Robolectric, lets the
 * services it starts run, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowScreen {

  @Test
  public void show() throws Exception {
    String name = System.getProperty("screen", "Audio471013");
    // The name is resolved in this test's package. An unknown name throws ClassNotFoundException,
    // and a class that is not an Activity makes asSubclass throw ClassCastException.
    Class<? extends Activity> screen = Class.forName(getClass().getPackage().getName() + "." + name)
        .asSubclass(Activity.class);
    Device device = new Device();
    Activity activity = Robolectric.buildActivity(screen).setup().get();
    device.runServices();
    ListView tracks = activity.findViewById(R.id.tracks);
    System.out.println(name + ": " + activity.getTitle());
    System.out.println("[cover " + activity.findViewById(R.id.cover).getWidth() + "x"
        + activity.findViewById(R.id.cover).getHeight() + "]");
    for (int i = 0; i < tracks.getAdapter().getCount(); i++) {
      System.out.println("  " + tracks.getAdapter().getItem(i));
    }
  }
}
