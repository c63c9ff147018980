/*
 * Builds the launcher's settings screen from four preference fragments (general, theme, gestures,
 * voice) and switches between them with action bar tabs. All four fragments are added hidden in
 * one transaction, and each tab's listener shows or hides only its own fragment. A broadcast about
 * key status calls restart(). restart() either finishes the activity at once, so that onDestroy
 * launches a fresh copy, or sets a flag so the next onResume does that. After loading its XML,
 * each fragment calls back into checkKey on the activity, which sets up the "getKey" entry and the
 * locked state of the other entries. Activity results go to a single replaceable listener, and the
 * backup and restore confirmations are built in onCreateDialog, keyed by string resource ids.
 */
package com.ss.squarehome;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.ss.launcher.utils.HotwordServiceClient;
import com.ss.utils.IntPreference;

import java.util.Locale;

@SuppressLint("NewApi")
public class PreferencesActivity11 extends Activity implements PreferencesHost {
    private PreferenceFragment fragGeneral;
    private PreferenceFragment fragGestures;
    private PreferenceFragment fragTheme;
    private PreferenceFragment fragVoice;
    private OnActivityResultListener listener;
    private BroadcastReceiver keyStatusChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            restart();
        }
    };

    private boolean restart = false;
    private boolean restartOnResume = false;
    private boolean resumed = false;

    private Locale currentLocale;

    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be applied before super.onCreate and setContentView, so that every view
        // created afterwards uses it.
        if (T.useLightTheme())
            setTheme(R.style.AppBaseTheme_Light);

        super.onCreate(savedInstanceState);

        // Tab navigation needs an action bar, so without one the screen hands off to
        // PreferencesActivity. The return also skips registering the receiver, which onDestroy has
        // to cope with.
        if (getActionBar() == null) {
            startActivity(new Intent(this, PreferencesActivity.class));
            finish();
            return;
        }

        // Captured so that onConfigurationChanged can tell a locale change apart from other
        // configuration changes.
        currentLocale = Locale.getDefault();
        setContentView(R.layout.preferences);

        // All four fragments share R.id.frame and start hidden. Only the tab listeners show them,
        // so at most one is visible at a time.
        FragmentTransaction ft = getFragmentManager().beginTransaction();

        fragGeneral = new GeneralFragment();
        ft.add(R.id.frame, fragGeneral);
        ft.hide(fragGeneral);
        fragTheme = new ThemeFragment();
        ft.add(R.id.frame, fragTheme);
        ft.hide(fragTheme);
        fragGestures = new GesturesFragment();
        ft.add(R.id.frame, fragGestures);
        ft.hide(fragGestures);
        fragVoice = new VoiceFragment();
        ft.add(R.id.frame, fragVoice);
        ft.hide(fragVoice);
        ft.commit();

        ActionBar bar = getActionBar();
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // The order in which tabs are added sets their indices: 0 general, 1 theme, 2 gestures, 3
        // voice. The saved "tab" value and the mapping from the intent extra both depend on this
        // order.
        bar.addTab(
            bar.newTab()
                .setText(R.string.pref_category_general)
                .setTabListener(new ActionBar.TabListener() {
                    @Override
                    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
                        // The action bar supplies this transaction and runs the old tab's unselect
                        // together with the new tab's select, so hide and show take effect as one
                        // switch.
                        ft.hide(fragGeneral);
                    }
                    @Override
                    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                        ft.show(fragGeneral);
                    }
                    // Reselecting a tab leaves the same fragment showing, so nothing needs to
                    // change.
                    @Override
                    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
                    }
                })
        );
        bar.addTab(
            bar.newTab()
                .setText(R.string.pref_category_theme)
                .setTabListener(new ActionBar.TabListener() {
                    @Override
                    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
                        ft.hide(fragTheme);
                    }
                    @Override
                    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                        ft.show(fragTheme);
                    }
                    @Override
                    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
                    }
                })
        );
        bar.addTab(
            bar.newTab()
                .setText(R.string.pref_category_gestures)
                .setTabListener(new ActionBar.TabListener() {
                    @Override
                    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
                        ft.hide(fragGestures);
                    }
                    @Override
                    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                        ft.show(fragGestures);
                    }
                    @Override
                    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
                    }
                })
        );
        bar.addTab(
            bar.newTab()
                .setText(R.string.pref_category_voice)
                .setTabListener(new ActionBar.TabListener() {
                    @Override
                    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
                        ft.hide(fragVoice);
                    }
                    @Override
                    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                        ft.show(fragVoice);
                    }
                    @Override
                    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
                    }
                })
        );

        // On recreation, the index written by onSaveInstanceState is restored. It falls back to 0
        // when the key is absent.
        if (savedInstanceState != null)
            bar.setSelectedNavigationItem(savedInstanceState.getInt("tab", 0));
        else {
            // The extra holds the preference xml resource; map it to its tab index
            int tab = getIntent().getIntExtra("tab", 0);
            int index = 0;

            // Example: an extra equal to R.xml.prefs_theme gives index 1, and R.xml.prefs_gestures
            // gives 2. Any other value, including the default 0 or a negative number, opens
            // General.
            if (tab >= 0) {
                if (tab == R.xml.prefs_gestures)
                    index = 2;
                else if (tab == R.xml.prefs_theme)
                    index = 1;
            }
            bar.setSelectedNavigationItem(index);
        }

        // Any key status broadcast restarts the screen, so each fragment runs checkKey again
        // against the new status.
        registerReceiver(keyStatusChangeReceiver, new IntentFilter("com.ss.squarehome.key.STATUS_CHANGED"));
    }

    @Override
    protected void onDestroy() {
        // Wrapped in a try block because onCreate can return before the receiver is registered,
        // and unregistering a receiver that was never registered throws.
        try {
            unregisterReceiver(keyStatusChangeReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();

        // The flag is cleared and the new copy is started only after super.onDestroy. This
        // sequence is how restart() gets a fresh instance of the same class.
        if (restart) {
            restart = false;
            startActivity(new Intent(getApplicationContext(), getClass()));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // restart() reads this flag to decide between finishing now and waiting for the next
        // resume.
        resumed = true;

        // Carries out a restart requested while the activity was paused: setting restart makes
        // onDestroy launch the new copy once finish() has completed.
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

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // When the locale differs from the one captured in onCreate, the screen closes instead of
        // staying up with labels in the old language.
        if (!newConfig.locale.equals(currentLocale)) {
            finish();
        }
    }

    /**
     * While resumed, sets the restart flag and finishes, and onDestroy then starts a new instance.
     * While paused, for example when the key broadcast arrives during a purchase screen, it only
     * sets restartOnResume, and the restart happens on return.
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

    /**
     * Each fragment's XML must contain a preference with the key "getKey", because both branches
     * use findPreference("getKey") without a null check. When a key is present, that entry is
     * removed. Otherwise its click starts U.buyKey and the fragment's entries are passed through
     * updateLocked.
     */
    private void checkKey(PreferenceFragment frag) {
        if (((Application) getApplication()).hasKey())
            frag.getPreferenceScreen().removePreference(frag.findPreference("getKey"));
        else {
            frag.findPreference("getKey").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    U.buyKey(PreferencesActivity11.this);
                    return true;
                }
            });
            updateLocked(frag);
        }
    }

    /**
     * Walks two levels only: top-level preferences and the direct children of each
     * PreferenceCategory. Categories themselves are not passed to P.updateLocked, and anything
     * nested deeper is not visited.
     */
    public void updateLocked(PreferenceFragment frag) {
        int count = frag.getPreferenceScreen().getPreferenceCount();

        for (int i = 0; i < count; i++) {
            Preference pref = frag.getPreferenceScreen().getPreference(i);

            if (pref instanceof PreferenceCategory) {
                PreferenceCategory category = (PreferenceCategory) pref;

                for (int j = 0; j < category.getPreferenceCount(); j++)
                    P.updateLocked(category.getPreference(j));
            } else
                P.updateLocked(pref);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores the selected tab index, which onCreate reads back through the same "tab" key.
        outState.putInt("tab", getActionBar().getSelectedNavigationIndex());
    }

    @Override
    public void setNextOnActivityResultListener(OnActivityResultListener l) {
        // Only one listener is held at a time; each call replaces the previous one.
        listener = l;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // A listener that returns true keeps its registration and may handle later results too.
        // Once it declines a result, or if none is set, it is cleared and default handling runs.
        if (listener != null && listener.onActivityResult(requestCode, resultCode, data))
            return;

        listener = null;

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    @Deprecated
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        AlertDialog.Builder builder;

        // Dialog ids are string resource ids, and each one also serves as its dialog's title.
        // GeneralFragment passes these same ids to showDialog.
        switch (id) {
            case R.string.pref_backup:
                builder = new AlertDialog.Builder(this);

                builder.setTitle(id);
                builder.setMessage(R.string.pref_backup_summary);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The backup runs only on OK; Cancel has a null listener and just
                        // dismisses the dialog.
                        Application.onBackup(getApplicationContext());
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, null);

                result = builder.create();
                break;
            case R.string.pref_restore:
                builder = new AlertDialog.Builder(this);

                builder.setTitle(id);
                builder.setMessage(R.string.pref_restore_summary);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The settings screen closes only when onRestore reports success; after a
                        // failed restore it stays open.
                        if (Application.onRestore(getApplicationContext()))
                            finish();
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, null);

                result = builder.create();
                break;
            default:
                // Any id other than the two string ids falls through to the platform's default.
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    /**
     * Handles the general preferences. Besides checking the key, it configures the numeric pickers
     * and wires the backup, restore and credits entries.
     */
    public static class GeneralFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.prefs_general);
            ((PreferencesActivity11)getActivity()).checkKey(this);

            // "translucentDecor" is shown but disabled, with an explanatory summary, only when
            // both conditions hold: API level below 19 and U.resolveTransparentStatusBarFlag()
            // returning 0.
            if (U.getAPILevel() < 19 && U.resolveTransparentStatusBarFlag() == 0) {
                Preference pref = findPreference("translucentDecor");

                pref.setSummary(R.string.translucent_decor_disabled);
                pref.setEnabled(false);
            }

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            IntPreference pref = (IntPreference) findPreference("rowNum");

            pref.setValues(2, 8, 6);
            // Each picker's default is the value currently stored under its key. The fallback is
            // P.ROW_NUM_DEFAULT for the row count and 100 for the other pickers here.
            pref.setDefaultValue(prefs.getInt(P.KEY_ROW_NUM, P.ROW_NUM_DEFAULT));

            pref = (IntPreference) findPreference("tileSpacing");
            pref.setValues(0, 200, 10);
            pref.setDefaultValue(prefs.getInt("tileSpacing", 100));

            pref = (IntPreference) findPreference("marginTop");
            pref.setValues(30, 100, 7);
            pref.setDefaultValue(prefs.getInt("marginTop", 100));

            pref = (IntPreference) findPreference("marginBottom");
            pref.setValues(50, 100, 5);
            pref.setDefaultValue(prefs.getInt("marginBottom", 100));

            // Backup and restore go through the activity's managed dialogs, so the confirmation is
            // built in onCreateDialog, not here.
            findPreference("backup").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    getActivity().showDialog(R.string.pref_backup);
                    return true;
                }
            });
            findPreference("restore").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    getActivity().showDialog(R.string.pref_restore);
                    return true;
                }
            });
            findPreference("credits").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The credits dialog is not managed and is built anew on each click.
                    new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.credits)
                        .setView(View.inflate(getActivity(), R.layout.dlg_credits, null))
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                    return true;
                }
            });
        }
    }

    /**
     * Loads the theme preferences and sets up the picker values and defaults for icon size, app
     * drawer icon size and text size, using stored values with a fallback of 100.
     */
    public static class ThemeFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.prefs_theme);
            ((PreferencesActivity11)getActivity()).checkKey(this);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            IntPreference pref = (IntPreference) findPreference("iconSize");

            pref.setValues(50, 150, 2);
            pref.setDefaultValue(prefs.getInt("iconSize", 100));

            pref = (IntPreference) findPreference("iconSizeInAppDrawer");
            pref.setValues(50, 150, 2);
            pref.setDefaultValue(prefs.getInt("iconSizeInAppDrawer", 100));

            pref = (IntPreference) findPreference("textSize");
            pref.setValues(100, 200, 5);
            pref.setDefaultValue(prefs.getInt("textSize", 100));
        }
    }

    /**
     * Only loads the gestures XML and runs the shared key check.
     */
    public static class GesturesFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.prefs_gestures);
            ((PreferencesActivity11)getActivity()).checkKey(this);
        }
    }

    /**
     * Voice settings. Entries are disabled when the services they need are unavailable, and a
     * preference listener reacts when "okGoogle" is switched on.
     */
    public static class VoiceFragment extends PreferenceFragment {
        /**
         * Kept in a field so that onDestroy can unregister the same instance. SharedPreferences
         * holds only weak references to its change listeners, so an anonymous listener passed
         * inline could be collected.
         */
        private SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Reacts only to the "okGoogle" key, and only when VoiceCommand is available. With
                // okGoogle on and voiceCmdOn off, it calls showHotwordRecognitionNotification, and
                // if that returns false it shows a toast instead.
                if (key.equals("okGoogle") && VoiceCommand.isAvailable(getActivity())) {
                    boolean okGoogle = sharedPreferences.getBoolean("okGoogle", false);
                    boolean voiceCmdOn = sharedPreferences.getBoolean("voiceCmdOn", false);

                    if (okGoogle && !voiceCmdOn) {
                        if (!Application.showHotwordRecognitionNotification(getActivity(), 3))
                            Toast.makeText(getActivity(), R.string.install_google_now, Toast.LENGTH_LONG).show();
                    }
                }
            }
        };

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.prefs_voice);
            ((PreferencesActivity11)getActivity()).checkKey(this);

            // Without the hotword service, "okGoogle" is disabled and "googleSettings" gets no
            // click handler.
            if (!HotwordServiceClient.isAvailable(getActivity()))
                findPreference("okGoogle").setEnabled(false);
            else {
                findPreference("googleSettings")
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // A toast is shown when the settings activity cannot be started; the
                            // click counts as handled either way.
                            if (!HotwordServiceClient.startVoiceSearchSettingsActivity(getActivity()))
                                Toast.makeText(getActivity(), R.string.google_settings_not_found, Toast.LENGTH_SHORT).show();
                            return true;
                        }
                    });
            }

            // "voiceCmdOn" is disabled independently of the hotword check, based only on
            // VoiceCommand availability.
            if (!VoiceCommand.isAvailable(getActivity()))
                findPreference("voiceCmdOn").setEnabled(false);

            PreferenceManager.getDefaultSharedPreferences(getActivity())
                .registerOnSharedPreferenceChangeListener(listener);
        }

        @Override
        public void onDestroy() {
            // Unregisters before super.onDestroy, while getActivity() still gives the context used
            // to look up the preferences.
            PreferenceManager.getDefaultSharedPreferences(getActivity())
                .unregisterOnSharedPreferenceChangeListener(listener);

            super.onDestroy();
        }
    }
}
