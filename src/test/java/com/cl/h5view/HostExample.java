/*
 * Runs CLwebview once in a Robolectric activity the way the host would, and prints the events, the
 * loaded URL, the evaluated script, the user agent and the WeChat entry result. HostActivity
 * forwards activity and permission results to the component set on it. The props come from system
 * properties and are applied in a single updateProperties call.
 */
package com.cl.h5view;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: plays the uni-app host's part, in Robolectric, and prints what comes back. It is no
 * test and asserts nothing; surefire's default patterns skip it. Run it with
 * {@code mvn -q test -Dtest=HostExample -Durl=https://example.com/ -Dregular=... -Dshowloading=false -Dmessage=...}.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /** The uni-app page's activity: hands results on to the component. */
    public static class HostActivity extends Activity {
        /**
         * Set by run right after the component is made; the result forwards below dereference it.
         */
        CLwebview component;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(new FrameLayout(this));
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            component.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            component.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Test
    public void run() throws Exception {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        WXSDKInstance instance = new WXSDKInstance(activity) {
            @Override
            public void fireEvent(String ref, String type, Map<String, Object> data) {
                System.out.println("event " + type + ": " + data);
            }
        };
        CLwebview component = new CLwebview(instance, null, new BasicComponentData("clwebview"));
        activity.component = component;
        component.createView();
        ((FrameLayout) activity.findViewById(android.R.id.content)).addView(component.getHostView());

        Map<String, Object> props = new HashMap<>();
        // Boolean.valueOf gives true only for the text true, ignoring case, so any other value
        // turns the overlay off.
        props.put("showloading", Boolean.valueOf(System.getProperty("showloading", "true")));
        props.put("regular", System.getProperty("regular", ""));
        props.put("url", System.getProperty("url", ""));
        component.updateProperties(props);

        // mWebView is read directly, which works because this class shares the component's
        // package.
        ShadowWebView web = shadowOf(component.mWebView);
        String loaded = web.getLastLoadedUrl();
        System.out.println(loaded == null ? "loaded: nothing (empty url)" : "loaded: " + loaded);
        // An empty message property is sent as is, and the printed script shows how the component
        // wraps it.
        component.sendMessage(System.getProperty("message", ""));
        System.out.println("evaluated: " + web.getLastEvaluatedJavascript());
        component.getUserAgent(agent -> System.out.println("user agent: " + agent));

        Intent entry = new Intent().setClassName(activity, "com.ralvito.apppos.wxapi.WXEntryActivity");
        ActivityInfo info = activity.getPackageManager().resolveActivity(entry, 0).activityInfo;
        // The class named in the resolved manifest entry is loaded by reflection and started, and
        // the printout reports whether it has finished.
        Activity started = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), entry).setup().get();
        System.out.println("WeChat entry " + info.name + " ran; finished: " + started.isFinishing());
    }
}
