/*
 * Dialog backend that shows a two-button info dialog with a link to a policy page, configured from
 * a string map. init copies the map's values into fields, and requestDialog shows an AlertDialog
 * built from them; both do this inside runnables passed to runOnUiThread, and the button handlers
 * also run on the UI thread. The back button and cancelling report button 1 through DialogManager,
 * while the policy button reports 0 and then opens the policy URL, either in an in-app web view or
 * through an ACTION_VIEW intent. Logging of each step is turned on by the debug-logs key.
 */
package com.hg.android.cocos2dx.hgutil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.hg.android.cocos2dx.Application;

import java.util.HashMap;

public class DialogBackendInfoDialog implements DialogBackend 
{
	// MARK: - Private Properties
	private static final String BACKEND_KEY_TITLE = "info.title"; 
	/**
	 * Keys looked up in backendData by init; absent keys fall back to the defaults given there,
	 * text for strings and false for flags.
	 */
	private static final String BACKEND_KEY_MESSAGE = "info.message"; 
	private static final String BACKEND_KEY_BACK_BUTTON = "info.back.button";
	private static final String BACKEND_KEY_POLICY_BUTTON = "info.policy.button"; 
	private static final String BACKEND_KEY_USE_WEBVIEW = "info.use.webview";
	private static final String BACKEND_KEY_POLICY_URL = "info.policy.url"; 
	private static final String BACKEND_KEY_DEBUG_LOGS = "info.debug.logs";

	private static final String LOG_TAG = "DialogBackend-Info";
	
	private boolean dialogUseWebView;
	private String dialogTitle;
	private String dialogMessage;
	private String dialogBackButton;
	private String dialogPolicyButton;
	/**
	 * Parsed once in init and used both as the ACTION_VIEW data and, as a string, for the web
	 * view.
	 */
	private Uri policyURL;
	private boolean mEnableLogs;
	private String mModuleIdentifier;
	
	// MARK: - DialogBackend
	@Override
	public void init(final String moduleIdentifier, final HashMap<String, String> backendData)
	{
		Activity activity = Application.getInstance(); 
		
		activity.runOnUiThread(new Runnable()
        {
			public void run()
			{ 
				// Read first so the logging check at the end of this runnable sees it; the other
				// fields are read later only by UI-thread code, the same thread that sets them.
				mEnableLogs = Utility.getBooleanProperty(BACKEND_KEY_DEBUG_LOGS, backendData, false);
				mModuleIdentifier = moduleIdentifier;
				dialogTitle = Utility.getStringProperty(BACKEND_KEY_TITLE, backendData, "");
				dialogMessage = Utility.getStringProperty(BACKEND_KEY_MESSAGE, backendData, "");
				dialogBackButton = Utility.getStringProperty(BACKEND_KEY_BACK_BUTTON, backendData, "");
				dialogPolicyButton = Utility.getStringProperty(BACKEND_KEY_POLICY_BUTTON, backendData, "");
				dialogUseWebView = Utility.getBooleanProperty(BACKEND_KEY_USE_WEBVIEW, backendData, false);
				String url = Utility.getStringProperty(BACKEND_KEY_POLICY_URL, backendData, "");
				policyURL = Uri.parse(url);
				
	            if (mEnableLogs)
				{
					Log.i(LOG_TAG, "DialogBackend-Info(" + mModuleIdentifier + "): init()");
					Log.i(LOG_TAG, "    Title: " + dialogTitle);
					Log.i(LOG_TAG, "    Message: " + dialogMessage);
					Log.i(LOG_TAG, "    Back Button: " + dialogBackButton);
					Log.i(LOG_TAG, "    Policy Button: " + dialogPolicyButton);
					Log.i(LOG_TAG, "    Policy URL: " + policyURL);
					Log.i(LOG_TAG, "    Use Webview: " + dialogUseWebView);
					Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
				}
			}
		});
	}

	@Override
	public void dispose()
	{
	    // Only logs; the fields are kept and no dialog is dismissed here.
	    if (mEnableLogs)
        {
	        Log.i(LOG_TAG, "DialogBackend-Info(" + mModuleIdentifier + "): dispose()");
	        Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
        }
	}

	@Override
	public void requestDialog(final int requestType)
	{
		Activity activity = Application.getInstance(); 
		
		activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (mEnableLogs)
                {
                    Log.i(LOG_TAG, "DialogBackend-Info(" + mModuleIdentifier + "): requestDialog()");
                    Log.i(LOG_TAG, "    RequestType: " + requestType);
                    Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
                }
	
                // requestType is only logged, so the same dialog is shown for every request type.
                AlertDialog.Builder dialog = new AlertDialog.Builder(Application.getInstance());
                
                dialog.setTitle(dialogTitle);
                dialog.setMessage(dialogMessage);
                
                dialog.setPositiveButton(dialogBackButton, new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int whichButton) 
                    {
                        onBackClicked();
                    }
                });
                
                // The policy action sits on the negative button and back on the positive one,
                // reporting 0 and 1 respectively.
                dialog.setNegativeButton(dialogPolicyButton, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which) 
                    {
                        onPolicyClicked();
                    }
                });
                
                // Cancelling the dialog, e.g. with the back key, counts as the back button.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
                {
                    @Override
                    public void onCancel(DialogInterface dialog) 
                    {
                        onBackClicked();
                    }
                });
                
                dialog.create();
                
                dialog.show();
            }
        });
	}
	
	// MARK: - Private methods
    private void onPolicyClicked() 
    {     
        if (mEnableLogs)
        {
            Log.i(LOG_TAG, "DialogBackend-Info(" + mModuleIdentifier + "): onPolicyClicked()");
            Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
        }
        
        // The press is reported before the URL is opened, so native code hears of it even if
        // opening fails.
        DialogManager.fireOnDialogButtonPressed(mModuleIdentifier, 0);

        try 
		{
		    if (dialogUseWebView)
		    {
		        Utility.openWebViewForUrl(dialogPolicyButton, policyURL.toString(), dialogBackButton);
		    }
		    else
            {
		        Activity activity = Application.getInstance(); 
                activity.startActivity(new Intent(Intent.ACTION_VIEW, policyURL));
            }
		}
		catch (Exception e) 
		{											
			// The fallback applies only when an external app was tried: if startActivity throws,
			// for example with no app to handle the URL, the web view is used instead, while a
			// failing web view is not retried.
			if (!dialogUseWebView)
			{
				Utility.openWebViewForUrl(dialogPolicyButton, policyURL.toString(), dialogBackButton);
			}
		}
    }
    
    private void onBackClicked() 
    {       
        if (mEnableLogs)
        {
            Log.i(LOG_TAG, "DialogBackend-Info(" + mModuleIdentifier + "): onBackClicked()");
            Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
        }
        
        DialogManager.fireOnDialogButtonPressed(mModuleIdentifier, 1);
    }
    
}
