package com.pridavia.admin;

import android.content.Context;
import android.content.SharedPreferences;

/** Keeps the admin key in the app's private preferences, so only this app can read it. */
final class KeyStore {
  private static SharedPreferences prefs(Context context) { return context.getSharedPreferences("admin", Context.MODE_PRIVATE); }
  /** The saved key, or "" when none is saved. */
  static String load(Context context) { return prefs(context).getString("key", ""); }
  static void save(Context context, String key) { prefs(context).edit().putString("key", key).apply(); }
  static void clear(Context context) { prefs(context).edit().remove("key").apply(); }
}
