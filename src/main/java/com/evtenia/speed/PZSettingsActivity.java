/*
 * Builds in code a settings screen for values kept in the "EvteNiaClient" shared preferences: a
 * dev server host and port, a metrics collector host and port, and two flags. onCreate builds the
 * views, fills them from stored values and wires the buttons. Cancel closes without writing, while
 * Save writes every value and closes only if that succeeds. The field widgets are created in
 * buildLayout, so loadSettings and the listener setup must run after it.
 */
package com.evtenia.speed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

public class PZSettingsActivity extends Activity {

    private CheckBox devServerCheck, usePzCheck;
    private EditText devServerHost, devServerPort;
    private EditText metricsHost, metricsPort;
    private Button cancelButton, saveButton;

    /**
     * Every read and write on this screen goes through this one private preferences file.
     */
    private static SharedPreferences getPrefs(Context ctx) {
        return ctx.getSharedPreferences("EvteNiaClient", Context.MODE_PRIVATE);
    }

    /**
     * Stacks a header, two host-and-port rows, a checkbox row, a weighted spacer and a button row
     * from top to bottom.
     */
    private View buildLayout() {
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(10,10,10,10);

        TextView header = new TextView(this);
        header.setText(getAppLabel() + " - PZ Settings");
        header.setTextSize(22);

        // LAYOUT FOR SERVER IP AND PORT
        LinearLayout pzIpLayout = new LinearLayout(this);
        pzIpLayout.setOrientation(LinearLayout.HORIZONTAL);
        devServerHost = new EditText(this);
        devServerHost.setHint("pz dev server ip");
        devServerHost.setSingleLine(true);
        // A number keyboard with the decimal flag gives digits and a dot, which is enough to type
        // dotted IPv4 addresses.
        devServerHost.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        devServerPort = new EditText(this);
        devServerPort.setHint("port");
        devServerPort.setSingleLine(true);
        devServerPort.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Wrap-content width with weight 1 splits a row's spare width evenly, so the host and port
        // fields share their row equally. The checkbox and button rows reuse this object for their
        // spacers, so each spacer takes the spare width and pushes the right-hand widget to the
        // edge.
        LinearLayout.LayoutParams editTextWeightedLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        pzIpLayout.addView(devServerHost, editTextWeightedLayout);
        pzIpLayout.addView(devServerPort, editTextWeightedLayout);

        //LAYOUT FOR METRICS IP AND PORT
        LinearLayout metricsIpLayout = new LinearLayout(this);
        metricsIpLayout.setOrientation(LinearLayout.HORIZONTAL);
        pzIpLayout.setOrientation(LinearLayout.HORIZONTAL);
        metricsHost = new EditText(this);
        metricsHost.setHint("metrics server ip");
        metricsHost.setSingleLine(true);
        metricsHost.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        metricsPort = new EditText(this);
        metricsPort.setHint("port");
        metricsPort.setSingleLine(true);
        metricsPort.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        LinearLayout.LayoutParams metricsEditTextWeightedLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        metricsIpLayout.addView(metricsHost, metricsEditTextWeightedLayout);
        metricsIpLayout.addView(metricsPort, metricsEditTextWeightedLayout);

        // LAYOUT FOR CHECKBOX
        LinearLayout checkLayout = new LinearLayout(this);
        checkLayout.setOrientation(LinearLayout.HORIZONTAL);
        devServerCheck = new CheckBox(this);
        devServerCheck.setText("Use Dev Server");

        CheckBox metricsIps = new CheckBox(this);
        metricsIps.setText("Use Metrics Ip");

        usePzCheck = new CheckBox(this);
        usePzCheck.setText("Use PZ");

        checkLayout.addView(devServerCheck);
        checkLayout.addView(new Space(this), editTextWeightedLayout);
        checkLayout.addView(usePzCheck);

        // LAYOUT FOR BUTTON
        LinearLayout actionLayout = new LinearLayout(this);
        actionLayout.setOrientation(LinearLayout.HORIZONTAL);
        cancelButton = new Button(this);
        cancelButton.setText("Cancel");
        saveButton = new Button(this);
        saveButton.setText("Save");
        actionLayout.addView(cancelButton);
        actionLayout.addView(new Space(this), editTextWeightedLayout);
        actionLayout.addView(saveButton);

        // ------ Add view
        LinearLayout.LayoutParams linearLayoutMarginParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayoutMarginParams.setMargins(10, 10, 10, 10);
        content.addView(header, linearLayoutMarginParams);
        content.addView(pzIpLayout, linearLayoutMarginParams);
        content.addView(metricsIpLayout, linearLayoutMarginParams);
        content.addView(checkLayout, linearLayoutMarginParams);
        // In the vertical container, weight 1 gives this spacer the spare height, which keeps the
        // button row at the bottom.
        content.addView(new Space(this), editTextWeightedLayout);
        content.addView(actionLayout, linearLayoutMarginParams);
        return content;
    }

    /**
     * Falls back to "N/A" when looking up the label throws.
     */
    private String getAppLabel() {
        String appTitle = "N/A";
        try {
            appTitle = getApplicationInfo().loadLabel(getPackageManager()).toString();
        } catch (Exception ex) {
        }
        return appTitle;
    }

    /**
     * Host fields stay empty, showing their hints, when no value or an empty string is stored.
     * Port fields always show a number, 8811 and 56789 by default, and both checkboxes start
     * unchecked.
     */
    private void loadSettings() {
        SharedPreferences prefs = getPrefs(this);

        String devServer = prefs.getString("dev_server", null);
        if (devServer != null && !devServer.isEmpty())
            devServerHost.setText(devServer);

        long devPort = prefs.getLong("dev_port", 8811);
        devServerPort.setText("" + devPort);


        String metricsIP = prefs.getString("dev_collector_ip", null);
        if (metricsIP != null && !metricsIP.isEmpty())
            metricsHost.setText(metricsIP);

        long metricsPortNbr = prefs.getLong("dev_collector_port", 56789);
        metricsPort.setText("" + metricsPortNbr);

        boolean devEnabled = prefs.getBoolean("dev_enabled", false);
        devServerCheck.setChecked(devEnabled);

        boolean usePzCheckBox = prefs.getBoolean("use_pz", false);
        usePzCheck.setChecked(usePzCheckBox);
    }

    @SuppressLint("ApplySharedPref")
    private boolean saveSettings() {
        SharedPreferences prefs = getPrefs(this);
        SharedPreferences.Editor editor = prefs.edit();
        try {
            String server = devServerHost.getText().toString();
            if (server != null)
                editor.putString("dev_server", server);
            // Ports are stored with putLong, which matches the getLong calls in loadSettings.
            long port = Integer.parseInt(devServerPort.getText().toString());
            editor.putLong("dev_port", port);

            String metricsServer = metricsHost.getText().toString();
            if (metricsServer != null)
                editor.putString("dev_collector_ip", metricsServer);

            long metricsPortNbr = Integer.parseInt(metricsPort.getText().toString());
            editor.putLong("dev_collector_port", metricsPortNbr);


            editor.putBoolean("dev_enabled", devServerCheck.isChecked());
            editor.putBoolean("use_pz", usePzCheck.isChecked());
        } catch (Exception ex) {
            ex.printStackTrace();
            return false; // nothing is stored and the screen stays open
        }
        // Writes synchronously, so the new values are on disk before the screen finishes.
        editor.commit();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Filling the window both ways gives the weighted spacer room to push the buttons to the
        // bottom of the screen.
        LinearLayout.LayoutParams containerLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        setContentView(buildLayout(), containerLayout);
        loadSettings();
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (saveSettings())
                    finish();
            }
        });
    }
}
