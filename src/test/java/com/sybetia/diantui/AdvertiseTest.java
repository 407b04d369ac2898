/*
 * Drives AdvertiseActivity under Robolectric. openAd registers a student, logs in, clicks the
 * first item of the home list and builds the ad screen that this starts. One test shares to all
 * four targets and then collects the ad. The other checks that collecting with an expired token
 * sends the user to login. WeChat shares are read from the request list on the activity's api, QQ
 * and Qzone shares from mTencent's bundle lists, and the recorded count for each target from the
 * backend user's shares map.
 */
package com.sybetia.diantui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;

import java.util.List;
import java.util.Map;

/** The ad page: sharing to WeChat, QQ and Qzone, the collect menu and collecting. */
public class AdvertiseTest extends AppTest {
    /**
     * The title and link that the first list item's page must carry; assertPage and the moments
     * check compare against these.
     */
    static final String TITLE = "夏季新品全场八折", URL = "http://203.0.113.1/diantui/index.php?s=/Home/Ads/page/id/1";
    String phone;

    /**
     * Also sets the phone field, which the tests later use to look up the backend user, so it must
     * run before phone is read.
     */
    AdvertiseActivity openAd() throws Exception {
        phone = registered(1, "studentdegree=2");
        WebActivity home = loggedIn(phone);
        HomeTest.clickItem(home, 0);
        return (AdvertiseActivity) next(home);
    }

    /**
     * QQ and Qzone shares arrive off the main thread, so this polls with until (about 10 s at
     * most) and then insists on exactly one bundle, so a share sent twice fails the test.
     */
    static Bundle awaitShare(List<Bundle> shares) throws InterruptedException {
        until(() -> !shares.isEmpty());
        assertEquals(1, shares.size());
        return shares.get(0);
    }

    static void assertPage(Bundle b) {
        assertEquals(TITLE, b.getString("title"));
        assertEquals(URL, b.getString("targetUrl"));
    }

    @Test
    public void sharesSendThePageAndAreRecordedOnceEach() throws Exception {
        AdvertiseActivity ad = openAd();
        // The cast exposes the api's list of sent requests, one per WeChat share in click order,
        // so sent.get(0) is the friend share and sent.get(1) is the moments share.
        List<SendMessageToWX.Req> sent = ((WXAPIFactory.Api) ad.api).sent;
        Map<String, Integer> shares = backend.user(phone).shares;

        // The collect menu toggles to_collect. This first click opens it, the click at 68 closes
        // it, and the click at 70 opens it again before collecting.
        ad.findViewById(R.id.collect_menu).performClick();
        assertEquals(View.VISIBLE, ad.to_collect.getVisibility());
        ad.findViewById(R.id.to_friend_id).performClick();
        assertEquals(1, sent.size());
        assertEquals(SendMessageToWX.Req.WXSceneSession, sent.get(0).scene);
        // Shares are counted per target name, so a count of 1 here means the friend share was
        // recorded once and was not filed under moments.
        assertEquals(Map.of("wechat", 1), shares);

        ad.findViewById(R.id.weixin_share_id).performClick();
        assertEquals(2, sent.size());
        SendMessageToWX.Req moments = sent.get(1);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, moments.scene);
        assertEquals(TITLE, moments.message.title);
        assertEquals(URL, moments.message.mediaObject.webpageUrl);

        ad.findViewById(R.id.qq_share_id).performClick();
        assertPage(awaitShare(AdvertiseActivity.mTencent.sharedToQQ));
        ad.findViewById(R.id.qzone_share_id).performClick();
        assertPage(awaitShare(AdvertiseActivity.mTencent.sharedToQzone));
        // All four targets are recorded exactly once each; a share recorded twice or under the
        // wrong key would change this map.
        assertEquals(Map.of("wechat", 1, "moments", 1, "qq", 1, "qzone", 1), shares);

        ad.findViewById(R.id.collect_menu).performClick();
        assertEquals(View.GONE, ad.to_collect.getVisibility());
        ad.findViewById(R.id.collect_menu).performClick();
        ad.findViewById(R.id.collect_id).performClick();
        assertEquals(text(R.string.success_collect), toast());
        // A successful collect also closes the menu.
        assertEquals(View.GONE, ad.to_collect.getVisibility());
        assertEquals(1, backend.user(phone).collected.size());
        // The collected id "1" is the id of the first list item that openAd opened.
        assertEquals("1", backend.user(phone).collected.get(0).id);
    }

    @Test
    public void collectWithExpiredTokenSendsToLogin() throws Exception {
        AdvertiseActivity ad = openAd();
        // The backend now rejects the token that the app holds, so the collect request fails on
        // authentication.
        backend.user(phone).token = "expired";
        ad.findViewById(R.id.collect_id).performClick();
        assertEquals(text(R.string.log_expired), toast());
        // On an expired login the app toasts log_expired, opens ToLogActivity, and nothing gets
        // collected.
        assertEquals(ToLogActivity.class.getName(), shadowOf(ad).getNextStartedActivity().getComponent().getClassName());
        assertTrue(backend.user(phone).collected.isEmpty());
    }
}
