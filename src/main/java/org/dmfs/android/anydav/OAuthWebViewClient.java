/*
 * Catches the OAuth2 redirect inside the login WebView, passes it to the activity's OAuth2 helper
 * and starts CalDAV setup once authorization completes. Below Honeycomb the check runs in
 * onPageStarted; from Honeycomb on it runs in shouldOverrideUrlLoading. The version checks make
 * each path act on only one side of that split. Authorization errors show a toast and close the
 * activity.
 */
package org.dmfs.android.anydav;

import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.IOException;

import org.dmfs.oauth2.errors.OAuth2ProtocolException;
import org.dmfs.oauth2.errors.OAuth2ResponseException;

final class OAuthWebViewClient extends WebViewClient
{

	final OAuthAuthenticatorActivity activity;


	OAuthWebViewClient(OAuthAuthenticatorActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public final void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			// Before Honeycomb, a redirect is skipped while a worker thread is still alive.
			if (url.startsWith(activity.redirectUrl) && (activity.workerThread == null || !activity.workerThread.isAlive()))
			{
				view.stopLoading();
				String finalUrl = null;

				// OAuth redirect occurred
				try
				{
					finalUrl = activity.oAuth2.authorize(url);
				}
				catch (OAuth2ProtocolException e)
				{
					if (e.getError() != null)
					{
						// Underscores in the error code become spaces, e.g. access_denied is shown
						// as "access denied".
						Toast.makeText(activity, activity.getString(R.string.toast_oauth_error,
							e.getError().replace("_", " ")), Toast.LENGTH_SHORT).show();
					}
					else
					{
						Toast.makeText(activity, R.string.toast_oauth_other_error, Toast.LENGTH_SHORT).show();
					}
					activity.finish();
					return;
				}
				catch (OAuth2ResponseException | IOException e)
				{
					Toast.makeText(activity, R.string.toast_oauth_other_error, Toast.LENGTH_SHORT).show();
					activity.finish();
					return;
				}
				// A null result means authorization is complete and setup starts for the server
				// URL; otherwise authorize returned another page to load.
				if (finalUrl == null)
				{
					activity.startCalDavSetup(activity.serverUrl);
					activity.showDialog(1);
				}
				else
				{
					view.loadUrl(finalUrl);
				}
			}
			else
			{
				super.onPageStarted(view, url, favicon);
			}
		}
		else
		{
			super.onPageStarted(view, url, favicon);
		}
	}


	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			if (url.startsWith(activity.redirectUrl))
			{
				String finalUrl = null;
				// OAuth redirect occurred
				try
				{
					finalUrl = activity.oAuth2.authorize(url);
				}
				catch (OAuth2ProtocolException e)
				{
					if (e.getError() != null)
					{
						Toast.makeText(activity, activity.getString(R.string.toast_oauth_error,
							e.getError().replace("_", " ")), Toast.LENGTH_SHORT).show();
					}
					else
					{
						Toast.makeText(activity, R.string.toast_oauth_other_error, Toast.LENGTH_SHORT).show();
					}
					activity.finish();
					return true;
				}
				catch (OAuth2ResponseException | IOException e)
				{
					Toast.makeText(activity, R.string.toast_oauth_other_error, Toast.LENGTH_SHORT).show();
					activity.finish();
					return true;
				}
				if (finalUrl == null)
				{
					activity.startCalDavSetup(activity.serverUrl);
					activity.showDialog(1);
				}
				else
				{
					view.loadUrl(finalUrl);
				}
			}
			else
			{
				// load other pages normally
				view.loadUrl(url);
			}
			// Returning true stops the WebView from loading the URL itself; other pages were
			// loaded explicitly through loadUrl.
			return true;
		}
		else
		{
			// On older versions the WebView loads normally, and onPageStarted handles the
			// redirect.
			return false;
		}
	}
}
