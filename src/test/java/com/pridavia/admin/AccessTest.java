/*
 * Drives the login screen against the local admin server. It checks which keys unlock, that only
 * an accepted key is saved through KeyStore, and that a saved key unlocks from an empty field
 * until removed. It also checks that recreation never restores an unlocked session from saved
 * state, and that back walks from an enquiry to Home and then finishes.
 */
package com.pridavia.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;

/** Unlocking, the saved key, locking, back and recreation. */
public class AccessTest extends StoreTestBase {
  @Test public void loginAsksForAWellFormedKey() {
    launch(); assertTrue(shows("Welcome back")); view("Unlock");
    click("Unlock"); assertTrue(shows("Enter your admin key."));
    type("Enter your private key", "short-key"); click("Unlock"); assertTrue(shows("Enter your admin key."));
    // An empty field, a short key and the real key with one extra character all get the same
    // prompt, and nothing is written to KeyStore.
    type("Enter your private key", KEY + "!"); click("Unlock"); assertTrue(shows("Enter your admin key.")); assertEquals("", KeyStore.load(activity));
  }

  @Test public void unlockSavesTheKeyAndOpensHome() {
    unlock(); assertEquals("com.pridavia.admin", activity.getPackageName()); assertTrue(shows("Store overview")); assertEquals(KEY, KeyStore.load(activity));
  }

  @Test public void wrongKeyShowsTheServersMessage() {
    launch(); type("Enter your private key", KEY.replace('a', 'b')); click("Unlock");
    assertTrue(shows("Wrong admin key.")); assertTrue(shows("Welcome back")); assertEquals("", KeyStore.load(activity));
    // Back on the locked screen finishes the activity rather than revealing Home.
    back(); assertTrue(activity.isFinishing()); assertFalse(shows("Store overview"));
  }

  @Test public void savedKeyUnlocksFromAnEmptyFieldUntilRemoved() {
    unlock(); click("Lock admin"); assertTrue(shows("Welcome back")); assertTrue(shows("Remove saved key"));
    type("Saved on this phone", ""); click("Unlock"); assertTrue(shows("Store overview"));
    // Once the key is removed the field's hint changes from "Saved on this phone" to "Enter your
    // private key", so type() with the old hint would fail here.
    click("Lock admin"); click("Remove saved key"); assertEquals("", KeyStore.load(activity)); type("Enter your private key", ""); assertFalse(shows("Remove saved key"));
    click("Unlock"); assertTrue(shows("Enter your admin key."));
  }

  @Test public void recreationKeepsTheTabAndReadsTheKeyFromKeyStore() {
    unlock(); click("Customers"); Bundle saved = new Bundle(); controller.saveInstanceState(saved);
    // No saved-state entry may hold the key, so after recreation it can only come from KeyStore.
    for (String name : saved.keySet()) assertFalse(name, String.valueOf(saved.get(name)).contains(KEY));
    recreate(); assertTrue(shows("App subscribers")); assertTrue(shows("4 subscribers"));
    // Even with a key saved, a wrong key entered and submitted leaves recreation on the locked
    // screen.
    click("Home"); click("Lock admin"); type("Saved on this phone", KEY.replace('a', 'b')); click("Unlock"); recreate(); assertTrue(shows("Welcome back"));
    KeyStore.clear(activity); recreate(); assertTrue(shows("Welcome back"));
  }

  @Test public void backWalksToHomeThenFinishes() {
    unlock(); click("Hair tests"); click("View enquiry"); back(); assertTrue(shows("Older enquiries"));
    back(); assertTrue(shows("Store overview")); assertFalse(activity.isFinishing());
    back(); assertTrue(activity.isFinishing());
  }
}
