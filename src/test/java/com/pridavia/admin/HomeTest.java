/*
 * Checks Home's sales report for the default range, 7 days and 60 days. It also checks that the
 * report reloads each minute only while Home is the open tab.
 */
package com.pridavia.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;

/** The Home report, its ranges and its refresh every minute. */
public class HomeTest extends StoreTestBase {
  @Test public void homeReportsTheChosenRange() {
    unlock(); assertEquals("\u20b95,891.50", after("Sales after refunds")); assertEquals("9", after("Orders")); assertFalse(shows("Partial report"));
    // Average order is sales over orders: ₹3,395.00 / 5 = ₹679.00.
    click("7 days"); assertEquals("\u20b93,395.00", after("Sales after refunds")); assertEquals("5", after("Orders")); assertEquals("\u20b9679.00", after("Average order"));
    assertEquals("4", after("Paid")); assertEquals("3", after("Fulfilled")); assertEquals("1", after("Other payment states")); assertEquals("\u20b9449.00", after("Refunds")); assertEquals("\u20b9150.00", after("Discounts"));
    assertEquals("1", after("Referred signups")); assertEquals("100", after("Points earned")); assertTrue(shows("2 orders \u00b7 \u20b91,748.00")); assertTrue(shows("Some product lines are missing."));
    // Top products appear in rank order, with Amla Shampoo above Bhringraj Hair Oil.
    List<TextView> views = texts(); assertTrue(views.indexOf(find("Amla Shampoo")) < views.indexOf(find("Bhringraj Hair Oil")));
    // A 60-day range comes back partial, with a prompt to try fewer days and a note on what it
    // covers.
    click("60 days"); assertTrue(shows("Partial report. Try fewer days.")); assertTrue(shows("Only the newest 14 of"));
  }

  @Test public void homeRefreshesEveryMinuteWhileOpen() {
    unlock(); TextView refresh = view("Refresh");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60)); settle();
    // A new Refresh view shows that Home was rebuilt by the minute's reload.
    assertNotSame(refresh, view("Refresh")); assertTrue(shows("Sales after refunds"));
    // On Customers the same view survives the minute, so no reload runs away from Home.
    click("Customers"); refresh = view("Refresh"); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60)); settle(); assertSame(refresh, view("Refresh"));
  }
}
