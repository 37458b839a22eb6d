/*
 * Shows a login help screen whose views come from @InjectView fields once the layout is set. It
 * sets the header title, hides the progress bar, records a help view in tracking and closes on a
 * back press.
 */
package com.norrario.mercury.controllers;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norrario.framework.common.inject.InjectView;
import com.norrario.framework.common.inject.Injector;
import com.norrario.mercury.R;
import com.norrario.mercury.tracking.TrackingFactory;
import com.norrario.mercury.tracking.TrackingProvider;

/**
 * The screen that contains login help texts
 */
public class LoginHelpActivity extends Activity implements View.OnClickListener {
    
    @InjectView(R.id.backButton)
    private View mBackBtn;

    @InjectView(R.id.text1)
    private WebView mWebView;

    @InjectView(R.id.help_progressBar)
    private ProgressBar mProgress;
    
    private TrackingProvider mTrackProvider;
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_help);
        // Injection has to follow setContentView, because the annotated ids are looked up in this
        // layout.
        Injector.get(this).inject();

        mBackBtn.setOnClickListener(this);

        mProgress.setVisibility(View.GONE);
        
        mTrackProvider = TrackingFactory.getProvider();
        mTrackProvider.onViewHelpOption();
        
        setTitle();
    }

    private void setTitle() {
        TextView title = (TextView) findViewById(R.id.headerText);

        title.setText(R.string.more_info_title);
        
    }

    @Override
    public void onClick(final View v) {

        finish();

    }

}
