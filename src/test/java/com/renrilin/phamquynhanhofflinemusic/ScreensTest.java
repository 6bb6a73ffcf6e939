package com.renrilin.phamquynhanhofflinemusic;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

  @Test
  public void listsPlaylist() {
    Device device = new Device();
    Audio471013 screen = Robolectric.buildActivity(Audio471013.class).setup().get();
    device.runServices();
    ListView list = screen.findViewById(R.id.tracks);
    assertEquals(3, list.getAdapter().getCount());
    assertEquals("Morning", list.getAdapter().getItem(0));
  }
}
