/*
 * Lets the user choose among launcher apps, plus the phone and system UI packages, which stay
 * checked, and stores the unchecked package names under a preference key passed in by the caller.
 * onCreate builds the adapter and calls refreshApps, which fills three parallel lists of labels,
 * package names and icons, then calls restore to re-check rows from the stored string. Row clicks
 * and the menu action change the checked state and clear mSaved. onPause calls save, which writes
 * the unchecked rows back, and then closes the screen.
 */
package com.talvovex.noheadsup;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ExcludeAppsList extends ListActivity implements
		MenuItem.OnMenuItemClickListener {

	public static final String ANIMATION = HomeActivity.class.getPackage()
			.getName();
	/**
	 * Package name whose signature isAnim compares against this app's own package.
	 */
	public static final String AUTOSTART = ANIMATION + ".pro";
	public static final String EXCLUDE_LIST = "exclude_list";
	private static final int MENU_DELETE = 0;

	private ArrayList<ComponentName> appsExclude = null;
	private ArrayList<String> packageName = null;
	private ArrayList<String> appLabel = null;
	private ArrayList<Drawable> iconItems = null;
	String appsExcl;
	String appsFav2;
	private PackageManager mPackageManager;
	private AppsAdapter mAppsAdapter;
	SharedPreferences myPreference;
	SharedPreferences.Editor editor;

	Context mContext;
	/**
	 * Set by the menu action to whether no row was checked before it ran.
	 */
	Boolean items = true;
	int listitem;
	/**
	 * False whenever checks changed since the last save or restore; save writes only while it is
	 * false, so leaving without changes skips the preference write.
	 */
	private boolean mSaved;

	String exType;
	int limit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before the content view is set, so this comes before
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.app_select));
		setContentView(R.layout.exclude_list);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		myPreference = PreferenceManager.getDefaultSharedPreferences(this);
		editor = myPreference.edit();
		// Preference key this screen reads and writes; it comes from the caller's EXTRA_TITLE, so
		// each caller keeps its own list.
		exType = getIntent().getStringExtra(Intent.EXTRA_TITLE);
		limit = 2;

		mPackageManager = getPackageManager();
		mAppsAdapter = new AppsAdapter(this, R.layout.exclude_list_item);
		mAppsAdapter.setNotifyOnChange(true);
		setListAdapter(mAppsAdapter);
		refreshApps();
	}

	@Override
	public void onPause() {
		super.onPause();
		save();
		// Finishing after the save means the next visit rebuilds the list and restores it from
		// preferences instead of resuming.
		finish();
	}

	public Boolean isAnim() {
		PackageManager pm = getPackageManager();
		return pm.checkSignatures(ANIMATION, AUTOSTART) == PackageManager.SIGNATURE_MATCH ? true
				: true;
	}

	/**
	 * Joins the package names of unchecked rows with "|": rows a, b, c with only b unchecked store
	 * "b", and with every row checked an empty string is stored. commit writes synchronously
	 * before the activity finishes.
	 */
	private void save() {
		if (!mSaved) {
			final StringBuilder excludeApps = new StringBuilder("");
			int count = getListView().getCount();
			for (int i = 0; i < count; i++) {
				if (!getListView().isItemChecked(i)) {
					String app = (String) getListView().getItemAtPosition(i);
					if (excludeApps.length() > 0)
						excludeApps.append("|");
					excludeApps.append(app);
				}
			}
			editor.putString(exType, excludeApps.toString());
			editor.commit();
			mSaved = true;
		}
	}

	/**
	 * Reverses save: each row whose package is not in the stored list gets checked, so with "b"
	 * stored, rows a and c end up checked. With nothing stored the list holds only the default
	 * "none", so in practice every row starts checked.
	 */
	private void restore() {
		List<String> packages = new ArrayList<String>();
		String[] packagesArray = myPreference.getString(exType, "none").split(
				"\\|");
		for (String app : packagesArray) {
			packages.add(app);
			Log.i("restore pkg", app);
		}


		int count = getListAdapter().getCount();
		for (int i = 0; i < count; i++) {
			String app = (String) getListAdapter().getItem(i);
			if (!packages.contains(app)) {
				getListView().setItemChecked(i, true);
			}
		}
		// The checks now match storage, so an unchanged exit writes nothing.
		mSaved = true;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_DELETE, 0, getString(R.string.apps_remove))
				.setOnMenuItemClickListener(this)
				.setShowAsActionFlags(
						MenuItem.SHOW_AS_ACTION_IF_ROOM
								| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case MENU_DELETE:
			// With no checked rows, the action checks every row; otherwise it unchecks every
			// row.
			items = getListView().getCheckedItemCount() == 0;
			if (items) {
				all();
			} else {
				delete();
			}
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}

	/**
	 * Unchecks every row and marks the state unsaved when isAnim reports true; otherwise it only
	 * shows the upgrade dialog.
	 */
	private void delete() {
		if (isAnim()) {
			for (int i = 0; i < getListView().getCount(); i++) {
				getListView().setItemChecked(i, false);
			}
			mSaved = false;
		} else
			showDlg();
	}

	/**
	 * Same as delete, but checks every row.
	 */
	private void all() {
		if (isAnim()) {
			for (int i = 0; i < getListView().getCount(); i++) {
				getListView().setItemChecked(i, true);
			}
			mSaved = false;
		} else
			showDlg();
	}
	/**
	 * The dialog can't be cancelled by back or outside taps; its positive button opens the store
	 * listing and its negative button just dismisses it.
	 */
	private void showDlg() {

		final AlertDialog.Builder errorDialog = new AlertDialog.Builder(this);
		errorDialog.setCancelable(false);
		errorDialog.setTitle(getString(R.string.pro_info));
		errorDialog.setMessage(getString(R.string.pro_max));
		errorDialog.setPositiveButton(getString(R.string.pro_buy),
				new OkOnClickListener());
		errorDialog.setNegativeButton(android.R.string.ok,
				new CancelOnClickListener());
		final AlertDialog alert = errorDialog.create();
		alert.show();
	}

	private void refreshApps() {
		appLabel = new ArrayList<String>();
		packageName = new ArrayList<String>();
		iconItems = new ArrayList<Drawable>();


		try {

			// Only launcher activities are listed, sorted by display label; a package with several
			// launcher activities appears once per activity.
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			final List<ResolveInfo> apps = mPackageManager.queryIntentActivities(mainIntent,
					0);
			Collections.sort(apps,
					new ResolveInfo.DisplayNameComparator(mPackageManager));

			// runOnUiThread runs this at once when already on the UI thread, as it is when called
			// from onCreate.
			runOnUiThread(new Runnable() {
				public void run() {
					for (ResolveInfo app : apps) {
						appLabel.add(app.loadLabel(mPackageManager).toString()); // app name
						packageName.add(app.activityInfo.packageName);
						iconItems.add(app.loadIcon(mPackageManager));
					}
					try {
						String label = mPackageManager
								.getApplicationLabel(mPackageManager
										.getApplicationInfo("com.android.phone",
												PackageManager.GET_META_DATA))
								.toString();
						Drawable icon = mPackageManager
								.getApplicationIcon("com.android.phone");

						// Each insert goes to index 0 in all three lists together, keeping them
						// aligned. System UI is inserted last, so it ends up first and the phone
						// second.
						iconItems.add(0, icon);
						appLabel.add(0, label);
						packageName.add(0, "com.android.phone");
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					try {
						// A fixed label is used here rather than the package's own label.
						String label = "Android";
						Drawable icon = mPackageManager
								.getApplicationIcon("com.android.systemui");

						iconItems.add(0, icon);
						appLabel.add(0, label);
						packageName.add(0, "com.android.systemui");
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					// The adapter holds only package names, and getView looks up label and icon by
					// the same position, so the three lists must keep the same length and order.
					mAppsAdapter.clear();
					mAppsAdapter.addAll(packageName);
					// Must follow addAll, since restore walks the adapter's items to set the
					// checks.
					restore();
				}
			});
		} catch (Exception ex) {
			Toast.makeText(getApplicationContext(),
					"Android crashed, too many apps installed?",
					Toast.LENGTH_LONG).show();
			ex.printStackTrace();
		}
	}

	/**
	 * Items are package names, and item ids are positions that are reported as stable.
	 */
	private class AppsAdapter extends ArrayAdapter<String> {
		private final LayoutInflater mInflater;

		public AppsAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			mInflater = LayoutInflater.from(context);
			mContext = context;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.exclude_list_item,
						parent, false);
			}

			final View view = convertView;

			ImageView viewIcon = (ImageView) view.findViewById(R.id.icon);
			TextView viewTitle = (TextView) view.findViewById(R.id.title);

			viewIcon.setImageDrawable(iconItems.get(position));
			viewTitle.setText(appLabel.get(position));
			convertView.setTag(packageName.get(position));

			// A new listener is attached on every bind and captures this position, so a reused row
			// view toggles the item it currently shows. mSaved is cleared even when the dialog
			// appears instead of a toggle.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Boolean checked = ((Checkable) view).isChecked();
					if (isAnim())
						getListView().setItemChecked(position, !checked);
					else
						showDlg();
					mSaved = false;
				}
			});

			view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Returning true consumes the long press, so no click follows it.
					Toast.makeText(mContext, packageName.get(position), Toast.LENGTH_SHORT).show();
					return true;
				}
			});
			return (convertView);
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}
	}

	final class CancelOnClickListener implements
			android.content.DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	final class OkOnClickListener implements
			android.content.DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Tries the store app's market scheme first and falls back to the web page when no
			// activity handles that scheme.
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://details?id=com.talvovex.noheadsup.pro")));
			} catch (ActivityNotFoundException anfe) {
				startActivity(new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("http://play.google.com/store/apps/details?id=com.talvovex.noheadsup.pro")));
			}
			dialog.dismiss();
		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result = super.onMenuItemSelected(featureId, item);
		// The up button enabled in onCreate just closes the screen, and onPause then saves.
		if (item.getItemId() == android.R.id.home) {
			finish();
			result = true;
		}
		return result;
	}

}
