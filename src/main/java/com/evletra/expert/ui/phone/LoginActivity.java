/*
 * Login screen that shows LoginFragment and, on every create, starts AmsipService and binds to it.
 * The binding keeps the service alive with this activity; onDestroy releases the binding if it was
 * made, and the service keeps running because it was also started.
 */
package com.evletra.expert.ui.phone;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Window;

import com.beldanix.vbyantisip.AmsipService;
import com.evletra.expert.R;
import com.evletra.expert.ui.fragment.LoginFragment;

/**
 * Login screen; also starts and binds the SIP service.
 */
public class LoginActivity extends BaseActivity {
    /**
     * Intent extra keys; EXTRA_SHOULD_RETRY is removed from the launch intent in onCreate.
     */
    public static String EXTRA_FORCED = "com.evletra.expert.intent.EXTRA_FORCED";
    public static String EXTRA_SHOULD_RETRY = "com.evletra.expert.intent.EXTRA_SHOULD_RETRY";

    private ServiceConnection connection;
    private Runnable _startServiceRunnable=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // When the window loads a progress bar should be displayed until the content has been loaded
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        getFragmentManager().beginTransaction()
                .add(R.id.container, new LoginFragment())
                .commit();

        /*  remove the retry extra when first entering the activity  */
        getIntent().removeExtra(EXTRA_SHOULD_RETRY);
                
		Handler _startServiceHandler = new Handler();

		
		// Starting the service before binding lets it outlive the binding. BIND_AUTO_CREATE
		// creates the service if needed, and the connection callbacks only log.
		_startServiceRunnable=new Runnable() {
			public void run() 
			{
		    	Intent serviceIntent = new Intent(getApplicationContext(),AmsipService.class);    		
		    	startService(serviceIntent);

		        connection = new ServiceConnection() {
		            public void onServiceConnected(ComponentName className, IBinder service) {
		                Log.i("ActivitySplash","Connected!");
		            }

		            public void onServiceDisconnected(ComponentName className) {
		                Log.i("ActivitySplash","Disconnected!");
		            }
		        };	        
		        bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
		        Log.i("ActivitySplash","bindService done!");
			}
		};

		// start the service right away
		_startServiceHandler.postDelayed(_startServiceRunnable,  0);
    }

    @Override
    public void onDestroy() {
        Log.i("ActivitySplash","lifecycle // onDestroy");
        super.onDestroy();

        // connection is null if the posted runnable never ran, and then there is nothing to
        // unbind; nulling it avoids a second unbind.
        if (connection != null) {
            unbindService(connection);
            connection = null;
        }
    }
}
