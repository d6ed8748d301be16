/*
 * Shows web content in a toolbar activity, with a WebView that onCreate sets up and then fills
 * from one of three sources: a bundled asset page named by an intent extra, saved instance state,
 * or a configured URL string. PageWebViewClient records currentUrl and the loading flag, which
 * drive the refresh menu item, and it sends links with non-web schemes to outside activities. When
 * the main page fails, it swaps in a blank page and offers a retry dialog. PageWebChromeClient
 * answers geolocation prompts, keeping the callback in activity fields while the runtime
 * permission request runs, and onRequestPermissionsResult completes it. Lifecycle callbacks
 * forward pause and resume to the WebView and cookie sync, and once the renderer dies webView is
 * null and later handlers skip it.
 */
package com.ixlerel.dev519330.app772018;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Custompage_1591352541_8248d25209 extends AndromoActivity {
	// WebView for the web content
	WebView webView;
	// MenuItem for the refresh button
	MenuItem refreshItem;
	
	// variables used to help determine theme
	int themeIndex = -1;
	private int pendingIndex = -1;
	
	// used to decide if URLs not handled by a known scheme are opened through intents
	private boolean handleIntentUrls = true;
	
	/**
	 * Set true in onPageStarted and false in onPageFinished; onCreateOptionsMenu reads it so that
	 * a menu built in the middle of a load still shows the expanded refresh item.
	 */
	private boolean loading = false;
	
	// stores the URL we are currently at
	private String currentUrl;
	
	/**
	 * Gates both the WebView geolocation setting in onCreate and the prompt handling in
	 * PageWebChromeClient; while it is false, every site's location prompt is refused.
	 */
	private boolean geolocationEnabled = false;
	// used to hold location callback while asking user to allow location access
	private GeolocationPermissions.Callback pendingLocationCallback = null;
	/**
	 * Set together with pendingLocationCallback; onRequestPermissionsResult acts only while both
	 * are non-null and clears both after answering.
	 */
	private String pendingLocationOrigin = null;

	/**
	 * Feeds the built-in zoom, zoom support, overview mode and wide viewport settings in onCreate,
	 * so all four follow one switch.
	 */
	private boolean zoomEnabled = true;
	
	// used to determine if we're currently resumed
	private boolean resumed;

	/**
	 * Always requested as a pair under request code 1, the code onRequestPermissionsResult matches
	 * on.
	 */
	private static String[] locationPermissions = {
			android.Manifest.permission.ACCESS_FINE_LOCATION,
			android.Manifest.permission.ACCESS_COARSE_LOCATION};

	/**
	 * Static, so every instance of this activity shares one helper; isParentReachable is its only
	 * user here.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    
	/**
	 * Looks up a public no-argument WebView method by name and calls it. A missing method, an
	 * access failure or an exception inside the call is swallowed, and nothing happens while
	 * webView is null after renderer loss.
	 */
	private void invokeWebViewMethod(String methodName) {
		// call the WebView lifecycle method by reflection, ignoring failures
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);				
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}		
	}
	
	/**
	 * Expands the refresh item's action view; onPageStarted and onCreateOptionsMenu call it, and
	 * onPageFinished collapses it again.
	 */
	protected final void updateRefreshItem() {
    	// guard for null before updating the refresh item
    	if (refreshItem != null) {
    		android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    	}		
	}
	
    @Override
    protected String getActivityTitleForAnalytics() {
      // The same title string is set into the toolbar in onCreate.
      return getString(R.string.Custompage_1591352541_8248d25209_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
      return "Custom Page";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
		return false;
	}
    
    @Override
    public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
  	
    @Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// -1 marks "not yet looked up", so the theme index is read from AppLabelProvider at most
		// once per instance.
		if (themeIndex == -1) {
			themeIndex = AppLabelProvider.getThemeIndex(this);
		}
		
      // set the title into the toolbar
		setToolbarTitle(R.string.Custompage_1591352541_8248d25209_activity_title);

		// The CookieSyncManager instance must exist before onResume, onPause and onPageFinished
		// call getInstance on it.
		CookieSyncManager.createInstance(this);

	    // find the WebView control
	    webView = findViewById(R.id.webView1);
   
	    // Both clients are attached before any loadUrl below, so the first page's start, finish
	    // and error events reach them.
	    webView.setWebChromeClient(new PageWebChromeClient());
	    if (geolocationEnabled) {
		    webView.getSettings().setGeolocationEnabled(true);
	    }	    
	    webView.setWebViewClient(new PageWebViewClient());

	    // activate JavaScript
	    webView.getSettings().setJavaScriptEnabled(true);
	    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
	    webView.getSettings().setLightTouchEnabled(true);
	    
	    // activate database storage
	    webView.getSettings().setDatabaseEnabled(true);
	    // The database directory is built from the package name, e.g. package a.b gives
	    // /data/data/a.b/databases/.
	    String databasePath = "/data/data/" + getPackageName() + "/databases/";                 
	    webView.getSettings().setDatabasePath(databasePath);
	    webView.getSettings().setDomStorageEnabled(true);

    	// Mixed content mode and per-WebView third-party cookie acceptance exist only from
    	// Lollipop, so older devices skip both calls.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {    		
    		webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    		CookieManager cookieManager = CookieManager.getInstance();
    		cookieManager.setAcceptThirdPartyCookies(webView, true);
    	}
	    
		// activate plugins
	    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
	      webView.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);
	    }

	    // initialize zoom settings
	    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
	    // On-screen zoom buttons stay hidden even when zoomEnabled is true, so pinch zoom works
	    // without the overlay controls.
	    webView.getSettings().setDisplayZoomControls(false);
	    webView.getSettings().setSupportZoom(zoomEnabled);
	    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
	    webView.getSettings().setUseWideViewPort(zoomEnabled);

      // A download is handed to any activity that can view the URL with its MIME type; if none
      // exists, WallpaperCapability.openUrl gets the URL instead.
      webView.setDownloadListener(new DownloadListener() {
        @Override
        public void onDownloadStart(String url, String userAgent,
            String contentDisposition, String mimetype,
            long contentLength) {
						Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(Uri.parse(url), mimetype);
            try {
              startActivity(i);
            } catch (ActivityNotFoundException e) {
	            WallpaperCapability.openUrl(webView.getContext(), url);
            }
        }});
	    
	    // check if this is a local page and if so load it
	    String navigationPage = "";
	    Intent intent = getIntent();
	    if (intent != null) {
	    	// load from navigation page saved to extras
	    	navigationPage = getIntent().getStringExtra("com.ixlerel.dev519330.app772018.NAVIGATION_PAGE");
	    }
	    if (navigationPage != null && !navigationPage.equals("")) {
            // load local html file
            String urlPath = "file:///android_asset/Custompage_1591352541_8248d25209" + navigationPage;
            webView.loadUrl(urlPath);
	    	
	    } else if (savedInstanceState != null) {
	    	// restore state from savedInstanceState
	    	webView.restoreState(savedInstanceState);	    		    	
	    } else {
		    // load the configured web content
		    webView.loadUrl(getString(R.string.Custompage_1591352541_8248d25209_webview_content));
	    }
	    
      AdLoader.load(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// inflate the options menu with the refresh item
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.webview_options_menu, menu);
    	// Kept so the page client and updateRefreshItem can expand or collapse it; it stays null
    	// until the menu is created, hence their null checks.
    	refreshItem = menu.findItem(R.id.refresh);
    	if (loading) {
    		updateRefreshItem();
    	}
	    return super.onCreateOptionsMenu(menu);
    }
	
    @Override
    public void onDelayedAdLoad() {
    	super.onDelayedAdLoad();
      // Repeats the content ad load from onCreate for the delayed case.
      AdLoader.load(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back steps through the WebView history first and only reaches the activity when there is
    	// nothing left to go back to, or when the WebView is gone with its renderer.
    	if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
    		webView.goBack();
    		return true;
    	}
    	return super.onKeyDown(keyCode, event);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Refresh loads currentUrl rather than calling reload(), because after a load error the
		// WebView shows about:blank. currentUrl never records about:blank, so this retries the
		// failed page; reload() is the fallback only before any page has started.
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);
				} else {
					webView.reload();
				}
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Pauses the WebView through reflection and stops cookie syncing; onResume reverses both
		// steps.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();

		resumed = false;
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 is the request code used in PageWebChromeClient. Results for other codes, or
        // results that arrive with no pending prompt, go to the superclass.
        if (requestCode != 1 || pendingLocationCallback == null || pendingLocationOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Access counts as granted only if grantResults is non-empty and every entry is granted.
        // For example, fine granted and coarse denied gives false, and an empty array from an
        // interrupted request also gives false.
        boolean accepted = true;
        if (grantResults.length > 0) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    accepted = false;
                    break;
                }
            }
        } else {
            accepted = false;
        }
        // Answers the page's prompt with retain set to false, so the decision is not remembered
        // for the origin; the fields are then cleared so a late duplicate result is passed to
        // super.
        pendingLocationCallback.invoke(pendingLocationOrigin, accepted, false);
        pendingLocationCallback = null;
        pendingLocationOrigin = null;
    }

    @Override
	public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		
		// handleLoadError checks this flag before it shows its dialog.
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// Saved here so that onCreate can restore the page when no navigation extra is
			// present.
			webView.saveState(outState);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
    @Override
    @SuppressWarnings("deprecation")
	protected void setContentView() {
		setContentView(R.layout.webview_main);
    }

	final class PageWebViewClient extends WebViewClient {
	  /**
	   * Records the last URL this client handled or let through, so that a later about:blank
	   * request can replay it.
	   */
	  private String lastUrl = "";

		@Override
	  public void onLoadResource(WebView view, String url) {
	  }

		@Override
	  public void onPageFinished(WebView view, String url) {
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();

			// Clears the back history once the blank page finishes, so Back leaves the activity
			// instead of stepping through pages from before the failure.
			if (url.equals("about:blank")) view.clearHistory();
	  }
		
	  @Override
	  public void onPageStarted(WebView view, String url, Bitmap favicon) {
	    // about:blank is not recorded, so currentUrl keeps the page that failed, and both refresh
	    // and Retry reload it.
	    if (!url.equals("about:blank")) {
	    	currentUrl = url;
	    }
	        
			loading = true;
			updateRefreshItem();
	  }
	  
	  /**
	   * Acts only on errors for the main page: failures of images or scripts whose URL differs
	   * from currentUrl are ignored.
	   */
	  private void handleLoadError(WebView view, String failedUrl) {
		// handle only when failing to load what we really intended to load and not optional stuff on the page
        if (!(currentUrl != null && currentUrl.equals(failedUrl))) {
        	return;
        }

        // keep users from staring at leftover content by loading a blank page
        view.loadUrl("about:blank");
        
      // The blank page has already been requested, so only the dialog is skipped while the
      // activity is paused or finishing.
      if (!resumed || isFinishing()) {
          return;
      }
        
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Custompage_1591352541_8248d25209.this);
        dialogBuilder.setTitle("No Internet connection");
        dialogBuilder.setMessage("Please check your connection and try again.");
        dialogBuilder.setPositiveButton("Retry",
            new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                  // Retry reloads the page that failed; Cancel leaves the blank page showing.
                  if (currentUrl != null) {
                      view.loadUrl(currentUrl);
                  }
                }
        });
        dialogBuilder.setNegativeButton("Cancel",
            new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                }
        });
        dialogBuilder.create().show();
	  }
	  
	  @Override
	  public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		  // Older callback form; it passes the failing URL as a string.
		  handleLoadError(view, failingUrl);
	  }
	  
	  @TargetApi(Build.VERSION_CODES.N)
	  @Override
	  public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
		  error.getErrorCode();
		  // Both onReceivedError forms pass the URL as a string into handleLoadError, so its
		  // comparison with currentUrl works the same on every API level.
		  handleLoadError(view, request.getUrl().toString());
	  }

	  @Override
	  public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
		  if (webView != null) {
			  // Returning true keeps the app process alive after the renderer dies. webView
			  // becomes null, and the null checks in the refresh handler, onKeyDown,
			  // onSaveInstanceState and invokeWebViewMethod depend on that.
			  webView.destroy();
			  webView = null;
		  }
		  return true;
	  }

	  @Override
	  public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
	    return super.shouldInterceptRequest(view,url);
	  }		

	  @TargetApi(Build.VERSION_CODES.N)
	  @Override
	  public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
		  // The newer callback hands over a Uri directly, while the string form below parses one
		  // first; both end in handleUrl.
		  return handleUrl(view, request.getUrl());
	  }

	  @Override
	  public boolean shouldOverrideUrlLoading(WebView view, String url) {
	      // A null or empty URL is consumed without loading anything, and lastUrl takes that
	      // value.
	      if (url == null || url.equals("") ) {
	        lastUrl = url;
	        return true;
	      } else {
		      Uri uri = Uri.parse(url);
		      return handleUrl(view, uri);
	      }
	  }

      /**
       * Returns true when the URL was handled here and the WebView must not load it, or false to
       * let the WebView load it. Checks run in order: external-app URIs, tel, sms/smsto (only when
       * intent handling is off), mailto, geo, market and vnd.youtube, then intent handling, the
       * asset webkit URL, replay at about:blank, and finally a plain load.
       */
      private boolean handleUrl(WebView view, Uri uri) {

          String scheme = uri.getScheme();
          String urlString = uri.toString();

          // This check comes before every scheme test below, so any URI UriInspector flags here
          // never reaches them. A failed open shows a toast, but the URL is still consumed.
          if (UriInspector.isExternalAppUri(uri)) {
              boolean started = WallpaperCapability.openUri(Custompage_1591352541_8248d25209.this, uri);
              if (!started) {
                  Toast.makeText(getApplicationContext(),
                      getString(R.string.failed_to_open_url, UriInspector.getDisplayUrl(uri)),
                      Toast.LENGTH_SHORT).show();
              }

              lastUrl = uri.toString();

              return true;
          }

          // ACTION_DIAL opens the dialer with the number filled in and does not place the call.
          if ("tel".equals(scheme)) {
              String number = UriInspector.getPhoneNumber(uri);
              Uri callUri = UriConverter.buildTelUri(number, 5432);
              launchActivityForUri(Intent.ACTION_DIAL, callUri,
                  R.string.dialer_not_available);
              return true;
          }

          // When intent handling is on, sms and smsto links skip this branch and reach the intent
          // branch below instead.
          if (!handleIntentUrls && ("sms".equals(scheme) || "smsto".equals(scheme))) {
              // open with an external app
              Uri smsUri = UriConverter.normalize(uri, 5432);
              openExternalUri(smsUri, scheme);
              return true;
          }

          if ("mailto".equals(scheme)) {
              Uri emailUri = UriConverter.normalize(uri, 5418);
              launchActivityForUri(Intent.ACTION_VIEW, emailUri,
                  R.string.no_email_clients_configured);
              return true;
          }

          if ("geo".equals(scheme)) {
              Uri geoUri = UriConverter.normalize(uri, 5418);
              launchActivityForUri(Intent.ACTION_VIEW, geoUri,
                  R.string.no_app_found_to_open_map_location);
              return true;
          }

          if ("market".equals(scheme)) {
              Uri marketUri = UriConverter.normalize(uri, 5432);
              launchActivityForUri(Intent.ACTION_VIEW, marketUri,
                  R.string.no_app_found_to_open_market_link);
              return true;
          }

          if ("vnd.youtube".equals(scheme)) {
              Uri youtubeUri = UriConverter.normalize(uri, 5383);
              launchActivityForUri(Intent.ACTION_VIEW, youtubeUri,
                  R.string.no_app_found_to_open_url);
              return true;
          }

          // With handleIntentUrls true, as it is by default, web URIs are loaded in place and
          // anything else is converted to an intent URI and opened outside. Every path through
          // this branch returns, so the asset and about:blank checks below run only when intent
          // handling is off.
          if (handleIntentUrls) {
              Uri intentUri = null;
              String intentUrl = null;
              try {
                  if (UriInspector.isWebUri(uri)) {
                      lastUrl = urlString;
                      return false;
                  }

                  // convert to an intent URI
                  intentUri = UriConverter.toIntentUri(uri);
                  intentUrl = intentUri.toString();
                  try {
                      // open external URL
                      WallpaperCapability.openUrl(view.getContext(), intentUrl);
                  } catch (ActivityNotFoundException e) {
                      Toast.makeText(getApplicationContext(),
                          R.string.no_app_found_to_open_url,
                          Toast.LENGTH_SHORT).show();
                  }
                  lastUrl = intentUrl;
                  return true;
              } catch (Exception e) {
              }

              // Reached only after the conversion or the open threw; the toast names the URI in
              // the most specific form available.
              if (UriInspector.isWebUri(uri)) {
                  Toast.makeText(getApplicationContext(),
                      getString(R.string.failed_to_open_url,
                          UriInspector.formatDisplayUrl(UriInspector.getDisplayUrl(uri))),
                      Toast.LENGTH_SHORT).show();
              } else if (intentUri != null) {
                  // we were at least able to construct an intent URI
                  Toast.makeText(getApplicationContext(),
                      getString(R.string.failed_to_open_url,
                          UriInspector.getDisplayUrl(intentUri)),
                      Toast.LENGTH_SHORT).show();
                  // An intent URI was built, so lastUrl records it rather than the raw URI.
                  lastUrl = intentUrl;
                  return true;
              } else {
                  Toast.makeText(getApplicationContext(),
                      getString(R.string.failed_to_open_url,
                          UriInspector.getDisplayUrl(uri)),
                      Toast.LENGTH_SHORT).show();
              }

              lastUrl = urlString;
              return true;
          }

          // This asset URL is always loaded by the WebView itself rather than treated as an
          // ordinary page.
          if ("file:///android_asset/webkit/".equals(urlString)) {
          	// let the WebView load file:///android_asset/webkit/ itself
          	return false;
          }

	      // on about:blank, handle the last URL again if it had a known scheme, otherwise reload it
	      if ("about:blank".equalsIgnoreCase(urlString)) {
	      	Uri lastUri = Uri.parse(lastUrl);
	      	boolean handle = false;
	      	if (lastUri != null) {
		      	String lastScheme = lastUri.getScheme();
		      	handle =
		      		"andromo".equals(lastScheme) ||
		      		"tel".equals(lastScheme) ||
		      		"mailto".equals(lastScheme) ||
		      		"geo".equals(lastScheme) ||
		      		"market".equals(lastScheme) ||
		      		"vnd.youtube".equals(lastScheme) ||
		      		"sms".equals(lastScheme) ||
		      		"smsto".equals(lastScheme);
	      	}
	      	if (!handle) {
	      		// reload page
	      		view.loadUrl(lastUrl);
	      	} else {
	      		// handle the lastUrl
	      		handleUrl(view, lastUri);
	      	}
	      	return true;
	      }

	      // Anything not caught above loads normally, and lastUrl records it for a later
	      // about:blank replay.
	      lastUrl = urlString;
	      return false;
      }
      
      /**
       * lastUrl is set before the attempt, so an about:blank replay sees the URI even when the
       * launch fails. Any exception shows the toast unless errorMessageRes is 0, and every caller
       * ignores the returned flag.
       */
      private boolean launchActivityForUri(String action, Uri uri, int errorMessageRes) {
        boolean started = false;
        lastUrl = uri.toString();

        try {
            Intent intent = new Intent(action, uri);
            startActivity(intent);
            started = true;
        } catch (Exception e) {

            if (errorMessageRes != 0) {
                Toast.makeText(getApplicationContext(),
                    errorMessageRes,
                    Toast.LENGTH_SHORT).show();
            }
        }

        return started;
      }
      
      // opens the URI with an intent built for its scheme
      private boolean openExternalUri(Uri uri, String scheme) {
          // Works like launchActivityForUri, except that WallpaperCapability.createIntent builds
          // the intent from the URI and scheme, and every failure shows the same generic toast.
          boolean started = false;
          lastUrl = uri.toString();

          try {
              Intent intent = WallpaperCapability.createIntent(uri, scheme);
              startActivity(intent);
              started = true;
          } catch (Exception e) {
              Toast.makeText(getApplicationContext(),
                  R.string.no_app_found_to_open_url,
                  Toast.LENGTH_SHORT).show();
          }

          return started;
      }
	}
  
  final class PageWebChromeClient extends WebChromeClient {
		@Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
        long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
        // Grants twice the estimated size, e.g. an estimate of 5 MB raises the quota to 10 MB,
        // whatever the current quota or total usage.
        quotaUpdater.updateQuota(estimatedSize * 2);
    }

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// Three outcomes follow: both permissions already granted answers yes at once, a
			// missing permission starts the runtime request, and disabled geolocation answers no.
			if (geolocationEnabled) {

				if (ContextCompat.checkSelfPermission(Custompage_1591352541_8248d25209.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
						ContextCompat.checkSelfPermission(Custompage_1591352541_8248d25209.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

					// Stored before any request or dialog, so that the asynchronous permission
					// result can answer the prompt later.
					pendingLocationCallback = callback;
					pendingLocationOrigin = origin;

					// When the system suggests a rationale for either permission, a dialog
					// explains the need first; OK then starts the same request used in the else
					// branch.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage_1591352541_8248d25209.this, android.Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Custompage_1591352541_8248d25209.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String promptMessage = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Custompage_1591352541_8248d25209.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// Declining the rationale dialog denies the page's request
										// without asking the system.
										pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Dismissing the dialog with Back or a tap outside is treated the
								// same as Cancel.
								pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
							}
						};
						new AlertDialog.Builder(Custompage_1591352541_8248d25209.this)
								.setMessage(promptMessage)
								.setPositiveButton(android.R.string.ok, onClickListener)
								.setNegativeButton(android.R.string.cancel, onClickListener)
								.setOnCancelListener(onCancelListener)
								.create()
								.show();
					} else {
						ActivityCompat.requestPermissions(Custompage_1591352541_8248d25209.this, locationPermissions, 1);
					}
				} else {
					// Both permissions are already held, so the page is allowed at once, and the
					// answer is not retained.
					callback.invoke(origin, true, false);
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}
}
