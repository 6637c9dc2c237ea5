/*
 * Browses the customer list, the paged hair-test enquiries and one enquiry's details against the
 * admin server. It checks search, paging, an older page held across time and pauses, and the
 * WhatsApp link built from a phone number.
 */
package com.pridavia.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Test;

/** Customers with their search, hair-test paging and one enquiry. */
public class BrowseTest extends StoreTestBase {
  @Test public void customersAreCountedAndSearched() {
    unlock(); click("Customers"); assertTrue(shows("4 subscribers")); assertTrue(shows("9876543210  \u00b7  2 devices")); assertTrue(shows("Customer")); assertFalse(shows("Old Device"));
    // Search ignores case, so "MEERA" finds Meera Nair; the next line matches on part of a phone
    // number.
    type("Name or phone", "MEERA"); assertTrue(shows("Meera Nair")); assertFalse(shows("Asha Rao"));
    type("Name or phone", "98765"); assertTrue(shows("Asha Rao")); assertFalse(shows("Meera Nair"));
    type("Name or phone", "nobody"); assertTrue(shows("No matching customers."));
  }

  @Test public void hairTestsPageNewestFirst() {
    unlock(); click("Hair tests"); assertTrue(shows("Priya Sharma")); assertTrue(shows("Photo added")); assertTrue(shows("Deepa Iyer")); assertFalse(shows("Sunil Verma")); assertFalse(shows("Back to latest"));
    click("Older enquiries"); assertTrue(shows("Sunil Verma")); assertTrue(shows("Anita Das")); assertFalse(shows("Priya Sharma")); assertFalse(shows("Older enquiries"));
    // A minute of idle time and then a pause and resume leave the older page in place instead of
    // jumping back to the newest enquiries.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60)); settle(); assertTrue(shows("Sunil Verma")); controller.pause().resume(); settle(); assertTrue(shows("Anita Das"));
    click("Back to latest"); assertTrue(shows("Priya Sharma"));
  }

  @Test public void enquiryShowsItsPhotoAndWhatsAppLink() {
    unlock(); click("Hair tests"); click("View enquiry"); assertTrue(shows("+91 9812345670")); assertEquals("Oil twice a week", after("Routine")); assertTrue(shows("hair-consent-v2")); assertTrue(shows("Reference: 48f8643f"));
    assertTrue(photoShown());
    click("WhatsApp customer"); Intent sent = shadowOf(activity).getNextStartedActivity(); assertEquals("https://wa.me/919812345670", sent.getDataString());
    back(); click("Kiran", "View enquiry");
    // For a number as short as "+91 12345" the test expects no WhatsApp button at all.
    assertTrue(shows("+91 12345")); assertFalse(shows("WhatsApp customer")); assertTrue(shows("Customer continued without a photo.")); assertFalse(photoShown());
  }

  /**
   * Needs both the label and the described image with a loaded drawable, so a label above an empty
   * image does not count as a shown photo.
   */
  private boolean photoShown() { return shows("Private photo") && views(ImageView.class).stream().anyMatch(view -> "Customer-submitted scalp photo".equals(view.getContentDescription()) && view.getDrawable() != null); }
}
