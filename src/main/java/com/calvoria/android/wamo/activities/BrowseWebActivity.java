package com.calvoria.android.wamo.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Patterns;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.activities.base.AbstractImageProviderActivity;

import java.util.Locale;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

/**
 * JavaScript is switched on in configureWebView, so the lint warning for it is suppressed.
 */
@SuppressLint("SetJavaScriptEnabled")
public class BrowseWebActivity extends AbstractImageProviderActivity {
    @InjectView(R.id.pageNameText)
    protected TextView pageNameText;
    @InjectView(R.id.webProgressBar)
    private ProgressBar webProgressBar;
    @InjectView(R.id.webAddress)
    private EditText webAddress;
    @InjectView(R.id.goButton)
    private ImageButton goButton;
    @InjectView(R.id.navigationBack)
    protected ImageButton navigationBack;
    @InjectView(R.id.browserView)
    protected WebView browserView;
    @InjectResource(R.string.default_grab_from_web_url)
    private String defaultURL;

    /**
     * Saves the state of the WebView
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView's history and page are stored alongside the activity state, so onCreate can
        // restore them after a configuration change.
        browserView.saveState(outState);
    }

    /**
     * Called when the activity is starting. This is where most initialization
     * should go: calling setContentView(int) to inflate the activity's UI, using
     * findViewById(int) to programmatically interact with widgets in the UI,
     * calling managedQuery(android.net.Uri, String[], String, String[], String)
     * to retrieve cursors for data being displayed, etc.
     * <p/>
     * <p>You can call finish() from within this function, in
     * which case onDestroy() will be immediately called after onCreate() without
     * any of the rest of the activity lifecycle ({@link #onStart}, {@link #onResume},
     * {@link #onPause}, etc) executing.
     * <p/>
     * <p><em>Derived classes must call through to the super class's
     * implementation of this method.  If they do not, an exception will be
     * thrown.</em></p>
     *
     * @param savedInstanceState If the activity is being re-initialized after
     *                           previously being shut down then this Bundle contains the data it most
     *                           recently supplied in onSaveInstanceState(Bundle).
     *                           <b>Note: Otherwise it is null.</b>
     * @see #onStart
     * @see #onSaveInstanceState
     * @see #onRestoreInstanceState
     * @see #onPostCreate
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.screen_grab_from_web);

        // restore WebView data
        if (savedInstanceState != null) {
            browserView.restoreState(savedInstanceState);
            browserView.requestFocus(View.FOCUS_DOWN);
        }

        hidePageName();
        configureFormField();
        configureGoButton();

        // The layout may not provide a back button, so it is configured only when the view was
        // injected.
        if (navigationBack != null) {
            configureBackButton();
        }

        configureWebView();
        
        // The first URL is loaded exactly as given and is not passed through prepareUrl.
        if (savedInstanceState == null) {
            webAddress.setText(getUrlFromIntent());

            loadUrl(webAddress.getText().toString());
        }
    }

	/**
	 * get url from the intent data or from default value
	 *
	 * @return web URL
	 */
	protected String getUrlFromIntent() {
		String url;
		// An intent with a data URI opens that address; otherwise the configured default URL is
		// used.
		if (getIntent().getData() != null) {
		    url = getIntent().getData().toString();
		} else {
		    url = defaultURL;
        }
		return url;
	}

	private void configureFormField() {
		viewHelper.prepareFormField(webAddress);
		viewHelper.markFormFieldToSubmit(webAddress, goButton);
	}

    private void hidePageName() {
        pageNameText.setVisibility(View.GONE);
    }

    private void configureWebView() {
        browserView.setWebViewClient(createWebViewClient());
        browserView.setHorizontalScrollBarEnabled(false);
        browserView.setVerticalScrollBarEnabled(false);

        // enable Built-in Zoom Controls
        WebSettings webSettings = browserView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptEnabled(true);

        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
    }

    /**
     * Creates custom WebViewClient
     */
    @NonNull
    private WebViewClient createWebViewClient() {
        return new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // The address field follows the page actually loading, including redirects and
                // link clicks.
                webAddress.setText(url);
                webProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                webProgressBar.setVisibility(View.GONE);
            }
        };
    }

	private void configureBackButton() {
        navigationBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Leaving through the back button reports RESULT_CANCELED to the caller.
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });
    }

    private void configureGoButton() {
        goButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String url = webAddress.getText().toString();
                loadUrl(prepareUrl(url));
            }
        });
    }

    private void loadUrl(final String url) {
        browserView.loadUrl(url);
        browserView.requestFocus(View.FOCUS_DOWN);
    }

    private String prepareUrl(final String url) {
        String preparedUrl;
        if (Patterns.WEB_URL.matcher(url).matches()) {
            if (urlStartsWithHttp(url)) {
                preparedUrl = url;
            } else {
                preparedUrl = "http://" + url;
            }
        } else {
            preparedUrl = getString(R.string.google_query) + Uri.encode(url);
        }
        return preparedUrl;
    }

    private boolean urlStartsWithHttp(final String url) {
        String lowerCaseUrl = url.toLowerCase(Locale.getDefault());
        return lowerCaseUrl.startsWith("http://") || lowerCaseUrl.startsWith("https://");
    }

    /**
     * Called when the activity has detected the user's press of the back
     * key.  The default implementation simply finishes the current activity,
     * but you can override this to do whatever you want.
     */
    @Override
    public void onBackPressed() {
        // Back steps through the WebView's history first and only leaves the activity when there
        // is none.
        if (browserView.canGoBack()) {
            browserView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
