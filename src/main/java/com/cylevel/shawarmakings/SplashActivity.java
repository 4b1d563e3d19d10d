/*
 * Shows the splash layout for one second, then starts MainActivity and finishes itself so back
 * does not return here.
 */
package com.cylevel.shawarmakings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class SplashActivity extends Activity {
	
	Handler handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				Intent loadMain = new Intent(SplashActivity.this, MainActivity.class);
				startActivity(loadMain);
				finish();				
			}
		}, 1000);		
	}
	
	@Override
	protected void onDestroy() {
		// Removing pending callbacks stops MainActivity from being started if the splash is
		// destroyed before the second passes.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
