/*
 * Fetches version.json from the audiosystem download folder on the server that
 * HelpUtils.getFwServer names. It builds a FwData from the two fixed image addresses and the
 * imageA and imageB strings of the reply, then starts FwDebugUpdateActivity with it and the device
 * name kept in App. The request runs asynchronously, so the layout shows until OkHttp calls back.
 * A network failure, or a reply that cannot be read as JSON with both keys, toasts an error and
 * closes the screen. Success closes it too once the next screen is started.
 */
package com.calvibex.audio.system.newactivity;

import android.content.Intent;
import android.os.Bundle;

import com.calvibex.audio.system.App;
import com.calvibex.audio.system.R;
import com.calvibex.audio.system.utils.FwData;
import com.calvibex.audio.system.utils.HelpUtils;
import com.calvibex.audio.system.utils.ToastUtil3;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Debug firmware entry: reads version.json and hands both images to FwDebugUpdateActivity.
 */
public class UpdateActivity extends BaseActivity {
    /**
     * Intent extra key for the FwData handed on; FwData is Serializable, which lets putExtra take
     * it.
     */
    public static final String FW_DATA = "fw_data";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        final String folder = HelpUtils.getFwServer() + "/download/audiosystem/";
        Request request = new Request.Builder().url(folder + "version.json").build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                showError();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any body is parsed regardless of status: text that is not valid JSON, or an
                // object lacking imageA or imageB, raises JSONException and goes to showError.
                try {
                    JSONObject object = new JSONObject(response.body().string());
                    FwData fwData = new FwData(folder + "SYSTEMA.bin", folder + "SYSTEMB.bin",
                            object.getString("imageA"), object.getString("imageB"));
                    Intent intent = new Intent(getApplicationContext(), FwDebugUpdateActivity.class);
                    intent.putExtra(FW_DATA, fwData);
                    intent.putExtra(HelpUtils.DEVICE_NAME, ((App) getApplicationContext()).m_deviceName);
                    startActivity(intent);
                    finish();
                } catch (JSONException e) {
                    showError();
                }
            }
        });
    }

    private void showError() {
        // OkHttp calls back on its own worker thread, so the toast and finish are posted to the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil3.showToast(getApplicationContext(), R.string.fwupdate_error);
                finish();
            }
        });
    }
}
