/*
 * Robolectric tests that play WeChat's side of a reply to the app's login, share and pay entry
 * activities. Each test sets one stub's static handler to the recording handler, then builds each
 * reply with replyFromWeChat. It passes that intent to start, which creates the entry activity,
 * and checks the replies the handler got, in order and field by field.
 */
package top.dorvefen.qy.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;
import io.dcloud.share.mm.AbsWXCallbackActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Plays WeChat: replies through the SDK's channel, and Android starts the app's entry activity from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class WeChatReplyTest {

    /**
     * Filled by onResp in the order the entry activities hand replies on; JUnit makes a new test
     * instance per test method, so each test starts with an empty list.
     */
    private final List<BaseResp> received = new ArrayList<>();
    /**
     * Stands for the request or payment waiting on WeChat; an incoming request fails the test
     * because these intents carry only replies.
     */
    private final IWXAPIEventHandler waiting = new IWXAPIEventHandler() {
        @Override
        public void onReq(BaseReq req) {
            fail("WeChat sent a request");
        }

        @Override
        public void onResp(BaseResp resp) {
            received.add(resp);
        }
    };

    /**
     * The stubs' handlers are static and outlive a test instance, so a handler set by one test
     * would still be waiting in the next without this reset.
     */
    @Before
    public void nothingWaits() {
        AbsWXCallbackActivity.handler = null;
        AbsWXPayCallbackActivity.handler = null;
    }

    @Test
    public void loginAndShareRepliesReachTheWaitingRequest() {
        AbsWXCallbackActivity.handler = waiting;
        // errCode stays at its default, which the assertion below expects to read as ERR_OK.
        SendAuth.Resp login = new SendAuth.Resp();
        login.code = "auth-code";
        login.state = "login-state";
        start(WXEntryActivity.class, replyFromWeChat(WXEntryActivity.class, login));
        SendMessageToWX.Resp share = new SendMessageToWX.Resp();
        share.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        start(WXEntryActivity.class, replyFromWeChat(WXEntryActivity.class, share));

        // Exactly two entries show that each started activity handed on its reply once, and none
        // was dropped or repeated.
        assertEquals(2, received.size());
        SendAuth.Resp gotLogin = (SendAuth.Resp) received.get(0);
        assertEquals(BaseResp.ErrCode.ERR_OK, gotLogin.errCode);
        assertEquals("auth-code", gotLogin.code);
        assertEquals("login-state", gotLogin.state);
        assertEquals(BaseResp.ErrCode.ERR_USER_CANCEL, ((SendMessageToWX.Resp) received.get(1)).errCode);
    }

    @Test
    public void paidAndCancelledRepliesReachTheWaitingPayment() {
        AbsWXPayCallbackActivity.handler = waiting;
        PayResp paid = new PayResp();
        paid.prepayId = "wx-prepay-1";
        paid.extData = "order-7";
        start(WXPayEntryActivity.class, replyFromWeChat(WXPayEntryActivity.class, paid));
        PayResp cancelled = new PayResp();
        cancelled.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        start(WXPayEntryActivity.class, replyFromWeChat(WXPayEntryActivity.class, cancelled));

        assertEquals(2, received.size());
        PayResp gotPaid = (PayResp) received.get(0);
        assertEquals(BaseResp.ErrCode.ERR_OK, gotPaid.errCode);
        assertEquals("wx-prepay-1", gotPaid.prepayId);
        assertEquals("order-7", gotPaid.extData);
        assertEquals(BaseResp.ErrCode.ERR_USER_CANCEL, ((PayResp) received.get(1)).errCode);
    }

    @Test
    public void anIntentThatIsNotWeChatsHandsNothingOn() {
        AbsWXCallbackActivity.handler = waiting;
        // Taking out the token key makes the intent lack a field that send added.
        Intent noToken = replyFromWeChat(WXEntryActivity.class, new SendAuth.Resp());
        noToken.removeExtra("wx_token_key");
        start(WXEntryActivity.class, noToken);
        Intent forged = replyFromWeChat(WXEntryActivity.class, new SendAuth.Resp());
        // Overwrites the checksum extra with a 16-byte array of the test's own, so the parser must
        // reject it.
        forged.putExtra("_mmessage_checksum", new byte[16]);
        start(WXEntryActivity.class, forged);

        // start still asserts that both activities finished, so a rejected intent ends the
        // activity without reaching the handler.
        assertTrue(received.isEmpty());
    }

    /** Sends the reply as WeChat does and returns the intent that this started, resolved by the app's manifest. */
    private static Intent replyFromWeChat(Class<? extends Activity> entry, BaseResp resp) {
        Application app = RuntimeEnvironment.getApplication();
        Bundle reply = new Bundle();
        // Writes the reply's fields into the bundle so the entry activity can parse them back.
        resp.toBundle(reply);
        reply.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = "top.dorvefen.qy";
        args.targetClassName = entry.getName();
        args.bundle = reply;
        // send starts an activity through the application context; Robolectric records the intent
        // instead of launching anything.
        assertTrue(MMessageActV2.send(app, args));
        Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        // Resolving through the package manager proves the manifest declares the entry class, not
        // just that the intent names it.
        assertEquals(entry.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return intent;
    }

    private static void start(Class<? extends Activity> entry, Intent intent) {
        // create runs onCreate with the given intent; isFinishing requires the entry activity to
        // finish itself there, whether or not it accepted the reply.
        assertTrue(Robolectric.buildActivity(entry, intent).create().get().isFinishing());
    }
}
