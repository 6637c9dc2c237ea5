/*
 * Base for each UI test class. It starts one Node admin server per class with KEY as its admin key
 * and points AdminApi at it through the admin.api property. Tests get helpers to launch, unlock
 * and recreate AdminActivity, find views by text, type by hint, click and go back. Each action
 * ends in settle(), which pumps the main looper and waits on the activity's worker so assertions
 * see the drawn reply.
 */
package com.pridavia.admin;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts the stand-in admin server for a test class and drives AdminActivity against it. */
@RunWith(RobolectricTestRunner.class)
public abstract class StoreTestBase {
  /**
   * Tests make a wrong key with KEY.replace('a', 'b'), which changes it only because KEY contains
   * an 'a'.
   */
  static final String KEY = "test_key-" + "0123456789abcdefghijklmnopqrstuvwxyz";
  /**
   * One server process serves every test in the class and is stopped after the last one.
   */
  private static Process server;
  ActivityController<AdminActivity> controller;
  AdminActivity activity;

  @BeforeClass public static void startServer() throws Exception {
    // Port 0 is passed to the script, and its stderr goes straight to the test output.
    ProcessBuilder builder = new ProcessBuilder("node", "stubs/admin-server.js", "0").directory(new File(System.getProperty("user.dir"))).redirectError(ProcessBuilder.Redirect.INHERIT);
    builder.environment().put("ADMIN_KEY", KEY); server = builder.start();
    // Blocks until the server prints its port as its first line, so the property is set before any
    // test calls AdminApi, which reads it on each call.
    String port = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
    System.setProperty("admin.api", "http://127.0.0.1:" + port);
  }
  @AfterClass public static void stopServer() { server.destroy(); }

  /**
   * setup() takes the activity through create, start and resume before the first settle.
   */
  void launch() { controller = Robolectric.buildActivity(AdminActivity.class).setup(); activity = controller.get(); settle(); }
  void unlock() { launch(); type("Enter your private key", KEY); click("Unlock"); }
  /**
   * recreate() replaces the instance, so activity must be reread or the helpers would search the
   * old window.
   */
  void recreate() { controller.recreate(); activity = controller.get(); settle(); }

  /** Waits until the worker has run every queued request and the main looper has drawn each reply. */
  void settle() {
    // Reads AdminActivity's private busy and worker fields by reflection, so renaming them breaks
    // every test. Each of up to 20 rounds idles the main looper and returns once busy is false;
    // otherwise it waits up to 10 seconds for an empty task submitted to the worker.
    try { for (int round = 0; round < 20; round++) { shadowOf(Looper.getMainLooper()).idle(); if (!(Boolean) field("busy")) return; ((ExecutorService) field("worker")).submit(() -> {}).get(10, TimeUnit.SECONDS); }
    } catch (Exception exception) { throw new AssertionError(exception); }
    throw new AssertionError("still busy");
  }
  Object field(String name) throws Exception { java.lang.reflect.Field field = AdminActivity.class.getDeclaredField(name); field.setAccessible(true); return field.get(activity); }

  List<TextView> texts() { return views(TextView.class); }
  <T extends View> List<T> views(Class<T> type) { List<T> found = new ArrayList<>(); collect(activity.getWindow().getDecorView(), type, found); return found; }
  /**
   * Collects depth first with parents before children, so the list follows the layout order that
   * after() and click(anchor, label) rely on.
   */
  private <T extends View> void collect(View view, Class<T> type, List<T> found) { if (type.isInstance(view)) found.add(type.cast(view)); if (view instanceof ViewGroup) for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) collect(((ViewGroup) view).getChildAt(index), type, found); }
  /** The first view whose text contains value, or null. */
  TextView find(String value) { for (TextView view : texts()) if (view.getText().toString().contains(value)) return view; return null; }
  /** The text of the view just after the first one whose text is label, as a metric's value follows its label. */
  String after(String label) { List<TextView> views = texts(); for (int index = 0; index + 1 < views.size(); index++) if (views.get(index).getText().toString().equals(label)) return views.get(index + 1).getText().toString(); throw new AssertionError("no label " + label); }
  boolean shows(String value) { return find(value) != null; }
  TextView view(String value) { TextView view = find(value); assertNotNull("no view with " + value, view); return view; }
  void click(String label) { view(label).performClick(); settle(); }
  /** Clicks the first view showing label below the one showing anchor, as a card's button below its title. */
  void click(String anchor, String label) { texts().stream().dropWhile(view -> !view.getText().toString().contains(anchor)).filter(view -> view.getText().toString().contains(label)).findFirst().orElseThrow(() -> new AssertionError("no " + label + " after " + anchor)).performClick(); settle(); }
  /**
   * Matches the hint exactly and fills only the first such field.
   */
  void type(String hint, String value) { for (TextView view : texts()) if (view instanceof EditText && hint.equals(String.valueOf(view.getHint()))) { view.setText(value); return; } throw new AssertionError("no field " + hint); }
  void back() { activity.getOnBackPressedDispatcher().onBackPressed(); settle(); }
}
