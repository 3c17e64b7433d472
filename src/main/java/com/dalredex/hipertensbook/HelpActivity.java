/*
 * Shows a dialog-styled help screen: five HTML-formatted texts and a mail line that opens a send
 * intent addressed to the app's contact string, with the app name as subject. While resumed, it is
 * registered with LoginManager under its class simple name, so download answers reach
 * onDownloaded. A null answer only shows a connection error. A status outside the known set shows
 * a message, sets the LOG_OUT_FLAG result and finishes, after which MainActivity's
 * onActivityResult logs the user out. A touch down outside the window closes the screen.
 */
package com.dalredex.hipertensbook;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;

import com.dalredex.hipertensbook.interfaces.OnDownloadedInterface;
import com.dalredex.hipertensbook.model.Content;
import com.dalredex.hipertensbook.other.LoginManager;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;

public class HelpActivity extends Activity implements OnDownloadedInterface{
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		
		// One TextView variable is reused for all five entries, and each view id is paired with
		// the string resource of the same name.
		TextView text = (TextView) findViewById(R.id.activity_help_1_downloaded);
		text.setText(Html.fromHtml(getResources().getString(
				R.string.activity_help_1_downloaded)));
		
		text = (TextView) findViewById(R.id.activity_help_1_ready);
		text.setText(Html.fromHtml(getResources().getString(
				R.string.activity_help_1_ready)));
		
		text = (TextView) findViewById(R.id.activity_help_1_archival);
		text.setText(Html.fromHtml(getResources().getString(
				R.string.activity_help_1_archival)));
		
		text = (TextView) findViewById(R.id.activity_help_1_preparing);
		text.setText(Html.fromHtml(getResources().getString(
				R.string.activity_help_1_preparing)));
		
		text = (TextView) findViewById(R.id.activity_help_1_new);
		text.setText(Html.fromHtml(getResources().getString(
				R.string.activity_help_1_new)));
		
		// The mail line uses the about screen's string resources, so both screens show and address
		// the same contact.
		TextView mail = (TextView) findViewById(R.id.activity_help_mail);
		mail.setText(Html.fromHtml(getResources().getString(
				R.string.activity_about_mail_text)));
        
        mail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent mail = new Intent(Intent.ACTION_SEND);
				mail.setType("text/plain");
				mail.putExtra(Intent.EXTRA_EMAIL, new String[] { getResources().getString(R.string.activity_about_mail) });
				mail.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
				startActivity(mail);
				
			}
		});

	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		String key = HelpActivity.class.getSimpleName();
		LoginManager.getInstance().registerOnDownloadedInterface(key, this);
		
		resolveUI();
	}
	
	@Override
	public void onPause() {
		String key = HelpActivity.class.getSimpleName();
		LoginManager.getInstance().registerOnDownloadedInterface(key, null);
		
		super.onPause();
	}
	
	// Closes the dialog-styled activity when the user touches outside of it
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		Rect dialogBounds = new Rect();
		getWindow().getDecorView().getHitRect(dialogBounds);
		// getHitRect gives the decor view's bounds, which are compared with the touch position
		// cast to whole pixels; a touch at exactly the right or bottom edge counts as outside.
		if (!dialogBounds.contains((int) event.getX(), (int) event.getY())) 
		{
		    if (event.getAction() == MotionEvent.ACTION_DOWN)
		    {
		    	finish();
		    }
		}
		return super.dispatchTouchEvent(event);
	}
	
	private void resolveUI() {
		
	}

	@Override
	public void onDownloaded(Content c, int ans_type) {
		if(c == null){
			showToast(getResources().getString(R.string.err_conn));
		}else if(!(c.status.equals("ok") || c.status.equals("v_expired") || c.status.equals("no") || c.status.equals("v_self_used") || c.status.equals("v_used") || c.status.equals("v_error") || c.status.equals("v_wait") || c.status.equals("v_owned"))){
			if(c.status.equals("oldApp")){
				showToast(getResources().getString(R.string.err_oldapp));
				Intent returnIntent = new Intent();
			    // MainActivity starts this screen with startActivityForResult, and on seeing this
			    // result code it shows the credential error and logs out.
			    setResult(MainActivity.LOG_OUT_FLAG,returnIntent);     
			    finish();
			}else{
				showToast(getResources().getString(R.string.err_logpass));
				Intent returnIntent = new Intent();
			    setResult(MainActivity.LOG_OUT_FLAG,returnIntent);     
			    finish();
			}
		}
	}
	
	public void showToast(String text){
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

}
