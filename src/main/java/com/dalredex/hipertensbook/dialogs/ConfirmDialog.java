package com.dalredex.hipertensbook.dialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.dalredex.hipertensbook.R;

import java.io.File;

import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;

public class ConfirmDialog extends Dialog {
	/**
	 * Kept so the click listener can start the store intent and show toasts.
	 */
	Context context;
	private File file = null;

	public ConfirmDialog(Context context) {
		super(context, R.style.Holo_Theme_Dialog_Light);
		this.context = context;
	}
	
	public void setFile(File file) {
		this.file = file;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_confirm_layout);
		setCanceledOnTouchOutside(true);

		// Without a file there is nothing to describe, so the dialog closes at once.
		if(file == null) {
			this.dismiss();
			return;
		}
		
		String text;
		// This is a suffix test without the dot, so "notes.pdf" or any name ending in those
		// letters matches; names ending otherwise close the dialog.
		if(file.getName().endsWith("pdf"))
			text = getContext().getResources().getString(R.string.dialog_confirm_pdf_no_app);
		else if(file.getName().endsWith("mobi"))
			text = getContext().getResources().getString(R.string.dialog_confirm_mobi_no_app);
		else if(file.getName().endsWith("epub"))
			text = getContext().getResources().getString(R.string.dialog_confirm_epub_no_app);
		else {
			this.dismiss();
			return;
		}
		
		TextView title = (TextView) findViewById(R.id.dialog_confirm_text);
		title.setText(text);
		
		Button yesButton = (Button)findViewById(R.id.dialog_confirm_b1);
		yesButton.setText(getContext().getResources().getString(R.string.yes));
		yesButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// getPackage picks the package with the same suffix order, so the store page
				// matches the message shown above.
				Intent intent = getIntentToGooglePlay(getPackage());
				if(intent != null)
					try {
						context.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(context, context.getResources().getString(R.string.dialog_confirm_app_error), Toast.LENGTH_SHORT).show();
					}
				else
					Toast.makeText(context, context.getResources().getString(R.string.dialog_confirm_app_error), Toast.LENGTH_SHORT).show();
				dismiss();
				
			}
		});
		
		Button cancelButton = (Button)findViewById(R.id.dialog_confirm_b2);
		cancelButton.setText(getContext().getResources().getString(R.string.cancel));
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				
			}
		});
	}
	
    protected Intent getIntentToGooglePlay(String ePackage) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + ePackage));
        return intent;
    }
    
    private String getPackage() {
    	String ePackage="";
    	
		if(file.getName().endsWith("pdf")) 
			ePackage = getContext().getResources().getString(R.string.dialog_confirm_pdf_app);
		else if(file.getName().endsWith("mobi"))
			ePackage = getContext().getResources().getString(R.string.dialog_confirm_mobi_app);
		else if(file.getName().endsWith("epub"))
			ePackage = getContext().getResources().getString(R.string.dialog_confirm_epub_app);
		
		return ePackage;
	}
}
