/*
 * Shows the stored app settings in editable fields and checkboxes, and writes them back when the
 * screen is left. A Settings object is the shared state. refreshSettings copies it into the views,
 * and onPause copies the views back into it and saves. onResume replaces it with a fresh instance
 * before refreshing, so values changed on the station picker or webhook screen appear on return.
 * Buttons open the station picker, the webhook screen and the store listing. Long clicks on labels
 * open HelpActivity with a help text id.
 */
package de.talvizo.dewpointandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import de.talvizo.dewpointandroid.helper.Settings;

import java.text.NumberFormat;

public class SettingsActivity extends Activity {

	/**
	 * Replaced by a new instance in every onResume, so a reference kept from an earlier call would
	 * no longer be the one that onPause saves.
	 */
	Settings settings; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		
		settings = new Settings(this.getApplicationContext());
		// This runs before any checkbox listener below is attached, so setting the stored states
		// here shows no dialog.
		refreshSettings();
	
		Button btnSelectWeatherStation = findViewById(R.id.btnSelectWeatherStation);
		btnSelectWeatherStation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(SettingsActivity.this, SelectWeatherStationActivity.class);
				// The chosen station reaches this screen through the Settings reload in onResume.
				// onPause has already saved the edited fields before the picker opens, so those
				// edits survive the reload.
				SettingsActivity.this.startActivityForResult(i, 1);
			}
		});
		
		Button btnBuyProVersion = findViewById(R.id.btnBuyProVersion);
		btnBuyProVersion.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The market: URI opens the store app. If no app handles it, the
				// ActivityNotFoundException falls through to the web address of the same listing,
				// which a browser can open.
				try {
					Intent marketIntent = new Intent(Intent.ACTION_VIEW);
					marketIntent.setData(Uri.parse("market://details?id=com.example.dewpointpro"));
					startActivity(marketIntent);
				} catch (ActivityNotFoundException e) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.dewpointpro")));
				}				
			}
		});
				
		CheckBox chkDockLeft = findViewById(R.id.chkShowFieldsLeft);
		chkDockLeft.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Any change of the box, on or off, shows a notice asking for an app restart
				// before the layout change takes effect. The new value itself is stored later, in
				// onPause.
				AlertDialog alertDialog = new AlertDialog.Builder(SettingsActivity.this).create();
				alertDialog.setMessage("Bitte starten sie die App neu, damit die Änderung wirksam wird.");
				alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.OK), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {						
					}
				});
				alertDialog.show();				
			}
		});

		final CheckBox chkShowNotifications = findViewById(R.id.chkShowNotifications);
		chkShowNotifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only ticking shows the pro-only notice. The setChecked(false) below fires this
				// listener again with isChecked false, which does nothing, so there is no loop.
				if (isChecked)
				{
					AlertDialog alertDialog = new AlertDialog.Builder(SettingsActivity.this).create();
					alertDialog.setMessage("Nur Pro-Version: Wenn sie das Widget verwenden werden sie benachrichtigt wenn die Luftfeuchtigkeit außen höher bzw. wieder niedriger ist als innen.");
					alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.OK), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {						
						}
					});
					alertDialog.show();
					chkShowNotifications.setChecked(false); // darf nie an sein
				}
			}
		});
		
		// long click to show help 

		findViewById(R.id.txtbOptimumHumidity).setOnLongClickListener(new View.OnLongClickListener() {
			// Each label below opens its own help text. showHelp returns true, so the long click
			// counts as handled.
			@Override
			public boolean onLongClick(View v) {
				return showHelp(R.string.help_SettingsMain_OptimalRangeHumIn); 				
			}
		});		
		findViewById(R.id.txtbToleranceHumidity).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return showHelp(R.string.help_SettingsMain_ToleranceRangeHumIn); 				
			}
		});		
		findViewById(R.id.txtbTolCalcHum).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return showHelp(R.string.help_SettingsMain_ToleranceCalculatedHumidity); 				
			}
		});		
		findViewById(R.id.txtbAltitude).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return showHelp(R.string.help_SettingsMain_Altitude); 				
			}
		});		
		findViewById(R.id.txtbExtendedMode).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return showHelp(R.string.help_SettingsMain_ExtendedMode); 				
			}
		});		

		findViewById(R.id.txtbAutoUpdateWeatherData).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return showHelp(R.string.help_SettingsMain_AutoRefreshWeatherData); 				
			}
		});		
		
		// move focus away from data field 
		findViewById(R.id.txtWeatherStation).requestFocus();
	}

	/**
	 * Humidity values are held as doubles but shown truncated by intValue: 45.7 appears as "45",
	 * and because onPause reads the field back, leaving the screen stores 45. The setChecked calls
	 * fire the listeners attached in onCreate only when a box's state actually changes.
	 */
	private void refreshSettings() {
		// update ui with settings		
		((EditText)findViewById(R.id.txtHumidityOptInLow)).setText(String.format("%d", settings.HumidityInOptimumLow.intValue()));
		((EditText)findViewById(R.id.txtHumidityOptInHigh)).setText(String.format("%d", settings.HumidityInOptimumHigh.intValue()));
		((EditText)findViewById(R.id.txtHumidityTolInLow)).setText(String.format("%d", settings.HumidityInToleranceLow.intValue()));
		((EditText)findViewById(R.id.txtHumidityTolInHigh)).setText(String.format("%d", settings.HumidityInToleranceHigh.intValue()));
		((EditText)findViewById(R.id.txtToleranceCalculatedHum)).setText(String.format("%d", settings.ToleranceCalculatedHumidity.intValue()));		
		((EditText)findViewById(R.id.txtAltitude)).setText(String.format("%d", settings.Altitude));
		
		((CheckBox)findViewById(R.id.chkExtendedMode)).setChecked(settings.ShowExtendedMode);
		
		((CheckBox)findViewById(R.id.chkShowNotifications)).setChecked(settings.ShowNotifications);
		((CheckBox)findViewById(R.id.chkShowFieldsLeft)).setChecked(settings.ShowFieldsLeft);
		((CheckBox)findViewById(R.id.chkAutoUpdateWeatherData)).setChecked(settings.AutoRefreshWeatherData);		
		
		EditText txtWeatherStation = findViewById(R.id.txtWeatherStation);
		txtWeatherStation.setText(settings.WeatherStationName);
		txtWeatherStation.requestFocus();
	}
	
	/**
	 * Public with a single View parameter, the form Android requires for a handler named in a
	 * layout's onClick attribute. The webhook screen saves its own values, and they are picked up
	 * here by the reload in onResume.
	 */
	public void onShowWebhookSettings(View sender)
	{
		Intent webhookSettings = new Intent(this, SettingsWebhooksActivity.class);
		startActivityForResult(webhookSettings, 1);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// get from ui
		// NumberFormat.getInstance() follows the device locale: under a German locale "12,5"
		// parses to 12.5. Text after the leading number is ignored. A field that does not parse
		// keeps its stored value, and the fields after it are still read.
		try { settings.HumidityInOptimumLow = NumberFormat.getInstance().parse(((EditText)findViewById(R.id.txtHumidityOptInLow)).getText().toString()).doubleValue(); } catch (Exception e) {}
		try { settings.HumidityInOptimumHigh = NumberFormat.getInstance().parse(((EditText)findViewById(R.id.txtHumidityOptInHigh)).getText().toString()).doubleValue(); } catch (Exception e) {}
		try { settings.HumidityInToleranceLow = NumberFormat.getInstance().parse(((EditText)findViewById(R.id.txtHumidityTolInLow)).getText().toString()).doubleValue(); } catch (Exception e) {}
		try { settings.HumidityInToleranceHigh = NumberFormat.getInstance().parse(((EditText)findViewById(R.id.txtHumidityTolInHigh)).getText().toString()).doubleValue(); } catch (Exception e) {}
		try { settings.ToleranceCalculatedHumidity = NumberFormat.getInstance().parse(((EditText)findViewById(R.id.txtToleranceCalculatedHum)).getText().toString()).doubleValue(); } catch (Exception e) {}
		// intValue drops the fraction, so "12,5" under a German locale stores an altitude of 12.
		try { settings.Altitude = NumberFormat.getInstance().parse(((EditText)findViewById(R.id.txtAltitude)).getText().toString()).intValue(); } catch (Exception e) {}
		// Checkbox states are copied as they are. The notifications box is never on at this point,
		// because its listener unchecks it.
		settings.ShowExtendedMode = ((CheckBox)findViewById(R.id.chkExtendedMode)).isChecked(); 
		settings.ShowNotifications = ((CheckBox)findViewById(R.id.chkShowNotifications)).isChecked(); 
		settings.ShowFieldsLeft = ((CheckBox)findViewById(R.id.chkShowFieldsLeft)).isChecked(); 
		settings.AutoRefreshWeatherData = ((CheckBox)findViewById(R.id.chkAutoUpdateWeatherData)).isChecked(); 
		
		// save settings
		settings.saveSettings();
	}
	
	@Override
	protected void onResume() {	
		super.onResume();		
		// build a new settings object because weather station might have changed
		settings = new Settings(this.getApplicationContext());
		refreshSettings();
	}
	
	/**
	 * Shared by all the long-click listeners. The help string id travels as the int extra
	 * "HelpID", and returning true tells Android the long click was handled.
	 */
	private boolean showHelp(int HelpID) {
		Intent i = new Intent(this, HelpActivity.class);
    	i.putExtra("HelpID", HelpID);
    	startActivity(i);    	
    	return true;
	}
	
}
