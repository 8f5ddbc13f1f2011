/*
 * Edits two webhook URLs and a logging switch through a Settings object, loading them into the
 * views in onCreate and onResume and saving them in onPause. The two test handlers send the URL
 * currently typed, not the stored one, through HTTPRequestStatusTask. That task reports back to
 * resultCallback through this activity as its CompleteListenerStatus, and the outcome is shown as
 * a toast. When the log box is ticked, appendLog writes lines to a text file in the public
 * Documents folder. Ticking the box first requires the storage write permission.
 */
package de.talvizo.dewpointandroid;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import de.talvizo.dewpointandroid.helper.CompleteListenerStatus;
import de.talvizo.dewpointandroid.helper.HTTPRequestStatusTask;
import de.talvizo.dewpointandroid.helper.Settings;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class SettingsWebhooksActivity extends Activity implements CompleteListenerStatus {

	private Settings settings;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_webhooks);	
		settings = new Settings(this.getApplicationContext());		
		refreshSettings();
		// move focus away from data field 
		findViewById(R.id.txtWebhookWindowOpen).requestFocus();
		
		final CheckBox chkWriteLog = findViewById(R.id.chkWriteLog);
		chkWriteLog.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only ticking is checked. If the permission is missing, the request dialog is
				// started and the box is unchecked right away, so the user must tick it again
				// after granting. Unticking needs no permission.
				if (isChecked)
				{
					if (!isStoragePermissionGranted(1)) {
						buttonView.setChecked(false);
					}
				}
			}
		});
	}

	private void refreshSettings() {		
		((EditText)findViewById(R.id.txtWebhookWindowOpen)).setText(settings.WebhookWindowOpen);
		((EditText)findViewById(R.id.txtWebhookWindowClose)).setText(settings.WebhookWindowClose);
		((CheckBox)findViewById(R.id.chkWriteLog)).setChecked(settings.WriteLog);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// get from ui
		try {
			// If a read throws, the fields after it keep their loaded values, and saveSettings
			// below still runs.
			settings.WebhookWindowOpen = ((EditText)findViewById(R.id.txtWebhookWindowOpen)).getText().toString();
			settings.WebhookWindowClose = ((EditText)findViewById(R.id.txtWebhookWindowClose)).getText().toString();
			settings.WriteLog = ((CheckBox)findViewById(R.id.chkWriteLog)).isChecked();
		} catch (Exception e) {
			// do nothing
		} 
		// save settings
		settings.saveSettings();
	}
	
	@Override
	protected void onResume() {	
		super.onResume();		
		// reload settings from storage
		settings = new Settings(this.getApplicationContext());
		refreshSettings();
	}
	
	private boolean showHelp(int HelpID) {
		Intent i = new Intent(this, HelpActivity.class);
    	i.putExtra("HelpID", HelpID);
    	startActivity(i);    	
    	return true;
	}
	
	/**
	 * Uses the same View-parameter form as the other public handlers and opens the overview help
	 * for this screen.
	 */
	public void onShowHelpWebhookSettings(View sender)
	{
		showHelp(R.string.help_webhook_settings_overview);
	}
	
	public void onTestWebhookWindowOpenClick(View sender)
	{
		// Takes the text from the field, so a URL can be tested before it is saved. An empty field
		// is passed on unchanged.
		String url = ((EditText)findViewById(R.id.txtWebhookWindowOpen)).getText().toString();
		HTTPRequestStatusTask t = new HTTPRequestStatusTask(this);
		t.execute(url);
	}

	public void onTestWebhookWindowCloseClick(View sender)
	{
		String url = ((EditText)findViewById(R.id.txtWebhookWindowClose)).getText().toString();
		HTTPRequestStatusTask t = new HTTPRequestStatusTask(this);
		t.execute(url);

		// Called right after execute, it records only the fixed text "Webhook test", not the
		// request's outcome. It writes only when the log box is ticked.
		appendLog("Webhook test");
	}

	@Override
	public void resultCallback(String result, int httpCode) {
		// A result text with httpCode 200 is shown as that text followed by " (200)".
		Toast.makeText(getApplicationContext(), result + " (" + httpCode + ")", Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Check permission to write to external storage (eg SDCard)
	 * @param requestcode request code for the permission request
	 * @return true if the permission is already granted
	 */
	private boolean isStoragePermissionGranted(int requestcode) {
	    // From API 23 the permission is checked at runtime. When it is missing, the request is
	    // sent and false is returned at once, before the user answers.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
	                == PackageManager.PERMISSION_GRANTED) {
	            return true;
	        } else {
	            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestcode); // no return of the result - have to get it again
	            return false;
	        }
	    } else { //permission is automatically granted on sdk<23 upon installation	       
	        return true;
	    }
	}
	
	public void appendLog(String text) {
		
		// Reads the on-screen box, not settings.WriteLog, so an unsaved tick already enables
		// logging.
		if (!((CheckBox)findViewById(R.id.chkWriteLog)).isChecked()) return; // log not enabled

		EditText txtOut = findViewById(R.id.txtLogOutput);
		txtOut.setVisibility(View.VISIBLE);
		
		// setText resets the field on each call to show the log file path. Any error messages
		// below are appended after it.
		txtOut.setText("Dateiname: " + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath()+ "/dewpointlog/dewpointlog.txt");
		
		File logDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "dewpointlog");
		// mkdirs returns false when the folder already exists, so isDirectory is needed to count
		// that case as success.
		boolean success = logDir.mkdirs() || logDir.isDirectory();

		if (!success) {
			Log.e("widget log", "Directory not created");
			txtOut.append("\nLog-Verzeichnis konnte nicht erstellt werden.");
		}
		// File creation is still tried even if the folder step failed. Errors are shown in the
		// output field instead of being thrown.
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + "/dewpointlog", "dewpointlog.txt");
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				txtOut.append("\nLog-Datei konnte nicht erstellt werden: " + e.getMessage());
			}
		}
		try {
			// The FileWriter is opened in append mode, so each text goes on a new line after the
			// existing content. The writer is closed after every call.
			BufferedWriter buf = new BufferedWriter(new FileWriter(file, true));
			buf.append(text);
			buf.newLine();
			buf.close();
		}
		catch (IOException e) {
			// Error writing file
			e.printStackTrace();
			txtOut.append("\nFehler beim Schreiben in die Log-Datei: " + e.getMessage());
		}
	}

}
