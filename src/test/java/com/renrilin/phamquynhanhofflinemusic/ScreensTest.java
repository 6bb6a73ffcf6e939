/*
 * Runs the same checks against six playlist screens, one parameter row each. Each check starts a
 * screen through Robolectric and lets the Device services run. It then reads the screen's list,
 * its saved status, or the info dialog shown after tapping the first track. Track files are
 * created in the public Music folder, and tags are fed through the shadow metadata retriever
 * before the tap.
 */
package com.renrilin.phamquynhanhofflinemusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Each screen as Android starts it: its list, and the track info dialog for a file with tags,
 * one without, and a missing file. The first track is "morning.mp3", titled "Morning".
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

  /**
   * Each row gives the screen class, the name of the screen field expected to hold the path of a
   * failed lookup, and the expected start of the info text for a tagged file and for an untagged
   * one.
   */
  @Parameters(name = "{0}")
  public static List<Object[]> screens() {
    String path = "/Music/morning.mp3";
    return Arrays.asList(new Object[][] {
        {Audio471013.class, "failedMediaId", "Title: Morning\nName: Sunrise\nArtist: Anh\nAlbum: Songs\n"
            + "Extra: \nDescription: A bright start\n", "Title: Morning\nName: \nArtist: \n"},
        {Audio472452.class, "failedMediaId", "Title: Morning\nName: Sunrise\nArtist: Anh\nAlbum: Songs\n"
            + "Extra: \nDescription: A bright start\n", "Title: Morning\nName: \nArtist: \n"},
        {Audio472455.class, "address", "File: morning.mp3\nTitle: Sunrise\nArtist: Anh\nAlbum: Songs\n"
            + "Comment: \nPath: ", "File: morning.mp3\nTitle: \nArtist: \n"},
        {Audio472457.class, "failedUrl", "Title: Morning\nArtist: Anh\nAlbum: Songs\nYear: 2020\n"
            + "Comment: \nPath: ", "Title: Morning\nArtist: \nAlbum: \nYear: \n"},
        {Audio472459.class, "lastError", "Title: Morning\nArtist: Anh\nAlbum: Songs\nGenre: Pop\n"
            + "Extra: \nImage: \n", "Title: Morning\nArtist: \nAlbum: \nGenre: \n"},
        {Audio472461.class, "failedSource", "Title: Morning\nArtist: Anh\nAlbum: Songs\nGenre: Pop\n"
            + "Comment: \nPath: ", "Title: Morning\nArtist: \nAlbum: \nGenre: \n"},
    });
  }

  private final Class<? extends PlaylistScreen> screenClass;
  private final String failedField;
  private final String tagged;
  private final String untagged;
  private final Device device = new Device();
  /**
   * The tests create morning.mp3 in this directory, and the failed-path check expects exactly this
   * prefix.
   */
  private final String music = Environment.getExternalStoragePublicDirectory(
      Environment.DIRECTORY_MUSIC).getPath();

  public ScreensTest(Class<? extends PlaylistScreen> screenClass, String failedField,
                     String tagged, String untagged) {
    this.screenClass = screenClass;
    this.failedField = failedField;
    this.tagged = tagged;
    this.untagged = untagged;
  }

  private PlaylistScreen start() {
    // setup() runs create, start and resume before Device.runServices handles what the screen
    // started.
    PlaylistScreen screen = Robolectric.buildActivity(screenClass).setup().get();
    device.runServices();
    return screen;
  }

  private static ListView list(PlaylistScreen screen) {
    return screen.findViewById(R.id.tracks);
  }

  private static String status(PlaylistScreen screen) {
    // The preference file name is managerPrefix with its last character dropped, so a prefix
    // "abc_" gives "abc". The method returns null when no STATUS was stored.
    String prefs = screen.managerPrefix().substring(0, screen.managerPrefix().length() - 1);
    return screen.getSharedPreferences(prefs, Context.MODE_PRIVATE).getString("STATUS", null);
  }

  @Test
  public void listsExpandedPlaylistThenLoadsItFromItsFile() {
    // The first start reports SAVED and leaves a playlist file behind.
    PlaylistScreen first = start();
    assertEquals("SAVED", status(first));
    assertTrue(first.getFileStreamPath(first.playlistFilename()).exists());
    assertEquals(3, list(first).getCount());

    // A second start in the same test finds that file, reports FRESH and lists the same tracks in
    // order.
    PlaylistScreen next = start();
    assertEquals("FRESH", status(next));
    assertEquals("Morning", list(next).getItemAtPosition(0));
    assertEquals("Lullaby", list(next).getItemAtPosition(2));
  }

  /** Taps the first track and waits for the lookup's answer on the main thread. */
  private PlaylistScreen tapMorning() throws Exception {
    PlaylistScreen screen = start();
    shadowOf(list(screen)).performItemClick(0);
    assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    // Polls at most 500 times with 10 ms sleeps, about five seconds. It stops as soon as a toast
    // appears or the latest dialog is no longer the progress dialog. idleMain runs what was posted
    // back to the main thread.
    for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null
        && ShadowDialog.getLatestDialog() instanceof ProgressDialog; i++) {
      Thread.sleep(10);
      Device.idleMain();
    }
    return screen;
  }

  private static String dialogText() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    // Fails on a timeout or a toast, since either leaves no showing AlertDialog.
    assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
    return findText((AlertDialog) dialog);
  }

  private static String findText(AlertDialog dialog) {
    TextView info = (TextView) shadowOf(dialog).getView();
    return info.getText().toString();
  }

  @Test
  public void showsTagsOfTrackFile() throws Exception {
    String path = music + "/morning.mp3";
    // createNewFile returns false for an existing file, so a leftover file fails here.
    assertTrue(new File(path).createNewFile());
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Sunrise");
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Anh");
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Songs");
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
    tapMorning();
    String text = dialogText();
    // Only the prefix is compared. replace appends the path just for rows ending in "Path: ", so
    // genre or year appear only where a screen prints them.
    assertTrue(text, text.startsWith(tagged.replace("Path: ", "Path: " + path)));
  }

  @Test
  public void showsItemFieldsWhenFileHasNoTags() throws Exception {
    assertTrue(new File(music, "morning.mp3").createNewFile());
    tapMorning();
    String text = dialogText();
    // With no metadata the tag fields are blank, while the title or file name from the playlist
    // entry still shows.
    assertTrue(text, text.startsWith(untagged));
  }

  @Test
  public void reportsMissingFile() throws Exception {
    // No file is created, so the screen shows a toast and stores the full path in the field named
    // by failedField.
    PlaylistScreen screen = tapMorning();
    assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    assertEquals(music + "/morning.mp3", ReflectionHelpers.getField(screen, failedField));
  }
}
