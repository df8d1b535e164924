/*
 * Queries the package manager once in onCreate for this package's main activities in the test
 * category, keeps the results in mTools and shows each one's simple class name. onListItemClick
 * depends on list positions matching mTools, which holds because the adapter is filled in the same
 * order.
 */
package com.htc.android.htcime.tools;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of test tools: this app's activities that declare the test category. A tap starts the
 * chosen one with that category.
 */
public class HTC_IME_Test extends ListActivity {
    private static final String CATEGORY = "htc.intent.category.HTC_IME_Test";

    private List<ResolveInfo> mTools;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Intent query = new Intent(Intent.ACTION_MAIN).addCategory(CATEGORY).setPackage(getPackageName());
        mTools = getPackageManager().queryIntentActivities(query, 0);
        List<String> names = new ArrayList<String>();
        for (ResolveInfo tool : mTools) {
            // Keeps the text after the last dot. A name without a dot stays whole, since
            // lastIndexOf gives -1. Example: "a.b.Foo" gives "Foo".
            names.add(tool.activityInfo.name.substring(tool.activityInfo.name.lastIndexOf('.') + 1));
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        ActivityInfo tool = mTools.get(position).activityInfo;
        // setClassName picks exactly the tapped activity, so the category only travels with the
        // intent.
        startActivity(new Intent(Intent.ACTION_MAIN).addCategory(CATEGORY).setClassName(tool.packageName, tool.name));
    }
}
