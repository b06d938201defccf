package com.elnofen.project.person;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.elnofen.project.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The drawer's settings and sign-in screens and what they leave for the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingAndLoginTest {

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
        setting.findViewById(R.id.btn_setting_save).performClick();
        assertTrue(setting.isFinishing());

        SharedPreferences saved = prefs("Bluetooth_parameters");
        assertEquals("2", saved.getString("blueType", ""));
        assertEquals("0", saved.getString("paperType", ""));
        assertEquals("2", saved.getString("speed", ""));
        assertEquals("1", saved.getString("concentration", ""));

        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(R.id.rb_blue_type_setting, ((RadioGroup) again.findViewById(R.id.rg_blue_type)).getCheckedRadioButtonId());
        assertEquals(R.id.rb_paper_continuous, ((RadioGroup) again.findViewById(R.id.rg_paper_type)).getCheckedRadioButtonId());
        assertEquals("2", ((Spinner) again.findViewById(R.id.sp_speed)).getSelectedItem());
        assertEquals("1", ((Spinner) again.findViewById(R.id.sp_concentration)).getSelectedItem());

        // leaving without saving keeps what was saved
        again.findViewById(R.id.rb_blue_type_list).performClick();
        again.findViewById(R.id.iv_setting_finish).performClick();
        assertTrue(again.isFinishing());
        assertEquals("2", saved.getString("blueType", ""));
    }

    @Test
    public void signInRefusesAnEmptyFieldThenRecordsAPhoneLogin() {
        Activity login = Robolectric.buildActivity(Persion_LoginForPasswordActivity.class).setup().get();
        EditText phone = (EditText) login.findViewById(R.id.et_login_phone);
        EditText password = (EditText) login.findViewById(R.id.et_login_password);

        password.setText("secret");
        login.findViewById(R.id.btn_login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请输入手机号！！", ShadowToast.getTextOfLatestToast());

        phone.setText("13800001234");
        password.setText("");
        login.findViewById(R.id.btn_login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请输入密码！！", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertEquals("", prefs("third_party_landing").getString("type", ""));

        password.setText("secret");
        login.findViewById(R.id.btn_login).performClick();
        assertTrue(login.isFinishing());
        SharedPreferences landing = prefs("third_party_landing");
        assertEquals("2", landing.getString("type", ""));
        assertEquals("13800001234", landing.getString("name", ""));
        assertEquals("13800001234", landing.getString("userID", ""));
        assertEquals("", landing.getString("img", null));
    }
}
