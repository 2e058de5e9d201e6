/*
 * Shows a screen whose only button opens ForumActivity through the injected context.
 */
package com.miritro.thailawlibrary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;
import com.google.inject.Inject;

import roboguice.inject.InjectView;

@SuppressLint("SetJavaScriptEnabled")
public class Forum extends RoboSherlockFragment {
	
	@InjectView(R.id.btnOpenForum) private Button btnOpenForum;
	@Inject private Context mContext;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The super call comes first because RoboGuice fills btnOpenForum there; using it before
		// would hit an unset field.
		super.onViewCreated(view, savedInstanceState);
		
		btnOpenForum.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mContext.startActivity(new Intent(mContext, ForumActivity.class));
			}
		});
	}
    
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum, container, false);
    }
	
}
