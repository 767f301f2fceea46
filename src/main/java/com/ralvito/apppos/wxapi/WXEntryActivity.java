package com.ralvito.apppos.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

/**
 * 微信回调入口。
 */
public class WXEntryActivity extends AbsWXCallbackActivity {
}
