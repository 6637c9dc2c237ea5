/*
 * Runs an admin console built entirely in code: key login, a sales overview, the campaign list, a
 * three-step campaign composer, campaign details, notification subscribers and hair-test
 * enquiries. Each screen method calls shell(), which bumps generation and replaces the window
 * content along with the shared progress, status and content views, then fills content and usually
 * calls request() for its data. request() runs the remote call on one background thread and hands
 * the JSON back on the UI thread, dropping replies meant for an earlier screen. Composer text, the
 * chosen audience, selected customers and the open tab are kept in fields, written to the bundle
 * in onSaveInstanceState and read back in onCreate. A main-thread handler reloads Home or the
 * hair-test list once a minute while the activity is in the foreground.
 */
package com.pridavia.admin;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The key accepted at login is held in access and passed to every request; busy is set while a
 * request is in flight, and every button built here checks it before acting.
 */
public final class AdminActivity extends androidx.activity.ComponentActivity {
  /**
   * One worker thread, so calls run one at a time in the order they were queued; onDestroy shuts
   * it down.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Customer uids ticked in the picker, with no duplicates and kept in tick order; that order is
   * used for the "selected" array sent on save and for the list saved in the bundle.
   */
  private final Set<String> selected = new LinkedHashSet<>();
  /**
   * content, progress and status are replaced each time shell() runs, so every helper that adds
   * views works on the current screen.
   */
  private LinearLayout content;
  private ProgressBar progress;
  private TextView status;
  /**
   * tab is the name of the open bottom-bar tab and is empty only on the login screen; back() and
   * onSaveInstanceState use that to tell the login screen apart. draftId stays empty until the
   * first save and is then reused.
   */
  private String access = "", draftId = "", tab = "Home";
  /**
   * Composer state shared by all three steps; all true means the campaign targets every
   * subscriber, false means only the uids in selected.
   */
  private String offerTitle = "", offerMessage = "", offerUrl = "https://pridavia.com/"; private boolean all = true;
  /**
   * composing is true while the composer is open, so navigation asks before leaving and the timed
   * refresh stays off; hairDetail marks a single enquiry page; foreground is true between onResume
   * and onPause; generation counts screen rebuilds.
   */
  private boolean busy, composing, hairDetail, foreground; private int generation;
  /**
   * step is the composer page, from 1 to 3. days is the Home report range, set by the 7, 30 and 60
   * buttons. hairBefore is the cursor of the open hair-test page, which the refresh reloads.
   */
  private int step = 1, days = 30; private long hairBefore;
  /**
   * report keeps the last Home reply so detail() can read campaign attribution from it, and it
   * stays null until Home has loaded once. recipients is the last subscriber list, shared by the
   * composer picker and the Customers screen.
   */
  private JSONObject report; private JSONArray recipients = new JSONArray();

  /**
   * Opaque ARGB colours used by every screen.
   */
  private static final int INK = 0xFF303820, OLIVE = 0xFF626B3D, MUTED = 0xFF747966, PALE = 0xFFE9ECDF, IVORY = 0xFFF7F6EF;
  // Keeps admin screens out of screenshots and the recent-apps preview.
  @Override public void onCreate(Bundle state) { super.onCreate(state); getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    // Back presses go through back(), so composer steps and the enquiry page unwind before the
    // activity closes.
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) { @Override public void handleOnBackPressed() { back(); }});
    // Restores only when the bundle says the admin was past login and a key can still be loaded;
    // the assignment inside the condition sets access as a side effect, so a failed load leaves
    // access empty and falls through to login().
    if (state != null && state.getBoolean("unlocked") && !(access = KeyStore.load(this)).isEmpty()) {
      // The fallback values match the fields' initial values.
      offerTitle = state.getString("title", ""); offerMessage = state.getString("message", ""); offerUrl = state.getString("url", "https://pridavia.com/"); draftId = state.getString("draft", ""); all = state.getBoolean("all", true); days = state.getInt("days", 30); step = state.getInt("step", 1);
      // The selection is restored before compose() so step 2 shows the boxes ticked. Otherwise the
      // saved tab is reopened; it is non-empty here because "unlocked" is saved as false when tab
      // is empty.
      java.util.ArrayList<String> restored = state.getStringArrayList("selected"); if (restored != null) selected.addAll(restored); composing = state.getBoolean("composing"); if (composing) compose(); else route(state.getString("tab", "Home")); return; }
    login(); }

  /**
   * Converts dp to pixels and rounds, e.g. 52 dp at density 2.75 gives 143 px.
   */
  private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
  /**
   * Rounded filled background shared by buttons, cards, fields and tabs.
   */
  private GradientDrawable bg(int color, int radius) { GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(radius)); return drawable; }
  private LinearLayout column() { LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
  /**
   * Adds the label to parent and returns it, so callers can restyle it afterwards.
   */
  private TextView text(LinearLayout parent, String value, int sp) { TextView view = new TextView(this); view.setText(value); view.setTextSize(sp); view.setTextColor(INK); view.setPadding(0, dp(5), 0, dp(5)); parent.addView(view); return view; }
  private TextView muted(LinearLayout parent, String value) { TextView view = text(parent, value, 13); view.setTextColor(MUTED); return view; }
  private TextView heading(LinearLayout parent, String value) { TextView view = text(parent, value, 23); view.setTypeface(android.graphics.Typeface.create("serif", android.graphics.Typeface.BOLD)); return view; }

  /**
   * Styled full-width button: white text on olive when primary, olive text on pale otherwise.
   */
  private Button action(LinearLayout parent, String label, boolean primary, View.OnClickListener click) {
    Button button = new Button(this); button.setText(label); button.setAllCaps(false); button.setTextSize(15); button.setTypeface(null, android.graphics.Typeface.BOLD); button.setTextColor(primary ? 0xFFFFFFFF : OLIVE); button.setBackground(bg(primary ? OLIVE : PALE, 18));
    // Taps are ignored while a request is in flight, so a screen cannot start a second call before
    // the first reply arrives.
    button.setOnClickListener(v -> { if (!busy) click.onClick(v); });
    // Buttons span the full width at a fixed 52 dp height.
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, dp(52)); params.setMargins(0, dp(8), 0, dp(4));
    parent.addView(button, params); return button; }

  /**
   * White rounded card added to parent; callers add their rows to the returned column.
   */
  private LinearLayout card(LinearLayout parent) { LinearLayout card = column(); card.setPadding(dp(18), dp(14), dp(18), dp(14)); card.setBackground(bg(0xFFFFFFFF, 22));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); params.setMargins(0, dp(8), 0, dp(6)); parent.addView(card, params); return card; }
  /**
   * Small muted label above a large bold value.
   */
  private void metric(LinearLayout parent, String label, String value) { muted(parent, label); TextView metric = text(parent, value, 27); metric.setTypeface(null, android.graphics.Typeface.BOLD); }

  /**
   * Two metric cells side by side; width 0 with weight 1 splits the row evenly whatever the value
   * lengths are.
   */
  private void pair(LinearLayout parent, String firstLabel, String firstValue, String secondLabel, String secondValue) {
    LinearLayout row = new LinearLayout(this); parent.addView(row);
    for (String[] item : new String[][]{{firstLabel, firstValue}, {secondLabel, secondValue}}) {
      LinearLayout cell = column(); cell.setPadding(dp(14), dp(12), dp(10), dp(12)); cell.setBackground(bg(0xFFFFFFFF, 18));
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, MATCH_PARENT, 1); params.setMargins(dp(3), dp(7), dp(3), dp(7)); row.addView(cell, params); metric(cell, item[0], item[1]); }
  }

  /**
   * Adds a label and a pale text box to parent. The LengthFilter caps both typed and pasted text
   * at max characters, and multiline boxes are 116 dp tall against 54 dp for single-line ones.
   */
  private EditText field(LinearLayout parent, String label, String hint, int max, boolean multiline) {
    text(parent, label, 14); EditText field = new EditText(this); field.setTextColor(INK); field.setHintTextColor(MUTED); field.setTextSize(16); field.setHint(hint); field.setPadding(dp(14), dp(10), dp(14), dp(10)); field.setBackground(bg(PALE, 12));
    field.setSingleLine(!multiline); field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
    if (multiline) { field.setMinLines(3); field.setGravity(Gravity.TOP); }
    parent.addView(field, new LinearLayout.LayoutParams(MATCH_PARENT, dp(multiline ? 116 : 54))); return field; }

  /**
   * generation is bumped first so replies for the old screen are ignored. hairDetail is cleared
   * here, so hairTest() must set it again after calling shell().
   */
  private void shell(String title, String current, boolean nav) { generation++; tab = current; hairDetail = false;
    LinearLayout page = column(); page.setBackgroundColor(IVORY); setContentView(page);
    // From API 30 the window draws behind the system bars, so the listener pads the page by the
    // bar and keyboard insets to keep the header, fields and tab bar visible.
    if (android.os.Build.VERSION.SDK_INT >= 30) { getWindow().setDecorFitsSystemWindows(false); page.setOnApplyWindowInsetsListener((view, insets) -> { Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime()); view.setPadding(bars.left, bars.top, bars.right, bars.bottom); return insets; }); }
    getWindow().setStatusBarColor(OLIVE); getWindow().setNavigationBarColor(IVORY);
    LinearLayout header = column(); header.setPadding(dp(22), dp(14), dp(22), dp(16)); header.setBackgroundColor(OLIVE); page.addView(header);
    TextView eyebrow = text(header, "HERBS N BLENDS  /  ADMIN", 11); eyebrow.setLetterSpacing(.12f); eyebrow.setTextColor(0xFFE5E9D7); TextView heading = text(header, title, 29); heading.setTextColor(0xFFFFFFFF); heading.setTypeface(android.graphics.Typeface.create("serif", android.graphics.Typeface.BOLD));
    // The scroll view takes all remaining height (weight 1), which keeps the tab bar pinned below
    // it.
    android.widget.ScrollView scroll = new android.widget.ScrollView(this); scroll.setFillViewport(true); page.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    LinearLayout frame = column(); frame.setPadding(dp(18), dp(12), dp(18), dp(24)); scroll.addView(frame);
    // Thin indeterminate bar, hidden until request() shows it.
    progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setIndeterminate(true); progress.setIndeterminateTintList(android.content.res.ColorStateList.valueOf(OLIVE)); progress.setVisibility(View.GONE); frame.addView(progress, new LinearLayout.LayoutParams(MATCH_PARENT, dp(3)));
    // The status line is a polite live region, so screen readers read out messages set through
    // note(). Screen methods add their views to content.
    status = muted(frame, ""); status.setVisibility(View.GONE); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); content = column(); frame.addView(content);
    // The tab bar is left out of the login screen, which passes nav false and an empty current
    // tab.
    if (nav) { LinearLayout bar = new LinearLayout(this); bar.setPadding(dp(10), dp(8), dp(10), dp(8)); bar.setBackgroundColor(0xFFFFFFFF); page.addView(bar);
      // The current tab is drawn filled; tab taps go through navigate() so a draft is not left
      // without asking.
      for (String name : new String[]{"Home", "Campaigns", "Customers", "Hair tests"}) { Button button = new Button(this); button.setText(name); button.setAllCaps(false); button.setTextSize(13); button.setTextColor(name.equals(current) ? 0xFFFFFFFF : MUTED); button.setBackground(bg(name.equals(current) ? OLIVE : 0xFFFFFFFF, 16)); button.setOnClickListener(v -> { if (!busy) navigate(name); }); bar.addView(button, new LinearLayout.LayoutParams(0, dp(48), 1)); } }
  }

  /**
   * An empty message hides the status line rather than leaving a blank gap.
   */
  private void note(String value) { status.setText(value); status.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE); }

  /**
   * Only inside the composer does leaving need confirmation; "Leave" clears composing before
   * routing so the new screen is not treated as part of the draft.
   */
  private void navigate(String destination) { if (composing) new AlertDialog.Builder(this).setTitle("Leave this draft?").setMessage("Your unsaved changes will be lost.").setNegativeButton("Keep editing", null).setPositiveButton("Leave", (dialog, which) -> { composing = false; route(destination); }).show(); else route(destination); }
  /**
   * Any name that is not Home, Campaigns or Hair tests opens Customers; Hair tests always starts
   * from the newest page (cursor 0).
   */
  private void route(String destination) { if (destination.equals("Home")) sales(); else if (destination.equals("Campaigns")) offers(); else if (destination.equals("Hair tests")) hairTests(0); else customers(); }
  /**
   * Callback run on the UI thread with the reply; it may throw, and request() turns that into a
   * "Could not show data" note.
   */
  interface Done { void run(JSONObject json) throws Exception; }
  // Replies that arrive after the screen was rebuilt (generation changed) are dropped.
  private void request(String path, JSONObject body, Done done) {
    // owner remembers which screen started the call. busy stays set until the reply is handled,
    // and the previous status message is cleared.
    busy = true; progress.setVisibility(View.VISIBLE); note(""); int owner = generation; worker.execute(() -> {
      // busy is cleared before the generation check, so a dropped reply still unblocks the
      // buttons. Nothing runs once the activity is finishing or destroyed. An error message is
      // shown only when it is non-null and shorter than 180 characters; otherwise the generic
      // connection line is used.
      try { JSONObject result = AdminApi.call(access, path, body); runOnUiThread(() -> { if (isFinishing() || isDestroyed()) return; busy = false; if (owner != generation) return; progress.setVisibility(View.GONE); try { done.run(result); } catch (Exception ignored) { note("Could not show data. Please refresh."); }});
      } catch (final Exception exception) { String message = exception.getMessage(); runOnUiThread(() -> { if (isFinishing() || isDestroyed()) return; busy = false; if (owner != generation) return; progress.setVisibility(View.GONE); note(message != null && message.length() < 180 ? message : "Could not connect. Try again."); }); }
    });
  }

  /**
   * Builds an object from alternating key and value arguments, e.g. json("uid", id) gives one key
   * and json() an empty object. Callers pass an even count with String keys.
   */
  private JSONObject json(Object... values) { JSONObject object = new JSONObject(); try { for (int i = 0; i < values.length; i += 2) object.put((String) values[i], values[i + 1]); } catch (JSONException exception) {} return object; }

  /**
   * Login screen: it has no tab and no tab bar, and composing is cleared so back() and the refresh
   * timer treat it as outside the composer.
   */
  private void login() { composing = false; shell("Welcome back", "", false); LinearLayout panel = card(content); heading(panel, "Your store. One place."); muted(panel, "Sales \u00b7 campaigns \u00b7 customers \u00b7 hair tests");
    // The key box masks its input. When a key is already saved it is not filled in; the hint says
    // so instead.
    EditText keyField = field(panel, "Admin key", "Enter your private key", 100, false); keyField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); String saved = KeyStore.load(this); if (!saved.isEmpty()) keyField.setHint("Saved on this phone");
    // A blank box falls back to the saved key. The key must be 40 to 100 letters, digits,
    // underscores or hyphens, so a 39-character key is rejected before any call. Only a successful
    // status call saves the key and opens Home.
    action(panel, "Unlock", true, v -> { access = keyField.getText().toString().trim(); if (access.isEmpty()) access = saved; if (!access.matches("[A-Za-z0-9_-]{40,100}")) { note("Enter your admin key."); return; } request("/admin/v1/status", null, ignored -> { KeyStore.save(this, access); sales(); }); });
    // This button goes below the card, in content. Clearing rebuilds the login screen, so the hint
    // and this button disappear.
    if (!saved.isEmpty()) action(content, "Remove saved key", false, v -> { KeyStore.clear(this); access = ""; login(); }); }

  /**
   * Amounts arrive as whole minor units: 123456 with INR gives "₹1,234.56", and with EUR gives
   * "EUR 1,234.56".
   */
  private String money(long cents, String currency) { String prefix = currency.equals("INR") ? "\u20b9" : currency + " "; return prefix + String.format(Locale.ENGLISH, "%,.2f", cents / 100.0); }
  /**
   * Takes a value already in percent, e.g. 12.34 gives "12.3%".
   */
  private String percent(double value) { return String.format(Locale.ENGLISH, "%.1f%%", value); }

  /**
   * Collapsible block: it starts closed, and its header button flips the body's visibility and
   * swaps the trailing plus and minus signs. It is added to the current content, which sales()
   * points at live.
   */
  private LinearLayout section(String label) { LinearLayout shell = column(); content.addView(shell); LinearLayout body = column(); body.setVisibility(View.GONE); action(shell, label + "  +", false, v -> { boolean open = body.getVisibility() == View.VISIBLE; body.setVisibility(open ? View.GONE : View.VISIBLE); ((Button)v).setText(label + (open ? "  +" : "  \u2212")); }); shell.addView(body); return body; }
  /**
   * Home screen. Each range button stores its day count and rebuilds Home, so the next request
   * uses the new range and the button is drawn as selected.
   */
  private void sales() { shell("Store overview", "Home", true); LinearLayout ranges = new LinearLayout(this); content.addView(ranges);
    for (int value : new int[]{7, 30, 60}) { Button button = new Button(this); button.setText(value + " days"); button.setAllCaps(false); button.setTextColor(value == days ? 0xFFFFFFFF : OLIVE); button.setBackground(bg(value == days ? OLIVE : PALE, 14)); button.setOnClickListener(v -> { if (!busy) { days = value; sales(); } }); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(44), 1); params.setMargins(dp(3), 0, dp(3), dp(6)); ranges.addView(button, params); }
    // live receives the reply's views, so they appear above the Refresh button that is added
    // straight after.
    LinearLayout live = column(); content.addView(live); action(content, "Refresh", false, v -> sales());
    request("/admin/v1/sales?days=" + days, null, json -> { report = json; LinearLayout outer = content; content = live; muted(live, json.optString("start") + " \u2014 " + json.optString("end") + " \u00b7 India time"); muted(live, "Updated " + new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).format(new Date(json.optLong("generatedAt", System.currentTimeMillis()))) + " \u00b7 refreshes every minute while Home is open");
      // metrics, and the channels, daily and products objects inside it, are required: a missing
      // one throws and request() shows its generic note. The first listed currency is used for
      // every amount, falling back to INR.
      if (json.optBoolean("incomplete")) muted(live, "Partial report. Try fewer days."); JSONObject data = json.getJSONObject("metrics"); String currency = data.getJSONArray("currencies").optString(0, "INR");
      // Headline card in olive showing sales after refunds.
      LinearLayout headline = card(live); headline.setBackground(bg(OLIVE, 22)); TextView caption = text(headline, "Sales after refunds", 14); caption.setTextColor(0xFFE5E9D7); TextView amount = text(headline, money(data.optLong("valueLessRefunds"), currency), 33); amount.setTextColor(0xFFFFFFFF); amount.setTypeface(null, android.graphics.Typeface.BOLD);
      // Order counts use optInt, so a missing count shows as 0.
      pair(live, "Orders", data.optInt("orders") + "", "Average order", money(data.optLong("averageOrderValue"), currency)); pair(live, "Paid", data.optInt("paid") + "", "Fulfilled", data.optInt("fulfilled") + "");
      action(live, "New campaign  \u2192", true, v -> newCampaign());
      // Channels are listed in the reply's key order, with underscores in their names shown as
      // spaces.
      LinearLayout ways = section("Where sales came from"); JSONObject channels = data.getJSONObject("channels"); for (Iterator<String> names = channels.keys(); names.hasNext();) { String name = names.next(); JSONObject row = channels.getJSONObject(name); LinearLayout one = card(ways); text(one, name.replace('_', ' '), 16); muted(one, row.optInt("orders") + " orders \u00b7 " + money(row.optLong("value"), currency)); }
      // Day keys are shown in reverse string order.
      LinearLayout daily = section("Daily sales"); JSONObject buckets = data.getJSONObject("daily"); java.util.List<String> dayKeys = new java.util.ArrayList<>(); buckets.keys().forEachRemaining(dayKeys::add); Collections.sort(dayKeys, Collections.reverseOrder()); for (String day : dayKeys) { JSONObject row = buckets.getJSONObject(day); text(daily, day + "  \u00b7  " + money(row.optLong("value"), currency), 15); muted(daily, row.optInt("orders") + " orders"); }
      // Products are sorted by value, highest first, and at most ten are shown, e.g. 14 products
      // give the top 10. "lineItemsIncomplete" adds a warning first.
      LinearLayout bestSellers = section("Best sellers"); if (json.optBoolean("lineItemsIncomplete")) muted(bestSellers, "Some product lines are missing."); JSONObject products = data.getJSONObject("products"); java.util.List<String> names = new java.util.ArrayList<>(); products.keys().forEachRemaining(names::add); names.sort((left, right) -> Long.compare(products.optJSONObject(right).optLong("value"), products.optJSONObject(left).optLong("value"))); for (String name : names.subList(0, Math.min(10, names.size()))) { JSONObject row = products.getJSONObject(name); LinearLayout one = card(bestSellers); text(one, name, 16); muted(one, row.optInt("units") + " sold \u00b7 " + money(row.optLong("value"), currency)); }
      // referral is also required; its four counts show in two pairs.
      LinearLayout loyalty = section("Referrals & points"); JSONObject referral = json.getJSONObject("referral"); pair(loyalty, "Referred signups", referral.optInt("referredRegistrations") + "", "Points earned", referral.optInt("pointsCredited") + ""); pair(loyalty, "Points reversed", referral.optInt("pointsReversed") + "", "Emails sent", referral.optInt("rewardEmailsSent") + "");
      // Remaining totals and any server notes go in a closed section; notes is optional.
      LinearLayout more = section("More figures"); pair(more, "Cancelled", data.optInt("cancelled") + "", "Other payment states", data.optInt("pendingPayment") + ""); metric(card(more), "Refunds", money(data.optLong("refunds"), currency)); metric(card(more), "Discounts", money(data.optLong("discounts"), currency)); pair(more, "Shipping", money(data.optLong("shipping"), currency), "Tax", money(data.optLong("tax"), currency)); muted(more, "Ad spend, profit and website conversion are not connected."); JSONArray notes = json.optJSONArray("notes"); if (notes != null) for (int index = 0; index < notes.length(); index++) muted(more, notes.optString(index));
      // Locking only clears the key in memory. A saved key stays on the phone, so the login screen
      // still offers it.
      action(live, "Lock admin", false, v -> { access = ""; login(); }); content = outer; }); }

  /**
   * Local time with day, short month, year and a 12-hour clock.
   */
  private String hairDate(long milliseconds) { return new SimpleDateFormat("dd MMM yyyy, h:mm a", Locale.ENGLISH).format(new Date(milliseconds)); }
  /**
   * before is the paging cursor; 0 means the newest page. It is stored in hairBefore so resume and
   * the timer reload the same page.
   */
  private void hairTests(long before) { hairBefore = before; shell("Hair tests", "Hair tests", true); muted(content, "Private enquiries \u00b7 refreshes every minute while open"); action(content, "Refresh latest", false, v -> hairTests(0)); LinearLayout list = column(); content.addView(list);
    // The cursor is sent only when it is above 0. A missing or empty items array shows the
    // empty-state text.
    request("/admin/v1/hair-tests" + (before > 0 ? "?before=" + before : ""), null, json -> { JSONArray items = json.optJSONArray("items"); if (items == null || items.length() == 0) { heading(list, "No hair tests yet"); muted(list, "New website submissions will appear here."); return; }
      // Each card's button opens that enquiry by its id; missing names show as "Customer".
      for (int index = 0; index < items.length(); index++) { JSONObject item = items.getJSONObject(index); LinearLayout row = card(list); TextView name = text(row, item.optString("name", "Customer"), 20); name.setTypeface(null, android.graphics.Typeface.BOLD); text(row, item.optString("concern"), 15); muted(row, hairDate(item.optLong("createdAt")) + " \u00b7 " + (item.optBoolean("hasPhoto") ? "Photo added" : "No photo")); String id = item.optString("id"); action(row, "View enquiry  \u2192", false, v -> hairTest(id)); }
      // "Older enquiries" appears only when the reply gives a positive nextBefore, and "Back to
      // latest" only on pages after the first.
      long next = json.optLong("nextBefore", 0); if (next > 0) action(list, "Older enquiries", false, v -> hairTests(next)); if (before > 0) action(list, "Back to latest", false, v -> hairTests(0)); muted(list, "Enquiries are kept for up to 90 days. This is not an automated diagnosis."); }); }

  /**
   * An id that is not exactly 36 characters of lowercase hex and hyphens is ignored before the
   * screen changes. hairDetail is set after shell() because shell() clears it; it stops refresh
   * from swapping this page for the list and makes back() return to the list.
   */
  private void hairTest(String id) { if (!id.matches("[a-f0-9-]{36}")) return; shell("Hair enquiry", "Hair tests", true); hairDetail = true; action(content, "\u2190 All hair tests", false, v -> hairTests(0));
    // The number is shown with a +91 prefix. The chat button appears only for 10 digits starting
    // with 6 to 9: 9876543210 qualifies, 5123456789 does not. With no app to open the link, a note
    // is shown.
    request("/admin/v1/hair-tests/" + id, null, json -> { heading(content, json.optString("name", "Customer")); muted(content, hairDate(json.optLong("createdAt"))); LinearLayout contact = card(content); String phone = json.optString("phone"); text(contact, "+91 " + phone, 20); muted(contact, "Customer-entered number \u00b7 not verified"); if (phone.matches("[6-9][0-9]{9}")) action(contact, "WhatsApp customer", false, v -> { try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/91" + phone))); } catch (ActivityNotFoundException exception) { note("No app can open WhatsApp links."); }});
      // Five known answer keys are shown with fixed labels; a missing answer shows a dash.
      JSONObject hair = json.optJSONObject("answers"); if (hair != null) { LinearLayout answers = card(content); heading(answers, "Hair & scalp"); for (String[] item : new String[][]{{"age","Age group"},{"concern","Main concern"},{"duration","How long"},{"scalp","Scalp"},{"routine","Routine"}}) { muted(answers, item[1]); text(answers, hair.optString(item[0], "\u2014"), 17); }}
      // A photo is decoded only from a base64 JPEG data URL under 410000 characters, using the
      // part after the comma. Bad base64 throws IllegalArgumentException, and bytes that do not
      // form an image decode to null; each case has its own message.
      LinearLayout photoPanel = card(content); heading(photoPanel, "Scalp photo"); String photo = json.optString("photo", ""); if (photo.startsWith("data:image/jpeg;base64,") && photo.length() < 410000) { try { byte[] bytes = android.util.Base64.decode(photo.substring(photo.indexOf(',') + 1), android.util.Base64.DEFAULT); Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length); if (image != null) { ImageView view = new ImageView(this); view.setImageBitmap(image); view.setAdjustViewBounds(true); view.setScaleType(ImageView.ScaleType.FIT_CENTER); view.setContentDescription("Customer-submitted scalp photo"); photoPanel.addView(view, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); muted(photoPanel, "Private photo \u00b7 for this enquiry only"); } else muted(photoPanel, "Could not display photo. Please refresh."); } catch (IllegalArgumentException ignored) { muted(photoPanel, "Could not display photo."); }} else muted(photoPanel, "Customer continued without a photo.");
      // Footer with consent version, expiry and reference; "Refresh enquiry" rebuilds the whole
      // page from a new request.
      muted(content, "Consent recorded \u00b7 " + json.optString("consentVersion")); muted(content, "Available until " + hairDate(json.optLong("expiresAt"))); muted(content, "Reference: " + id); muted(content, "Hair-care enquiry only. No diagnosis or treatment plan has been generated."); action(content, "Refresh enquiry", false, v -> hairTest(id)); }); }

  /**
   * Maps status to a label: draft, sending and complete become Draft, Sending and Sent; any other
   * value is capitalised, e.g. "cancelled" becomes "Cancelled"; empty becomes a dash.
   */
  private String state(JSONObject campaign) { String value = campaign.optString("status"); if (value.equals("draft")) return "Draft"; if (value.equals("sending")) return "Sending"; if (value.equals("complete")) return "Sent"; return value.isEmpty() ? "\u2014" : value.substring(0, 1).toUpperCase(Locale.ENGLISH) + value.substring(1); }
  /**
   * Campaign list. composing is cleared, because every path out of the composer or details ends
   * here. Reply views go into live, above Refresh.
   */
  private void offers() { composing = false; shell("Campaigns", "Campaigns", true); action(content, "+  New campaign", true, v -> newCampaign()); LinearLayout live = column(); content.addView(live); action(content, "Refresh", false, v -> offers());
    // campaigns is required; an empty array shows the first-offer message above the (empty) list.
    request("/admin/v1/campaigns", null, json -> { JSONArray items = json.getJSONArray("campaigns"); if (items.length() == 0) { heading(live, "Your first offer starts here"); muted(live, "Write it. Test it. Send it."); }
      // Each card shows status, title, a two-line body preview and click stats. Its button passes
      // the list object itself to detail(), so opening it makes no new request.
      for (int index = 0; index < items.length(); index++) { JSONObject item = items.getJSONObject(index); LinearLayout card = card(live); muted(card, state(item)); TextView title = text(card, item.optString("title"), 20); title.setTypeface(null, android.graphics.Typeface.BOLD); TextView preview = text(card, item.optString("body"), 14); preview.setMaxLines(2); preview.setEllipsize(TextUtils.TruncateAt.END); muted(card, item.optInt("accepted") + " accepted  \u00b7  " + item.optInt("uniqueClicks") + " clicked  \u00b7  " + percent(item.optDouble("clickRate"))); action(card, "draft".equals(item.optString("status")) ? "Open draft  \u2192" : "View results  \u2192", false, v -> detail(item)); }}); }
  /**
   * Resets every composer field, including draftId, so the next save creates a new campaign
   * instead of overwriting the last one.
   */
  private void newCampaign() { offerTitle = "";
    offerMessage = "";
    offerUrl = "https://pridavia.com/"; selected.clear(); all = true; draftId = ""; step = 1; composing = true; compose(); }
  /**
   * Draws the notification as it would look, using offerTitle and offerMessage, with placeholders
   * while either is empty.
   */
  private void preview(LinearLayout parent) { LinearLayout card = card(parent); muted(card, "NOTIFICATION PREVIEW"); TextView app = text(card, "Herbs N Blends", 12); app.setTypeface(null, android.graphics.Typeface.BOLD); text(card, offerTitle.isEmpty() ? "Your offer title" : offerTitle, 18).setTypeface(null, android.graphics.Typeface.BOLD); text(card, offerMessage.isEmpty() ? "Your message appears here" : offerMessage, 14); }
  /**
   * Rebuilds the whole composer for the current step. shell() bumps generation, so a step 2
   * recipient load is dropped if the user moves on first.
   */
  private void compose() { shell("New campaign", "Campaigns", true); muted(content, "STEP " + step + " OF 3  \u00b7  " + (step == 1 ? "Message" : step == 2 ? "Customers" : "Review"));
    // The boxes are filled from the stored fields, then watchers copy each edit back, so Back,
    // Next and a rotation keep what was typed.
    if (step == 1) { heading(content, "What\u2019s the offer?"); LinearLayout panel = card(content); EditText title = field(panel, "Title", "e.g. Your weekend offer", 80, false); title.setText(offerTitle); EditText body = field(panel, "Message", "Keep it short and clear", 400, true); body.setText(offerMessage); EditText link = field(panel, "Open link", "https://pridavia.com/", 500, false); link.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI); link.setText(offerUrl); muted(panel, "Use a Herbs N Blends store link."); watch(title, () -> offerTitle = title.getText().toString()); watch(body, () -> offerMessage = body.getText().toString()); watch(link, () -> offerUrl = link.getText().toString());
      // Title and message must be non-blank. The trimmed link must use https and have exactly one
      // of the two allowed hosts; "http" links, subdomains and links with no host are rejected.
      // The trimmed link is stored only once it passes.
      action(content, "Next: choose customers  \u2192", true, v -> { if (offerTitle.trim().isEmpty() || offerMessage.trim().isEmpty()) { note("Add a title and message."); return; } Uri target = Uri.parse(offerUrl.trim()); String host = target.getHost(); if (!"https".equals(target.getScheme()) || host == null || (!host.equals("pridavia.com") && !host.equals("www.pridavia.com"))) { note("Use an https://pridavia.com/ link."); return; } offerUrl = offerUrl.trim(); step = 2; compose(); });
    } else if (step == 2) { heading(content, "Who should receive it?"); RadioGroup audience = new RadioGroup(this); for (String label : new String[]{"All app subscribers", "Choose customers"}) { RadioButton button = new RadioButton(this); button.setId(View.generateViewId()); button.setText(label);
        // Each option gets a generated id so the change listener can tell which one was picked.
        button.setTextColor(INK); button.setButtonTintList(android.content.res.ColorStateList.valueOf(OLIVE)); audience.addView(button); }
      // Option 0 is all subscribers. Choosing it hides the picker and count but keeps the ticked
      // customers, so switching back restores them. Next needs at least one customer unless all is
      // chosen. Search re-renders from the cached list without a request.
      content.addView(audience); ((RadioButton) audience.getChildAt(all ? 0 : 1)).setChecked(true); LinearLayout picker = column(); content.addView(picker); picker.setVisibility(all ? View.GONE : View.VISIBLE); TextView selectedCount = muted(content, selected.size() + " selected"); selectedCount.setVisibility(all ? View.GONE : View.VISIBLE); audience.setOnCheckedChangeListener((radioGroup, checked) -> { all = checked == radioGroup.getChildAt(0).getId(); picker.setVisibility(all ? View.GONE : View.VISIBLE); selectedCount.setVisibility(all ? View.GONE : View.VISIBLE); }); muted(content, "Only customers signed in with notifications allowed."); EditText search = field(picker, "Find customer", "Name or phone", 80, false); LinearLayout list = column(); picker.addView(list); watch(search, () -> renderPeople(list, search.getText().toString(), true, selectedCount)); action(content, "Next: review  \u2192", true, v -> { if (!all && selected.isEmpty()) { note("Choose at least one customer."); return; } step = 3; compose(); });
      // The subscriber list is fetched each time step 2 is built and drawn using whatever search
      // text is already typed.
      request("/admin/v1/recipients", null, json -> { recipients = json.getJSONArray("recipients"); renderPeople(list, search.getText().toString(), true, selectedCount); });
    } else { heading(content, "Ready for a test?"); preview(content); LinearLayout summary = card(content); text(summary, all ? "All app subscribers" : selected.size() + " selected customers", 17); muted(summary, offerUrl); muted(content, "Saving creates a draft. Nothing is sent yet.");
      // The draft id is created once and reused, so saving again after an error or going back
      // updates the same draft. The selected array is sent even when the audience is "all". After
      // a successful save the composer closes and the saved campaign opens by its returned id.
      action(content, "Save draft & test  \u2192", true, v -> { if (draftId.isEmpty()) draftId = UUID.randomUUID().toString(); request("/admin/v1/campaigns", json("id", draftId, "title", offerTitle, "body", offerMessage, "url", offerUrl, "audience", all ? "all" : "selected", "selected", new JSONArray(selected)), json -> { composing = false; openCampaign(json.getString("id")); }); }); }
    // Back is offered only from step 2 onwards; it lowers the step and rebuilds.
    if (step > 1) action(content, "\u2190  Back", false, v -> { step--; compose(); });
    // Close goes through navigate(), so leaving still asks for confirmation.
    action(content, "Close", false, v -> navigate("Campaigns"));
  }

  /**
   * Names that are blank after trimming show as "Customer".
   */
  private String person(JSONObject item) { String name = item.optString("name").trim(); return name.isEmpty() ? "Customer" : name; }
  /**
   * Case-insensitive substring search over the name and phone joined by a space. A blank query
   * matches everyone, "98" matches phone 9812345678, and "cust" matches unnamed entries because
   * they read as "Customer".
   */
  private boolean matches(JSONObject item, String query) { return (person(item) + " " + item.optString("phone")).toLowerCase(Locale.ENGLISH).contains(query.trim().toLowerCase(Locale.ENGLISH)); }
  /**
   * Clears and redraws list from the cached recipients. With select true each row is a checkbox
   * bound to selected by uid and updates count; with select false count is never touched, so
   * callers may pass null. Devices are pluralised: 1 device, 2 devices.
   */
  private void renderPeople(LinearLayout list, String query, boolean select, TextView count) { list.removeAllViews(); int shown = 0; for (int index = 0; index < recipients.length(); index++) { JSONObject item = recipients.optJSONObject(index); if (item == null || !matches(item, query)) continue; shown++; LinearLayout card = card(list); String uid = item.optString("uid"); if (select) { CheckBox check = new CheckBox(this); check.setText(person(item)); check.setTextSize(16); check.setTextColor(INK); check.setButtonTintList(android.content.res.ColorStateList.valueOf(OLIVE)); check.setChecked(selected.contains(uid)); check.setOnCheckedChangeListener((button, checked) -> { if (checked) selected.add(uid); else selected.remove(uid); count.setText(selected.size() + " selected"); }); card.addView(check); } else text(card, person(item), 18).setTypeface(null, android.graphics.Typeface.BOLD); muted(card, item.optString("phone", "No phone") + "  \u00b7  " + item.optInt("devices") + " device" + (item.optInt("devices") == 1 ? "" : "s")); }
    // The empty message tells "no subscribers at all" apart from "nothing matches the search".
    if (shown == 0) muted(list, recipients.length() == 0 ? "No app subscribers yet." : "No matching customers."); }

  /**
   * Customers screen: the count reads as a dash until the list arrives.
   */
  private void customers() { shell("Customers", "Customers", true); muted(content, "App subscribers \u00b7 notification devices active within 90 days");
    // Search filters the cached list locally; only Refresh reloads it from the server.
    LinearLayout headline = card(content); TextView count = text(headline, "\u2014 subscribers", 25); EditText search = field(content, "Search", "Name or phone", 80, false); LinearLayout list = column(); content.addView(list); watch(search, () -> renderPeople(list, search.getText().toString(), false, null)); action(content, "Refresh", false, v -> customers());
    // The note is added after the list, so it stays at the bottom.
    request("/admin/v1/recipients", null, json -> { recipients = json.getJSONArray("recipients"); count.setText(recipients.length() + " subscribers"); renderPeople(list, search.getText().toString(), false, null); muted(content, "This list is for app notifications. It is not the full Shopify customer list."); }); }

  /**
   * Loads the full campaign list and opens the entry with a matching id. It does not call shell()
   * first, so the reply counts only while the current screen is still shown. Used after saving,
   * testing, cancelling, publishing and refreshing.
   */
  private void openCampaign(String campaignId) { request("/admin/v1/campaigns", null, json -> { JSONArray items = json.getJSONArray("campaigns"); for (int index = 0; index < items.length(); index++) if (campaignId.equals(items.getJSONObject(index).optString("id"))) { detail(items.getJSONObject(index)); return; } note("Campaign not found. Refresh campaigns."); }); }
  /**
   * Copies this campaign's title and body into the composer fields so preview() shows them, and
   * builds the request path from its id.
   */
  private void detail(JSONObject campaign) { composing = false; shell("Campaign details", "Campaigns", true); muted(content, state(campaign)); heading(content, campaign.optString("title")); offerTitle = campaign.optString("title"); offerMessage = campaign.optString("body"); preview(content); muted(content, campaign.optString("url")); String campaignId = campaign.optString("id"); String path = "/admin/v1/campaigns/" + campaignId; boolean draft = "draft".equals(campaign.optString("status"));
    // Only drafts get the step card. Until a test has been accepted, "Send test" is the primary
    // button. Sending a test loads subscribers, lists them in a dialog, and maps the chosen row
    // back to its uid by index before reopening the campaign.
    if (draft) { LinearLayout next = card(content); heading(next, campaign.optInt("testsAccepted") > 0 ? "2. Check & send" : "1. Test on a phone"); muted(next, "all".equals(campaign.optString("audience")) ? "Audience: all app subscribers" : "Audience: selected customers"); if (campaign.optInt("testsAccepted") > 0) muted(next, "Test accepted. Check it on your phone before sending."); action(next, campaign.optInt("testsAccepted") > 0 ? "Send another test" : "Send test", campaign.optInt("testsAccepted") == 0, v -> request("/admin/v1/recipients", null, recipientJson -> { JSONArray recipientList = recipientJson.getJSONArray("recipients"); if (recipientList.length() == 0) { note("No subscribers yet. Sign in to the customer app and allow notifications."); return; } String[] labels = new String[recipientList.length()]; for (int index = 0; index < labels.length; index++) { JSONObject recipient = recipientList.getJSONObject(index); labels[index] = person(recipient) + " \u00b7 " + recipient.optString("phone"); } new AlertDialog.Builder(this).setTitle("Send test to").setItems(labels, (dialog, choice) -> request(path + "/test", json("uid", recipientList.optJSONObject(choice).optString("uid")), ignored -> openCampaign(campaignId))).setNegativeButton("Back", null).show(); }));
      // "Review & send" appears only after at least one test was accepted.
      if (campaign.optInt("testsAccepted") > 0) action(next, "Review & send", true, v -> confirmSend(campaign, path, campaignId)); }
    // Delivery counters come straight from the campaign object; missing ones show as 0.
    heading(content, "Results"); pair(content, "Accepted", campaign.optInt("accepted") + "", "Shown by app", campaign.optInt("displayed") + ""); pair(content, "People clicked", campaign.optInt("uniqueClicks") + "", "Click rate", percent(campaign.optDouble("clickRate"))); muted(content, "Accepted by Firebase; shown is the app\u2019s receipt. Neither means it was read."); LinearLayout delivery = section("Delivery details"); pair(delivery, "Target devices", campaign.optInt("targeted") + "", "Failed / skipped", campaign.optInt("failed") + ""); muted(delivery, "Click rate = unique people clicked \u00f7 accepted customers.");
      // Sales after a click are shown only when Home was loaded earlier in this session and its
      // report has attribution for this campaign id. Every level is read with optJSONObject so a
      // missing one just hides the section. The currency falls back to INR.
      if (report != null) { JSONObject attribution = report.optJSONObject("attribution"); JSONObject campaigns = attribution == null ? null : attribution.optJSONObject("campaigns"); JSONObject performance = campaigns == null ? null : campaigns.optJSONObject(campaignId); if (performance != null) { LinearLayout after = section("Sales after a click"); muted(after, report.optString("start") + " \u2014 " + report.optString("end")); JSONObject reporting = report.optJSONObject("metrics"); JSONArray currencies = reporting == null ? null : reporting.optJSONArray("currencies"); pair(after, "Orders", performance.optInt("orders") + "", "After refunds", money(performance.optLong("value"), currencies == null ? "INR" : currencies.optString(0, "INR"))); muted(after, attribution.optString("model")); } }
    // Refreshing goes through openCampaign(), which fetches the list again.
    action(content, "Refresh results", false, v -> openCampaign(campaignId));
    // Cancelling is offered for drafts and for campaigns still sending, behind a confirmation
    // dialog; it posts an empty JSON body, then reloads the campaign.
    if (draft || "sending".equals(campaign.optString("status"))) action(content, draft ? "Cancel draft" : "Stop remaining sends", false, v -> new AlertDialog.Builder(this).setTitle("Cancel campaign?").setMessage("Messages already sent cannot be recalled.").setNegativeButton("Keep", null).setPositiveButton("Cancel campaign", (dialog, choice) -> request(path + "/cancel", json(), ignored -> openCampaign(campaignId))).show());
    action(content, "\u2190  All campaigns", false, v -> offers()); }
  /**
   * Send confirmation: the dialog repeats the title and audience and needs the checkbox ticked
   * before publishing. The publish body sends testReceived true and the title as shown.
   */
  private void confirmSend(JSONObject campaign, String path, String campaignId) { CheckBox received = new CheckBox(this); received.setText("I checked the test and its link on my phone.");
    received.setTextColor(INK);
    // The positive button exists only once the dialog is shown, so disabling it and linking it to
    // the checkbox happen in the show listener.
    received.setPadding(dp(20), dp(12), dp(20), dp(12)); AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Send to customers?").setMessage(campaign.optString("title") + "\n\n" + ("all".equals(campaign.optString("audience")) ? "All app subscribers" : "Selected customers") + "\n\nSends a notification. Does not create a discount code.").setView(received).setNegativeButton("Not yet", null).setPositiveButton("Send now", (dialogInterface, choice) -> request(path + "/publish", json("testReceived", true, "confirmedTitle", campaign.optString("title")), ignored -> openCampaign(campaignId))).create(); dialog.setOnShowListener(ignored -> { dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false); received.setOnCheckedChangeListener((button, checked) -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(checked)); }); dialog.show(); }

  /**
   * Back is ignored while a request runs. In the composer it steps back a page, and from step 1 it
   * asks before leaving; e.g. from step 3 two presses reach step 1 and a third asks. An enquiry
   * returns to its list, any other tab returns to Home, and Home or login closes the activity.
   */
  private void back() { if (busy) return; if (composing) { if (step > 1) { step--; compose(); } else navigate("Campaigns"); } else if (hairDetail) hairTests(0); else if (!access.isEmpty() && !tab.isEmpty() && !tab.equals("Home")) sales(); else finish(); }
  /**
   * The admin key itself is not written to the bundle. Only whether one was set past the login
   * screen is saved.
   */
  @Override protected void onSaveInstanceState(Bundle state) { super.onSaveInstanceState(state); state.putBoolean("unlocked", !access.isEmpty() && !tab.isEmpty()); state.putString("tab", tab); state.putBoolean("composing", composing); state.putInt("step", step); state.putInt("days", days); state.putString("title", offerTitle); state.putString("message", offerMessage); state.putString("url", offerUrl); state.putString("draft", draftId); state.putBoolean("all", all); state.putStringArrayList("selected", new java.util.ArrayList<>(selected)); }
  /**
   * Home reloads only when a report was already loaded, so the first resume after onCreate does
   * not start a second load. The hair list reloads at its saved cursor. Pending refreshes are
   * removed before one is posted, so only one timer runs.
   */
  @Override protected void onResume() { super.onResume(); foreground = true; if (!access.isEmpty() && !busy && !composing) { if (report != null && tab.equals("Home")) sales(); else if (tab.equals("Hair tests") && !hairDetail) hairTests(hairBefore); } refreshHandler.removeCallbacks(refreshDashboard); refreshHandler.postDelayed(refreshDashboard, 60000L); }
  /**
   * Stopping the timer here keeps refreshes from running in the background.
   */
  @Override protected void onPause() { foreground = false; refreshHandler.removeCallbacks(refreshDashboard); super.onPause(); }
  /**
   * Runs update after every text change; the before and after hooks are not used.
   */
  private void watch(EditText field, Runnable update) { field.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence value, int from, int count, int after) {} public void onTextChanged(CharSequence value, int from, int before, int count) { update.run(); } public void afterTextChanged(Editable value) {} }); }
  /**
   * Bound to the main looper, so the refresh runnable runs on the UI thread and may rebuild views.
   */
  private final Handler refreshHandler = new Handler(Looper.getMainLooper());
  // Reloads the open Home or hair-test list once a minute while the activity is in the foreground.
  private final Runnable refreshDashboard = new Runnable() { @Override public void run() { if (!foreground) return; if (!access.isEmpty() && !busy && !composing) { if (tab.equals("Home")) sales(); else if (tab.equals("Hair tests") && !hairDetail) hairTests(hairBefore); } refreshHandler.postDelayed(this, 60000L); } };
  /**
   * Removes the timer, then shutdownNow interrupts the running call and drops queued ones; any
   * reply still posted is skipped by the isDestroyed check in request().
   */
  @Override protected void onDestroy() { refreshHandler.removeCallbacks(refreshDashboard); worker.shutdownNow(); super.onDestroy(); }
}
