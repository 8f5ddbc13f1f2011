/*
 * Configures a newly added widget. It reads the widget id from the launching intent and shows a
 * hint when no weather station is stored. On OK it draws the widget once and returns the id to the
 * host with the result.
 */
package de.talvizo.dewpointandroid;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.talvizo.dewpointandroid.helper.Settings;

public class WidgetConfigActivity extends Activity {

	/**
	 * Stays INVALID_APPWIDGET_ID when the intent has no extras or carries no id.
	 */
	private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	/**
	 * Never changed here, so OK always returns RESULT_OK.
	 */
	private int activityResult = RESULT_OK;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.widget_config_activity);

		Settings settings = new Settings(this.getApplicationContext());
		
		// find the widget id
		Intent intent = getIntent();
	    Bundle extras = intent.getExtras(); 
	    if (extras != null) {
	        mAppWidgetId = extras.getInt(
	                AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);	        	       
	    }
	    
	    // hint if no weather station is selected
	    if ((settings.WeatherStationId == null) || (settings.WeatherStationId.length() == 0))
	    {
    		findViewById(R.id.txtWidgetNoWeatherStation).setVisibility(TextView.VISIBLE);
	    }
	    // Shown every time, unlike the station hint above.
	    findViewById(R.id.txtWidgetAdVersion).setVisibility(TextView.VISIBLE);
		
			
		final Button btnOk = findViewById(R.id.btn_widget_config_ok);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent retIntent = new Intent();
				retIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId); 	    
				initializeAppWidget();
				// setResult must come before finish so that the host receives the id together with
				// the result.
				setResult(activityResult, retIntent); // if called from widget manager			
				finish();
			}
		});
	}

	/**
	 * With a configure activity the host sends no first update, so the new widget is drawn here.
	 */
	private void initializeAppWidget() {
		new DewPointWidget().onUpdate(getApplicationContext(), AppWidgetManager.getInstance(getApplicationContext()), new int[]{mAppWidgetId});
	}		
	
}
