/*
 * Screen that shows one help text, chosen by the caller, inside an HTML template in a WebView,
 * with a button that closes it.
 */
package de.talvizo.dewpointandroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

public class HelpActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_page);

        // Read Data from Intent
        Intent intent = getIntent();
        // HelpID carries a string resource id; without it the app overview text is shown.
        int helpid = intent.getIntExtra("HelpID", R.string.help_App_Overview);

        // Setback Data
        WebView wvHelp = findViewById(R.id.wvHelp);

        wvHelp.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        String html = getResources().getString(R.string.help_HTML_Template);

        // The template holds placeholders {0} to {3}, and the brackets make each brace literal in
        // the regex; {0} to {2} get fixed colours and {3} gets the help text.
        html = html.replaceAll("[{]0[}]", "#000000");
        html = html.replaceAll("[{]1[}]", "#FFFFFF");
        html = html.replaceAll("[{]2[}]", "#FF0000");
        html = html.replaceAll("[{]3[}]", getResources().getString(helpid));

        String mime = "text/html";
        String encoding = "UTF-8";
        String baseUrl = "http://local";

        wvHelp.loadDataWithBaseURL(baseUrl, html, mime, encoding, "");


        // Back Button
        Button btnBack = findViewById(R.id.btnHelpClose);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
