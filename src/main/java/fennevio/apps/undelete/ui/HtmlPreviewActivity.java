/*
 * Shows a local HTML file in a WebView and offers it through a share action. The path comes from
 * saved state first, else from the intent's file-path extra. Once the page has loaded, its title
 * becomes the action-bar subtitle. onCreateOptionsMenu builds a send intent for the same file from
 * the filePath field, which onCreate sets; on Android N and later it uses a FileProvider content
 * URI.
 */
package fennevio.apps.undelete.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ActionProvider;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.ShareActionProvider;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.ui.base.BaseAdsActivity;
import fennevio.apps.undelete.util.AppEvents;

import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.ReadOnlyProperty;
import kotlin.reflect.KProperty;

import java.io.File;
import java.net.URLConnection;

import tiny.lib.misc.annotations.ContentView;
import tiny.lib.misc.app.ViewBuildersKt;

@ContentView(layout = "R.layout.activity_html_preview")
public final class HtmlPreviewActivity extends BaseAdsActivity {
	static final KProperty[] properties = new KProperty[] {
		Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(HtmlPreviewActivity.class), "webView", "getWebView()Landroid/webkit/WebView;"))
	};

	@Override
	protected void onCreate(final Bundle bundle) {
		super.onCreate(bundle);

		String s;
		String dirPath;

		// Unlike the intent, saved state is checked first, so a recreated activity keeps the path
		// it stored there.
		if (bundle != null)
		{
			s = bundle.getString(AppEvents.Companion.getEXTRA_FILE_PATH());
		}
		else
		{
			s = null;
		}

		if (s != null)
		{
			dirPath = s;
		}
		else 
		{
			final Intent intent = getIntent();
			if (intent != null)
			{
				dirPath = intent.getStringExtra(AppEvents.Companion.getEXTRA_FILE_PATH());
			}
			else
			{
				dirPath = null;
			}
		}

		// Without a path the activity finishes, and nothing below runs.
		if (dirPath == null)
		{
			finish();
			return;
		}
		else
		{
			// Kept for onCreateOptionsMenu, which builds the share intent from it.
			filePath = dirPath;
			getWebView().setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(final WebView webView, final String s) {
					super.onPageFinished(webView, s);
                    final ActionBar supportActionBar = getSupportActionBar();
                    if (supportActionBar != null) {
						// The page title is known only once loading has finished, so the subtitle
						// is set here.
						supportActionBar.setSubtitle(getWebView().getTitle());
                    }
				}
			});
			getWebView().loadUrl(Uri.fromFile(new File(dirPath)).toString());
			// Rebuilds the menu so the share intent uses the path just stored.
			invalidateOptionsMenu();
		}

		// Ads are attached until DESTROY; this is reached only when a path was found, because of
		// the early return above.
		getAdsPresenter().attach(this, this, com.trello.rxlifecycle2.android.ActivityEvent.DESTROY);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.html_preview_activity, menu);
		if (menu != null) {
			final MenuItem item = menu.findItem(R.id.menu_item_share_data);
			if (item != null) {
				final File file = new File(filePath);
				final ActionProvider actionProvider = MenuItemCompat.getActionProvider(item);
				if (actionProvider instanceof ShareActionProvider) {
					final ShareActionProvider shareActionProvider = (ShareActionProvider) actionProvider;
					// ShareActionProvider keeps its ranking of share targets in this history file.
					shareActionProvider.setShareHistoryFileName("export_share_history.xml");
					shareActionProvider.setShareIntent(this.createShareIntent(file));
				}
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	private Intent createShareIntent(final File file) {
		final Intent intent = new Intent(Intent.ACTION_SEND).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		Uri data;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// Same provider authority that FSListActivity uses to open files.
			data = FileProvider.getUriForFile((Context) this,
				"fennevio.apps.undelete.restored.files.provider", file);
		} else {
			data = Uri.fromFile(file);
		}
		// The MIME type is guessed from the extension, so "page.html" gives text/html; an unknown
		// extension gives null.
		intent.setDataAndType(data, URLConnection.guessContentTypeFromName(file.getName()));
		// Share targets read the file from the stream extra.
		intent.putExtra("android.intent.extra.STREAM", data);
		return intent;
	}

	private final ReadOnlyProperty webViewDelegate = ViewBuildersKt.createView(this, null, 1, null);

	public final WebView getWebView()
	{
		return (WebView) webViewDelegate.getValue(this, properties[0]);
	}

	/**
	 * Stays empty until onCreate stores the path.
	 */
	private String filePath;
	{
		filePath = "";
	}
}
