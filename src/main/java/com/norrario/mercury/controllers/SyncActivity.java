/*
 * Shows a three-page help slideshow while the user's contacts are copied and then imported in the
 * background, and reveals a finish button once the import ends. onCreate builds the pager, sets
 * page overlap by screen density and starts CopyTask. When copying completes, CopyTask hands its
 * list of contacts to a new ImportTask. ImportTask records the sync outcome in the user's
 * preferences, hides the progress widgets, appends a fourth page to the adapter's shared fragment
 * list and jumps to it. The finish button opens the activation screen or simply closes, depending
 * on the "from_main" extra.
 */
package com.norrario.mercury.controllers;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norrario.framework.common.inject.InjectView;
import com.norrario.framework.common.inject.Injector;
import com.norrario.framework.model.RawContact;
import com.norrario.framework.wsl.model.UserInfoManager;
import com.norrario.mercury.R;
import com.norrario.mercury.controllers.help.HelpImageFragment;
import com.norrario.mercury.providers.HiContactsProvider;
import com.norrario.mercury.sync.CopyContactsTask;
import com.norrario.mercury.sync.ImportContactsTask;
import com.norrario.mercury.tracking.TrackingFactory;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.util.Date;
import java.util.List;
import java.util.Vector;

public class SyncActivity extends FragmentActivity implements View.OnClickListener {
    public static final String EXIT_ACTION = "EXIT_ACTION";
    public static final int EXIT_APP = 1000;
    /**
     * Built by initialisePaging before the pager receives it; ImportTask later appends to the list
     * it holds.
     */
    private PagerAdapter mAdapter;
    private ViewPager mPager;
    private PageIndicator mIndicator;

    /**
     * These annotated views are filled by the Injector call in onCreate.
     */
    @InjectView(R.id.progress_text)
    View mText;
    @InjectView(R.id.copyprogress)
    ProgressBar mCopyprogress;
    @InjectView(R.id.import_progressBar)
    ProgressBar mImportProgress;
    @InjectView(R.id.wellcome_finish)
    Button mFinish;

    /**
     * Taken from the "from_main" extra; when true, the finish button closes without opening
     * another screen.
     */
    boolean mFromMain = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sync_tutorial);
        // Placed after setContentView, which supplies the views that the annotated fields name.
        Injector.get(this).inject();
        findViewById(R.id.backButton).setVisibility(View.GONE);
        findViewById(R.id.backDivider).setVisibility(View.GONE);

        mFromMain = getIntent().getBooleanExtra("from_main", false);
        setTitle();

        // Must run before setAdapter below, which would otherwise receive a null mAdapter.
        initialisePaging();

        mFinish = (Button) findViewById(R.id.wellcome_finish);
        mFinish.setOnClickListener(this);
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // A negative page margin makes neighbouring pages overlap by that many pixels. For
        // example, a high-density screen with ydpi 150 gets -70. Densities not listed keep the
        // pager's default margin.
        switch (metrics.densityDpi) {
            case DisplayMetrics.DENSITY_HIGH:
                // for 240 dpi devices
                if (metrics.ydpi < 161f) {
                    // High-density screens whose vertical dpi is under 161 get the largest
                    // overlap.
                    mPager.setPageMargin(-70);
                } else {
                    mPager.setPageMargin(-50);
                }
                break;
            case DisplayMetrics.DENSITY_LOW:
                mPager.setPageMargin(-20);
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                mPager.setPageMargin(-30);
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                mPager.setPageMargin(-50);
                break;
            default:
                break;
        }
        mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        mIndicator.setViewPager(mPager);

        // Started last, so the progress bars, adapter and pager already exist when updates and
        // results arrive; the activity is passed as the task's Context.
        CopyTask task = new CopyTask();
        task.execute(this);
    }

    private void setTitle() {
        TextView title = (TextView) findViewById(R.id.headerText);
        title.setText(R.string.wellcome_title);
    }

    /**
     * Creates the three step pages through Fragment.instantiate, each with its own image. It wraps
     * them in an adapter that keeps this same list, so later additions to it become new pages.
     */
    private void initialisePaging() {

        List<Fragment> fragments = new Vector<Fragment>();

        HelpImageFragment step = (HelpImageFragment) Fragment.instantiate(this, HelpImageFragment.class.getName());
        step.setImage(R.drawable.sync_step1);
        fragments.add(step);

        step = (HelpImageFragment) Fragment.instantiate(this, HelpImageFragment.class.getName());
        step.setImage(R.drawable.sync_step2);
        fragments.add(step);

        step = (HelpImageFragment) Fragment.instantiate(this, HelpImageFragment.class.getName());
        step.setImage(R.drawable.sync_step3);
        fragments.add(step);

        this.mAdapter = new PagerAdapter(super.getSupportFragmentManager(), fragments);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	 // Back is not passed to super, so Activity's default back handling is skipped and the
    	 // screen stays up during the sync.
    	 if ((keyCode == KeyEvent.KEYCODE_BACK)) {
             return false;
         }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sets the username before the parent's pre-execute step runs, then feeds its result into the
     * import.
     */
    class CopyTask extends CopyContactsTask {

        @Override
        protected void onPreExecute() {
            mUsername = UserInfoManager.retrieveUsernameFromPrefs(SyncActivity.this);
            super.onPreExecute();
        }

        @Override
        protected List<RawContact> doInBackground(Context... params) {
            // Raises the worker thread to maximum priority before the parent's copying runs.
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            return super.doInBackground(params);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // values[0] is scaled up to become the maximum, so reaching it leaves the bar short of
            // full. For example, 49 becomes 49*100/98 = 50 with integer division, so progress 49
            // shows 98%. The bar is filled to its maximum only when the import finishes.
            mCopyprogress.setMax(values[0] * 100 / 98);
            mCopyprogress.setProgress(values[1]);
        }

        @Override
        protected void onPostExecute(List<RawContact> result) {
            super.onPostExecute(result);
            // The copied contacts become the input of the import.
            new ImportTask().execute(result);
        }
    }

    /**
     * Unlike CopyTask, it runs the parent's pre-execute step first and then sets the username and
     * start time.
     */
    class ImportTask extends ImportContactsTask {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mUserName = UserInfoManager.retrieveUsernameFromPrefs(SyncActivity.this);
            mInitialTime = UserInfoManager.getLastSyncUserContacts(SyncActivity.this,
                    UserInfoManager.retrieveUsernameFromPrefs(SyncActivity.this));
            // A stored value of -1 becomes 0, so the import starts from time zero.
            if (mInitialTime == -1)
                mInitialTime = 0;
        }

        @Override
        protected Integer doInBackground(List<RawContact>... params) {
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Only 200 counts as success. Any other result resets the last-sync time to 0 and
            // skips the visibility update.
            if (result == 200) {
                // Clears the forced-import flag for this user.
                UserInfoManager.setForceImportContacts(SyncActivity.this, false,
                        UserInfoManager.retrieveUsernameFromPrefs(SyncActivity.this));
                Date d = new Date();
                // The current time in milliseconds becomes the start time that the next import
                // reads in onPreExecute.
                UserInfoManager.setLastSyncUserContacts(SyncActivity.this, UserInfoManager.retrieveUsernameFromPrefs(SyncActivity.this),
                        d.getTime());
                try {
                    ContentValues values = new ContentValues();
                    values.put("visible", 1);
                    String selection = "username=?";
                    // Marks every provider row for this username visible. An exception is printed
                    // and swallowed, so the preferences written above still stand.
                    int res = getContentResolver().update(HiContactsProvider.CONTENT_URI, values, selection,
                            new String[] { mUserName });
                    System.out.println("SyncActivity to visible: " + res);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Reset the last sync time so the next import starts from scratch
                UserInfoManager.setLastSyncUserContacts(SyncActivity.this,
                        UserInfoManager.retrieveUsernameFromPrefs(SyncActivity.this), 0);
            }
            // Sync is done. Remove progress bar.
            mCopyprogress.setProgress(mCopyprogress.getMax());
            // These UI steps run for every result, not only success.
            mCopyprogress.setVisibility(View.GONE);
            mImportProgress.setVisibility(View.GONE);
            mText.setVisibility(View.INVISIBLE);
            mFinish.setVisibility(View.VISIBLE);

            // The fourth page is added whatever the result was.
            HelpImageFragment step = (HelpImageFragment) Fragment.instantiate(SyncActivity.this,
                    HelpImageFragment.class.getName());
            step.setImage(R.drawable.sync_step4_success);
            // Outer code can read the adapter's private list because PagerAdapter is an inner
            // class.
            mAdapter.fragments.add(step);
            // Must follow the add so the pager picks up the new count.
            mAdapter.notifyDataSetChanged();
            // getCount() - 1 is the new last index, 3 after the add.
            mPager.setCurrentItem(mAdapter.getCount() - 1);
            
            // Import completion is reported to tracking for every result.
            TrackingFactory.getProvider().onImportComplete();
            super.onPostExecute(result);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.wellcome_finish:
                // When not launched from the main screen, opens the activation screen and forwards
                // "waiting_list" (default false). The activity finishes in both cases.
                if (!mFromMain) {
                    startActivity(new Intent(this, ActivateControllerWeb.class).putExtra("waiting_list",
                            getIntent().getBooleanExtra("waiting_list", false)));
                }
                finish();
                break;
        }
    }

    /**
     * Serves pages straight from the list it was given, so the page count follows that list's
     * size.
     */
    public class PagerAdapter extends FragmentPagerAdapter {
        private List<Fragment> fragments;

        public PagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return this.fragments.get(position);
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }
    }
}
