/*
 * Covers campaigns end to end against the admin server: the list with its counts, the three-step
 * composer with its checks and kept state, a draft's test, send and stop, and cancelling a draft.
 * It also checks the server's own refusals by calling AdminApi directly. Several tests build on
 * draft(), which saves a campaign for all subscribers and leaves its details open.
 */
package com.pridavia.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.CheckBox;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The campaign list, the composer and a campaign's details. */
public class CampaignTest extends StoreTestBase {
  /**
   * Id of a campaign the server holds as neither draft nor sending, as the cancel and test
   * refusals below expect.
   */
  static final String SENT = "e69d7af7-d017-46a4-b58c-0eae637c4a4d";

  @Test public void listOpensTheSentCampaignWithSalesAfterAClick() {
    // The rate is clicked over accepted: 2 / 3 = 66.7%.
    unlock(); click("Campaigns"); assertTrue(shows("Weekend oil offer")); assertTrue(shows("3 accepted  \u00b7  2 clicked  \u00b7  66.7%"));
    click("Weekend oil offer", "View results"); assertTrue(shows("Campaign details")); assertTrue(texts().stream().anyMatch(view -> view.getText().toString().equals("Sent")));
    assertEquals("5", after("Target devices")); assertEquals("1", after("Failed / skipped")); assertEquals("\u20b91,748.00", after("After refunds")); assertFalse(shows("Stop remaining sends"));
  }

  @Test public void composerChecksEachStepAndSavesADraft() {
    unlock(); click("New campaign"); click("Next: choose customers"); assertTrue(shows("Add a title and message."));
    // A host that merely begins with pridavia.com is refused.
    type("e.g. Your weekend offer", "Amla week"); type("Keep it short and clear", "Amla shampoo at 20% off."); type("https://pridavia.com/", "https://pridavia.com.evil.example/amla"); click("Next: choose customers"); assertTrue(shows("Use an https://pridavia.com/ link."));
    // Surrounding spaces are trimmed and the www host is accepted; the review step later shows the
    // trimmed link.
    type("https://pridavia.com/", " https://www.pridavia.com/amla "); click("Next: choose customers"); assertTrue(shows("STEP 2 OF 3"));
    click("Choose customers"); click("Next: review"); assertTrue(shows("Choose at least one customer."));
    type("Name or phone", "meera"); click("Meera Nair"); assertTrue(shows("1 selected"));
    // Recreation keeps both the step and the ticked customer.
    recreate(); assertTrue(shows("STEP 2 OF 3")); assertTrue(((CheckBox) view("Meera Nair")).isChecked());
    click("Next: review"); assertTrue(shows("1 selected customers")); assertTrue(shows("https://www.pridavia.com/amla")); back(); assertTrue(shows("STEP 2 OF 3")); back(); assertEquals("Amla week", view("Amla week").getText().toString());
    // Back from step 1 asks whether to leave the draft and, with the dialog left unanswered, stays
    // on step 1.
    back(); assertEquals("Leave this draft?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()); assertTrue(shows("STEP 1 OF 3"));
    // Until a test is sent, the details offer no "Review & send".
    click("Next: choose customers"); click("Next: review"); click("Save draft & test"); assertTrue(shows("Campaign details")); assertTrue(shows("1. Test on a phone")); assertTrue(shows("Audience: selected customers")); assertFalse(shows("Review & send"));
  }

  @Test public void draftIsTestedThenSentThenStopped() {
    // The picker's third item is Meera Nair; choosing it sends the test to her.
    draft(); click("Send test"); ShadowAlertDialog picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog()); assertEquals("Meera Nair \u00b7 8012345678", picker.getItems()[2].toString()); picker.clickOnItem(2); settle();
    assertTrue(shows("2. Check & send")); assertTrue(shows("Test accepted."));
    // The send button stays disabled until the dialog's confirmation box is ticked.
    click("Review & send"); AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog(); assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    ((CheckBox) shadowOf(dialog).getView()).setChecked(true); assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled()); dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); settle();
    // 4 accepted plus 1 failed or skipped makes up the 5 target devices.
    assertTrue(shows("Sending")); assertEquals("4", after("Accepted")); assertEquals("5", after("Target devices")); assertEquals("1", after("Failed / skipped"));
    click("Stop remaining sends"); ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); settle(); assertTrue(shows("Cancelled")); assertFalse(shows("Stop remaining sends"));
  }

  @Test public void draftIsCancelled() {
    draft(); click("Cancel draft"); ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); settle();
    assertTrue(shows("Cancelled")); assertFalse(shows("Cancel draft")); assertFalse(shows("Send test"));
  }

  @Test public void serverRefusesBadRequests() throws Exception {
    refused("Wrong admin key.", "x", "/admin/v1/status", null);
    refused("Not found.", KEY, "/admin/v1/nothing", null);
    refused("Use an https://pridavia.com/ link.", KEY, "/admin/v1/campaigns", campaign("11").put("url", "http://pridavia.com/"));
    refused("Choose at least one known customer.", KEY, "/admin/v1/campaigns", campaign("12").put("audience", "selected").put("selected", new org.json.JSONArray().put("u-nobody")));
    // Creates draft 13 so that the next call can be refused for lacking a test; the two calls must
    // stay in this order.
    AdminApi.call(KEY, "/admin/v1/campaigns", campaign("13"));
    refused("Send a test first.", KEY, "/admin/v1/campaigns/0e2e0b8e-4b43-4a39-9b37-1f0b0f6a0a13/publish", new JSONObject().put("testReceived", true).put("confirmedTitle", "t"));
    refused("Only a draft or a sending campaign can be cancelled.", KEY, "/admin/v1/campaigns/" + SENT + "/cancel", new JSONObject());
    refused("This campaign is no longer a draft.", KEY, "/admin/v1/campaigns/" + SENT + "/test", new JSONObject().put("uid", "u-asha"));
  }

  /** Saves a draft for all subscribers through the composer and opens it. */
  private void draft() {
    // Leaving the link empty and skipping the customer choice saves a draft whose audience is all
    // app subscribers.
    unlock(); click("New campaign"); type("e.g. Your weekend offer", "Neem combs"); type("Keep it short and clear", "New neem combs are here.");
    click("Next: choose customers"); click("Next: review"); click("Save draft & test"); assertTrue(shows("Neem combs")); assertTrue(shows("Audience: all app subscribers"));
  }

  /** A campaign for all subscribers whose id ends in the given two digits. */
  private JSONObject campaign(String end) throws Exception { return new JSONObject().put("id", "0e2e0b8e-4b43-4a39-9b37-1f0b0f6a0a" + end).put("title", "t").put("body", "b").put("url", "https://pridavia.com/").put("audience", "all"); }

  /**
   * fail() throws AssertionError, which catch (Exception) does not catch, so a call that succeeds
   * fails the test instead of passing as refused.
   */
  private void refused(String message, String key, String path, JSONObject body) {
    try { AdminApi.call(key, path, body); fail(path); } catch (Exception exception) { assertEquals(message, exception.getMessage()); }
  }
}
