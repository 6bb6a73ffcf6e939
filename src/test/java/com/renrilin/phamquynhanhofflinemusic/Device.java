/*
 * Tests make one Device each, so service instances and start ids last for one test. runServices is
 * the usual entry point, while deliver and waitFor let a test act between handing work over and
 * waiting for it.
 */
package com.renrilin.phamquynhanhofflinemusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Does for the tests what Android does on a device: each service the app starts is created once
 * and handed its start intents, an IntentService's work runs on its own thread, and what the
 * services broadcast reaches the main thread.
 */
final class Device {
  private final Map<String, Service> services = new HashMap<>();
  /**
   * Pre-incremented from 0, so the first delivery gets start id 1 and each later one a higher id.
   */
  private int startId;

  /** A new device: the support library's broadcast manager, a static, starts afresh too. */
  Device() {
    // Without this, receivers registered by earlier tests would still get this test's broadcasts.
    ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
  }

  /** Runs every service that was started, and those they start, until none is left. */
  void runServices() {
    for (Intent intent; (intent = nextStartedService()) != null; ) {
      waitFor(deliver(intent));
    }
  }

  /** Hands the intent to its service, created on first use, without waiting for its work. */
  Service deliver(Intent intent) {
    // Keyed by class name, so all intents for one service class reach one instance, built with the
    // first of them.
    Service service = services.computeIfAbsent(intent.getComponent().getClassName(), name -> {
      try {
        return Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent)
            .create().get();
      } catch (ClassNotFoundException e) {
        throw new IllegalStateException(e);
      }
    });
    service.onStartCommand(intent, 0, ++startId);
    return service;
  }

  /** Waits until an IntentService has handled what it was handed, then delivers broadcasts. */
  static void waitFor(Service service) {
    if (service instanceof IntentService) {
      // mServiceLooper is the looper of IntentService's worker thread, and idling it runs the work
      // queued there.
      Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
      shadowOf(looper).idle();
    }
    idleMain();
  }

  static void idleMain() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static Intent nextStartedService() {
    // Main-thread work runs first, so services it starts are recorded before the next one is
    // taken.
    idleMain();
    return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
  }
}
