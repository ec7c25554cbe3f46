/*
 * Appends timestamped event lines to a log in app-private storage and rotates it to a single
 * previous file once it passes 256 KiB; I/O failures are swallowed.
 */
package com.evnovio.app;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

final class Diagnostics {
  private static final long MAX_BYTES = 256 * 1024;

  synchronized static void event(Context context, String event) {
    final var log = new File(context.getFilesDir(), "diagnostics.log");
    final var old = new File(context.getFilesDir(), "diagnostics.previous.log");
    try {
      // If the old copy can't be deleted or the rename fails, the event is dropped instead of
      // growing the log further.
      if (log.length() > MAX_BYTES) {
        if (old.exists() && !old.delete()) return;
        if (!log.renameTo(old)) return;
      }
      try (var output = new FileOutputStream(log, true)) {
        output.write((Instant.now() + " " + event + "\n").getBytes(StandardCharsets.UTF_8));
      }
    } catch (IOException ignored) {
    }
  }
}
