/*
 * Builds the launcher's settings screen as four preference pages in a ViewPager, kept in step with
 * four action bar tabs, and falls back to PreferencesActivity when no action bar exists. Each page
 * fragment loads its XML and then calls back into the activity through checkKey, which either
 * removes the "getKey" entry or wires it to a purchase flow and updates locked entries. A
 * broadcast receiver, voice settings changes and the external voice settings screen all funnel
 * into restart(). restart() either finishes at once, so onDestroy can launch a fresh instance, or
 * defers the restart until the next onResume. Backup and restore confirmations are built in
 * onCreateDialog, keyed by string resource ids.
 */
package com.ss.squarehome;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.ss.launcher.utils.HotwordServiceClient;
import com.ss.utils.IntPreference;

import java.util.Locale;

/**
 * Activity that shows preferences of the launcher.
 */
@SuppressLint("NewApi")
public class PreferencesActivity13 extends Activity implements
        PreferencesHost {

    /**
     * Any key status broadcast rebuilds the whole screen, so every page runs checkKey again
     * against the new key state.
     */
    private BroadcastReceiver keyStatusChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
                restart();
        }
    };
    /**
     * Set only in the action bar branch of onCreate; stays null after the fallback branch finishes
     * the activity.
     */
    private FragmentPagerAdapter pagerAdapter;
    private ViewPager pager;
    /**
     * Locale captured in onCreate, compared in onConfigurationChanged to detect a language change.
     */
    private Locale currentLocale;
    /**
     * Read in onDestroy: when true, a new instance of this class is started after this one is
     * destroyed.
     */
    private boolean restart = false;
    /**
     * Set while paused, so the restart waits until onResume instead of finishing an activity that
     * is not in the foreground.
     */
    private boolean restartOnResume = false;
    /**
     * True between onResume and onPause; restart() uses it to choose between finishing now and
     * deferring.
     */
    private boolean resumed = false;
    /**
     * Receives the next onActivityResult before the framework does; see onActivityResult for when
     * it is cleared.
     */
    private PreferencesHost.OnActivityResultListener listener;

    @Override
    @SuppressLint("InlinedApi")
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so the activity's window and views are
        // created with it.
        if (T.useLightTheme()) setTheme(R.style.AppBaseTheme_Light);
        super.onCreate(savedInstanceState);
        // Tab navigation needs an action bar; without one this activity hands over to
        // PreferencesActivity and does nothing else, so no receiver is registered in that case.
        if (getActionBar() == null) {
            startActivity(new Intent(this, PreferencesActivity.class));
            finish();
        } else {
            currentLocale = Locale.getDefault();
            pager = new ViewPager(this);
            // FragmentPagerAdapter places its fragments into the pager's container by view id, so
            // the pager needs an id before the adapter is set.
            pager.setId(100);
            setContentView(pager);

            pagerAdapter =
                    new FragmentPagerAdapter(getFragmentManager()) {
                        @Override
                        public Fragment getItem(int i) {
                             // Page index matches tab index: 0 general, 1 theme, 2 gestures, 3
                             // voice; any other index returns null, which getCount keeps from
                             // being asked for.
                             Fragment fragment = null;
                             switch (i) {
                             case 0: fragment = new GeneralFragment(); break;
                             case 1: fragment = new ThemeFragment(); break;
                             case 2: fragment = new GesturesFragment(); break;
                             case 3: fragment = new VoiceFragment(); break;
                             }
                             return fragment;
                        }

                        @Override
                        public int getCount() {
                            // Must equal the number of tabs added below, since tab positions and
                            // page positions are used interchangeably.
                            return 4;
                        }
                    };
            pager.setAdapter(pagerAdapter);

            ActionBar bar = getActionBar();
            bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

            ActionBar.TabListener tabListener = new ActionBar.TabListener() {
                @Override
                public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
                }

                @Override
                public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                    // Tab taps move the pager; the page change listener below does the reverse, so
                    // either control keeps the other in sync.
                    pager.setCurrentItem(tab.getPosition(), true);
                }

                @Override
                public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
                }
            };

            bar.addTab(bar.newTab().setText(R.string.pref_category_general).setTabListener(tabListener));
            bar.addTab(bar.newTab().setText(R.string.pref_category_theme).setTabListener(tabListener));
            bar.addTab(bar.newTab().setText(R.string.pref_category_gestures).setTabListener(tabListener));
            bar.addTab(bar.newTab().setText(R.string.pref_category_voice).setTabListener(tabListener));

            pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int state) {
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    getActionBar().setSelectedNavigationItem(position);
                }
            });

            // A recreated activity restores the tab it saved in onSaveInstanceState; a fresh start
            // takes the "tab" intent extra, with 0 (general) when absent.
            if (savedInstanceState != null) {
                bar.setSelectedNavigationItem(savedInstanceState.getInt("tab", 0));
            } else {
                bar.setSelectedNavigationItem(getIntent().getIntExtra("tab", 0));
            }

            // Unregistered in onDestroy; the restart it triggers goes through restart(), so a
            // broadcast arriving while paused only takes effect on resume.
            registerReceiver(
                    keyStatusChangeReceiver,
                    new IntentFilter("com.ss.squarehome.key.STATUS_CHANGED"));
        }
    }

    @Override
    protected void onDestroy() {
        // In the fallback branch of onCreate the receiver was never registered, and
        // unregisterReceiver then throws IllegalArgumentException, which this catch absorbs.
        try {
            unregisterReceiver(keyStatusChangeReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();

        // The flag is cleared before relaunching, and the new instance is started from the
        // application context because this activity is already being destroyed.
        if (restart) {
            restart = false;

            startActivity(new Intent(getApplicationContext(), getClass()));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Completes a restart requested while the activity was not resumed: the flag hands it to
        // onDestroy, which starts the new instance.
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

        // On a language change the screen simply closes rather than relaunching, so no page keeps
        // labels from the previous locale.
        if (!newConfig.locale.equals(currentLocale)) {
            finish();
        }
    }

    /**
     * Finishing while resumed lets onDestroy start the replacement; when paused, only a flag is
     * set and onResume finishes later. Calling this twice in a row just finishes twice with the
     * same flag.
     */
    public void restart() {
        if (resumed) {
            restart = true;
            finish();
        } else {
            restartOnResume();
        }
    }

    public void restartOnResume() {
        restartOnResume = true;
    }

    /**
     * Called from each fragment's onCreate after its XML is loaded, so every preference XML must
     * contain a "getKey" entry or findPreference returns null here.
     */
    private void checkKey(PreferenceFragment frag) {
        // With a key, the "getKey" entry is removed and nothing is marked locked; without one, the
        // entry starts the purchase flow and the locked state of every entry is refreshed.
        if (((Application) getApplication()).hasKey()) {
            frag.getPreferenceScreen().removePreference(frag.findPreference("getKey"));
        } else {
            Preference pref = frag.findPreference("getKey");
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    U.buyKey(PreferencesActivity13.this);
                    return true;
                }
            });
            updateLocked(frag);
        }
    }

    /**
     * Walks the top level of the page and one level into each PreferenceCategory; entries nested
     * deeper than that are not visited. Every non-category entry is passed to P.updateLocked.
     */
    public void updateLocked(PreferenceFragment frag) {
        int size = frag.getPreferenceScreen().getPreferenceCount();
        for (int i = 0; i < size; i++) {
            Preference pref = frag.getPreferenceScreen().getPreference(i);
            if (pref instanceof PreferenceCategory) {
                PreferenceCategory category = (PreferenceCategory) pref;
                for (int j = 0; j < category.getPreferenceCount(); j++) {
                    P.updateLocked(category.getPreference(j));
                }
            } else {
                P.updateLocked(pref);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back as "tab" in onCreate when the activity is recreated.
        outState.putInt("tab", getActionBar().getSelectedNavigationIndex());
    }

    @Override
    public void setNextOnActivityResultListener(PreferencesHost.OnActivityResultListener listener) {
        // Only one listener is held; setting another replaces the previous one.
        this.listener = listener;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The stored listener gets the result first. If it is absent or returns false, it is
        // dropped and the framework handles the result; if it returns true, it stays set for later
        // results.
        if (listener == null || !listener.onActivityResult(requestCode, resultCode, data)) {
            listener = null;
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    @Deprecated
    protected Dialog onCreateDialog(int id) {
        // The dialog ids are the string resources passed to showDialog by the general page, so
        // each id doubles as the dialog's title.
        Dialog dlg = null;
        switch (id) {
        case R.string.pref_backup: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(id);
                builder.setMessage(R.string.pref_backup_summary);
                builder.setPositiveButton(
                        android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming starts the backup; cancelling does nothing.
                                Application.onBackup(getApplicationContext());
                            }
                        });
                builder.setNegativeButton(android.R.string.cancel, null);
                dlg = builder.create();
            }
            break;
        case R.string.pref_restore: {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(id);
            builder.setMessage(R.string.pref_restore_summary);
            builder.setPositiveButton(
                    android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The screen closes only when Application.onRestore reports success;
                            // on failure it stays open.
                            if (Application.onRestore(getApplicationContext())) {
                                finish();
                            }
                        }
                    });
            builder.setNegativeButton(android.R.string.cancel, null);
            dlg = builder.create();
            }
            break;
        default:
            dlg = super.onCreateDialog(id);
            break;
        }
        return dlg;
    }


    public static class GeneralFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.prefs_general);

            ((PreferencesActivity13) getActivity()).checkKey(this);

            // Below API 19, the "translucentDecor" entry stays usable only when
            // U.resolveTransparentStatusBarFlag() returns nonzero; otherwise it is disabled with
            // an explanatory summary.
            if (U.getAPILevel() < 19 && U.resolveTransparentStatusBarFlag() == 0) {
                Preference pref = findPreference("translucentDecor");
                pref.setSummary(R.string.translucent_decor_disabled);
                pref.setEnabled(false);
            }

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            IntPreference rowNum = (IntPreference) findPreference("rowNum");
            // Each IntPreference gets three values through setValues, then its default is set to
            // the currently stored value, falling back to P.ROW_NUM_DEFAULT here or to 100 for the
            // others, so the picker opens on what is saved.
            rowNum.setValues(2, 8, 6);
            rowNum.setDefaultValue(prefs.getInt(P.KEY_ROW_NUM, P.ROW_NUM_DEFAULT));
            IntPreference tileSpacing = (IntPreference) findPreference("tileSpacing");
            tileSpacing.setValues(0, 200, 10);
            tileSpacing.setDefaultValue(prefs.getInt("tileSpacing", 100));
            IntPreference marginTop = (IntPreference) findPreference("marginTop");
            marginTop.setValues(30, 100, 7);
            marginTop.setDefaultValue(prefs.getInt("marginTop", 100));
            IntPreference marginBottom = (IntPreference) findPreference("marginBottom");
            marginBottom.setValues(50, 100, 5);
            marginBottom.setDefaultValue(prefs.getInt("marginBottom", 100));

            // Backup and restore go through Activity.showDialog so the activity's onCreateDialog
            // builds the confirmation.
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
                   // The credits dialog is built and shown directly, so it is not managed by
                   // onCreateDialog.
                   AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                   builder
                        .setTitle(R.string.credits)
                        .setView(View.inflate(getActivity(), R.layout.dlg_credits, null))
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                   return true;
                }
            });
        }
    }


    public static class ThemeFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.prefs_theme);
            ((PreferencesActivity13) getActivity()).checkKey(this);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Both icon sizes use the same setValues arguments; each default mirrors the stored
            // value, or 100 when nothing is stored.
            IntPreference iconSize = (IntPreference) findPreference("iconSize");
            iconSize.setValues(50, 150, 2);
            iconSize.setDefaultValue(prefs.getInt("iconSize", 100));
            IntPreference iconSizeInAppDrawer = (IntPreference) findPreference("iconSizeInAppDrawer");
            iconSizeInAppDrawer.setValues(50, 150, 2);
            iconSizeInAppDrawer.setDefaultValue(prefs.getInt("iconSizeInAppDrawer", 100));
            IntPreference textSize = (IntPreference) findPreference("textSize");
            textSize.setValues(100, 200, 5);
            textSize.setDefaultValue(prefs.getInt("textSize", 100));
        }
    }


    public static class GesturesFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // This page only loads its XML and applies the key check.
            addPreferencesFromResource(R.xml.prefs_gestures);

            ((PreferencesActivity13) getActivity()).checkKey(this);
        }
    }


    public static class VoiceFragment extends PreferenceFragment {

        /**
         * Reacts to voice settings changes while this page exists: it is registered at the end of
         * onCreate and unregistered in onDestroy.
         */
        private SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Turning "vrRecog" on loads the vocabulary; if loading fails the box is
                // unchecked, which stores false and calls this listener again on the off branch.
                // Either way the activity restarts.
                if  ("vrRecog".equals(key)) {
                    if (sharedPreferences.getBoolean(key, false)) {
                        if (!VoiceCommand.loadVocabulary(getActivity())) {
                            ((CheckBoxPreference) findPreference(key)).setChecked(false);
                        }
                    } else {
                        VoiceCommand.unloadVocabulary();
                    }
                    ((PreferencesActivity13) getActivity()).restart();
                } else if ("asr".equals(key)) {
                    // While "asr" is on, "googleListen" and "hotword" are disabled; turning it off
                    // enables both again. This runs only on a change, not when the page is first
                    // shown.
                    if (sharedPreferences.getBoolean(key, false)) {
                        findPreference("googleListen").setEnabled(false);
                        findPreference("hotword").setEnabled(false);
                    } else {
                        findPreference("googleListen").setEnabled(true);
                        findPreference("hotword").setEnabled(true);
                    }
                }
            }
        };

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.prefs_voice);
            ((PreferencesActivity13) getActivity()).checkKey(this);

            // When the hotword service is unavailable, "okGoogle" is disabled and "googleSettings"
            // gets no click handler.
            if (!HotwordServiceClient.isAvailable(getActivity())) {
                findPreference("okGoogle").setEnabled(false);
            } else {
                findPreference("googleSettings").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                     @Override
                     public boolean onPreferenceClick(Preference preference) {
                         // The activity is captured in a final local so the result listener can
                         // restart it after the external screen returns.
                         final PreferencesActivity13 activity = (PreferencesActivity13) getActivity();
                         Intent intent = new Intent();
                         intent.setComponent(new ComponentName("com.google.android.googlequicksearchbox", "com.google.android.voicesearch.VoiceSearchPreferences"));
                         // The listener is set only after startActivityForResult succeeds; if
                         // launching throws (for example when the component is missing), the
                         // exception text is shown and no listener is set.
                         try {
                             activity.startActivityForResult(intent, 0);
                             activity.setNextOnActivityResultListener(new PreferencesHost.OnActivityResultListener() {
                                 @Override
                                 public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                                     activity.restart();
                                     return true;
                                 }
                             });
                         } catch (Exception e) {
                             U.toast(getActivity(), e.toString());
                         }
                         return true;
                     }
                });
            }
            // "voiceCmdOn" is disabled when VoiceCommand.isAvailable is false.
            if (!VoiceCommand.isAvailable(getActivity())) {
                findPreference("voiceCmdOn").setEnabled(false);
            }

            PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(listener);
        }

        @Override
        public void onDestroy() {
            // Pairs with the registration in onCreate, so a destroyed page no longer reacts to
            // preference changes.
            PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(listener);
            super.onDestroy();
        }
    }
}
