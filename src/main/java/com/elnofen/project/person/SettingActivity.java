/*
 * Edits the printer settings screen and saves its choices. onCreate fills the two spinners from
 * fixed arrays and preselects every control from Bluetooth_parameters. onClick on save maps the
 * checked radio buttons and spinner positions back to the stored strings, commits them and shows a
 * toast. Every click closes the screen.
 */
package com.elnofen.project.person;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.brabevia.kmlib.kmcommon.common.KMToast;
import com.elnofen.project.R;

/**
 * Settings: how the printer button connects (blueType "1" printer list, "2" printer settings sheet),
 * the paper (paperType, the printer's gap type: "2" gap labels, "0" continuous paper), and the print
 * speed and concentration (density), 1-based, the printer getting value-1. Saved together to
 * SharedPreferences Bluetooth_parameters, which the print flows read.
 */
public class SettingActivity extends Activity implements View.OnClickListener {

    /**
     * Spinner positions index these arrays, so position 2 is saved as "3".
     */
    private static final String[] SPEEDS = {"1", "2", "3", "4", "5"};
    private static final String[] CONCENTRATIONS = {"1", "2", "3", "4", "5", "6", "7", "8"};

    private RadioGroup rg_blue_type, rg_paper_type;
    private Spinner sp_speed, sp_concentration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        rg_blue_type = (RadioGroup) findViewById(R.id.rg_blue_type);
        rg_paper_type = (RadioGroup) findViewById(R.id.rg_paper_type);
        sp_speed = (Spinner) findViewById(R.id.sp_speed);
        sp_concentration = (Spinner) findViewById(R.id.sp_concentration);
        sp_speed.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, SPEEDS));
        sp_concentration.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, CONCENTRATIONS));
        findViewById(R.id.btn_setting_save).setOnClickListener(this);
        findViewById(R.id.iv_setting_finish).setOnClickListener(this);

        // Shows what is saved; unset values show what the print flows use then (gap 2, speed 3, density 6).
        SharedPreferences shared = getSharedPreferences("Bluetooth_parameters", MODE_PRIVATE);
        // Any stored value other than "2", including none, selects the printer list.
        rg_blue_type.check("2".equals(shared.getString("blueType", "")) ? R.id.rb_blue_type_setting : R.id.rb_blue_type_list);
        // Any stored value other than "0" selects gap labels.
        rg_paper_type.check("0".equals(shared.getString("paperType", "")) ? R.id.rb_paper_continuous : R.id.rb_paper_gap);
        // The fallback is a position, not a value: an unset speed selects position 3, shown as
        // "4", and an unset density selects position 6, shown as "7".
        sp_speed.setSelection(indexOf(SPEEDS, shared.getString("speed", ""), 3));
        sp_concentration.setSelection(indexOf(CONCENTRATIONS, shared.getString("concentration", ""), 6));
    }

    /**
     * Returns the position of value in values, or fallback when it is absent, which includes the
     * "" read for an unset key.
     */
    private static int indexOf(String[] values, String value, int fallback) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(value)) {
                return i;
            }
        }
        return fallback;
    }

    @Override
    public void onClick(View v) {
        // Only the save button writes; both buttons close the screen.
        if (v.getId() == R.id.btn_setting_save) {
            SharedPreferences.Editor edit = getSharedPreferences("Bluetooth_parameters", MODE_PRIVATE).edit();
            edit.putString("blueType", rg_blue_type.getCheckedRadioButtonId() == R.id.rb_blue_type_setting ? "2" : "1");
            edit.putString("paperType", rg_paper_type.getCheckedRadioButtonId() == R.id.rb_paper_continuous ? "0" : "2");
            edit.putString("speed", SPEEDS[sp_speed.getSelectedItemPosition()]);
            edit.putString("concentration", CONCENTRATIONS[sp_concentration.getSelectedItemPosition()]);
            // commit writes synchronously, so the values are stored before the screen finishes.
            edit.commit();
            KMToast.show("保存成功！！");
        }
        finish();
    }
}
