/*
 * Shows one URL in a WebView inside a fragment, with two special cases: a URL containing the
 * [BARCODE] placeholder gets a scanned code put in its place, and a URL ending in "pdf" is
 * downloaded to the cache and handed to an external viewer. onCreate reads the event id from
 * preferences and may start the scanner or reuse a remembered URL. onCreateView shows a progress
 * dialog. onViewCreated configures the WebView and loads mUrl, and onResume routes the current URL
 * through openUrl. The two inner clients handle link clicks, progress and full-screen custom
 * views, while onPause undoes the action-bar and banner changes.
 */
package com.pellaTia.apptc20.fragments;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.pellaTia.androidAppUtils.HttpToFileTask;
import com.pellaTia.apptc20.activities.AppActivity;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.interfaces.BannerActivity;
import com.pellaTia.utils.GenericUtils;
import com.pellaTia.utils.LayoutUtils;
import com.pellaTia.utils.PdfViewer;
import com.pellaTia.utils.PermissionUtils;
import com.pellaTia.utils.StringUtils;

import java.io.File;
import java.lang.reflect.Method;

/**
 * Generic Fragment to handle a generic simple html page. It is initialized only
 * with the url
 */
@SuppressLint("ValidFragment")
public class WebPageFragment extends BasicFragment {

	public static String errorMessage;
	/**
	 * Static, so every instance shares it; it is passed as the prompt text when the camera reader
	 * is opened.
	 */
	public static String barcodeMessage = "";
	/**
	 * Placeholder token inside mUrl; onActivityResult replaces it with the URI-encoded scan
	 * result.
	 */
	public static final String barcode="[BARCODE]";
	private WebView mWebView;
	public String mUrl;
	/**
	 * Only "1" makes the fragment store the substituted URL and reuse it on later visits; any
	 * other value triggers a new scan each time.
	 */
	public String fRememberBarcode = "0";
	private CharSequence actionbarTitle;
	private View mCustomView;
	private FrameLayout mContentView;
	private FrameLayout mTargetView;
	private WebChromeClient.CustomViewCallback mCustomViewCallback;

	public WebPageFragment(String url) {
		mUrl = url;
	}

	public WebPageFragment(String url, boolean allScreen) {
		mUrl = url;
		this.allScreen = allScreen;
	}

	public WebPageFragment(String url, boolean allScreen, boolean withBottomMargin) {
		mUrl = url;
		this.allScreen = allScreen;
		this.withBottomMargin=withBottomMargin;
	}


	private ProgressDialog dialog;



	private String testoErrore;
	private boolean allScreen = false;
	private boolean withBottomMargin = false;
	private SharedPreferences prefs;
	private String idEvento;
	/**
	 * Guards openUrl so a PDF URL is downloaded at most once per instance; later resumes fall
	 * through to the WebView branch.
	 */
	private boolean pdfShown=false;
	/**
	 * Set when the scanner is cancelled so the next onResume skips reloading once, after which it
	 * is reset.
	 */
	private boolean wasBackPressed=false;
	/**
	 * Per-event flag read in onCreateView; when true the action bar is hidden on resume and
	 * restored on pause.
	 */
	private boolean fMenuBottoni;
	private MyWebChromeClient mClient;

	@Override
	public void onResume() {
		super.onResume();
		if(!wasBackPressed) {
			String url = StringUtils.eliminaAmp(mUrl);
			ActionBar actionBar = getActivity().getActionBar();
			if (fMenuBottoni && actionBar != null) {
				// Padding is cleared before hiding so the content is not left offset by the bar's
				// height.
				setActionBarVisibility(false);
				actionBar.hide();
			}
			openUrl(url);
		}else wasBackPressed=false;
	}

	private void openUrl(String url){
		// The match is on "pdf" without a dot, unlike MyWebViewClient, which tests ".pdf".
		if(url.endsWith("pdf")&&!pdfShown) {
			pdfShown=true;
			// Downloads into a cache subfolder named after the event id, always under the fixed
			// name "prova.pdf".
			new HttpToFileTask(getActivity().getExternalCacheDir()
					.getAbsolutePath()
					+ File.separator
					+ idEvento , "prova.pdf", getActivity(), false) {
				@Override
				protected void doWithFile(File localFile) throws Exception {
					if (localFile != null) {
						// Builds a content URI through the package's ".fileprovider" authority;
						// the read-permission flag below lets the viewer app open it.
						Uri path = FileProvider.getUriForFile(context, context.getPackageName()+".fileprovider", localFile);
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(path, "application/pdf");
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
						// From API 24 on, invokes StrictMode's disableDeathOnFileUriExposure by
						// reflection; any failure is only printed.
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
							try {
								Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
								m.invoke(null);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						try {
							// Exceptions are swallowed, for example a cast failure when the host
							// is not a ContainerActivity, so the viewer still launches.
							try { ((ContainerActivity)WebPageFragment.this.getActivity()).selezionaPrimoNonProgrammaDrawer(); } catch (Exception e) {}
							WebPageFragment.this.startActivity(intent);
						} 							
						catch (ActivityNotFoundException e)
						{
							Toast.makeText(WebPageFragment.this.getActivity(), "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
						}
					}
				}
			}.execute(url);
		} else{
			// The WebView reloads only when it already has a URL that differs from mUrl, as after
			// a barcode substitution. A null getUrl is skipped because onViewCreated does the
			// first load.
			mUrl=url;
			if(mWebView != null) {
				mWebView.onResume();
				if(mWebView.getUrl() != null && !mWebView.getUrl().equals(mUrl)){
					mWebView.loadUrl(mUrl);
				}
			}
		}

		// Hides the sponsor banner for full-screen pages; onPause makes it visible again.
		if (allScreen)
			((BannerActivity) getActivity()).setSponsorVisibility(View.GONE);
	}

	private void getBarcode(){
		if(PermissionUtils.checkPermissionCAMERA(getContext())) {
			GenericUtils.openCameraReader(WebPageFragment.this,barcodeMessage);
		}
	}

	/**
	 * Manage code received by ZXing
	 */
	String barcodeUrl;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Returns null for results that ZXing did not produce, so those are ignored.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(
				requestCode, resultCode, intent);

		if (scanResult != null) {

			String contents = scanResult.getContents();
			if (contents != null) {
				barcodeUrl = mUrl;
				// Example: "…?code=[BARCODE]" with contents "A B" becomes "…?code=A%20B"; onResume
				// then loads it.
				mUrl=mUrl.replace(barcode, Uri.encode(contents));
				if("1".equals(fRememberBarcode)){
					// The key is "com.pellaTia.apptc20.BARCODE.<idEvento>.<original url>",
					// matching the lookup in onCreate; commit writes synchronously.
					prefs.edit().putString(
							"com.pellaTia.apptc20.BARCODE." + idEvento + "."+ barcodeUrl, mUrl)
							.commit();
				}
				closeMenu();
			} else if (resultCode == Activity.RESULT_CANCELED) {
				// mUrl keeps its placeholder, and wasBackPressed stops onResume from loading it.
				Log.d("BARCODE", "RESULT_CANCELED");
				wasBackPressed=true;
			}

		}
	}

	private void closeMenu() {
		if(getActivity() instanceof ContainerActivity){
			((ContainerActivity) getActivity()).chiudiMenu(fMenuBottoni);
		} else{
			if(fMenuBottoni){
				((AppActivity) getActivity()).getBottomPanel().closeBottomPanel();
			}
		}
	}

	/**
	 * Runs on the UI thread and targets relative_tablet_container if present, otherwise
	 * fragment_container. Showing sets the top padding to the action bar's height; if there is no
	 * action bar, nothing changes.
	 */
	private void setActionBarVisibility(Boolean isToShow){

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				View view = getActivity().findViewById(R.id.relative_tablet_container);
				if (view == null) {
					view = getActivity().findViewById(R.id.fragment_container);
				}
				if (isToShow) {
					ActionBar actionBar = getActivity().getActionBar();
					if (actionBar != null) {
						actionBar.show();
						view.setPadding(0, actionBar.getHeight(), 0, 0);
					}
				} else {
					view.setPadding(0, 0, 0, 0);

				}
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		// Checks what now sits in fragment_container, or in fragment_container0 if that is empty.
		// The action bar is restored only when that fragment is not a WebPageFragment, so moving
		// between web pages keeps it hidden.
		Fragment fragmentOnContainer=getFragmentManager().findFragmentById(R.id.fragment_container);
		Fragment fragmentOnContainer0=getFragmentManager().findFragmentById(R.id.fragment_container0);
		boolean isWebPageShown=false;
		if(fragmentOnContainer!=null)  isWebPageShown=fragmentOnContainer instanceof WebPageFragment;
		else if(fragmentOnContainer0!=null)  isWebPageShown=fragmentOnContainer0 instanceof WebPageFragment;
		if(fMenuBottoni && !isWebPageShown){
			setActionBarVisibility(true);
		}
		// The dialog is created in onCreateView, so this relies on the view having been created.
		if (dialog.isShowing())
			dialog.dismiss();
		mWebView.stopLoading();
		mWebView.onPause();
		((BannerActivity) getActivity()).setSponsorVisibility(View.VISIBLE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The activity title is read before super.onCreate, with HTML markup stripped, and
		// reapplied in onCreateView.
		actionbarTitle = Html.fromHtml(getActivity().getActionBar().getTitle().toString()).toString();
		super.onCreate(savedInstanceState);
		prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20",Context.MODE_PRIVATE);
		idEvento = StringUtils.getIdEvento(prefs);
		if(mUrl.contains(barcode)){
			if("1".equals(fRememberBarcode)){
				String save = prefs.getString(
						"com.pellaTia.apptc20.BARCODE." + idEvento + "."+ mUrl, "");
				// An empty string means nothing was stored for this event and URL, so a scan is
				// started.
				if("".equals(save)){
					getBarcode();
				}else{
					mUrl=save;
				}
			}else{
				getBarcode();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.web_view, container, false);

		this.setHasOptionsMenu(true);

		// Dismissed once loading reaches 85 percent, or in onPause or onDestroy.
		dialog = new ProgressDialog(getActivity());
		dialog.setIndeterminate(true);
		dialog.show();

		getActivity().getActionBar().setTitle(actionbarTitle);

		// The key is "com.pellaTia.apptc20.fMenuBottoni" followed by the event id; the default is
		// false.
		fMenuBottoni=prefs.getBoolean(
				"com.pellaTia.apptc20.fMenuBottoni"+idEvento, false);

		return view;
	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mWebView = (WebView) view.findViewById(R.id.webView1);

		if(withBottomMargin) {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT);
			// Leaves 70dp free at the bottom, converted to pixels for this device.
			params.setMargins(0, 0, 0, LayoutUtils.getPixelFromDp(getContext(), 70.0F));
			mWebView.setLayoutParams(params);
		}

		view.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Every back key-up reaching this view is consumed, even with no custom view
				// shown; if one is showing, it is hidden first.
				if (event.getAction() == KeyEvent.ACTION_UP) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {

						if (mCustomView != null) {
							mClient.onHideCustomView();
						}
						return true;
					}

				}
				return false;
			}
		});

		setWebView();

		mContentView = (FrameLayout) view.findViewById(R.id.main_content);

		// On phones the full-screen target frame is in this layout; on other devices the
		// activity's fragment_container0 is used.
		if ("PHONE".equals(getResources().getString(R.string.deviceName))) {
			mTargetView = (FrameLayout) view.findViewById(R.id.target_view);
		} else {

			mTargetView = (FrameLayout) getActivity().findViewById(R.id.fragment_container0);
		}

		if (mUrl != null) {
			mWebView.loadUrl(mUrl);
		}

	}

	public void setWebView() {
		WebSettings settings = mWebView.getSettings();
		settings.setPluginState(WebSettings.PluginState.ON);
		settings.setJavaScriptEnabled(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false);
		settings.setSupportZoom(true);
		// Lets HTTPS pages load some HTTP subresources instead of blocking all of them.
		settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		mWebView.setWebViewClient(new MyWebViewClient());
		mClient=new MyWebChromeClient();
		mWebView.setWebChromeClient(mClient);

	}
	@Override
	public void onDestroy() {
		mWebView.stopLoading();
		dialog.dismiss();
		super.onDestroy();
	}

	/**
	 * Class handling the url loading of the webview
	 * 
	 */
	private class MyWebViewClient extends WebViewClient {
		private final String googleDocs="https://docs.google.com/viewer?url=";

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// PDF links go to PdfViewer and everything else loads in the same WebView. Returning
			// true stops the WebView from also loading the URL itself.
			if(url.endsWith(".pdf")){
				PdfViewer.showPdf(getContext(),url);
			}else{
				view.loadUrl(url);
			}
			return true;
		}

		@Override
		public void onReceivedHttpError(WebView view,
										WebResourceRequest request, WebResourceResponse errorResponse) {
		}
	}

	/**
	 * Class implementing the webviews onprogresschanged interface
	 * 
	 */
	private class MyWebChromeClient extends WebChromeClient {

		FrameLayout.LayoutParams LayoutParameters = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);

		@Override
		public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
			// The callback is kept so onHideCustomView can notify the WebView when full-screen
			// content is closed.
			mCustomViewCallback = callback;
			mTargetView.addView(view);
			mCustomView = view;
			mContentView.setVisibility(View.GONE);

			if ("PHONE".equals(getResources().getString(R.string.deviceName))) {
				mTargetView.setVisibility(View.VISIBLE);
			}
			mTargetView.bringToFront();
			((BannerActivity) getActivity())
					.setSponsorVisibility(View.GONE);
		}

		@Override
		public void onHideCustomView() {
			// Makes repeated hide calls harmless, for example from the back-key listener.
			if (mCustomView == null) {
				return;
			}
			mCustomView.setVisibility(View.GONE);
			mTargetView.removeView(mCustomView);
			mCustomView = null;
			if ("PHONE".equals(getResources().getString(R.string.deviceName))) {
				mTargetView.setVisibility(View.GONE);
			}
			mCustomViewCallback.onCustomViewHidden();
			mContentView.setVisibility(View.VISIBLE);
			((BannerActivity) getActivity())
					.setSponsorVisibility(View.VISIBLE);
		}

		@Override
		public void onCloseWindow(WebView window) {

			super.onCloseWindow(window);
		}
		/**
		 * This is needed in order to show the advancement of the progress
		 */
		@Override
		public void onProgressChanged(WebView view, int progress) {
			Activity activity = WebPageFragment.this.getActivity();
			if (activity != null) {
				// Activity progress uses a 0–10000 scale, so a WebView progress of 50 becomes
				// 5000.
				activity.setProgress(progress * 100);
				// The dialog is dismissed at 85 rather than 100, so it closes before the page has
				// fully loaded.
				if (progress >= 85) {
					dialog.dismiss();
				}
			} else if (dialog != null) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
			
		}

	}

	/**
	 * Create the menu bar
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.actionbar_menu, menu);

		SharedPreferences sharedPreferences = getActivity()
				.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);

		// Reads the event id directly instead of using the field; "appMULTI" is mapped to "0" to
		// build the hashtag key.
		String idEvento = sharedPreferences
				.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		if("appMULTI".equals(idEvento)) idEvento = "0";
		final String hashtag = sharedPreferences.getString(
				"com.pellaTia.apptc20.HASHTAG" + idEvento, "");

		MenuItem itemTwitter = menu.findItem(R.id.btn_twitter);

		if (!"".equals(hashtag) && hashtag != null) {

			itemTwitter.setVisible(true);
			itemTwitter.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("https://twitter.com/hashtag/" + hashtag));
					startActivity(browserIntent);
					return false;
				}
			});

		} else
			itemTwitter.setVisible(false);
		super.onCreateOptionsMenu(menu, inflater);

	}

}
