/*
 * A thin wrapper: log, debug and info map to Log.v, Log.d and Log.i, so Android's per-tag log
 * level decides what is shown.
 */
package logging;

import android.util.Log;

/**
 * The app's logger: each message goes to android.util.Log under the caller's tag.
 */
public final class AppLogger {
  private AppLogger() {
  }

  public static void log(String tag, String message) {
    Log.v(tag, message);
  }

  public static void debug(String tag, String message) {
    Log.d(tag, message);
  }

  public static void info(String tag, String message) {
    Log.i(tag, message);
  }
}
