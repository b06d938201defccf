package com.elnofen.project.utils;

import com.elnofen.project.base.IBJGlobal;
import com.elnofen.stub.server.StubServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/** The barcode look-up as MainActivity makes it: OkHttpUtil.post to scan2, answer parsed the same way. */
@RunWith(RobolectricTestRunner.class)
public class ScanBarcodeTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.shared();
    }

    @Test
    public void unknownBarcodeGetsTheFailureMessageAndAKnownOneItsTemplate() throws Exception {
        JSONObject unknown = scan("1234567890128");
        assertEquals("10001", unknown.getString("code"));
        assertEquals("未找到该条码对应的模板", unknown.getString("message"));
        assertEquals("", unknown.getString("model"));

        JSONObject known = scan("6901234567892");
        assertEquals("10000", known.getString("code"));
        JSONObject model = new JSONObject(known.getString("model"));
        assertEquals("蓝边 40x30", model.getString("styleName"));
        assertEquals("40x30", model.getString("size"));
        assertEquals("4,4,4,4", model.getString("area"));
        assertEquals(IBJGlobal.UrlServer + "/model/img/112.png", model.getString("url"));
    }

    /** The callback runs on the thread that called post, as the callers' never-ending loops need. */
    private static JSONObject scan(String code) {
        final Object[] got = new Object[2];
        OkHttpUtil.post(IBJGlobal.UrlServer + "/model/style/scan2?barCode=" + code, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                throw new AssertionError(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                got[0] = Thread.currentThread();
                try {
                    got[1] = new JSONObject(response.body().string());
                } catch (JSONException e) {
                    throw new AssertionError(e);
                }
            }
        }, new HashMap<String, String>());
        assertSame(Thread.currentThread(), got[0]);
        return (JSONObject) got[1];
    }
}
