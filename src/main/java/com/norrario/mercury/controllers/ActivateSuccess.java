/*
 * Shows the activation success screen: a one-page ViewPager holding a single help image fragment,
 * with a hidden page indicator and a finish button. onCreate must build the adapter in
 * initialisePaging before the pager is looked up and given that adapter. The pager margin is then
 * set by screen density. The finish button broadcasts an exit request and closes the activity, and
 * back is swallowed.
 */
package com.norrario.mercury.controllers;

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
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norrario.framework.common.inject.InjectView;
import com.norrario.framework.common.inject.Injector;
import com.norrario.mercury.R;
import com.norrario.mercury.controllers.help.HelpImageFragment;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.util.List;
import java.util.Vector;

/**
 * Shows the activation success page with a finish button
 * 
 */
public class ActivateSuccess extends FragmentActivity implements OnClickListener{

	@InjectView(R.id.progress_text)
    View mText;
	
	@InjectView(R.id.copyprogress)
	ProgressBar mCopyprogress;
	
	@InjectView(R.id.import_progressBar)
	ProgressBar mImportProgress;
	
	/**
	 * Injected here and then looked up again by the same id in onCreate before being configured.
	 */
	@InjectView(R.id.wellcome_finish)
	Button mFinish;
	private ViewPager mPager;
    private PagerAdapter mAdapter;
    /**
     * Action of the exit broadcast, which carries EXIT_APP under the "value" extra.
     */
    public static final String EXIT_ACTION= "EXIT_ACTION";
    public static final int EXIT_APP = 1000;
    private PageIndicator mIndicator;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sync_tutorial);
        Injector.get(this).inject();
		findViewById(R.id.backButton).setVisibility(View.GONE);
		findViewById(R.id.backDivider).setVisibility(View.GONE);
		
		setTitle();
		initialisePaging();
		mFinish = (Button)findViewById(R.id.wellcome_finish);
		mFinish.setText(R.string.wellcome_finish_activate);
		mFinish.setVisibility(View.VISIBLE);
		mFinish.setOnClickListener(this);
		// Hides the copy progress bar, which this screen does not use.
		mCopyprogress.setVisibility(View.GONE);
		
		mPager = (ViewPager)findViewById(R.id.pager);
		// mAdapter was created by initialisePaging above; moving that call after this line would
		// leave the pager without an adapter.
		mPager.setAdapter(mAdapter);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
	    // Negative margins make neighbouring pages overlap by that many pixels. Densities not
	    // listed here keep the pager's default margin of zero.
	    switch(metrics.densityDpi){
	    case DisplayMetrics.DENSITY_LOW:
	        mPager.setPageMargin(-20); //für LDPI
	        break;
	    case DisplayMetrics.DENSITY_MEDIUM:
	        mPager.setPageMargin(-30); //für MDPI
	        break;
	    case DisplayMetrics.DENSITY_HIGH:
	        mPager.setPageMargin(-50); //für HDPI
	        break;
	    case DisplayMetrics.DENSITY_XHIGH:
	        mPager.setPageMargin(-50); //für XHDPI
	        break;
	    }
	    // With a single page the indicator would show one dot; it is hidden but still bound to the
	    // pager.
	    CirclePageIndicator indicator = (CirclePageIndicator)findViewById(R.id.indicator);
	    indicator.setVisibility(View.GONE);
	    mIndicator = indicator;
	    mIndicator.setViewPager(mPager);
	}

	private void setTitle() {
	((TextView)findViewById(R.id.headerText)).setText(R.string.activate_title);
	}
	
    /**
     * The fragment is created through Fragment.instantiate and given its image before being
     * wrapped in the adapter as the only page.
     */
    private void initialisePaging() {
        List<Fragment> fragments = new Vector<Fragment>();
        HelpImageFragment fragment = (HelpImageFragment) Fragment.instantiate(this,HelpImageFragment.class.getName());
		fragment.setImage(R.drawable.act_ok);
		fragments.add(fragment);
        mAdapter = new PagerAdapter(super.getSupportFragmentManager(), fragments);
    }
    
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
    }
	
	@Override
	public void onClick(View v) {
		// Only the finish button id is handled; clicks from any other view fall through and do
		// nothing.
		switch (v.getId()){
		case R.id.wellcome_finish:{
            Intent intent = new Intent();
            intent.setAction(EXIT_ACTION);
            intent.putExtra("value", EXIT_APP);
            sendBroadcast(intent);
			finish();
				break;
		}
		}		
	}
	
    /**
     * Serves fragments by position from the list it was given, keeping a reference to that list
     * rather than copying it.
     */
    public class PagerAdapter extends FragmentPagerAdapter { 
        private List<Fragment> fragments;   

        public PagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            // Valid positions are 0 to getCount() minus 1; with one fragment, only position 0 is
            // requested.
            return this.fragments.get(position);
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }
    }
}
