/*
 * Checks MainActivity under Robolectric: its login form, the Email and Password it keeps in the
 * "UserDetails" preferences, the URLs it loads into the WebView, the scripts it runs there, its
 * alerts, how it opens links and what the back key does. The WebView loads nothing here, so
 * pageLoads plays each page's load by calling the activity's own WebViewClient. Each test calls
 * start() first, then taps buttons or plays page loads, then reads the last loaded URL, the last
 * evaluated script or the latest alert. rememberLogin has to run before start() for the activity
 * to find saved details when it is created.
 */
package com.cylevel.shawarmakings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Every URL the tests expect is SITE plus a path, such as SITE + "cart" or SITE +
     * "customer/info".
     */
    private static final String SITE = "https://takeaway.example/";
    private static final String LOGIN = SITE + "login";
    /**
     * Compared with assertEquals, so this must match the activity's guest-page script character
     * for character.
     */
    private static final String HIDE_HEADER_AND_FOOTER =
            "document.getElementsByClassName('header-lower')[0].style.display = 'none';"
            + "document.getElementsByClassName('footer')[0].style.display = 'none';";

    /**
     * Set by start(); every helper below reads these two fields.
     */
    private MainActivity activity;
    private WebView webView;

    private void start() {
        // setup() takes the activity through create, start and resume, so anything it reads from
        // preferences at launch is read during this call.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webView);
    }

    private SharedPreferences prefs() {
        // The tests expect the activity to write and clear the Email and Password keys in this
        // file.
        return RuntimeEnvironment.getApplication().getSharedPreferences("UserDetails", Context.MODE_PRIVATE);
    }

    private void rememberLogin() {
        // commit() writes at once, so the details are stored before start() builds the activity.
        prefs().edit().putString("Email", "sam@example.com").putString("Password", "secret").commit();
    }

    private void tap(int id) {
        // performClick() returns false when the view has no click listener, so a button that is
        // not wired up fails here rather than at a later URL check.
        assertTrue(activity.findViewById(id).performClick());
    }

    private void logIn(String email, String password) {
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        tap(R.id.login);
    }

    /** Plays the WebView's part: the page at url starts loading, goes into the history and finishes. */
    private void pageLoads(String url) {
        // The history entry lets webView.getUrl() and the back key see this page, as
        // backKeyWhenLoggedIn needs.
        shadowOf(webView).pushEntryToHistory(url);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Started and then finished, in the order of a real load; the favicon is null.
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private String loadedUrl() {
        // Only the activity's loadUrl calls change this; pageLoads does not.
        return shadowOf(webView).getLastLoadedUrl();
    }

    private String script() {
        // Only the latest script is kept, so each check has to follow the load that produced it.
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    private String alert() {
        // When one test shows several alerts, ShadowAlertDialog.reset() keeps this reading the
        // current one.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void firstScreenShowsLoginForm() {
        start();
        assertEquals(View.VISIBLE, visibility(R.id.LoginViewInside));
        assertEquals(View.INVISIBLE, visibility(R.id.webView));
        assertEquals(View.INVISIBLE, visibility(R.id.gotoShoppingCart));
        assertEquals(View.INVISIBLE, visibility(R.id.btmCntrls));
    }

    @Test
    public void logInSavesDetailsAndSubmitsThemQuoted() {
        start();
        logIn("sam@example.com", "it's \"x\"");
        assertEquals("sam@example.com", prefs().getString("Email", null));
        assertEquals("it's \"x\"", prefs().getString("Password", null));
        // Alongside the saved password, the test expects the app to forbid backups.
        assertEquals(0, activity.getApplicationInfo().flags & ApplicationInfo.FLAG_ALLOW_BACKUP);
        assertEquals(View.INVISIBLE, visibility(R.id.LoginViewInside));
        assertEquals(LOGIN, loadedUrl());

        // The form is filled only once the login page has finished loading, not when loadUrl is
        // called.
        pageLoads(LOGIN);
        // Each value goes inside double quotes, with its own double quotes escaped: it's "x"
        // becomes "it's \"x\"", and the single quote is left as it is.
        assertEquals("document.getElementById('Email').value=\"sam@example.com\";"
                + "document.getElementById('Password').value=\"it's \\\"x\\\"\";"
                + "document.getElementsByClassName('login-button')[0].click();", script());
    }

    @Test
    public void logInInputCheck() {
        start();
        // One case has an email with no dot after the @ and the other an empty password; both must
        // be refused before anything is saved.
        for (String[] input : new String[][] {{"sam@example", "secret"}, {"sam@example.com", ""}}) {
            // Reset for each case so alert() cannot pass on the previous case's dialog.
            ShadowAlertDialog.reset();
            logIn(input[0], input[1]);
            assertEquals("Please enter a correct email address and password", alert());
            assertFalse(prefs().contains("Email"));
            assertEquals(View.VISIBLE, visibility(R.id.LoginViewInside));
        }
    }

    @Test
    public void rememberedLoginFillsTheLoginPage() {
        rememberLogin();
        start();
        assertEquals(View.INVISIBLE, visibility(R.id.LoginViewInside));
        assertEquals(LOGIN, loadedUrl());
        pageLoads(LOGIN);
        assertTrue(script().startsWith("document.getElementById('Email').value=\"sam@example.com\";"));
    }

    @Test
    public void refusedLoginIsForgotten() {
        start();
        logIn("sam@example.com", "wrong");
        // The first two finished loads of the login page keep the details; the third counts as the
        // site refusing them.
        pageLoads(LOGIN);
        pageLoads(LOGIN);
        assertTrue(prefs().contains("Email"));

        pageLoads(LOGIN);
        assertFalse(prefs().contains("Email"));
        assertFalse(prefs().contains("Password"));
        assertEquals(View.VISIBLE, visibility(R.id.LoginViewInside));
        assertTrue(alert().startsWith("Sorry, the login details entered could not be found"));
    }

    @Test
    public void guestMenuAndExit() {
        start();
        tap(R.id.viewmenu);
        // A guest gets a disabled account button and the exit icon on the logout button.
        assertFalse(activity.findViewById(R.id.accountButton).isEnabled());
        assertEquals(R.drawable.exiticon,
                shadowOf(activity.findViewById(R.id.logoutButton).getBackground()).getCreatedFromResId());
        assertEquals(SITE, loadedUrl());
        pageLoads(SITE);
        assertEquals(View.VISIBLE, visibility(R.id.webView));
        // On guest pages the site's lower header and footer are hidden once the page finishes.
        assertEquals(HIDE_HEADER_AND_FOOTER, script());

        tap(R.id.logoutButton);
        assertEquals(SITE + "logout", loadedUrl());
        pageLoads(SITE + "logout");
        assertEquals(View.VISIBLE, visibility(R.id.LoginViewInside));
    }

    @Test
    public void registerShowsRegisterControls() {
        start();
        tap(R.id.register);
        assertEquals(SITE + "register", loadedUrl());
        for (int id : new int[] {R.id.gotoShoppingCart, R.id.homeButton, R.id.accountButton}) {
            assertEquals(View.INVISIBLE, visibility(id));
        }
        assertEquals(View.VISIBLE, visibility(R.id.logoutButton));
    }

    @Test
    public void aboutUsLoadsItsPage() {
        start();
        tap(R.id.aboutUs);
        assertEquals(SITE + "about-us", loadedUrl());
        pageLoads(SITE + "about-us");
        assertEquals(View.VISIBLE, visibility(R.id.webView));
    }

    @Test
    public void storeClosedOnRegisterAndAboutUs() {
        start();
        tap(R.id.register);
        pageLoads(SITE + "storeclosed");
        assertTrue(alert().startsWith("Sorry, our store is closed"));
        // Tapping OK on the store-closed alert leads back to the login form, but only after the
        // main looper runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work queued on the main looper, without which the visibility check would come
        // too early.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, visibility(R.id.LoginViewInside));

        tap(R.id.aboutUs);
        // On the About Us path the store-closed page loads the contact page instead of showing the
        // alert.
        pageLoads(SITE + "storeclosed");
        assertEquals(SITE + "contactus", loadedUrl());
    }

    @Test
    public void callUsDialsTheShop() {
        start();
        tap(R.id.phone);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:01632960000", dial.getDataString());
    }

    @Test
    public void homeCartAndAccountLoadTheirPages() {
        rememberLogin();
        start();
        tap(R.id.homeButton);
        assertEquals(SITE, loadedUrl());
        tap(R.id.gotoShoppingCart);
        assertEquals(SITE + "cart", loadedUrl());
        tap(R.id.accountButton);
        assertEquals(SITE + "customer/info", loadedUrl());
    }

    @Test
    public void logOutForgetsTheDetails() {
        rememberLogin();
        start();
        tap(R.id.logoutButton);
        assertEquals(SITE + "logout", loadedUrl());
        pageLoads(SITE + "logout");
        assertFalse(prefs().contains("Email"));
        assertFalse(prefs().contains("Password"));
        assertEquals(View.VISIBLE, visibility(R.id.LoginViewInside));
    }

    @Test
    public void linksInPages() {
        start();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A tel: link is handed to a dial intent and true is returned, so the WebView does not
        // load it.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:01632960001"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:01632960001", dial.getDataString());

        // The mailto: query is split into intent extras: subject and body become the subject and
        // text, and cc and the address become string arrays.
        client.shouldOverrideUrlLoading(webView, "mailto:shop@example.com?subject=Order&body=Hello&cc=boss@example.com");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"shop@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Order", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertArrayEquals(new String[] {"boss@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_CC));

        client.shouldOverrideUrlLoading(webView, "geo:0,0?q=takeaway");
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("geo:0,0?q=takeaway", map.getDataString());

        // A link on the site is loaded in the WebView and starts no activity.
        client.shouldOverrideUrlLoading(webView, SITE + "catalog");
        assertEquals(SITE + "catalog", loadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void linksAndCallUsWithNoAppToOpenThem() {
        start();
        // With this on, startActivity throws ActivityNotFoundException when no app can handle the
        // intent; the links must still return true and the activity must not finish.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        for (String link : new String[] {"geo:0,0?q=takeaway", "tel:01632960001", "mailto:shop@example.com"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, link));
        }
        tap(R.id.phone);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backKeyAsGuest() {
        start();
        tap(R.id.register);
        pageLoads(SITE + "register");
        // As a guest, back loads the logout page, which shows the login form; back on the login
        // form then closes the activity.
        activity.onBackPressed();
        assertEquals(SITE + "logout", loadedUrl());
        pageLoads(SITE + "logout");
        assertEquals(View.VISIBLE, visibility(R.id.LoginViewInside));

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyWhenLoggedIn() {
        rememberLogin();
        start();
        tap(R.id.homeButton);
        pageLoads(SITE);
        tap(R.id.gotoShoppingCart);
        pageLoads(SITE + "cart");
        // When logged in, back steps one page back in the WebView history and finishes the
        // activity only when there is nothing left to go back to.
        activity.onBackPressed();
        assertEquals(SITE, webView.getUrl());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
