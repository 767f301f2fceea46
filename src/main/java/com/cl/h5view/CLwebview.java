/*
 * Hosts a WebView as a Weex/uni-app component and links the page to the native side.
 * initComponentHostView builds the view and must run before setUrl or any JS method, since they
 * all use mWebView. Page messages sent through the "app" and "androidYZH" bridges, and the
 * WebView's load, progress and title callbacks, become component events such as onMessage,
 * onStart, onEnd, onProgress, onTitle and onIntercept. File choosing and camera capture open other
 * activities and store the page's upload callback, and onActivityResult later answers that
 * callback once. sendMessage runs the page's receiveAppData function, with the argument built by
 * toScriptArgument.
 */
package com.cl.h5view;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;

import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * A component whose host view is an inflated layout holding the WebView and a loading overlay. It
 * also receives EasyPermissions results through the PermissionCallbacks it implements.
 */
public class CLwebview extends WXComponent<View> implements EasyPermissions.PermissionCallbacks {
    // 在onActivityResult中回调
    private static final int REQUEST_CODE_RECORDER_IMAGE = 100;
    /**
     * Request codes let onActivityResult tell a video recording apart from a photo (100) and a
     * document pick (500).
     */
    private static final int REQUEST_CODE_RECORDER_VIDEO = 120;
    private static final int REQUEST_CODE_CHOOSE_FILE = 500;

    /**
     * Assigned in initComponentHostView. Every prop setter and JS method dereferences it, so none
     * of them may run before the host view is created.
     */
    public WebView mWebView;
    /**
     * Holds the single-Uri upload callback from openFileChooser. onActivityResult uses it only
     * below API 21 and sets it back to null after answering.
     */
    private ValueCallback<Uri> mUploadFile;
    /**
     * Holds the Uri-array callback from onShowFileChooser. It is answered once, on API 21 and
     * above, and then set to null so the next chooser can store its own.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    private View mLayout;
    /**
     * Output URI of the latest photo or video capture. onActivityResult falls back to it when the
     * camera app returns no data.
     */
    private Uri imageUri;
    private LinearLayout loading_container;
    private WXSDKInstance mWXSDKInstance;
    /**
     * A literal URL or a regex. Navigations that equal or fully match it are blocked and reported.
     * A null or empty value turns interception off.
     */
    private String regular = "";
    /**
     * Set by setUrl. This URL is never intercepted, even when it matches regular.
     */
    private String baseUrl;
    /**
     * Holds the capture intent built while permissions were still being requested.
     */
    private Intent fileIntent;
    /**
     * When true, onPageStarted shows the loading overlay and onPageFinished hides it.
     */
    private Boolean loading = true;
    /**
     * Set in initComponentHostView. The permission checks use it and cast it to Activity for
     * requests and dialogs.
     */
    private Context mContext;
    /**
     * Sink for bridge calls. data carries a raw string from the page, and dataJson carries an
     * object whose "method" key names the bridge call.
     */
    public interface H5Method {
        void data(String data);
        void dataJson(JSONObject data);

    }

    /**
     * Keeps the instance because its context is later cast to Activity to start activities and to
     * post to the UI thread.
     */
    public CLwebview(WXSDKInstance instance, WXVContainer parent, int type, BasicComponentData basicComponentData) {
        super(instance, parent, type, basicComponentData);
        this.mWXSDKInstance = instance;
    }

    /**
     * Same as the other constructor, without a component type.
     */
    public CLwebview(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
        this.mWXSDKInstance = instance;
    }
    /**
     * Bridge exposed to the page as "app". It forwards only sendData, so its handler's dataJson is
     * never called from here.
     */
    private class JSInterface {

        private H5Method h5Method;

        public JSInterface(H5Method h5Method) {
            this.h5Method = h5Method;
        }
        @JavascriptInterface
        public void sendData(String data) {
            this.h5Method.data(data);
        }


    }

    /**
     * Bridge exposed as "androidYZH". Apart from sendData, each method builds a JSON object whose
     * "method" key is its own name, plus any arguments, and passes it to dataJson.
     */
    private class CustomJSInterface {

        private H5Method h5Method;

        public CustomJSInterface(H5Method h5Method) {
            this.h5Method = h5Method;
        }
        @JavascriptInterface
        public void sendData(String data) {
            this.h5Method.data(data);
        }
        @JavascriptInterface
        public void bfCloseH5(String url) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("method","bfCloseH5");
            h5Method.dataJson(jsonObject);
        }

        @JavascriptInterface
        public void bfPayH5ToAoYouNativePage(boolean status) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("method","bfPayH5ToAoYouNativePage");
            jsonObject.put("status",status);
            h5Method.dataJson(jsonObject);
        }
        @JavascriptInterface
        public void bfWithdrawSuccess() {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("method","bfWithdrawSuccess");
            h5Method.dataJson(jsonObject);
        }
        @JavascriptInterface
        public void bfRechargeSuccess() {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("method","bfRechargeSuccess");
            h5Method.dataJson(jsonObject);
        }
        @JavascriptInterface
        public void bfH5ChoosePicture(String position) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("method","bfH5ChoosePicture");
            // The key is spelled "positon", so listeners must read that exact key.
            jsonObject.put("positon",position);
            h5Method.dataJson(jsonObject);
        }

        @JavascriptInterface
        public void takeResult(String jsonResult) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("method","takeResult");
            jsonObject.put("jsonResult",jsonResult);
            h5Method.dataJson(jsonObject);
        }

    }
    /**
     * Creates and configures the WebView, registers both bridges, and installs the navigation and
     * chrome clients. The returned layout becomes the component's view.
     */
    @Override
    protected View initComponentHostView(@NonNull Context context) {
        this.mContext = context;
        // Requires the instance context to be an Activity, otherwise the cast throws.
        AndroidBug5497Workaround.assistActivity((Activity) mWXSDKInstance.getContext());
        mLayout = LayoutInflater.from(context).inflate(R.layout.webh5,null);
        loading_container = mLayout.findViewById(R.id.loading_container);
        // Starts hidden. It appears only once a page starts loading with loading set to true.
        loading_container.setVisibility(View.GONE);
        mWebView = mLayout.findViewById(R.id.webview);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.getSettings().setDefaultTextEncodingName("utf-8");
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // The app cache size limit is 30 MB, 1024 * 1024 * 30 = 31,457,280 bytes.
        mWebView.getSettings().setAppCacheMaxSize(1024 * 1024 * 30);
        String appCachePath = context.getCacheDir().getAbsolutePath();
        mWebView.getSettings().setAppCachePath(appCachePath);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setAppCacheEnabled(true);
        // The page reaches this object as window.app, for example app.sendData("hi"), which fires
        // onMessage with detail "hi" and type "String".
        mWebView.addJavascriptInterface(new JSInterface(new H5Method() {
            @Override
            public void data(String data) {
                ((Activity) ( mWXSDKInstance.getContext() )).runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        Map<String, Object> map = new HashMap<>();
                        map.put("detail", data);
                        map.put("type", "String");
                        fireEvent("onMessage", map);
                    }
                });
            }

            @Override
            public void dataJson(JSONObject data) {

            }

        }), "app");
        // The page reaches this object as window.androidYZH.
        mWebView.addJavascriptInterface(new CustomJSInterface(new H5Method() {
            @Override
            public void data(String data) {
                ((Activity) ( mWXSDKInstance.getContext() )).runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        Map<String, Object> map = new HashMap<>();
                        map.put("detail", data);
                        map.put("type", "String");
                        fireEvent("onMessage", map);
                    }
                });
            }

            @Override
            public void dataJson(JSONObject data) {
                ((Activity) ( mWXSDKInstance.getContext() )).runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        Map<String, Object> map = new HashMap<>();
                        map.put("detail", data);
                        fireEvent("onMessage", map);
                    }
                });
            }

        }), "androidYZH");
        // Turns navigation and load lifecycle callbacks into component events and applies URL
        // interception.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Hides the overlay shown in onPageStarted. Both steps are gated by the same flag.
                if (loading) {
                    showSucessPage();
                }

                // Fires onEnd with detail {url}, the URL that finished loading.
                Map<String, Object> map = new HashMap<>();
                Map<String, Object> detail = new HashMap<>();
                detail.put("url", url);
                map.put("detail", detail);

                fireEvent("onEnd", map);
            }

            // Older overload that takes a string URL. It uses the same interception rule as the
            // WebResourceRequest overload below.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(!url.equals(baseUrl) && regular != null && regular.length() > 0 ) {
                    if(regular.equals(url) || url.matches(regular)) {
                        Map<String, Object> map = new HashMap<>();
                        Map<String, Object> detail = new HashMap<>();
                        detail.put("url", url);
                        map.put("detail", detail);
                        //通知js层
                        fireEvent("onIntercept", map);
                        return true;
                    }
                }
                // URLs that don't match are handled by the default behaviour and load normally.
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true here stops the WebView from loading the URL. The page learns of
                // it only through the onIntercept event.
                String url = request.getUrl().toString();
                if(!url.equals(baseUrl) && regular != null&& regular.length() > 0) {
                    if(regular.equals(url) || url.matches(regular)) {
                        Map<String, Object> map = new HashMap<>();
                        Map<String, Object> detail = new HashMap<>();
                        detail.put("url", url);
                        map.put("detail", detail);
                        //通知js层
                        fireEvent("onIntercept", map);
                        return true;
                    }
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

            // Shows the overlay when enabled and fires onStart with detail {url}.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                super.onPageStarted(view, url, icon);

                if (loading) {
                    showLoadingPage();
                }

                Map<String, Object> map = new HashMap<>();
                Map<String, Object> detail = new HashMap<>();
                detail.put("url", url);
                map.put("detail", detail);

                fireEvent("onStart", map);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    return;
                }

            }

            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (error.getErrorCode() == ERROR_UNKNOWN) {

                }
            }

        });
        // Turns progress and title changes into events, and handles alerts and file choosers.
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The detail is the bare progress number, which WebView reports from 0 to 100.
                Map<String, Object> map = new HashMap<>();
                map.put("detail", newProgress);

                fireEvent("onProgress", map);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);

                Map<String, Object> map = new HashMap<>();
                // Fires onTitle with the page title as the bare detail.
                map.put("detail", title);

                fireEvent("onTitle", map);
            }

            //js 和android交互弹框
            @Override
            public boolean onJsAlert( WebView view, String url, String message, final JsResult result) {
                // Shows a native dialog titled "alert1" that cannot be cancelled. Only the OK
                // button calls result.confirm(), and returning true tells the WebView the alert
                // has been handled.
                AlertDialog.Builder builder = new AlertDialog.Builder(mWXSDKInstance.getContext());
                builder.setTitle("alert1");
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                });
                builder.setCancelable(false);
                builder.create().show();
                return true;
            };
            //<5 只会调用这个
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                // An empty capture attribute means plain file choosing. Otherwise the video
                // recorder is tried first and then the photo camera. When a capture returns false
                // because permissions are pending, no callback is stored.
                boolean enableCapture = !TextUtils.isEmpty(capture);
                //不启用摄像头和录制
                if (!enableCapture) {
                    // Stored before startFileChoose because that method may answer it at once
                    // through onActivityResult, for example when permission is missing.
                    mUploadFile = uploadMsg;
                    startFileChoose(acceptType);
                    return ;
                }
                //响应摄像头录制，或者
                if (acceptType!=null && acceptType.contains("video") && enableCapture) {
                    if (captureVideoFromCamera()) {
                        mUploadFile = uploadMsg;
                        return ;
                    }
                }
                if (acceptType!=null&&acceptType.contains("image")&& enableCapture) {
                    if (captureImageFromCamera()) {
                        mUploadFile = uploadMsg;
                    }
                    return ;
                }
            }
            //5.0及以上调用
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Returning true means this code owns filePathCallback and must answer it exactly
                // once through onActivityResult.
                boolean enableCapture = fileChooserParams.isCaptureEnabled();
                String[] acceptTypes = fileChooserParams.getAcceptTypes();
                //不开启捕获
                if (!enableCapture) {
                    // The callback is stored before the chooser starts so onActivityResult can
                    // answer it; it is cleared again once a result is delivered or the chooser
                    // can't open.
                    mFilePathCallback = filePathCallback;
                    startFileChoose(acceptTypes[0]);
                    return true;
                }
                {
                    //要求捕获视频并且启用了捕获信息
                    boolean wantVideo = false;
                    if (null!=acceptTypes&&acceptTypes.length>0) {
                        for (String acceptType : acceptTypes) {
                            if (acceptType.contains("video")) {
                                wantVideo = true;
                                break;
                            }
                        }
                    }
                    // Video is checked before image. If video capture returns false, the image
                    // branch below still gets a chance.
                    if (wantVideo&&enableCapture) {
                        if (captureVideoFromCamera()) {
                            mFilePathCallback = filePathCallback;
                            return true;
                        }
                    }
                }

                {
                    //要求捕获图片并且启用了捕获信息
                    boolean wantImg = false;
                    if (null!=acceptTypes&&acceptTypes.length>0) {
                        for (String acceptType : acceptTypes) {
                            if (acceptType.contains("image")) {
                                wantImg = true;
                                break;
                            }
                        }
                    }
                    if (wantImg&&enableCapture) {
                        if (captureImageFromCamera()) {
                            // Stored only after the camera was started, so a false return leaves
                            // the callback with the default handling at the end.
                            mFilePathCallback = filePathCallback;
                            return true;
                        }
                    }
                }

                // The default WebChromeClient returns false, which makes the WebView cancel the
                // file request itself.
                return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
            }

        });
        // The inflated layout, not the bare WebView, is the component's host view.
        return mLayout;
    }

    /**
     * Runs only for denials. When some permission was permanently denied, it shows a dialog
     * leading to the app settings, whose result onActivityResult ignores.
     */
    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // 当拒绝了权限的申请时
        if (EasyPermissions.somePermissionPermanentlyDenied((Activity)mContext, perms)) {
            new AppSettingsDialog.Builder((Activity)mContext).setTitle("提醒").setRationale("需要授权该权限才能正常使用").build().show();
        }
    }


    @Override
    public void onPermissionsGranted(int requestCode,  @NonNull List<String> perms) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,  @NonNull String[] permissions,  @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Opens the system document picker for one MIME type. The picker needs READ_EXTERNAL_STORAGE,
     * and the result comes back through onActivityResult with REQUEST_CODE_CHOOSE_FILE.
     */
    public void startFileChoose(String acceptType) {
        String[] perms = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(mContext, perms)) {
            //Intent.ACTION_OPEN_DOCUMENT 的mimeType可以指定多个  ;  Intent.ACTION_GET_CONTENT 的mimeType只能指定一个
            Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
            fileIntent.addCategory(Intent.CATEGORY_OPENABLE);
            fileIntent.setType(acceptType);
            try {
                ((Activity)mWXSDKInstance.getContext()).startActivityForResult(fileIntent, REQUEST_CODE_CHOOSE_FILE);
            } catch (Exception e) {
                // Failures such as no activity being able to handle the intent end up here, for
                // example.
                e.printStackTrace();
                // answered as a cancelled chooser, so the page can open another one
                onActivityResult(REQUEST_CODE_CHOOSE_FILE, Activity.RESULT_CANCELED, null);
            }
        } else {
            // Without storage permission the chooser is not opened; the stored callback is answered
            // as a cancelled chooser, so the page can ask again once permission is granted.
            onActivityResult(REQUEST_CODE_CHOOSE_FILE, Activity.RESULT_CANCELED, null);
            // Trace of the cancelled case: data is null, so onActivityResult skips the chooser
            // branch and enters the final branch. There neither capture condition holds, uri stays
            // null, and the stored callback receives null. Request code 10001 is shared with video
            // capture.
            EasyPermissions.requestPermissions((Activity)mContext, "需要授权该权限才能正常使用", 10001, perms);
        }
    }

    /**
     * Accepts null or empty to turn interception off, which shouldOverrideUrlLoading checks for.
     */
    @WXComponentProp(name = "regular")
    public void setRegular(String regular) {
        this.regular = regular;
    }

    /**
     * Read on each page start and finish, so a change applies to the next navigation.
     */
    @UniComponentProp(name = "showloading")
    public void setLoading(Boolean loading) {
        this.loading = loading;
    }

    @WXComponentProp(name = "url")
    public void setUrl(String url) {
        if (url.length() >0) {
            baseUrl = url;
            if (url.startsWith("http")) {
                mWebView.loadUrl(url);
            }else {
                mWebView.loadUrl( "file://"+url);
            }
        }

    }

    // 选择视频（7.0+的适配）
    private boolean captureVideoFromCamera() {

        // Builds a video capture intent that writes to a new timestamped file. It starts the
        // recorder and returns true when all four permissions are held, otherwise it requests them
        // and returns false.
        String recorderPath = "";

        // Uses the external cache when storage is mounted, and the internal cache otherwise.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))   {
            recorderPath = new File(mContext.getExternalCacheDir(), "video").getAbsolutePath();
        }

        if (TextUtils.isEmpty(recorderPath)) {
            recorderPath = new File( mContext.getCacheDir() , "video").getAbsolutePath();
        }

        File fileDir = new File(recorderPath);
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
        // The file is named after the current milliseconds, for example video/123456789.mp4, so
        // each capture gets its own file.
        recorderPath = recorderPath + File.separator + System.currentTimeMillis() + ".mp4";
        File videoFile = new File(recorderPath);

        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        //7.0以上通过FileProvider提供输出地址
        // Above API 23 the file is shared through a FileProvider whose authority is the package
        // name plus ".fileprovider", which the manifest must declare. Plain file URIs are only
        // used on older versions.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            String pkg = mContext.getPackageName() + ".fileprovider";
            // imageUri is reused for video, so onActivityResult can fall back to it.
            imageUri = FileProvider.getUriForFile(mContext, pkg, videoFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            // Lets the camera app read and write the content URI it is handed.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            imageUri = Uri.fromFile(videoFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
        }

        // Camera, audio and both storage permissions must all be held before recording starts.
        String[ ] perms =  new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Returns true even when the context is not an Activity and nothing is started, so the
        // caller still stores its callback.
        if (EasyPermissions.hasPermissions(mContext, perms)) {
            if (mWXSDKInstance.getContext() instanceof Activity) {
                ((Activity)mWXSDKInstance.getContext()).startActivityForResult(intent, REQUEST_CODE_RECORDER_VIDEO);
            }

            return true;
        } else {
            // Keeps the built intent and asks for the permissions under request code 10001.
            fileIntent = intent;
            EasyPermissions.requestPermissions((Activity)mContext, "需要授权该权限才能正常使用", 10001, perms);
        }
        return false;
    }

    // 选择图片（7.0+的适配）
    private boolean captureImageFromCamera() {

        // Works like captureVideoFromCamera, but writes a .jpg into an "images" directory, needs
        // only CAMERA, and uses request code 10002.
        String imgPath = "";

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))   {
            imgPath = new File(mContext.getExternalCacheDir(), "images").getAbsolutePath();
        }

        if (TextUtils.isEmpty(imgPath)) {
            imgPath = new File(mContext.getCacheDir(), "images").getAbsolutePath();
        }

        File fileDir = new File(imgPath);
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
        imgPath = imgPath + File.separator + System.currentTimeMillis() + ".jpg";
        File imageFile = new File(imgPath);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        //7.0以上通过FileProvider提供输出地址
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            String pkg = mContext.getPackageName() + ".fileprovider";
            imageUri = FileProvider.getUriForFile(mContext, pkg, imageFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            imageUri = Uri.fromFile(imageFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
        }

        // Only the camera permission is checked for photos.
        String perm = Manifest.permission.CAMERA;
        if (EasyPermissions.hasPermissions(mContext, perm)) {
            if (mWXSDKInstance.getContext() instanceof Activity) {
                ((Activity)mWXSDKInstance.getContext()).startActivityForResult(intent, REQUEST_CODE_RECORDER_IMAGE);
            }
            return true;
        } else {
            // Keeps the built intent and asks for the camera permission.
            fileIntent = intent;
            EasyPermissions.requestPermissions((Activity)mContext, "需要授权该权限才能正常使用", 10002, perm);
        }

        return false;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Three paths. The settings screen result is ignored. A document pick with data is
        // answered with its Uri. Everything else, including capture results and cancelled or
        // failed picks, is answered from imageUri or with null.
        super.onActivityResult(requestCode, resultCode, data);
        //请求码16061不处理
        if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE ) {

        } else if (requestCode == REQUEST_CODE_CHOOSE_FILE && data != null) {
            // getData() may be null when the picker returns no Uri, and then the callback receives
            // null.
            Uri uri = data.getData();
            // The array callback is used from API 21 and the single-Uri callback below it,
            // matching the two chooser entry points.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (mFilePathCallback != null) {
                    if (uri != null) {
                        mFilePathCallback.onReceiveValue(new Uri[]{uri});
                    }else{
                        mFilePathCallback.onReceiveValue(null);
                    }
                    // Cleared after answering so the next chooser can store a new callback.
                    mFilePathCallback = null;
                }
            }else{
                if (mUploadFile != null) {//表明为小于5.0版本
                    if (uri != null) {
                        mUploadFile.onReceiveValue(uri);
                    }else{
                        mUploadFile.onReceiveValue(null);
                    }
                    mUploadFile=null ;
                }
            }
        } else {
            // A cancelled capture or pick keeps uri null, so the page is answered with null.
            Uri uri = null;
            // A camera app that writes to the output uri may return no data; the saved uri is used then.
            if ( requestCode == REQUEST_CODE_RECORDER_VIDEO && resultCode == Activity.RESULT_OK) {
                uri = data != null && data.getData() != null ? data.getData() : imageUri;
            }

            // A photo always uses the saved output URI, whatever data comes back.
            if ( requestCode == REQUEST_CODE_RECORDER_IMAGE && resultCode == Activity.RESULT_OK ) {
                uri = imageUri;
            }
            // Chooses the callback by API level in the same way as the chooser branch, and clears
            // it once answered.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (mFilePathCallback != null) {
                    if (uri != null) {
                        mFilePathCallback.onReceiveValue(new Uri[]{uri});
                    }else{
                        mFilePathCallback.onReceiveValue(null);
                    }
                    mFilePathCallback = null;
                }
            }else{
                if (mUploadFile != null) {//表明为小于5.0版本
                    if (uri != null) {
                        mUploadFile.onReceiveValue(uri);
                    }else{
                        mUploadFile.onReceiveValue(null);
                    }
                    mUploadFile=null ;
                }
            }
        }
    }

    /**
     * Shows the overlay from onPageStarted while loading is true.
     */
    private void showLoadingPage() {
        loading_container.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the overlay from onPageFinished.
     */
    private void showSucessPage() {
        loading_container.setVisibility(View.GONE);
    }

    @JSMethod(uiThread = true)
    public void setUserAgent(String userAgent) {
        mWebView.getSettings().setUserAgentString(userAgent);
    }

    @JSMethod(uiThread = true)
    public void sendMessage(String data) {
        String jsCallback = "javascript:" + "receiveAppData(" + toScriptArgument(data) + ")";
        mWebView.evaluateJavascript(jsCallback, new ValueCallback<String>() {

            @Override

            public void onReceiveValue(String s) {

            }

        });
    }

    /**
     * Emits the text as a JavaScript literal. Text that is one complete JSON value with nothing
     * after it keeps its form, and other text becomes a quoted string. For example "true" gives
     * true, "1 2" gives "1 2" because nextClean sees '2', and "{abc" throws and gets quoted.
     */
    private static String toScriptArgument(String data) {
        if (TextUtils.isEmpty(data)) {
            // An empty result leaves the call with no argument, so receiveAppData gets undefined.
            return "";
        }
        try {
            org.json.JSONTokener tokener = new org.json.JSONTokener(data);
            Object value = tokener.nextValue();
            // nextClean() returns 0 only at the end of the input, which shows the value covered
            // the whole string.
            if (tokener.nextClean() == 0) {
                if (value instanceof org.json.JSONObject || value instanceof org.json.JSONArray) {
                    return value.toString();
                }
                if (value == org.json.JSONObject.NULL || value instanceof Boolean || value instanceof Number) {
                    return String.valueOf(value);
                }
                if (value instanceof String) {
                    // Covers both quoted JSON strings and bare words, since JSONTokener reads
                    // unquoted text as a string.
                    return org.json.JSONObject.quote((String) value);
                }
            }
        } catch (org.json.JSONException e) {
            // not JSON text, passed on as a string
        }
        return org.json.JSONObject.quote(data);
    }

    @JSMethod(uiThread = true)
    public void getUserAgent(JSCallback callback) {
        String agent = mWebView.getSettings().getUserAgentString();
        if (callback != null) {
            callback.invoke(agent);
        }
    }

    @JSMethod(uiThread = true)
    public void reload() {
        mWebView.reload();
    }

    @JSMethod(uiThread = true)
    public void goBack(JSCallback callback) {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            if (callback != null) {
                callback.invoke(true);
            }
        } else {
            if (callback != null) {
                callback.invoke(false);
            }
        }
    }

    @JSMethod(uiThread = true)
    public void clearCache() {
        if (mWebView != null)
            mWebView.clearCache(true);
    }

    public void destroy() {
        // Clears the cache, detaches the WebView from its parent and then destroys it. The cast
        // assumes the WebView is still attached to a ViewGroup.
        super.destroy();
        mWebView.clearCache(true);
        ((ViewGroup) mWebView.getParent()).removeView(mWebView);
        mWebView.destroy();

    }
}
