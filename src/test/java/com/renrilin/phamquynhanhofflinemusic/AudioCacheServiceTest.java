/*
 * Each test drives the bound service directly, lets Device run the services it starts, and checks
 * the cache file, the service's queries and the broadcasts received. A local HTTP server serves a
 * full audio file, an HTML page under an mp3 name, and a download that stalls until released; any
 * other path gets its 404. Broadcasts are recorded as their status extra when present, and
 * otherwise as the last part of their action.
 */
package com.renrilin.phamquynhanhofflinemusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * AudioCacheService bound or started as its callers do, downloading from a server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  private static final String PACKAGE = "com.renrilin.phamquynhanhofflinemusic.";
  private static final String EXTRA = PACKAGE + "extra.";
  /**
   * Byte length of each full download; both the progress maximum and the cached file's length are
   * checked against it.
   */
  private static final int SIZE = 20000;

  /**
   * A field initializer, so Device resets the broadcast manager before start() registers the
   * receiver on the fresh instance.
   */
  private final Device device = new Device();
  private final Application app = RuntimeEnvironment.getApplication();
  private final List<String> received = new ArrayList<>();
  /**
   * slowRequested opens once the slow handler has sent its first 1000 bytes, and slowReleased lets
   * it send the rest; each counts down only once.
   */
  private final CountDownLatch slowRequested = new CountDownLatch(1);
  private final CountDownLatch slowReleased = new CountDownLatch(1);
  private HttpServer server;
  private String base;
  private ServiceController<AudioCacheService> controller;
  private AudioCacheService service;
  private int progressMax;

  @Before
  public void start() throws IOException {
    // Port 0 lets the system pick a free port on the loopback address, and the real port is read
    // back into base.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/song.mp3", exchange -> {
      exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
      exchange.sendResponseHeaders(200, SIZE);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(new byte[SIZE]);
      }
    });
    server.createContext("/page.mp3", exchange -> {
      exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
      // A 200 answer whose body is a 6-byte HTML page, served under an mp3 name.
      exchange.sendResponseHeaders(200, 6);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write("<html>".getBytes("UTF-8"));
      }
    });
    server.createContext("/slow.mp3", exchange -> {
      exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
      exchange.sendResponseHeaders(200, SIZE);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(new byte[1000]);
        out.flush();
        slowRequested.countDown();
        // Blocks for up to 10 seconds waiting for the test's release; stop() also releases it, so
        // a test that never does cannot leave the handler waiting.
        slowReleased.await(10, TimeUnit.SECONDS);
        out.write(new byte[SIZE - 1000]);
      } catch (IOException | InterruptedException e) {
        // The client went away.
      }
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();

    // onBind is called by hand on the created instance, and the service the binder returns is the
    // object every test calls into.
    controller = Robolectric.buildService(AudioCacheService.class).create();
    LocalBinder<?> binder = (LocalBinder<?>) controller.get().onBind(new Intent());
    service = (AudioCacheService) binder.getService();
    IntentFilter filter = new IntentFilter();
    for (String name : new String[] {"STATUS_CHANGE", "SAVED", "LOADED", "DOWNLOADING", "DOWNLOADED",
        "ALREADY_IN_CACHE", "DELETED", "CANCELLED", "ERROR"}) {
      filter.addAction(PACKAGE + "AudioCache.broadcast." + name);
    }
    filter.addAction(PACKAGE + "FileDownloader.broadcast.PROGRESS");
    // An IntentFilter matches only intents whose categories it contains in full, so the default
    // category is added in case the broadcasts carry it.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
        if (name.equals("PROGRESS")) {
          // The service's receiver, registered first, has just updated the notification.
          Notification notification = shadowOf((NotificationManager) app.getSystemService(
              Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
          progressMax = notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
        } else {
          String status = intent.getStringExtra(EXTRA + "STATUS");
          received.add(status == null ? name : status);
        }
      }
    }, filter);
  }

  @After
  public void stop() {
    slowReleased.countDown();
    server.stop(0);
  }

  private void waitForFile(File file, boolean exists) throws InterruptedException {
    // Polls every 10 ms for up to 500 rounds, about 5 seconds; a timeout does not fail here, the
    // caller's asserts do.
    for (int i = 0; i < 500 && file.exists() != exists; i++) {
      Thread.sleep(10);
    }
    // The extra 50 ms and the main looper idle let broadcasts sent after the file change arrive
    // before the asserts.
    Thread.sleep(50);
    Device.idleMain();
  }

  private Intent startedService() {
    return shadowOf(app).getNextStartedService();
  }

  private void assertNotInForeground() {
    assertNull(shadowOf(service).getLastForegroundNotification());
    assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
        .getNotification(R.id.audio_download_notification));
  }

  @Test
  public void downloadsIntoCacheOnce() {
    String uri = base + "/song.mp3";
    // A second request for the same uri is also accepted, yet only one QUEUED appears below.
    assertTrue(service.download(uri, false, false, null));
    assertTrue(service.download(uri, false, false, null));
    device.runServices();

    File file = new File(service.getCachePath(uri));
    assertEquals("song.mp3", file.getName());
    assertEquals(SIZE, file.length());
    assertTrue(service.isDownloaded(uri));
    assertTrue(service.hasEntry(uri));
    assertFalse(service.hasEntry(base + "/other.mp3"));
    assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getCacheItem(uri).status);
    // Entries are status extras or action names, so the same word can appear once as a status and
    // once as the broadcast with that name.
    assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADING", "DOWNLOADED", "DOWNLOADED"), received);
    assertEquals(SIZE, progressMax);

    received.clear();
    // With the file already cached, no service is started and the call only reports READY and
    // ALREADY_IN_CACHE.
    assertTrue(service.download(uri, false, false, null));
    Device.idleMain();
    assertNull(startedService());
    assertEquals(List.of("READY", "ALREADY_IN_CACHE"), received);
    assertNotInForeground();
  }

  @Test
  public void queuesNothingWithoutConnectivity() {
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
        .setActiveNetworkInfo(null);
    // Without a connection the request is refused at once, leaving no entry, no started service
    // and no notification.
    assertFalse(service.download(base + "/song.mp3", false, false, null));
    assertNull(startedService());
    assertFalse(service.hasEntry(base + "/song.mp3"));
    assertNotInForeground();
  }

  @Test
  public void htmlAnswerAndHttpErrorEndInError() {
    String page = base + "/page.mp3";
    // No context serves /missing.mp3, so the server answers it with 404.
    String missing = base + "/missing.mp3";
    service.enqueueDownload(page);
    service.enqueueDownload(missing);
    device.runServices();
    assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(page).status);
    assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(missing).status);
    assertFalse(new File(service.getCachePath(page)).exists());
    assertFalse(new File(service.getCachePath(missing)).exists());
    // Each ends with the ERROR status and an error broadcast.
    assertEquals(4, received.stream().filter("ERROR"::equals).count());
  }

  @Test
  public void cancelStopsRunningDownload() throws Exception {
    String uri = base + "/slow.mp3";
    service.enqueueDownload(uri);
    // deliver returns without waiting, so the download is still reading the stalled response while
    // the test goes on.
    Service downloader = device.deliver(startedService());
    // Only after the first 1000 bytes were sent is the download surely in progress when it is
    // cancelled.
    assertTrue(slowRequested.await(10, TimeUnit.SECONDS));
    service.cancelDownload(uri);
    // The cancel's intent reaches the same downloader instance, because Device keeps one instance
    // per service class.
    device.deliver(startedService());
    // The server is freed only now, so the download is still open when the cancel arrives.
    slowReleased.countDown();
    Device.waitFor(downloader);
    assertEquals(CacheItem.CacheStatus.CANCELLED, service.getCacheItem(uri).status);
    assertFalse(new File(service.getCachePath(uri)).exists());
  }

  @Test
  public void deleteRemovesDownloadedFile() throws Exception {
    String uri = base + "/song.mp3";
    service.enqueueDownload(uri);
    device.runServices();
    File file = new File(service.getCachePath(uri));
    received.clear();
    // Called on the bound instance directly, as a started caller's DELETE intent would be, with
    // the uri in FROM_URI.
    service.onStartCommand(new Intent(PACKAGE + "AudioCache.action.DELETE")
        .putExtra(EXTRA + "FROM_URI", uri), 0, 1);
    // The file is polled for because the deletion need not be done when onStartCommand returns.
    waitForFile(file, false);
    assertFalse(file.exists());
    assertFalse(service.isDownloaded(uri));
    // The entry stays in the map with status READY; only the file and its downloaded flag go.
    assertEquals(CacheItem.CacheStatus.READY, service.getCacheItem(uri).status);
    assertEquals(List.of("READY", "DELETED"), received);
  }

  @Test
  public void savesSwitchesAndLoadsCacheFiles() {
    String uri = base + "/song.mp3";
    // switchCache names the cache file the map is saved to, here a file named a in the app's files
    // directory.
    service.switchCache("a");
    service.enqueueDownload(uri);
    device.runServices();
    // The last download ending saves the cache file.
    assertTrue(received.contains("SAVED"));
    assertTrue(app.getFileStreamPath("a").exists());
    service.onStartCommand(new Intent(PACKAGE + "AudioCache.action.SAVE_CACHE")
        .putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 1);
    assertNull(startedService());

    // Cache b has no record of the uri, and switching back to a restores it.
    service.switchCache("b");
    device.runServices();
    assertFalse(service.isDownloaded(uri));
    service.switchCache("a");
    device.runServices();
    assertTrue(service.isDownloaded(uri));

    // Destroys the first service and clears a's entry through the static putCacheMap, so the new
    // instance has to take a from the saved file through LOAD_CACHE.
    controller.destroy();
    AudioCacheService.putCacheMap("a", null);
    AudioCacheService loaded = Robolectric.buildService(AudioCacheService.class).create().get();
    loaded.onStartCommand(new Intent(PACKAGE + "AudioCache.action.LOAD_CACHE")
        .putExtra(EXTRA + "FILENAME", "a"), 0, 1);
    loaded.switchCache("a");
    device.runServices();
    assertTrue(received.contains("LOADED"));
    assertTrue(loaded.isDownloaded(uri));
    assertEquals(new File(loaded.getCachePath(uri)).getName(), "song.mp3");
  }

  @Test
  public void mergesAnotherCacheFileAndDeletesIt() throws Exception {
    AudioCacheMap other = new AudioCacheMap(null);
    other.setDownloaded("x", true);
    other.setPath("x", "/music/x.mp3");
    other.save(app, "other");
    service.switchCache("main");
    device.runServices();

    // Merges other's entries into the current cache, main, and then deletes other's file.
    service.startMergeAndDelete("other");
    device.runServices();
    waitForFile(app.getFileStreamPath("other"), false);
    assertTrue(service.isDownloaded("x"));
    assertEquals("/music/x.mp3", service.getCachePath("x"));
    assertFalse(app.getFileStreamPath("other").exists());
    assertTrue(received.contains("LOADED"));
    service.startMergeAndDelete("other");
    assertNull(startedService());
  }

  @Test
  public void recordsDownloadOfAnotherCacheFileThere() throws IOException {
    String uri = base + "/song.mp3";
    service.switchCache("a");
    service.enqueueDownload(uri);
    service.switchCache("b");
    device.runServices();
    // The finished download is recorded in a's saved file, not in the current b.
    AudioCacheMap saved = AudioCacheMap.load(app, "a");
    assertTrue(saved.isDownloaded(uri));
    assertEquals(CacheItem.CacheStatus.DOWNLOADED, saved.getStatus(uri));
    assertFalse(service.isDownloaded(uri));
    assertTrue(received.contains("DOWNLOADED"));
  }

  @Test
  public void mergeKeepsOwnDownloadAndDeletesTheOther() throws IOException {
    File mine = File.createTempFile("mine", ".mp3");
    File theirs = File.createTempFile("theirs", ".mp3");
    List<String> removed = new ArrayList<>();
    AudioCacheMap map = new AudioCacheMap((key, path, success) -> removed.add(key + " " + path + " " + success));
    map.setDownloaded("k", true);
    map.setPath("k", mine.getPath());
    AudioCacheMap other = new AudioCacheMap(null);
    other.setDownloaded("k", true);
    other.setPath("k", theirs.getPath());
    other.setStatus("new", CacheItem.CacheStatus.QUEUED);
    // Both maps hold k as downloaded, so the map keeps its own path and the other's file is
    // deleted. Keys that only the other has, such as new, are copied over.
    map.mergeFrom(other);
    assertEquals(mine.getPath(), map.getPath("k"));
    assertTrue(mine.exists());
    assertFalse(theirs.exists());
    assertEquals(List.of("k " + theirs.getPath() + " true"), removed);
    assertEquals(CacheItem.CacheStatus.QUEUED, map.getStatus("new"));
  }
}
