package com.cylevel.shawarmakings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class SplashActivity extends Activity {
	
	Handler handel = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		
		handel.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				Intent loadSplash = new Intent(SplashActivity.this, MainActivity.class);
				startActivity(loadSplash);
				finish();				
			}
		}, 1000);		
	}
	
	@Override
	protected void onDestroy() {
		handel.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
