/*
 * Full-screen, non-cancelable waiting dialog with a progress bar that advances once per second up
 * to the SMS timeout. newInstance stores the title resource in the arguments; onCreateDialog
 * builds the dialog, reads smstimeout and starts updateProgress, whose background thread posts
 * each new value to the handler's thread.
 */
package com.sap.felizdecathlon.registration;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.widget.ProgressBar;

import com.bratavel.felizdecathalon_cbt.R;

public class MyAlertDialogFragment extends DialogFragment
{

	ProgressBar progressBar;
	int progressStatus = 0;
	int smsTimeout = 0;
	/**
	 * Bound to the looper of the thread that creates the fragment, so the posted progress updates
	 * run there.
	 */
	private Handler handler = new Handler();

	public static MyAlertDialogFragment newInstance(int title)
	{
		MyAlertDialogFragment frag = new MyAlertDialogFragment();
		Bundle args = new Bundle();
		args.putInt("title", title);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		
		Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_NoTitleBar_Fullscreen);
		
		if(dialog == null)
		{
			super.setShowsDialog(false);
		}
		else
		{

			dialog.setContentView(R.layout.register_alert_dialog);
			dialog.setCancelable(false);
			dialog.getWindow().setBackgroundDrawableResource(R.color.dialog_color);
			// The bar steps from 0 toward smsTimeout at one step per second, for example 30 steps
			// over about 30 seconds for a value of 30.
			smsTimeout = getResources().getInteger(R.integer.smstimeout);
			progressBar = (ProgressBar) dialog.findViewById(R.id.progressRegister);
			updateProgress();
		}
		return dialog;

	}
	
	private void updateProgress(){
		// Counting runs on its own thread so that the sleeps do not block the UI thread.
		new Thread(new Runnable() {
		    @SuppressWarnings("static-access")
			public void run() 
		    {
		    	// ends once the dialog is dismissed, so a recreated dialog counts alone
		    	while (progressStatus < smsTimeout && isAdded()) 
		    	{
		    		progressStatus++;
		    		handler.post(new Runnable() {
		    			@Override
		    			public void run()
		    			{
		    				progressBar.setProgress(progressStatus);
		    			}
		    		});
		    		try 
		    		{
		    			// The one-second sleep ties each step to one second of the timeout; an
		    			// interrupt is printed and the loop carries on.
		    			Thread.sleep(1000);
		    		} catch (InterruptedException e) 
		    		{
		    			e.printStackTrace();
		    		}
		    	}
		    }
		  }).start();
	}
}
