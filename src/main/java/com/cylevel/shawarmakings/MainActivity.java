/*
 * Wraps the shop's website in a WebView with a native login panel and a bottom button bar,
 * switching between them by visibility. Credentials entered in the panel are saved to shared
 * preferences. After each page finishes, MyBrowser reads the URL and a set of mode flags to decide
 * what to do: fill in and submit the site's login form, hide the site's header and footer with
 * JavaScript, show a dialog, or return to the login panel. Button handlers set those flags before
 * calling loadUrl, so the matching branch runs when that page finishes. Links with tel:, mailto:
 * and geo: schemes are handed to other apps.
 */
package com.cylevel.shawarmakings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONObject;

import java.lang.ref.WeakReference;

public class MainActivity extends Activity {
	
	/**
	 * Used by CallUs, which prefixes it with tel: for the dialer.
	 */
	String contactNumber = "01632960000";
	WebView webView;
	TextView loadingLabel;
	RelativeLayout loginViewInside;
    LinearLayout BtmCtrlsBckGnd;
	EditText emailLogin, password;
	/**
	 * Holds the saved "Email" and "Password" keys; a non-empty Email at startup skips the login
	 * panel.
	 */
	SharedPreferences prefs;
	/**
	 * Loading this page while credentials are saved triggers the auto-fill branch in
	 * onPageFinished.
	 */
	String webLoginUrl = "https://takeaway.example/login";
	/**
	 * Every page path is built by appending to this base, so it must keep its trailing slash;
	 * isSiteUrl also compares against its host and scheme.
	 */
	String baseWebUrl = "https://takeaway.example/";
	/**
	 * Set by AboutUsButtonClick and cleared either by the closed-shop redirect or on reaching the
	 * about-us page.
	 */
	boolean isAboutUs = false;
	/**
	 * Decides what back does in onBackPressed; set when credentials are saved at startup or the
	 * login form is submitted, cleared by Logout.
	 */
	boolean isLoggedIn = false;
	/**
	 * Set by LoginButton so the next login-page load restarts loginCounter, giving new credentials
	 * a fresh count of attempts.
	 */
	boolean isAttemptingLogIn = false;
	/**
	 * Set by LogoutButtonClick; the next finished page then ends the session instead of being
	 * handled by its URL.
	 */
	boolean loggingOut = false;
	boolean isRegistering = false;
	boolean guestMode = false;
	/**
	 * pageCounter gates header and footer hiding on closed-shop pages, and loginCounter counts
	 * auto-submitted login forms; once it is above 1 the credentials are treated as rejected.
	 */
	int pageCounter = 0, loginCounter = 0, guestCounter = 0, logoutCounter = 0;
	Button viewmenu , login, pwLabel, register, emailLabel, gotoShoppingCart, logoutButton, accountButton,
        homeButton;
	ImageButton aboutUs, phone;
	TextView btmCntrlsBack;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// MODE_PRIVATE limits the preferences file to this app.
		prefs = getSharedPreferences("UserDetails", Context.MODE_PRIVATE);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		viewmenu = findViewById(R.id.viewmenu);
        aboutUs = findViewById(R.id.aboutUs);
        BtmCtrlsBckGnd = findViewById(R.id.btmCntrls);
        loadingLabel = findViewById(R.id.loadingLabel);

        loginViewInside = findViewById (R.id.LoginViewInside);
		register = findViewById (R.id.register);
		gotoShoppingCart = findViewById (R.id.gotoShoppingCart);
		emailLogin = findViewById (R.id.email);
        password = findViewById (R.id.password);

        phone = findViewById (R.id.phone);

        logoutButton = findViewById (R.id.logoutButton);
        accountButton = findViewById (R.id.accountButton);

        homeButton = findViewById (R.id.homeButton);

        btmCntrlsBack = findViewById (R.id.btmCntrlsBack);


		
		webView = findViewById(R.id.webView);
		// Runs before any loadUrl so the first page already goes through MyBrowser.
		SetupWebView();
	
		// A saved email means LoginButton stored credentials earlier; loading the login page lets
		// onPageFinished fill them in and submit them.
		if (prefs.getString("Email", "").length() > 0) {
            isLoggedIn = true;

            HideLoginControls();
            webView.loadUrl(webLoginUrl);
		
		} else {
            // Show the login controls
            ShowLoginControls();
		}
	}


	/**
	 * ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
	 * needed; on a device without a dialer nothing happens.
	 */
	public void CallUs (View v) {
		Intent call = new Intent(Intent.ACTION_DIAL);
        call.setData(Uri.parse("tel:" + contactNumber));
        try {
            startActivity(call);
        } catch (ActivityNotFoundException e) {
            // No dialer on this device
        }

	}



	/**
	 * Returns to the native login panel by hiding the WebView, the bottom bar and its site
	 * buttons.
	 */
	public void ShowLoginControls () {
		
		// Get rid of the web view and the shop button
        webView.setVisibility(View.INVISIBLE);
        gotoShoppingCart.setVisibility(View.INVISIBLE);

		// Bring in the login screen
		loginViewInside.setVisibility(View.VISIBLE);
        loadingLabel.setVisibility(View.INVISIBLE);
        BtmCtrlsBckGnd.setVisibility(View.INVISIBLE);
        phone.setBackgroundColor(Color.TRANSPARENT);
        btmCntrlsBack.setVisibility(View.INVISIBLE);
        accountButton.setVisibility(View.INVISIBLE);
        homeButton.setVisibility(View.INVISIBLE);


		
	}


    /**
     * Shows the WebView and the full bottom bar for a signed-in user and restores the logout icon,
     * undoing both ShowLoginControls and the exit icon set in guest and register modes.
     */
    public void HideLoginControls () {

        loadingLabel.setVisibility(View.VISIBLE);
        gotoShoppingCart.setVisibility(View.VISIBLE);
        webView.setVisibility(View.VISIBLE);
		loginViewInside.setVisibility(View.INVISIBLE);
        accountButton.setEnabled(true);
        BtmCtrlsBckGnd.setVisibility(View.VISIBLE);
        btmCntrlsBack.setVisibility(View.VISIBLE);


        logoutButton.setBackgroundResource(R.drawable.logouticon);
        accountButton.setVisibility(View.VISIBLE);
        homeButton.setVisibility(View.VISIBLE);
        phone.setBackgroundColor(Color.TRANSPARENT);
    }


    /**
     * Called after HideLoginControls to adjust the bar for browsing without an account: the
     * account button is disabled and logout shows as an exit icon.
     */
    public void GuestLoginControls () {

        gotoShoppingCart.setVisibility(View.VISIBLE);
        homeButton.setVisibility(View.VISIBLE);
        logoutButton.setVisibility(View.VISIBLE);
        loadingLabel.setVisibility(View.VISIBLE);
        accountButton.setEnabled(false);
        logoutButton.setBackgroundResource(R.drawable.exiticon);

    }



    /**
     * Called after HideLoginControls for the register and about-us pages; it hides cart, home and
     * account, leaving the exit button as the way out.
     */
    public void RegisterLoginControls () {
        gotoShoppingCart.setVisibility(View.INVISIBLE);
        homeButton.setVisibility(View.INVISIBLE);
        logoutButton.setVisibility(View.VISIBLE);
        loadingLabel.setVisibility(View.VISIBLE);
        accountButton.setVisibility(View.INVISIBLE);
        logoutButton.setBackgroundResource(R.drawable.exiticon);

    }


	
	/**
	 * JavaScript and DOM storage serve both the site and the scripts that onPageFinished injects;
	 * wide viewport with overview mode fits the page to the screen width.
	 */
	public void SetupWebView () {
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setDomStorageEnabled(true);
		webView.setWebViewClient(new MyBrowser());
		webView.setWebChromeClient(new WebChromeClient() {
		});

	}
	
	/**
	 * Sends every in-page navigation through handleUri and runs the login and mode logic once each
	 * page finishes.
	 */
	private class MyBrowser extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Returning true stops the WebView from loading the URL itself; handleUri either loads
            // it or hands it to another app.
            return handleUri(url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Hides each page while it loads so the site's header and footer are not seen before
            // the script in onPageFinished removes them; the branches there make the view visible
            // again.
            webView.setVisibility(View.INVISIBLE);
        }


        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);


            // Nothing runs while the login panel is showing, so pages that finish behind it are
            // ignored.
            if (loginViewInside.getVisibility() != View.VISIBLE) {

                // After the logout page loads, a guest only returns to the login panel, while a
                // signed-in user also has saved credentials cleared through Logout.
                if (loggingOut) {


                    if (guestMode) {

                        if (guestCounter >= 0) {

                            guestMode = false;
                            loggingOut = false;
                            ShowLoginControls();


                        } else {
                            guestCounter++;
                        }

                    } else {

                        if (logoutCounter >= 0) {

                            Logout();
                            loggingOut = false;


                        } else {
                            logoutCounter++;
                        }

                    }

                } else if (url.contains("storeclosed")) {

                    // The site lands here when the shop is closed; the flags decide whether to end
                    // the session, abort registration, redirect to the contact page, or just show
                    // the page.
                    if (loggingOut) {

                        Logout();
                        loggingOut = false;

                    } else if (isRegistering) {

                        // Registration cannot continue while the shop is closed, so OK returns to
                        // the login panel.
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                                MainActivity.this);
                        alertDialogBuilder
                                .setMessage(
                                        "Sorry, our store is closed at this time. Please try registering when the store is open. Thank you")
                                .setPositiveButton("OK",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface arg0,
                                                    int arg1) {
                                                ShowLoginControls();
                                            }
                                        });
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog
                                .setIcon(android.R.drawable.ic_dialog_alert);
                        alertDialog.show();
                        isRegistering = false;

                    } else if (isAboutUs) {

                        // An about-us request that lands on the closed page goes to the contact
                        // page instead, and clearing the flag means this redirect happens once.
                        String newPage =  baseWebUrl + "contactus";
                        webView.loadUrl(newPage);
                        isAboutUs = false;


                    } else {

                        // Each line fails in the page if its class is absent; because both run as
                        // one script, a missing header also leaves the footer in place.
                        String jsCodeHead = "document.getElementsByClassName('header-lower')[0].style.display = 'none';";
                        String jsCodeFoot = "document.getElementsByClassName('footer')[0].style.display = 'none';";
                        pageCounter += 1;

                        // Only the second and later closed-shop pages after pageCounter is reset
                        // by ViewMenuButtonClick or LoginButton are shown; after a reset the first
                        // load makes it 1 and stays hidden, and the second makes it 2 and appears.
                        if (pageCounter > 1) {

                            webView.setVisibility(View.VISIBLE);

                            // evaluate JS for >= 19
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                // evaluateJavascript exists only from API 19, so older devices
                                // show the page with the header and footer still in place.
                                view.evaluateJavascript(jsCodeHead + jsCodeFoot, new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String html) {
                                    }
                                });
                            }


                        }

                    }


                } else if (url.contains("/login") && isSiteUrl(url)) {

                    // Only the site's own login page is handled here, because isSiteUrl requires
                    // the host and scheme of baseWebUrl. The first time a guest reaches it, the
                    // native login panel is shown; a later hit just turns guest mode off.
                    if (guestMode) {

                        if (guestCounter > 0) {
                            guestMode = false;
                        } else {
                            ShowLoginControls();
                            guestCounter++;
                        }


                    } else {

                        String savedEmail = prefs.getString("Email", "");
                        String savedPW = prefs.getString("Password", "");

                        // Values are quoted as JS string literals so they cannot break out of the script
                        String emailElement = "document.getElementById('Email').value="
                                + JSONObject.quote(savedEmail) + ";";

                        String pwElement = "document.getElementById('Password').value="
                                + JSONObject.quote(savedPW) + ";";

                        String submitJS = "document.getElementsByClassName('login-button')[0].click();";

                        // A fresh login from LoginButton restarts the attempt count at 0.
                        if (isAttemptingLogIn) {
                            isAttemptingLogIn = false;
                            loginCounter = 0;
                        }

                        // Each load of the login page submits the form once, so coming back to it
                        // means the site showed the form again. From 0, two submissions raise the
                        // counter to 2, and on the third visit the credentials are treated as
                        // wrong, cleared, and the panel is shown.
                        if (loginCounter > 1) {


                            Logout();

                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                                    MainActivity.this);
                            alertDialogBuilder
                                    .setMessage(
                                            "Sorry, the login details entered could not be found. Please enter your correct login details or select Register")
                            ;
                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog
                                    .setIcon(android.R.drawable.ic_dialog_alert);
                            alertDialog.show();


                        } else {


                            // evaluate JS for >= 19
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                view.evaluateJavascript(emailElement + pwElement + submitJS, new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String html) {
                                    }
                                });
                            }


                            // Marked as logged in as soon as the form is submitted, before the
                            // site confirms anything.
                            isLoggedIn = true;
                            loginCounter++;
                        }


                    }


                } else if (url == baseWebUrl) {

                    // The home page is shown at once with the header and footer hidden, without
                    // the pageCounter gate.
                    String jsCodeHead = "document.getElementsByClassName('header-lower')[0].style.display = 'none';";
                    String jsCodeFoot = "document.getElementsByClassName('footer')[0].style.display = 'none';";

                    webView.setVisibility(View.VISIBLE);

                    // evaluate JS for >= 19
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        view.evaluateJavascript(jsCodeHead + jsCodeFoot, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String html) {
                            }
                        });
                    }

                } else if (url.contains("catalog")) {

                    // Catalog pages are shown as they are, with the site's header and footer left
                    // in place.
                    webView.setVisibility(View.VISIBLE);

                } else {

                    // Reaching the about-us page clears isAboutUs, so a later closed-shop page is
                    // not turned into a contact-page redirect.
                    if (url.contains("about-us")) {
                        isAboutUs = false;
                    }

                    String jsCodeHead = "document.getElementsByClassName('header-lower')[0].style.display = 'none';";
                    String jsCodeFoot = "document.getElementsByClassName('footer')[0].style.display = 'none';";
                    pageCounter += 1;

                    if (pageCounter > 0) {

                        webView.setVisibility(View.VISIBLE);

                        // evaluate JS for >= 19
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            view.evaluateJavascript(jsCodeHead + jsCodeFoot, new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String html) {
                                }
                            });
                        }

                    }

                }


            }

        }

    }


    /**
     * isAboutUs is set before loadUrl so a closed-shop page reached from here is caught in
     * onPageFinished.
     */
    public void AboutUsButtonClick(View v) {

        String newPage = baseWebUrl + "about-us";


        HideLoginControls();
        RegisterLoginControls();


        isAboutUs = true;
        webView.loadUrl(newPage);


        logoutButton.setBackgroundResource(R.drawable.exiticon);

    }


    /**
     * isRegistering is set before loadUrl so a closed-shop page during registration shows the
     * closed dialog.
     */
    public void Register (View v) {


        String newPage = baseWebUrl + "register";


        HideLoginControls();
        RegisterLoginControls();


        isRegistering = true;
        webView.loadUrl(newPage);

    }


    public void CartButtonClick(View v) {

        String newPage = baseWebUrl + "cart";
        webView.loadUrl(newPage);

    }


    public void HomeButtonClick(View v) {

        webView.loadUrl(baseWebUrl);

    }


    /**
     * The button for this page is disabled in guest mode by GuestLoginControls.
     */
    public void AccountButtonClick (View v) {

        String newPage = baseWebUrl + "customer/info";
        webView.loadUrl(newPage);

    }


    /**
     * Starts guest browsing; the counters are reset so the guest and page checks in onPageFinished
     * start from zero.
     */
    public void ViewMenuButtonClick (View v) {

        guestMode = true;
        guestCounter = 0;
        pageCounter = 0;

        HideLoginControls();
        GuestLoginControls();

        webView.loadUrl(baseWebUrl);

    }


    /**
     * Loads the site's logout page and leaves the rest to onPageFinished, so the site session ends
     * before local state changes.
     */
    public void LogoutButtonClick (View v) {

        String newPage = baseWebUrl + "logout";

        // Set flag for logging out
        loggingOut = true;
        logoutCounter = 0;
        webView.loadUrl(newPage);

    }


    public void LoginButton(View v) {


        // Patterns.EMAIL_ADDRESS must match the whole text and the password must be non-empty;
        // otherwise nothing is saved and an alert is shown.
        if (isValidEmail(emailLogin.getText().toString()) && password.getText().length() > 0) {


            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("Email",
                    emailLogin.getText().toString());
            editor.putString("Password",
                    password.getText().toString());
            // commit writes synchronously, so the values are stored before onPageFinished reads
            // them on the login page.
            editor.commit();


            HideLoginControls();


            pageCounter = 0;

            // Makes the next login-page load reset loginCounter.
            isAttemptingLogIn = true;

            webView.loadUrl(webLoginUrl);


        } else {


            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                    MainActivity.this);
            alertDialogBuilder
                    .setMessage(
                            "Please enter a correct email address and password")
            ;
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
            alertDialog.show();

        }

    }


    /**
     * Dispatches a navigation by scheme: tel: opens the dialer, mailto: builds a send intent from
     * the parsed parts, geo: opens a viewer, and anything else loads in the WebView. It always
     * returns true, so the WebView never navigates on its own.
     */
    private boolean handleUri(final String url) {

        final WeakReference<Activity> mActivityRef = new WeakReference<Activity>(MainActivity.this);

        // Intercept tel: URI requests
        if (url.startsWith("tel:")) {

            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No dialer on this device
            }
            webView.reload(); // Go back to previous state (before click)

        } else if(url.startsWith("mailto:")) { // Intercept mail URI requests

            final Activity activity = mActivityRef.get();
            if (activity != null) {
                // MailTo splits the URL into its recipient, subject, body and cc parts for
                // newEmailIntent.
                MailTo mt = MailTo.parse(url);
                Intent i = newEmailIntent(activity, mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
                try {
                    activity.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    // No email app on this device
                }
                webView.reload(); // Go back to previous state (before click)
            }

        } else if(url.startsWith("geo:")) {

           // Unlike tel: and mailto:, the WebView is not reloaded here.
           Intent searchAddress = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
           try {
               startActivity(searchAddress);
           } catch (ActivityNotFoundException e) {
               // No map app on this device
           }

        } else {
            webView.loadUrl(url);

        }

        return true;
    }


    /**
     * Back depends on WebView visibility and isLoggedIn. When not logged in, back starts a logout
     * on the about-us, home or register pages and goes back in history elsewhere. When logged in,
     * back leaves the activity only from the home page. With the login panel showing, back leaves
     * the activity.
     */
    @Override
    public void onBackPressed()
    {

        boolean isSpecialPage = false;

        // getUrl can return null before any page has loaded, hence the null check below.
        String currentUrl = webView.getUrl();

        if (currentUrl != null && (currentUrl.contains("about-us") || currentUrl.equals(baseWebUrl) || currentUrl.contains("register"))) {

            isSpecialPage = true;


        }



        if (webView.getVisibility() == View.VISIBLE && !isLoggedIn) {


            if (isSpecialPage) {

                // User was using special page, e.g during Register or when using app as guest. Pressing back
                // takes them to the login screen. The next back press will exit the app
                LogoutButtonClick(null);

            } else {
                webView.goBack();
            }

        }   else if (webView.getVisibility() == View.VISIBLE && isLoggedIn) {


            if (baseWebUrl.equals(currentUrl)) {

                super.onBackPressed();


            } else {

                webView.goBack();

            }


        }  else if (webView.getVisibility() == View.INVISIBLE) {


            super.onBackPressed();
        }
    }


    /**
     * Builds an ACTION_SEND intent whose message/rfc822 type asks for apps that handle email
     * messages; a null cc still becomes a one-element array.
     */
    private Intent newEmailIntent(Context context, String address, String subject, String body, String cc) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_CC, new String[]{cc});
        intent.setType("message/rfc822");
        return intent;
    }


    /**
     * Does the local part of signing out by clearing the flag and the saved credentials, then
     * returns to the login panel; the site session is ended separately by loading its logout page.
     */
    public void Logout () {

        isLoggedIn = false;
        DeleteUserCreds();

        //Bring in the login screen
        ShowLoginControls();

    }


    /**
     * commit writes synchronously, so the credentials are gone before any later read in onCreate
     * or onPageFinished.
     */
    public void DeleteUserCreds () {

        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("Email");
        editor.remove("Password");
        editor.commit();

    }


    public boolean isValidEmail(String text) {
        return Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }


    /**
     * Compares host and scheme case-insensitively; a URL without a host, such as about:blank,
     * returns false.
     */
    private boolean isSiteUrl(String url) {
        Uri site = Uri.parse(baseWebUrl);
        Uri page = Uri.parse(url);
        return page.getHost() != null && page.getHost().equalsIgnoreCase(site.getHost())
                && page.getScheme() != null && page.getScheme().equalsIgnoreCase(site.getScheme());
    }

}
