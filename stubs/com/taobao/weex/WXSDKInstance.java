// Stand-in for the uni-app (Weex) runtime's page instance, which no registry serves: it holds the
// page's context and receives the events that components fire. There is no page here, so events
// go nowhere unless a caller extends fireEvent.
package com.taobao.weex;

import android.content.Context;

import java.util.Map;

public class WXSDKInstance {
    private final Context mContext;

    public WXSDKInstance(Context context) {
        this.mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Drops every event; Weex's instance passes them to page script.
     */
    public void fireEvent(String ref, String type, Map<String, Object> data) {
    }
}
