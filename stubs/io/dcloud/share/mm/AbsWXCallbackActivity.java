/*
 * Stand-in for the app runtime's WeChat login and share callback activity, which no registry serves.
 * It hands WeChat's reply intent to the WeChat OpenSDK, which checks and parses it for the waiting request.
 */
package io.dcloud.share.mm;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class AbsWXCallbackActivity extends Activity {

    /** The login or share request that waits for WeChat's reply; set before WeChat is called. */
    public static IWXAPIEventHandler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, null).handleIntent(getIntent(), handler);
        finish();
    }
}
