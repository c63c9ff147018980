/*
 * Lets the user pick one installed activity and returns its main launch intent to the caller.
 * onCreate copies the installed activities, sorts them by label with a locale Collator and binds
 * them through an ArrayAdapter whose rows are drawn by AppListView.updateAppItem. A click finishes
 * with RESULT_OK and the intent in the "com.ss.squarehome.intent" extra; back finishes with
 * RESULT_CANCELED.
 */
package com.ss.squarehome;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class ApplicationSelectionActivity extends ListActivity {
    private ArrayList<AppInfo> list = new ArrayList<AppInfo>();
    private PackageManager pm;
    private Application application;
    private boolean lightTheme;
    private boolean grayscaleIcon;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate; the assignment also stores the choice for
        // getView.
        if (lightTheme = T.useLightTheme()) {
            setTheme(R.style.AppBaseTheme_Light);
        }
        grayscaleIcon = P.grayscaleIcon(this);
        super.onCreate(savedInstanceState);
        application = (Application) getApplication();
        pm = application.getPackageManager();
        list.addAll(application.getInstalledActivities());
        // A Collator orders labels by the default locale's rules rather than by raw character
        // codes.
        final Collator collator = Collator.getInstance(Locale.getDefault());
        Collections.sort(list, new Comparator<AppInfo>() {
            @Override
            public int compare(AppInfo lhs, AppInfo rhs) {
                String a = lhs.getLabel(getApplicationContext());
                String b = rhs.getLabel(getApplicationContext());
                return collator.compare(a, b);
            }
        });
        getListView().setDividerHeight(0);
        setListAdapter(createListAdapter());
    }

    public ListAdapter createListAdapter() {
        return new ArrayAdapter<AppInfo>(this, 0, list) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = View.inflate(getApplicationContext(), R.layout.item_apps, null);
                    // Background and text colour are set once per inflated row; recycled rows keep
                    // them.
                    U.setBackground(convertView.findViewById(R.id.icon),
                            T.getDrawable(getContext(), T.D_SQUARE_BG1, false));
                    if (lightTheme) {
                        ((TextView) convertView.findViewById(R.id.text))
                                .setTextColor(getContext().getResources().getColor(android.R.color.primary_text_light));
                    }
                }

                AppInfo ai = list.get(position);

                AppListView.updateAppItem(application, pm, convertView, ai, grayscaleIcon);

                return convertView;
            }
        };
    }


    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        AppInfo ai = list.get(position);
        Intent data = new Intent();
        // The result carries the same main intent that AppListView uses to launch the app.
        data.putExtra("com.ss.squarehome.intent", U.getActionMainIntentOf(U.getPackageName(ai.activityInfo), U.getClassName(ai.activityInfo)));
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
