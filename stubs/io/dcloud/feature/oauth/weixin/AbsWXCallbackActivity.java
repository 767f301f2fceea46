// Stand-in for the uni-app runtime's WeChat sign-in callback activity. Sign-in is not rebuilt here:
// the activity finishes as soon as it is created.
package io.dcloud.feature.oauth.weixin;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
