/*
 * Shows the launcher's settings, using one activity class for both the root screen and each
 * sub-screen, chosen by an int "tab" extra that holds an XML resource id. The root screen wires
 * four entries to relaunch this activity with a sub-screen resource. Sub-screens handle the key
 * entry, set up numeric ranges, disable features the device lacks, and register a key-status
 * receiver and a shared-preference listener, which onDestroy removes. A restart request finishes
 * the activity at once if it is resumed, or waits until onResume otherwise, and onDestroy then
 * starts a new copy on the same tab. onActivityResult passes results first to a listener set
 * through setNextOnActivityResultListener.
 */
package com.ss.squarehome;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.View;

import com.ss.iconpack.IconPackPreference;
import com.ss.launcher.utils.HotwordServiceClient;
import com.ss.utils.IntPreference;

@SuppressWarnings("deprecation")
public class PreferencesActivity extends PreferenceActivity implements PreferencesHost, OnSharedPreferenceChangeListener {
	private OnActivityResultListener listener;
	/**
	 * Any key-status broadcast restarts the screen, so the key entry and the locked entries are
	 * rebuilt for the new key state.
	 */
	private BroadcastReceiver keyStatusChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			restart();
		}
	};
	/**
	 * Set just before finish() so that onDestroy knows to relaunch the activity.
	 */
	private boolean restart = false;
	/**
	 * Holds a restart that was requested while the activity was not resumed, until onResume
	 * carries it out.
	 */
	private boolean restartOnResume = false;
	private boolean resumed = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that the chosen style applies to the screen
		// being built.
		if (T.useLightTheme())
			setTheme(R.style.AppBaseTheme_Light);
		super.onCreate(savedInstanceState);
		// With no extra the value is -1, so the root screen is loaded.
		int xml = getIntent().getIntExtra("tab", -1);
		if (xml < 0) xml = R.xml.preferences;
		addPreferencesFromResource(xml);
		
		// On the root screen, each entry opens this same activity again with its sub-screen
		// resource as the "tab" extra.
		if (xml == R.xml.preferences) {
			Intent intent;
			
			intent = new Intent(getApplicationContext(), PreferencesActivity.class);
			intent.putExtra("tab", R.xml.prefs_general);
			findPreference("general").setIntent(intent);

			intent = new Intent(getApplicationContext(), PreferencesActivity.class);
			intent.putExtra("tab", R.xml.prefs_theme);
			findPreference("theme").setIntent(intent);

			intent = new Intent(getApplicationContext(), PreferencesActivity.class);
			intent.putExtra("tab", R.xml.prefs_gestures);
			findPreference("gestures").setIntent(intent);

			intent = new Intent(getApplicationContext(), PreferencesActivity.class);
			intent.putExtra("tab", R.xml.prefs_voice);
			findPreference("voice").setIntent(intent);
		} else {
			/* Get Key */
			if (((Application) getApplication()).hasKey())
				getPreferenceScreen().removePreference(findPreference("getKey"));
			else {
				// Without a key, tapping the entry starts the purchase flow, and updateLocked
				// marks the gated entries.
				findPreference("getKey").setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						U.buyKey(PreferencesActivity.this);
						return true;
					}
				});
	
				updateLocked();
			}
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			
			/* General */
			if (xml == R.xml.prefs_general) {
				// Below API 19, if U.resolveTransparentStatusBarFlag() also returns 0, the option
				// stays visible but disabled, with a summary saying why.
				if (U.getAPILevel() < 19 && U.resolveTransparentStatusBarFlag() == 0) {
					Preference pref = findPreference("translucentDecor");
					pref.setSummary(R.string.translucent_decor_disabled);
					pref.setEnabled(false);
				}

				IntPreference intPref = (IntPreference) findPreference("rowNum");
				// Each IntPreference gets three range values from setValues. Its default is seeded
				// from the stored value, so the dialog opens at the current setting. For example,
				// an unset tileSpacing starts at 100.
				intPref.setValues(2, 8, 6);
				intPref.setDefaultValue(prefs.getInt(P.KEY_ROW_NUM, P.ROW_NUM_DEFAULT));

				intPref = (IntPreference) findPreference("tileSpacing");
				intPref.setValues(0, 200, 10);
				intPref.setDefaultValue(prefs.getInt("tileSpacing", 100));

				intPref = (IntPreference) findPreference("marginTop");
				intPref.setValues(30, 100, 7);
				intPref.setDefaultValue(prefs.getInt("marginTop", 100));

				intPref = (IntPreference) findPreference("marginBottom");
				intPref.setValues(50, 100, 5);
				intPref.setDefaultValue(prefs.getInt("marginBottom", 100));
				
				/* Backup & Restore */
				findPreference("backup").setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// The string resource id doubles as the dialog id, and onCreateDialog
						// switches on the same two ids.
						showDialog(R.string.pref_backup);
						return true;
					}
				});
				findPreference("restore").setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						showDialog(R.string.pref_restore);
						return true;
					}
				});

				// The sloped option needs API 11, so on older devices it is disabled and its
				// summary explains why.
				if (U.getAPILevel() < 11) {
					Preference pref = findPreference("sloped");
					pref.setEnabled(false);
					pref.setSummary(R.string.enabled_from_API11);
				}
				
				findPreference("credits").setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						AlertDialog dlg = new AlertDialog.Builder(PreferencesActivity.this)
								.setTitle(R.string.credits)
								.setView(View.inflate(PreferencesActivity.this, R.layout.dlg_credits, null))
								.setPositiveButton(android.R.string.ok, null)
								.create();
						// On the light theme the dialog background is inverted. The icon pack
						// preference below gets the same treatment.
						if (T.useLightTheme())
							dlg.setInverseBackgroundForced(true);
						dlg.show();
						return true;
					}
				});
			}
			/* Theme */
			else if (xml == R.xml.prefs_theme) {
				IntPreference intPref = (IntPreference) findPreference("iconSize");
				intPref.setValues(50, 150, 2);
				intPref.setDefaultValue(prefs.getInt("iconSize", 100));
				
				intPref = (IntPreference) findPreference("iconSizeInAppDrawer");
				intPref.setValues(50, 150, 2);
				intPref.setDefaultValue(prefs.getInt("iconSizeInAppDrawer", 100));
				
				IconPackPreference prefIconPack = (IconPackPreference) findPreference("iconPack");
				prefIconPack.setInverseBackgroundForced(T.useLightTheme());
				
				intPref = (IntPreference) findPreference("textSize");
				intPref.setValues(100, 200, 5);
				intPref.setDefaultValue(prefs.getInt("textSize", 100));
			}
			/* Voice */
			else if (xml == R.xml.prefs_voice) {
				// When hotword detection is unavailable, "okGoogle" is disabled. The Google
				// settings link gets its click handler only when the service is available.
				if (!HotwordServiceClient.isAvailable(this)) {
					findPreference("okGoogle").setEnabled(false);
					findPreference("okGoogle").setSummary(R.string.not_supported);
				} else
					findPreference("googleSettings").setOnPreferenceClickListener(new OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							startActivity(HotwordServiceClient.getGoogleSearchSettingsIntent());
							return true;
						}
					});
				
				// Voice commands are disabled with a "not supported" summary when VoiceCommand
				// reports that they are unavailable.
				if (!VoiceCommand.isAvailable(this)) {
					findPreference("voiceCmdOn").setEnabled(false);
					findPreference("voiceCmdOn").setSummary(R.string.not_supported);
				}
			}
			
			// The receiver is registered only on sub-screens. For this reason onDestroy ignores
			// the exception that unregisterReceiver throws on the root screen.
			registerReceiver(keyStatusChangeReceiver, new IntentFilter("com.ss.squarehome.key.STATUS_CHANGED"));
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	protected void onDestroy() {
		// The listener is removed before super.onDestroy, so no preference changes reach an
		// activity that is being destroyed.
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);

		try {
			unregisterReceiver(keyStatusChangeReceiver);
		} catch (Exception e) {}
		
		super.onDestroy();
		
		// The relaunch happens after super.onDestroy. The flag is cleared first, so one request
		// starts exactly one new activity.
		if (restart) {
			restart = false;
			// The new intent carries the same "tab" extra, so a sub-screen reopens as itself.
			Intent intent = new Intent(getApplicationContext(), getClass());
			intent.putExtra("tab", getIntent().getIntExtra("tab", -1));
			startActivity(intent);
		}
	}
	
	/**
	 * Only top-level items and the direct children of top-level categories are passed to
	 * P.updateLocked. Categories nested deeper are not visited.
	 */
	public void updateLocked() {
		for (int i = 0, end = getPreferenceScreen().getPreferenceCount(); i < end; i++) {
			Preference pref = getPreferenceScreen().getPreference(i);
			
			if (pref instanceof PreferenceCategory) {
				PreferenceCategory category = (PreferenceCategory)pref;
				for (int j = 0; j < category.getPreferenceCount(); j++)
					P.updateLocked(category.getPreference(j));
			} else
				P.updateLocked(pref);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		// A restart deferred while the activity was paused runs here, by finishing the activity
		// and letting onDestroy relaunch it.
		if (restartOnResume) {
			restart = true;
			finish();
		}
	}
	
	@Override
	protected void onPause() {
		resumed = false;
		super.onPause();
	}
	
	/**
	 * If the activity is resumed, it finishes now. Otherwise the request waits for onResume,
	 * because a paused activity is not restarted directly.
	 */
	public void restart() {
		if (resumed) {
			restart = true;
			finish();
		} else
			restartOnResume();
	}
	
	public void restartOnResume() {
		restartOnResume = true;
	}
	
	@Override
	public void setNextOnActivityResultListener(OnActivityResultListener newListener) {
		this.listener = newListener;
	}

	/**
	 * The listener gets the first chance at each result. If it returns true, the result is
	 * consumed and the listener stays set. Otherwise the listener is cleared and the result goes
	 * to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (listener != null && listener.onActivityResult(requestCode, resultCode, data))
			return;
		listener = null;
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The ids are the string resources that the backup and restore click handlers pass to
		// showDialog.
		switch (id) {
		case R.string.pref_backup: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(id);
			builder.setMessage(R.string.pref_backup_summary);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Application.onBackup(getApplicationContext());
				}
			});
			builder.setNegativeButton(android.R.string.cancel, null);
			return builder.create();
		}
		
		case R.string.pref_restore: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(id);
			builder.setMessage(R.string.pref_restore_summary);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The activity closes only when Application.onRestore reports success. On
					// failure the settings screen stays open.
					if (Application.onRestore(getApplicationContext()))
						finish();
				}
			});
			builder.setNegativeButton(android.R.string.cancel, null);
			return builder.create();
		}
		}
		
		// Any other id falls through to the platform's default handling.
		return super.onCreateDialog(id);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Hotword detection and voice commands exclude each other. Turning one on sets the other
		// to false in storage and also unchecks its on-screen checkbox. For example, enabling
		// "okGoogle" writes "voiceCmdOn" as false.
		if (key.equals("okGoogle")) {
			if (P.useOkGoogle(this)) {
				Editor editor = prefs.edit();
				
				editor.putBoolean("voiceCmdOn", false);
				editor.commit();
				
				((CheckBoxPreference) findPreference("voiceCmdOn")).setChecked(false);
			}
		} else if (key.equals("voiceCmdOn")) {
			if (P.useVoiceCommand(this)) {
				Editor editor = prefs.edit();
				
				editor.putBoolean("okGoogle", false);
				editor.commit();
				
				((CheckBoxPreference) findPreference("okGoogle")).setChecked(false);
			}
		}
	}
}
