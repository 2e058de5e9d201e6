/*
 * Lets the user post a feedback message and an optional reply email to the shop server from a menu
 * action. checkInputs validates both fields, then sendMessage stores the email in shared
 * preferences, which onViewCreated reads to prefill the field next time, and, if the device is
 * online, starts an asynchronous POST with this fragment as the listener. The progress dialog
 * opened before the request is dismissed in either callback.
 */
package com.miritro.thailawlibrary;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;
import com.miritro.rest.RestClient;
import com.miritro.thailawlibrary.helper.ShopServerUtilities;

import javax.inject.Inject;

import roboguice.inject.InjectView;

public class Feedback extends RoboSherlockFragment implements RestClient.OnRequestFinishListener {

	private static final int MENU_ITEM_SEND_MESSAGE=9001;
	
	@InjectView(R.id.edtMessage) EditText edtMessage;
	@InjectView(R.id.edtEmail) EditText edtEmail;
	private ProgressDialog mProgressDialog;
	
	private static final String USER_EMAIL_PREF = "USER_EMAIL_PREF";
	private static final String USER_EMAIL_KEY = "USER_EMAIL_KEY";
	@Inject InputMethodManager inputMethodManager;

	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Without this the send action added in onCreateOptionsMenu would not appear.
        setHasOptionsMenu(true);
    }
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		edtEmail.setText(getActivity().getSharedPreferences(USER_EMAIL_PREF, Context.MODE_PRIVATE).getString(USER_EMAIL_KEY, ""));
	}
    
    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuItem menuItem = menu.add(Menu.NONE, MENU_ITEM_SEND_MESSAGE, Menu.NONE, R.string.send_message);
        menuItem.setIcon(R.drawable.ic_sendmail);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT|MenuItem.SHOW_AS_ACTION_ALWAYS);
        
        super.onCreateOptionsMenu(menu, inflater);
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    	case MENU_ITEM_SEND_MESSAGE:
    		checkInputs();
    		
    		// Returning true consumes the item, so super is not consulted for it.
    		return true;
    	}
    	
    	return super.onOptionsItemSelected(item);
    }
    
    /**
     * The message must contain non-space text; the email may be blank, but once non-blank it must
     * match the email pattern, which is tested on the untrimmed text. Only when both checks pass
     * is anything sent.
     */
    private void checkInputs() {
    	if ( edtMessage.getText().toString().trim().length() == 0 ) {
    		Toast.makeText(getActivity(), getString(R.string.please_enter_message), Toast.LENGTH_SHORT).show();
    	} else if ( edtEmail.getText().toString().trim().length() > 0 && !Patterns.EMAIL_ADDRESS.matcher(edtEmail.getText().toString()).matches() ) {
    		Toast.makeText(getActivity(), getString(R.string.invalid_email), Toast.LENGTH_SHORT).show();
    	} else {
    		sendMessage(edtEmail.getText().toString(), edtMessage.getText().toString());
    	}
    }
    
    private void sendMessage(String email, String message) {
    	// The email is saved before the online check, so it is kept even when nothing is sent.
    	saveUserEmail(email);
    	
    	if ( ShopServerUtilities.isOnline(getActivity()) ) {
    		inputMethodManager.hideSoftInputFromWindow(edtMessage.getWindowToken(), 0);
        	// Indeterminate and cancelable, so the user can dismiss it while the request runs; the
        	// callbacks dismiss it again when it finishes.
        	mProgressDialog = ProgressDialog.show(getActivity(), getString(R.string.sending)+"...", getString(R.string.please_wait), true, true);
        	
            RestClient restClient = new RestClient("http://server.example:8000/shop/send_feedback");
            restClient.addHeader("Authorization", "Bearer YOUR_API_TOKEN");
            restClient.addParam("client", "android");
            restClient.addParam("message", message);
            restClient.addParam("email", email);
            restClient.setOnRequestFinishListener(this);
            restClient.execute(RestClient.RequestMethod.POST);
    	} else {
    		Toast.makeText(getActivity(), getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
    	}
    }
    
    private void saveUserEmail(String email) {
    	SharedPreferences.Editor editor = getActivity().getSharedPreferences(USER_EMAIL_PREF, Context.MODE_PRIVATE).edit();
    	editor.putString(USER_EMAIL_KEY, email);
    	editor.commit();
    }

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.feedback, container, false);
    }

	@Override
	public void onRequestFinish(RestClient.RequestMethod requestMethod, int responseCode, String responseReason, String response) {
		// The message box is cleared for every finished request, whatever responseCode the server
		// returned.
		edtMessage.setText("");
		// The answer may come after the fragment has left its activity, with nothing to show it on.
		if ( isAdded() ) {
			Toast.makeText(getActivity(), getString(R.string.finish), Toast.LENGTH_SHORT).show();
		}
		
		if ( mProgressDialog != null ) {
			mProgressDialog.dismiss();
		}
	}

	@Override
	public void onRequestFinishWithError() {
		if ( isAdded() ) {
			Toast.makeText(getActivity(), getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
		}
		
		if ( mProgressDialog != null ) {
			mProgressDialog.dismiss();
		}
	}

}
