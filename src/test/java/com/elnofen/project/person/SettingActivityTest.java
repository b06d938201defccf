/*
 * Checks the settings screen's round trip through the "Bluetooth_parameters" preferences. It
 * covers the values shown when nothing is saved, the strings the save button writes, a new screen
 * showing them again, and the back icon leaving the saved values as they were. Robolectric starts
 * each test with empty preferences, so the first screen sees nothing saved.
 */
package com.elnofen.project.person;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.elnofen.project.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The drawer's settings screen and what it leaves for the print flows.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /**
     * Uses the same file name and private mode as the screen, so reads here see what the save
     * button committed.
     */
    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void settingsSavesWhatThePrintFlowsReadAndShowsItAgain() {
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // nothing saved yet: the values the print flows use then (gap, speed 3+1, density 6+1)
        assertEquals(R.id.rb_paper_gap, ((RadioGroup) setting.findViewById(R.id.rg_paper_type)).getCheckedRadioButtonId());
        assertEquals("4", ((Spinner) setting.findViewById(R.id.sp_speed)).getSelectedItem());
        assertEquals("7", ((Spinner) setting.findViewById(R.id.sp_concentration)).getSelectedItem());

        setting.findViewById(R.id.rb_blue_type_setting).performClick();
        setting.findViewById(R.id.rb_paper_continuous).performClick();
        ((Spinner) setting.findViewById(R.id.sp_speed)).setSelection(1);
        ((Spinner) setting.findViewById(R.id.sp_concentration)).setSelection(0);
        // Save writes the preferences and finishes the screen.
        setting.findViewById(R.id.btn_setting_save).performClick();
        assertTrue(setting.isFinishing());

        SharedPreferences saved = prefs("Bluetooth_parameters");
        assertEquals("2", saved.getString("blueType", ""));
        assertEquals("0", saved.getString("paperType", ""));
        // The spinners list values counting from 1, so index 1 is saved as "2" and index 0 as "1";
        // the saved string is the item shown.
        assertEquals("2", saved.getString("speed", ""));
        assertEquals("1", saved.getString("concentration", ""));

        // A second instance must read the saved values back into the radios and spinners.
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(R.id.rb_blue_type_setting, ((RadioGroup) again.findViewById(R.id.rg_blue_type)).getCheckedRadioButtonId());
        assertEquals(R.id.rb_paper_continuous, ((RadioGroup) again.findViewById(R.id.rg_paper_type)).getCheckedRadioButtonId());
        assertEquals("2", ((Spinner) again.findViewById(R.id.sp_speed)).getSelectedItem());
        assertEquals("1", ((Spinner) again.findViewById(R.id.sp_concentration)).getSelectedItem());

        // leaving without saving keeps what was saved
        again.findViewById(R.id.rb_blue_type_list).performClick();
        // The back icon finishes without saving, so clicking the list radio before it leaves
        // blueType at "2".
        again.findViewById(R.id.iv_setting_finish).performClick();
        assertTrue(again.isFinishing());
        assertEquals("2", saved.getString("blueType", ""));
    }
}
