/*
 * Picks one restore screen from the launch extras and hosts it as a fragment. onCreate reads the
 * extras from the intent, or from saved state if the intent has none. It maps the restore type 0–3
 * to the call log, SMS, WhatsApp or Viber fragment, logs the scan and passes on the package info,
 * root flag and user name. Missing extras or any other type finish the activity. The options menu
 * offers purchase, hidden once licensed, and about.
 */
package fennevio.apps.undelete.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.ui.base.JobActivity;
import fennevio.apps.undelete.ui.base.JobFragment;
import fennevio.apps.undelete.ui.fragments.restore.CallLogRestoreFragment;
import fennevio.apps.undelete.ui.fragments.restore.SmsRestoreFragment;
import fennevio.apps.undelete.ui.fragments.restore.ViberRestoreFragment;
import fennevio.apps.undelete.ui.fragments.restore.WhatsAppRestoreFragment;
import fennevio.apps.undelete.util.AnalyticsLogger;
import fennevio.apps.undelete.util.AppEvents;
import fennevio.apps.undelete.util.AppSettings;

import tiny.lib.kt.ext.IntentsKt;
import tiny.lib.misc.events.EventLogger;

public final class AppDataRestoreActivity extends JobActivity
{
	/**
	 * Read through getShowAds; it starts true and no shown code changes it.
	 */
	private boolean showAds = true;

	@Override
	protected boolean getShowAds()
	{
		return showAds;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		EventLogger.logEvent(this, AppEvents.Companion.getEVENT_APP_DATA_RESTORE());

		final Intent intent = getIntent();

		// Intent extras take priority; saved state is read only when the intent carries none.
		Bundle extras = null;

		if (intent != null)
		{
			extras = intent.getExtras();
		}

		if (extras == null)
		{
			extras = savedInstanceState;
		}

		if (extras == null)
		{
			finish();
			return;
		}

		// Bundle.getInt returns 0 for a missing key, so extras without a restore type select the
		// call-log fragment.
		final int target = extras.getInt(AppEvents.Companion.getEXTRA_RESTORE_TYPE());
		final boolean useRoot = extras.getBoolean(AppEvents.Companion.getEXTRA_USE_ROOT());
		final String userName = extras.getString(AppEvents.Companion.getEXTRA_USER_NAME());
		final PackageInfo packageInfo = extras.getParcelable(AppEvents.Companion.getEXTRA_PACKAGE_INFO());

		// This label reaches the analytics call only with a matching fragment, so "Unknown" itself
		// is never logged.
		String appData = "Unknown";
		JobFragment fragment = null;

		switch (target)
		{
			case 0:
			{
				appData = "Calls";
				fragment = new CallLogRestoreFragment();
				break;
			}

			case 1:
			{
				appData = "SMS";
				fragment = new SmsRestoreFragment();
				break;
			}

			case 2:
			{
				appData = "WhatsApp";
				fragment = new WhatsAppRestoreFragment();
				break;
			}

			case 3:
			{
				appData = "Viber";
				fragment = new ViberRestoreFragment();
				break;
			}
		}

		if (fragment != null)
		{
			AnalyticsLogger.instance.logAppDataScan(appData);

			// The fragment receives only these three values, not the restore type, which is
			// already chosen by the fragment's class.
			final Bundle fragmentArgs = new Bundle();
			fragmentArgs.putParcelable(AppEvents.Companion.getEXTRA_PACKAGE_INFO(), packageInfo);
			fragmentArgs.putBoolean(AppEvents.Companion.getEXTRA_USE_ROOT(), useRoot);
			fragmentArgs.putString(AppEvents.Companion.getEXTRA_USER_NAME(), userName);

			fragment.setArguments(fragmentArgs);

			attachFragment(fragment);
		}
		else
		{
			// A type outside 0–3, such as 7, leaves fragment null, so the activity closes without
			// logging a scan.
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		getMenuInflater().inflate(R.menu.restore_activity, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		if (menu != null)
		{
			// This runs each time the menu is prepared, so the purchase item hides as soon as the
			// license check turns true.
			final MenuItem item = menu.findItem(R.id.menu_item_purchase);

			if (item != null)
			{
				item.setVisible(!AppSettings.INSTANCE.isLicensed());
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		// Boxing the id lets a null item skip both branches and go to the superclass.
		final Integer itemId = item != null ? item.getItemId() : null;

		if (itemId != null && itemId == R.id.menu_item_purchase)
		{
			AppSettings.INSTANCE.purchaseProduct(R.string.managedItemFull);
		}
		else if (itemId != null && itemId == R.id.menu_item_about)
		{
			startActivity(IntentsKt.toIntent(AboutActivity.class));
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}

		// Returning true marks purchase and about as handled here.
		return true;
	}
}
