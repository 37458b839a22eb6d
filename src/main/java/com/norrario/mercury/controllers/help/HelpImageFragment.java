/*
 * Shows a single drawable in a fragment. The view is inflated once and cached, and later
 * onCreateView calls return that cached view, detaching it from an older parent first.
 */
package com.norrario.mercury.controllers.help;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.norrario.mercury.R;

public class HelpImageFragment extends Fragment
{
	private View mView;
	private int mImageResource;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Once the view exists it is returned without calling setImageResource again, so a
		// setImage call made after the first creation does not change the shown image.
		if (mView != null)
		{
            View parent = (View) mView.getParent();
            // Detach the cached view from its previous parent before reusing it
            if (parent != null && parent != container)
            {
            	((ViewGroup) parent).removeView(mView);
            	return mView;
            }
            else
            {
                return mView;
            }
        }
        else
        {
        	mView = inflater.inflate(R.layout.image_fragment, null);
		}
        
        // If image1 is missing or the resource fails to load, the exception is swallowed and the
        // view is returned without an image.
        try {
        	((ImageView)mView.findViewById(R.id.image1)).setImageResource(mImageResource);
		} catch (Exception e) {
		}
        
        return mView;
	}
	
	/**
	 * Call this before the fragment first creates its view. Until then mImageResource keeps its
	 * default of 0.
	 */
	public void setImage(int res)
	{
		mImageResource = res;
	}

}
