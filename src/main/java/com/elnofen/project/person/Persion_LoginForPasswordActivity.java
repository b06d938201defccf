// Stand-in for the sign-in service, which is not rebuilt: no server checks the number or password.
package com.elnofen.project.person;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.brabevia.kmlib.kmcommon.common.KMToast;
import com.elnofen.project.R;

/**
 * Phone and password sign-in. Both fields are required, the phone an 11-digit mobile number; signing in
 * records a phone login in SharedPreferences third_party_landing (type "2", name = the phone number, no
 * avatar, userID = the phone number) as the main screen reads it, and closes.
 */
public class Persion_LoginForPasswordActivity extends Activity implements View.OnClickListener {

    private EditText et_login_phone, et_login_password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_for_password);
        et_login_phone = (EditText) findViewById(R.id.et_login_phone);
        et_login_password = (EditText) findViewById(R.id.et_login_password);
        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.iv_login_finish).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.btn_login) {
            finish();
            return;
        }
        String phone = et_login_phone.getText().toString().trim();
        String password = et_login_password.getText().toString();
        if (phone.isEmpty()) {
            KMToast.show("请输入手机号！！");
            return;
        }
        if (!phone.matches("\\d{11}")) {
            KMToast.show("请输入11位手机号！！");
            return;
        }
        if (password.isEmpty()) {
            KMToast.show("请输入密码！！");
            return;
        }
        SharedPreferences.Editor edit = getSharedPreferences("third_party_landing", MODE_PRIVATE).edit();
        edit.putString("type", "2");
        edit.putString("name", phone);
        edit.putString("img", "");
        edit.putString("userID", phone);
        edit.commit();
        finish();
    }
}
