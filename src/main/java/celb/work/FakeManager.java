/*
 * Shows a server-driven notice and redirect once the app starts. initNetMgr stores the app id,
 * channel id and activity in static fields, then creates the singleton; its constructor fires one
 * asynchronous GET for a JSON file named after the app id. A 200 reply goes to parser, which may
 * toast a message and, three seconds later, open a URL and exit the app. Because the constructor
 * reads app_id, initNetMgr must set the fields before the instance exists; later calls only
 * overwrite the statics and never send another request.
 */
package celb.work;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import celb.utils.MyLogger;
import celb.utils.RandomUtil;
import celb.utils.StringUtils;

import com.blankj.utilcode.util.AppUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.yyxx.infa.u2jgame;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class FakeManager {
    public static final String TAG = "FakeManager";
    private static final Object mInstanceSync = new Object();
    private static FakeManager sInstance = null;
    /**
     * Static, so the constructor can read it when building the request URL and query parameters.
     */
    private static String app_id = "";
    private static String channel_id = "";
    private static String version = "0.2";
    /**
     * The activity used to launch the redirect; the delayed runnable in parser reads it.
     */
    private static Activity mAct;
    /**
     * Filled from ext.msg by parser.
     */
    private static String msg = "";
    /**
     * Filled from ext.url by parser and read by the delayed runnable; the request address in the
     * constructor is a separate local variable.
     */
    private static String url = "";
    private MyLogger mLogger;
    public static void initNetMgr(String appId , String channelId , Activity activity) {
        app_id = appId;
        channel_id = channelId;
        mAct = activity;
        // Only the first call builds an instance, so only the first call sends the request.
        getInstance();

    }
    private static FakeManager getInstance() {
        // The lock makes concurrent first calls create exactly one instance, so only one request
        // is sent.
        synchronized (mInstanceSync) {
            if (sInstance == null) {
                sInstance = new FakeManager();
            }
        }
        return sInstance;
    }

    private FakeManager() {
        this.mLogger = MyLogger.getLogger(FakeManager.class.getSimpleName());
        // loopj's constructor: false leaves the no-response workaround off; 80 and 443 are the
        // HTTP and HTTPS ports.
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient(false, 80, 443);
        String localVersion = AppUtils.getAppVersionName();
        // The notice server: the given address, unless the setting celb.notice.server names another.
        String url = System.getProperty("celb.notice.server", "https://config.example/") + "fa/"+app_id+".json";
        // These go out as query parameters alongside the app id already in the path.
        RequestParams params = new RequestParams();
        params.put("app_id", app_id);
        params.put("channel_id", channel_id);
        params.put("version", localVersion);
        params.put("nonce", RandomUtil.random(1000000));
        // The call returns at once; the handler below runs when the reply or failure arrives.
        asyncHttpClient.get(url, params, new AsyncHttpResponseHandler() {
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                mLogger.e(" FaManager get data onFailure: ");
            }

            public void onRetry(int retryNo) {
            }

            public void onStart() {
            }

            // loopj can report non-200 codes here, so the code is checked before parsing; any
            // exception, including a null body, is swallowed.
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String body = new String(responseBody);
                    if (statusCode != 200) {
                        mLogger.v("FaManager return code: " + statusCode + body);
                        return;
                    }
                    parser(body);
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Acts only when code is 0 and ext.status is 0. Example:
     * {"code":0,"msg":"","ext":{"status":0,"msg":"Hi","url":"U"}} toasts "Hi", then after 3000 ms
     * opens U and exits. A missing "code" or top-level "msg" throws inside the inner try, and
     * nothing is shown.
     */
    private void parser(String info){
        try {
            mLogger.d("tag 151 FakeInfo json is = " + info);
            // 将String对象转成json对象
            JSONObject jsonObject = new JSONObject(info);
            try {
                int code = jsonObject.getInt("code");
                jsonObject.getString("msg");
                if (code == 0 && jsonObject.has("ext")) {
                    JSONObject extJson = jsonObject.getJSONObject("ext");
                    if (extJson != null) {
                        if (extJson.has("hc")) {
                            extJson.optInt("hc");
                        }
                        if (extJson.has("status")) {
                            int status = extJson.optInt("status");
                            if (status == 0) {
                                if (extJson.has("msg")) {
                                    msg = extJson.optString("msg");
                                    if (!StringUtils.isEmpty(msg)) {
                                        u2jgame.toast(msg);
                                    }
                                }
                                if (extJson.has("url")) {
                                    url = extJson.optString("url");
                                    if (!StringUtils.isEmpty(url)) {
                                        // The Handler binds to the calling thread's Looper; the
                                        // 3000 ms delay leaves the toast time to appear before the
                                        // app exits.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                Intent intent = new Intent();
                                                intent.setData(Uri.parse(url));//这里是跳转的地址  url
                                                intent.setAction(Intent.ACTION_VIEW);
                                                // The URL is opened through the stored activity
                                                // before the exit call, so initNetMgr must have been
                                                // given a live activity.
                                                mAct.startActivity(intent);
                                                AppUtils.exitApp();//退出app
                                            }
                                        }, 3000);
                                    }
                                }

                            }
                        }
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
