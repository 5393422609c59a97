/*
 * Exercises the Attention plugin, AttentionService, AttentionNotifications and
 * AttentionActionReceiver against an AttentionHost stub that holds items keyed by thread and
 * accepts the token "secret". Each test configures endpoint and token through the bridge, starts
 * the service with an explicit START intent, then changes host items and waits on the shadow
 * notification manager until the expected alerts appear or vanish. Alerts are found by ids from
 * requestId and turnId, and by a fixed ongoing id for the summary. The remaining tests cover the
 * notification permission request, settings screens, taps that open a thread and answers given
 * from the shade.
 */
package com.quatevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.quatevik.stubs.AttentionHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.Timer;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class AttentionTest {
    private AttentionHost host;
    private ActivityController<MainActivity> controller;
    private WebLayer web;
    private ShadowNotificationManager notifications;

    @Before
    public void launch() throws Exception {
        // The host accepts only this token; configure("wrong") later shows a refused token makes
        // the service stop itself.
        host = new AttentionHost("secret");
        controller = MainActivityTest.launch();
        web = new WebLayer(controller.get().getBridge());
        notifications = shadowOf((NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void stop() {
        host.close();
    }

    private JSObject configure(String token) {
        JSObject data = new JSObject();
        // Sends the endpoint with a trailing slash; the later configure in the first test sends it
        // without one.
        data.put("endpoint", host.endpoint() + "/");
        data.put("token", token);
        return web.call("Attention", "configure", data).data;
    }

    private static JSONObject item(String json) throws Exception {
        // Lets test JSON use single quotes; an apostrophe inside a text would be turned into a
        // quote as well.
        return new JSONObject(json.replace('\'', '"'));
    }

    private String text(int id, String field) {
        Notification shown = notifications.getNotification(id);
        // Returns null for an absent alert so await conditions can test it without throwing.
        return shown == null ? null : shown.extras.getCharSequence(field).toString();
    }

    private ServiceController<AttentionService> service() {
        // Runs create and one onStartCommand with flags 0 and start id 1, as a START from the
        // plugin would.
        return Robolectric.buildService(AttentionService.class,
            new Intent(controller.get(), AttentionService.class).setAction(AttentionService.START)).create().startCommand(0, 1);
    }

    @Test
    public void pluginConfiguresStartsAndOpensSettings() {
        JSObject state = configure("secret");
        // Freshly configured: the service is not running, banners are on and the permission has
        // not been asked yet.
        assertFalse(state.getBool("running"));
        assertTrue(state.getBool("banner"));
        assertEquals("prompt", state.getString("permission"));
        assertTrue(web.call("Attention", "start").data.getBool("started"));
        Intent started = shadowOf(controller.get().getApplication()).getNextStartedService();
        assertEquals(AttentionService.class.getName(), started.getComponent().getClassName());
        assertEquals(AttentionService.START, started.getAction());

        String request = web.send("Attention", "requestPermission", new JSObject());
        ShadowActivity.PermissionsRequest[] asked = new ShadowActivity.PermissionsRequest[1];
        // The request is asynchronous, so the condition stores the last requested permission into
        // a one-element array the lambda can assign.
        WebLayer.await(() -> (asked[0] = shadowOf(controller.get()).getLastRequestedPermission()) != null);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked[0].requestedPermissions[0]);
        shadowOf(controller.get().getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Result 0 is PERMISSION_GRANTED; granting in the application shadow first makes any later
        // permission check agree with the callback.
        controller.get().onRequestPermissionsResult(asked[0].requestCode, asked[0].requestedPermissions, new int[] {0});
        WebLayer.await(() -> !web.answers(request).isEmpty());
        assertEquals("granted", web.answers(request).get(0).data.getString("permission"));

        web.call("Attention", "openSettings");
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(controller.get()).getNextStartedActivity().getAction());
        web.call("Attention", "openChannelSettings");
        Intent channel = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.getAction());
        // The channel screen opens for the DONE channel.
        assertEquals(AttentionNotifications.DONE, channel.getStringExtra(Settings.EXTRA_CHANNEL_ID));

        JSObject off = new JSObject();
        off.put("endpoint", host.endpoint());
        off.put("token", "secret");
        // With both finished and approvals switched off nothing is left to watch, so start must
        // report started false.
        off.put("finished", false);
        off.put("approvals", false);
        web.call("Attention", "configure", off);
        assertFalse(web.call("Attention", "start").data.getBool("started"));
    }

    /**
     * Unlike Android's, the JDK's HttpURLConnection lets disconnect() wait for the read under way:
     * a ping from the host ends that read.
     */
    private void pingSoon() {
        // Fires once, half a second later on a Timer thread, so the ping arrives while the test
        // thread is inside stop or idling the looper.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                host.ping();
            }
        }, 500);
    }

    @Test
    public void hostRemovalCancelsTheAlertAndStopEndsTheService() throws Exception {
        host.put(item("{'key':'t1','title':'升级依赖','requests':[{'id':'r1','kind':'approval','canAllow':true,'canDeny':true}]}"));
        configure("secret");
        ServiceController<AttentionService> running = service();
        int request = AttentionNotifications.requestId("t1", "r1");
        WebLayer.await(() -> notifications.getNotification(request) != null);
        // Removing the item on the host must cancel its approval alert on the next poll.
        host.remove("t1");
        WebLayer.await(() -> notifications.getNotification(request) == null);

        pingSoon();
        assertTrue(web.call("Attention", "stop").ok);
        // Idling the main looper delivers the stop so the service can call stopSelf.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(running.get()).isStoppedBySelf());
        assertFalse(AttentionService.running());
        running.destroy();
    }

    @Test
    public void serviceTurnsHostItemsIntoNotifications() throws Exception {
        // Four threads: t1 completed, t2 failed for rate limiting while still running, t3 with a
        // pending approval, t4 interrupted but viewed.
        host.put(item("{'key':'t1','title':'修复构建','running':false,'lastTurn':{'turnId':'u1','status':'completed'}}"));
        host.put(item("{'key':'t2','title':'部署','running':true,'lastTurn':{'turnId':'u2','status':'failed',"
            + "'reason':{'code':'rate_limited','message':'quota'}}}"));
        host.put(item("{'key':'t3','title':'升级依赖','requests':[{'id':'r1','kind':'approval','title':'运行 npm install',"
            + "'detail':'package.json','risks':['会联网'],'canAllow':true,'canDeny':true}]}"));
        host.put(item("{'key':'t4','title':'正在看','lastTurn':{'turnId':'u4','status':'interrupted'}}"));
        configure("secret");
        JSObject viewing = new JSObject();
        viewing.put("key", "t4");
        // Viewing t4 suppresses its turn alert, as the null check below confirms.
        web.call("Attention", "setViewing", viewing);
        ServiceController<AttentionService> running = service();
        int request = AttentionNotifications.requestId("t3", "r1");
        // The ongoing summary first counts the single pending request.
        WebLayer.await(() -> "1 项等你处理".equals(text(AttentionNotifications.ONGOING_ID, Notification.EXTRA_TEXT)));
        assertEquals("任务完成", text(AttentionNotifications.turnId("t1"), Notification.EXTRA_TITLE));
        assertEquals("额度用完", text(AttentionNotifications.turnId("t2"), Notification.EXTRA_TITLE));
        // A rate-limited failure gets its own title and text pointing to another channel, not the
        // host's message.
        assertEquals("部署 · 点开换个渠道接着做", text(AttentionNotifications.turnId("t2"), Notification.EXTRA_TEXT));
        assertNull(notifications.getNotification(AttentionNotifications.turnId("t4")));
        assertEquals("需要审批 · 升级依赖", text(request, Notification.EXTRA_TITLE));
        assertEquals("运行 npm install：package.json\n会联网，请打开 App 处理", text(request, Notification.EXTRA_TEXT));
        // Two actions because the request allows both allowing and denying.
        assertEquals(2, notifications.getNotification(request).actions.length);

        // Emptying t3's requests cancels its alert and the summary switches to counting running
        // tasks, with t2 still running.
        host.put(item("{'key':'t3','title':'升级依赖','requests':[]}"));
        WebLayer.await(() -> "1 个任务进行中".equals(text(AttentionNotifications.ONGOING_ID, Notification.EXTRA_TEXT)));
        assertNull(notifications.getNotification(request));
        // A new turn id with t2 no longer running replaces its alert title and leaves nothing
        // running, so the summary says all tasks ended.
        host.put(item("{'key':'t2','title':'部署','running':false,'lastTurn':{'turnId':'u3','status':'interrupted'}}"));
        WebLayer.await(() -> "任务已结束".equals(text(AttentionNotifications.ONGOING_ID, Notification.EXTRA_TEXT)));
        assertEquals("任务已中断", text(AttentionNotifications.turnId("t2"), Notification.EXTRA_TITLE));
        assertFalse(shadowOf(running.get()).isStoppedBySelf());
        pingSoon();
        // Advancing the looper 91 seconds after everything ended makes the service stop itself;
        // the assert just before shows it does not stop at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        assertTrue(shadowOf(running.get()).isStoppedBySelf());
        assertFalse(AttentionService.running());
        running.destroy();

        // With a token the host refuses the service must stop itself instead of polling.
        configure("wrong");
        ServiceController<AttentionService> refused = service();
        WebLayer.await(() -> shadowOf(refused.get()).isStoppedBySelf());
        refused.destroy();
    }

    @Test
    public void tappedAlertsOpenTheirThread() throws Exception {
        PendingIntent tap = AttentionNotifications.open(controller.get(), "t1", "修复构建");
        // Cold start from the saved intent of the tapped alert for t1.
        controller = Robolectric.buildActivity(MainActivity.class, shadowOf(tap).getSavedIntent()).setup();
        web = new WebLayer(controller.get().getBridge());
        // The listener is added after launch, yet two events are expected, so the event from the
        // launch intent must still reach it.
        String open = web.listen("Attention", "open");
        controller.newIntent(shadowOf(AttentionNotifications.open(controller.get(), "t2", "部署")).getSavedIntent());
        WebLayer.await(() -> web.events(open).size() == 2);
        assertEquals("t1", web.events(open).get(0).getString("key"));
        assertEquals("修复构建", web.events(open).get(0).getString("title"));
        assertEquals("t2", web.events(open).get(1).getString("key"));
    }

    @Test
    public void shadeAnswersReachTheHostAndReplaceTheAlert() throws Exception {
        // Three requests: r1 and r3 approvals, r2 a question that can be neither allowed nor
        // denied from the shade.
        host.put(item("{'key':'t1','title':'升级依赖','requests':[{'id':'r1','kind':'approval','canAllow':true,'canDeny':true},"
            + "{'id':'r2','kind':'question','canAllow':false,'canDeny':false},{'id':'r3','kind':'approval','canAllow':true,'canDeny':true}]}"));
        // Each row is request id, decision and the text the alert must show afterwards.
        String[][] cases = {{"r1", "allow", "已允许，任务继续"}, {"r3", "deny", "已拒绝"}, {"r2", "allow", "这一项要在 App 里处理"},
            {"r1", "deny", "这一项已经处理过了"}, {"r9", "unconfigured", "请打开 App 处理"}, {"r9", "offline", "没发出去，请打开 App 处理"}};
        for (String[] answer : cases) {
            // An empty token stands for an unconfigured plugin.
            if ("unconfigured".equals(answer[1])) configure("");
            else configure("secret");
            // Closing the host makes this last row offline; it must come last because the host
            // stays closed.
            if ("offline".equals(answer[1])) host.close();
            int id = AttentionNotifications.requestId("t1", answer[0]);
            // Sends the same extras a shade action would, straight to the receiver.
            controller.get().sendBroadcast(new Intent(controller.get(), AttentionActionReceiver.class)
                .putExtra("key", "t1").putExtra("request", answer[0]).putExtra("decision", answer[1])
                .putExtra("notification", id).putExtra("title", "升级依赖"));
            WebLayer.await(() -> answer[2].equals(text(id, Notification.EXTRA_TEXT)));
            // The receiver records the answered notification id, which the test reads back here.
            assertTrue(AttentionActionReceiver.consumeAnswered(id));
        }
        // Only r2 survives: r1 and r3 were answered, and the second answer to r1 changed nothing.
        assertEquals(1, host.item("t1").getJSONArray("requests").length());
        assertEquals("r2", host.item("t1").getJSONArray("requests").getJSONObject(0).getString("id"));
    }
}
