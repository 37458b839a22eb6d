/*
 * Welcome tutorial that pages through three help images with a circle indicator and stays open
 * until its Finish button is pressed. onCreate builds the fragments and adapter first, then
 * attaches the adapter to the pager, picks a page margin for the screen density and links the
 * indicator, so initialisePaging must run before the pager setup. The header's back controls, the
 * progress bar and the second text line are hidden.
 */
package com.norrario.mercury.beta;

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
import android.widget.TextView;

import com.norrario.mercury.R;
import com.norrario.mercury.controllers.help.HelpImageFragment;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.util.List;
import java.util.Vector;

public class TutoActivity extends FragmentActivity implements View.OnClickListener{

	private PagerAdapter mAdapter;
	private Button mFinish;
	private ViewPager mPager;
	private PageIndicator mIndicator;
	
	private View mText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wellcome_pager);
		findViewById(R.id.backButton).setVisibility(View.GONE);
		findViewById(R.id.backDivider).setVisibility(View.GONE);
		setTitle();
		this.initialisePaging();
		
		mFinish = (Button)findViewById(R.id.wellcome_finish);
		mFinish.setOnClickListener(this);
		mFinish.setVisibility(View.VISIBLE);
		mPager = (ViewPager)findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		// Page margin depends on the screen density
		DisplayMetrics metrices = getResources().getDisplayMetrics();  
		// Negative margins pull neighbouring pages over each other by that many pixels; densities
		// not listed keep the pager's default margin.
		switch (metrices.densityDpi) {  
		case DisplayMetrics.DENSITY_MEDIUM:  
			mPager.setPageMargin(-30);  
		    break;  

		case 240:  
			// On 240 dpi screens that report a vertical dpi under 161, the overlap grows to 70
			// pixels.
			if(metrices.ydpi < 161) {
				mPager.setPageMargin(-70);
			}else {
				mPager.setPageMargin(-50);
			}
			break;
		case 320: 
			mPager.setPageMargin(-50);
		    break; 

		case 120:
			mPager.setPageMargin(-20);
		    break;
		}

		mText = findViewById(R.id.wellcome_text1);
		findViewById(R.id.wellcome_progressBar).setVisibility(View.GONE);
		findViewById(R.id.wellcome_text2).setVisibility(View.GONE);
		mIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
		// Linked after setAdapter so the indicator can take its page count from the pager's
		// adapter.
		mIndicator.setViewPager(mPager);
	}

	
	private void setTitle(){
		TextView textview = ((TextView)findViewById(R.id.headerText));
		textview.setText(R.string.wellcome_title);
		
	}

	private void initialisePaging() {

		List<Fragment> fragments = new Vector<Fragment>();
		// Each fragment gets its image before it is handed to the adapter, which returns these
		// same instances by position.
		HelpImageFragment image1 = (HelpImageFragment)Fragment.instantiate(this, HelpImageFragment.class.getName());
		image1.setImage(R.drawable.sync_step1);
		fragments.add(image1);
		
		HelpImageFragment image2 = (HelpImageFragment)Fragment.instantiate(this, HelpImageFragment.class.getName());
		image2.setImage(R.drawable.sync_step2);
		fragments.add(image2);
		
		HelpImageFragment image3 = (HelpImageFragment)Fragment.instantiate(this, HelpImageFragment.class.getName());
		image3.setImage(R.drawable.sync_step3);
		fragments.add(image3);		
		
		this.mAdapter = new PagerAdapter(super.getSupportFragmentManager(), fragments);
	}

   
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false without calling the superclass keeps the activity's default back-key
		// handling from starting, so the Finish button is the way out.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.wellcome_finish:
			this.finish();
			break;
		default:
			break;
		}
		
	}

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
