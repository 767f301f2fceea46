/*
 * Drives a CLwebview component inside a Robolectric activity and checks, through the WebView's
 * shadow, what each prop, page callback and host result does. setUp builds a fresh activity whose
 * content is the Content view, a Page that records fired events, and the component with its host
 * view attached. Each test then plays the host or the page by calling the component's clients,
 * JavaScript interfaces and result methods. It reads the outcome from Page.events, the shadow or
 * the answers list. File choosers reply through the one shared callback, so the order of entries
 * in answers follows the order of the component's replies.
 */
package com.cl.h5view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.ralvito.apppos.wxapi.WXEntryActivity;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class CLwebviewTest {

    /** The page's content view; the visible frame is what the window would report. */
    static class Content extends FrameLayout {
        /**
         * Null until a test sets it. From then on, this rect is what any layout listener on this
         * view tree reads as the visible frame, which lets a test fake a keyboard.
         */
        Rect visible;

        Content(Context context) {
            super(context);
        }

        @Override
        public void getWindowVisibleDisplayFrame(Rect outRect) {
            if (visible == null) {
                super.getWindowVisibleDisplayFrame(outRect);
            } else {
                outRect.set(visible);
            }
        }
    }

    /** The page: keeps each event that the component fires. */
    static class Page extends WXSDKInstance {
        /**
         * Keyed by event type, so a second event of one type replaces the first and detailOf
         * always reads the latest one.
         */
        final Map<String, Map<String, Object>> events = new HashMap<>();

        Page(Context context) {
            super(context);
        }

        @Override
        public void fireEvent(String ref, String type, Map<String, Object> data) {
            events.put(type, data);
        }
    }

    private Activity activity;
    private Content content;
    private Page page;
    private CLwebview component;
    private WebView webView;
    private ShadowWebView web;
    /**
     * Each reply the component gives a file chooser is appended here, and a null reply becomes a
     * null entry, so size counts replies and index i is the i-th reply.
     */
    private final List<Uri[]> answers = new ArrayList<>();
    private final ValueCallback<Uri[]> callback = answers::add;

    @Before
    public void setUp() {
        // Content becomes the activity's content child before the component is made, because
        // keyboardResizesContent expects this view to be the one that is resized.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        content = new Content(activity);
        activity.setContentView(content);
        page = new Page(activity);
        component = new CLwebview(page, null, new BasicComponentData("1"));
        component.createView();
        content.addView(component.getHostView());
        // The WebView is looked up inside the host view, so the test works on the same WebView the
        // component configures.
        webView = component.getHostView().findViewById(R.id.webview);
        web = shadowOf(webView);
    }

    private void setProp(String name, Object value) {
        component.updateProperties(Collections.singletonMap(name, value));
    }

    private WebViewClient client() {
        return web.getWebViewClient();
    }

    private WebChromeClient chrome() {
        return web.getWebChromeClient();
    }

    private Object detailOf(String event) {
        return page.events.get(event).get("detail");
    }

    /**
     * Calls every public method of that name on the object the page sees under that JavaScript
     * name, so all methods sharing one name get the same arguments.
     */
    private void callPage(String object, String name, Object... args) throws Exception {
        Object target = web.getJavascriptInterface(object);
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                method.invoke(target, args);
            }
        }
    }

    /**
     * A main-frame GET with a user gesture, which is enough for the request-based overload of
     * shouldOverrideUrlLoading to read its URL.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * createIntent gives null, so the intents the tests check come from the component itself.
     */
    private static WebChromeClient.FileChooserParams params(boolean capture, String... acceptTypes) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return acceptTypes; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    private void grant(String... perms) {
        shadowOf(activity.getApplication()).grantPermissions(perms);
    }

    /**
     * Takes the next entry off the shadow's queue, so a second call that returns null proves that
     * only one activity was started.
     */
    private ShadowActivity.IntentForResult started() {
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private String lastEvaluated() {
        return web.getLastEvaluatedJavascript();
    }

    @Test
    public void urlPropLoadsPage() {
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(webView.getSettings().getAllowFileAccess());
        setProp("url", "");
        assertNull(web.getLastLoadedUrl());
        setProp("url", "https://example.com/a");
        assertEquals("https://example.com/a", web.getLastLoadedUrl());
        setProp("url", "/sdcard/page/index.html");
        assertEquals("file:///sdcard/page/index.html", web.getLastLoadedUrl());
    }

    @Test
    public void loadingOverlayFollowsPageLoads() {
        View overlay = component.getHostView().findViewById(R.id.loading_container);
        assertEquals(View.GONE, overlay.getVisibility());
        client().onPageStarted(webView, "https://example.com/", null);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        client().onPageFinished(webView, "https://example.com/");
        assertEquals(View.GONE, overlay.getVisibility());

        // With showloading false, a new page start leaves the overlay hidden.
        setProp("showloading", false);
        client().onPageStarted(webView, "https://example.com/b", null);
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void pageEventsReachThePage() {
        client().onPageStarted(webView, "https://example.com/", null);
        // onStart and onEnd carry the url in a map, while onProgress carries the bare percentage
        // and onTitle the bare title.
        assertEquals(Collections.singletonMap("url", "https://example.com/"), detailOf("onStart"));
        chrome().onProgressChanged(webView, 42);
        assertEquals(42, detailOf("onProgress"));
        chrome().onReceivedTitle(webView, "Shop");
        assertEquals("Shop", detailOf("onTitle"));
        client().onPageFinished(webView, "https://example.com/end");
        assertEquals(Collections.singletonMap("url", "https://example.com/end"), detailOf("onEnd"));
    }

    @Test
    public void regularInterceptsMatchingUrls() {
        setProp("url", "https://pay.example.com/start");
        setProp("regular", "https://pay\\.example\\.com/.*");
        // Both shouldOverrideUrlLoading overloads must intercept, and each one sends the URL in
        // onIntercept.
        assertTrue(client().shouldOverrideUrlLoading(webView, "https://pay.example.com/done"));
        assertEquals(Collections.singletonMap("url", "https://pay.example.com/done"), detailOf("onIntercept"));
        assertTrue(client().shouldOverrideUrlLoading(webView, request("https://pay.example.com/other")));
        assertEquals(Collections.singletonMap("url", "https://pay.example.com/other"), detailOf("onIntercept"));
        assertFalse(client().shouldOverrideUrlLoading(webView, "https://example.com/"));
        assertFalse(client().shouldOverrideUrlLoading(webView, request("https://example.com/")));
    }

    @Test
    public void interceptionRules() {
        setProp("url", "https://pay.example.com/start");
        // no regular: nothing is intercepted
        assertFalse(client().shouldOverrideUrlLoading(webView, "https://pay.example.com/done"));
        // the url prop itself is never intercepted, even when it matches
        setProp("regular", "https://pay\\.example\\.com/.*");
        assertFalse(client().shouldOverrideUrlLoading(webView, "https://pay.example.com/start"));
        assertFalse(client().shouldOverrideUrlLoading(webView, request("https://pay.example.com/start")));
        // a partial match is no match
        assertFalse(client().shouldOverrideUrlLoading(webView, "https://evil.com/?https://pay.example.com/x"));
        // equal text is a match even where, as a regex, it would not match itself
        setProp("regular", "https://a.com/p?x=1");
        assertTrue(client().shouldOverrideUrlLoading(webView, "https://a.com/p?x=1"));
        assertTrue(page.events.containsKey("onIntercept"));
    }

    @Test
    public void pageScriptsSendMessages() throws Exception {
        // app and androidYZH are two separate JavaScript objects. sendData on either one gives the
        // bare string as detail, with type String.
        callPage("app", "sendData", "from app");
        assertEquals("from app", detailOf("onMessage"));
        assertEquals("String", page.events.get("onMessage").get("type"));
        callPage("androidYZH", "sendData", "from yzh");
        assertEquals("from yzh", detailOf("onMessage"));
        assertEquals("String", page.events.get("onMessage").get("type"));

        // The other androidYZH methods send a map that names the method and has no type entry; the
        // key positon is spelled exactly as the test expects.
        callPage("androidYZH", "bfPayH5ToAoYouNativePage", true);
        Map<?, ?> detail = (Map<?, ?>) detailOf("onMessage");
        assertEquals("bfPayH5ToAoYouNativePage", detail.get("method"));
        assertEquals(true, detail.get("status"));
        assertFalse(page.events.get("onMessage").containsKey("type"));
        callPage("androidYZH", "bfH5ChoosePicture", "3");
        assertEquals("3", ((Map<?, ?>) detailOf("onMessage")).get("positon"));
        callPage("androidYZH", "takeResult", "{\"ok\":1}");
        assertEquals("{\"ok\":1}", ((Map<?, ?>) detailOf("onMessage")).get("jsonResult"));
        for (String method : new String[]{"bfCloseH5", "bfWithdrawSuccess", "bfRechargeSuccess"}) {
            // bfCloseH5 takes one argument and the other two take none, so the argument array
            // follows the method.
            callPage("androidYZH", method, method.equals("bfCloseH5") ? new Object[]{"x"} : new Object[0]);
            assertEquals(method, ((Map<?, ?>) detailOf("onMessage")).get("method"));
        }
    }

    @Test
    public void sendMessageCallsReceiveAppData() {
        component.sendMessage("{\"a\":1}");
        // The JSON text is passed to receiveAppData unchanged.
        assertEquals("javascript:receiveAppData({\"a\":1})", lastEvaluated());
    }

    @Test
    public void messageArgumentRules() {
        // Text that parses as one JSON value passes unchanged. Anything else, such as abc, "1 2"
        // or "{} x", becomes a JavaScript string literal with its quotes escaped, so a");alert("1
        // stays a single string. An empty message stays empty.
        String[][] cases = {
                {"[1,\"b\"]", "[1,\"b\"]"},
                {"12.5", "12.5"},
                {"true", "true"},
                {"null", "null"},
                {"\"x\"", "\"x\""},
                {"abc", "\"abc\""},
                {"1 2", "\"1 2\""},
                {"{} x", "\"{} x\""},
                {"a\");alert(\"1", "\"a\\\");alert(\\\"1\""},
                {"", ""},
        };
        for (String[] c : cases) {
            component.sendMessage(c[0]);
            // c[0] is the assertion message, so a failure names the input that broke.
            assertEquals(c[0], "javascript:receiveAppData(" + c[1] + ")", lastEvaluated());
        }
    }

    @Test
    public void pageControls() {
        // Replies collect in order: index 0 is the user agent, and indexes 1 and 2 are the two
        // goBack answers.
        List<Object> replies = new ArrayList<>();
        component.setUserAgent("PosApp/1.4");
        component.getUserAgent(replies::add);
        assertEquals("PosApp/1.4", replies.get(0));

        component.reload();
        assertEquals(1, web.getReloadInvocations());

        // Without history, goBack replies false and does not navigate. With history, it replies
        // true and goes back once.
        web.setCanGoBack(false);
        component.goBack(replies::add);
        assertEquals(false, replies.get(1));
        assertEquals(0, web.getGoBackInvocations());
        web.setCanGoBack(true);
        component.goBack(replies::add);
        assertEquals(true, replies.get(2));
        assertEquals(1, web.getGoBackInvocations());

        component.clearCache();
        assertTrue(web.wasClearCacheCalled());
    }

    @Test
    public void fileChooserHandsChosenUriToPage() {
        assertTrue(chrome().onShowFileChooser(webView, callback, params(false, "image/*", "video/*")));
        // without permission only the permission is asked, and the page's callback is answered
        assertEquals(10001, started().requestCode);
        assertNull(started());
        assertNull(answers.get(0));

        grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        chrome().onShowFileChooser(webView, callback, params(false, "image/*", "video/*"));
        ShadowActivity.IntentForResult chooser = started();
        assertEquals(500, chooser.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        assertEquals("image/*", chooser.intent.getType());
        Uri chosen = Uri.parse("content://media/external/images/7");
        component.onActivityResult(500, Activity.RESULT_OK, new Intent().setData(chosen));
        assertEquals(2, answers.size());
        assertEquals(chosen, answers.get(1)[0]);
    }

    @Test
    public void cameraCaptureHandsPhotoOrVideoToPage() {
        // With capture on and no permission, the method returns false rather than true. The
        // request code depends on the media: 10002 for a photo, 10001 for a video.
        assertFalse(chrome().onShowFileChooser(webView, callback, params(true, "image/*")));
        assertEquals(10002, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(chrome().onShowFileChooser(webView, callback, params(true, "video/*")));
        assertEquals(10001, shadowOf(activity).getLastRequestedPermission().requestCode);
        // only the permission screen was started
        assertEquals(10002, started().requestCode);
        assertNull(started());

        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(chrome().onShowFileChooser(webView, callback, params(true, "image/*")));
        ShadowActivity.IntentForResult photo = started();
        assertEquals(100, photo.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.intent.getAction());
        // The photo goes to a FileProvider content URI prepared before capture. The RESULT_OK here
        // has no data, so that prepared URI is the answer.
        Uri output = photo.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        assertEquals("com.ralvito.apppos.fileprovider", output.getAuthority());
        component.onActivityResult(100, Activity.RESULT_OK, null);
        assertEquals(output, answers.get(0)[0]);

        assertTrue(chrome().onShowFileChooser(webView, callback, params(true, "video/*")));
        ShadowActivity.IntentForResult video = started();
        assertEquals(120, video.requestCode);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, video.intent.getAction());
        assertEquals("com.ralvito.apppos.fileprovider",
                ((Uri) video.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAuthority());
        Uri recorded = Uri.parse("content://media/external/video/9");
        // For video, the URI in the result data is the answer, not the prepared output.
        component.onActivityResult(120, Activity.RESULT_OK, new Intent().setData(recorded));
        assertEquals(recorded, answers.get(1)[0]);

        // a cancelled photo answers null, not the prepared uri
        chrome().onShowFileChooser(webView, callback, params(true, "image/*"));
        component.onActivityResult(100, Activity.RESULT_CANCELED, null);
        assertEquals(3, answers.size());
        assertNull(answers.get(2));
    }

    @Test
    public void chooserResultPaths() {
        grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        // the settings screen's result (16061) leaves a pending chooser unanswered
        chrome().onShowFileChooser(webView, callback, params(false, "*/*"));
        // 16061 is AppSettingsDialog's request code for the app details screen.
        component.onActivityResult(16061, Activity.RESULT_OK, null);
        assertTrue(answers.isEmpty());
        // a cancelled chooser answers null, once
        component.onActivityResult(500, Activity.RESULT_CANCELED, null);
        // The first cancel answers and drops the pending callback, so the second cancel finds
        // nothing to answer.
        component.onActivityResult(500, Activity.RESULT_CANCELED, null);
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
        // a chooser result without a uri answers null
        chrome().onShowFileChooser(webView, callback, params(false, "*/*"));
        component.onActivityResult(500, Activity.RESULT_OK, new Intent());
        assertNull(answers.get(1));
        // a chooser that can't start answers null at once
        shadowOf(activity.getApplication()).checkActivities(true);
        chrome().onShowFileChooser(webView, callback, params(false, "*/*"));
        assertEquals(3, answers.size());
        assertNull(answers.get(2));
    }

    @Test
    public void neverAskAgainShowsSettingsDialog() {
        String[] camera = {Manifest.permission.CAMERA};
        int[] denied = {PackageManager.PERMISSION_DENIED};
        // an ordinary denial: the system still shows the rationale, no dialog
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        component.onRequestPermissionsResult(10002, camera, denied);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // denied with never-ask-again
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        // With no rationale left to show, the denial counts as never-ask-again, and the component
        // shows a settings dialog with the expected title.
        component.onRequestPermissionsResult(10002, camera, denied);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("提醒", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void alertConfirmsPageResult() {
        boolean[] confirmed = {false};
        // The JsResult reports confirm or cancel to this receiver, and confirmed turns true only
        // on confirm.
        JsResult result = new JsResult(r -> confirmed[0] = r.getResult());
        assertTrue(chrome().onJsAlert(webView, "https://example.com/", "Paid", result));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Paid", shadowOf(dialog).getMessage().toString());
        // Back and outside touches can't dismiss the dialog, so the page gets its result through a
        // button.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the queued click handling finish before the result is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(confirmed[0]);
    }

    @Test
    public void keyboardResizesContent() {
        // With a root height of 800, the first rect leaves 400 visible, a loss of 400 over the 200
        // threshold, so the child gets 400. The second leaves 700, a loss of 100, so the height
        // goes back to 800. Each rect's height differs from the last one seen, so both layouts
        // pass the height-change check.
        int full = content.getRootView().getHeight();
        assertTrue(full > 0);
        // the keyboard takes more than a quarter of the screen
        content.visible = new Rect(0, 0, 100, full / 2);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(full / 2, content.getLayoutParams().height);
        // a smaller loss is no keyboard
        content.visible = new Rect(0, 0, 100, full - full / 8);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(full, content.getLayoutParams().height);
    }

    @Test
    public void destroyClearsCache() {
        // destroy must clear the WebView cache.
        component.destroy();
        assertTrue(web.wasClearCacheCalled());
    }

    @Test
    public void weChatEntryResolvesFromManifest() {
        // Resolves through the test manifest. The entry activity must be exported and must finish
        // right after setup.
        Intent intent = new Intent().setClassName("com.ralvito.apppos", "com.ralvito.apppos.wxapi.WXEntryActivity");
        ActivityInfo info = activity.getPackageManager().resolveActivity(intent, 0).activityInfo;
        assertTrue(info.exported);
        Activity entry = Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
        assertTrue(entry.isFinishing());
    }
}
