/*
 * Shows a fixed sign-up web page in a WebView with JavaScript enabled. A private WebViewClient
 * puts up a cancellable progress dialog when a page starts loading and takes it down when the page
 * finishes or fails. Cancelling that dialog calls back into the activity, which stops the load and
 * closes the screen.
 */
package com.pelvaro.client.WelcomeScreen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tallenia.emass.R;

public class SignupWebActivity extends Activity  implements DialogInterface.OnCancelListener {
	private static final String WEBSIGNUP_URL = "https://android.cloud.example/portal/scheduler/signupmobile.aspx";
	private WebView m_webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The activity is passed twice: as the Context that owns the progress dialog, and as the
		// cancel listener, so cancelling the dialog reaches onCancel below.
		CtxWebViewClient webClient = new CtxWebViewClient(this, this);
		setTitle(R.string.signupwebTitle);
		setContentView(R.layout.websignupscreen);
		m_webView = (WebView)findViewById(R.id.signupWebView);
		m_webView.getSettings().setJavaScriptEnabled(true);
		m_webView.setWebViewClient(webClient);
		// Load the hard coded sign-up page
		m_webView.loadUrl(WEBSIGNUP_URL);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Runs when the user cancels the progress dialog; the pending page load is stopped before
		// the activity finishes.
		m_webView.stopLoading();
		finish();
	}

	//WebViewClient that shows a progress dialog
	private class CtxWebViewClient extends WebViewClient  {
		private ProgressDialog m_progressDialog;
		private Context m_context;
		private OnCancelListener m_cancelListener;

		public CtxWebViewClient(Context context, OnCancelListener cancelListener) {
			super();
			m_context = context;
			m_cancelListener = cancelListener;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Show a progress dialog while the page load happens
			String waitMessage = getResources().getString(R.string.strConnectionDialogMsg);
			// onPageStarted can fire again during redirects, so a dialog already on screen is
			// reused rather than stacking a second one.
			if(m_progressDialog == null || !m_progressDialog.isShowing()) {
				// The arguments give no title, an indeterminate spinner, and a cancelable dialog
				// wired to the activity's onCancel.
				m_progressDialog = ProgressDialog.show(m_context, null, waitMessage, true, true, m_cancelListener);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Close the dialog after the page has been loaded
			if(m_progressDialog != null && m_progressDialog.isShowing()) {
				m_progressDialog.dismiss();
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// On a failed load the dialog is closed so it does not stay up; the isShowing checks
			// here and in onPageFinished keep a second dismiss from running.
			if(m_progressDialog != null && m_progressDialog.isShowing()) {
				m_progressDialog.dismiss();
			}
		}
	}
}
