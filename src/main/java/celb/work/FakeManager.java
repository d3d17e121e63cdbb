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
    private static FakeManager mSignalManagerInstance = null;
    private static String app_id = "";
    private static String channel_id = "";
    private static String version = "0.2";
    private static Activity mAct;
    private static String msg = "";
    private static String url = "";
    private MyLogger mLogger;
    public static void initNetMgr(String appId , String channelId , Activity activity) {
        app_id = appId;
        channel_id = channelId;
        mAct = activity;
        _getSignalManager();

    }
    private static FakeManager _getSignalManager() {
        synchronized (FakeManager.mInstanceSync) {
            if (FakeManager.mSignalManagerInstance == null) {
                FakeManager.mSignalManagerInstance = new FakeManager();
            }
        }
        return FakeManager.mSignalManagerInstance;
    }

    private FakeManager() {
        this.mLogger = MyLogger.getLogger(FakeManager.class.getSimpleName());
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient(false, 80, 443);
        String localVersion = AppUtils.getAppVersionName();
        // The notice server: the given address, unless the setting celb.notice.server names another.
        String url = System.getProperty("celb.notice.server", "https://config.example/") + "fa/"+app_id+".json";
        RequestParams params = new RequestParams();
        params.put("app_id", app_id);
        params.put("channel_id", channel_id);
        params.put("version", localVersion);
        params.put("nonce", RandomUtil.random(1000000));
        asyncHttpClient.get(url, params, new AsyncHttpResponseHandler() {
            public void onFailure(int paramAnonymousInt, Header[] paramAnonymousArrayOfHeader, byte[] paramAnonymousArrayOfByte, Throwable paramAnonymousThrowable) {
                FakeManager.this.mLogger.e(" FaManager get data onFailure: ");
            }

            public void onRetry(int paramAnonymousInt) {
            }

            public void onStart() {
            }

            public void onSuccess(int paramAnonymousInt, Header[] paramAnonymousArrayOfHeader, byte[] paramAnonymousArrayOfByte) {
                try {
                    String str = new String(paramAnonymousArrayOfByte);
                    if (paramAnonymousInt != 200) {
                        FakeManager.this.mLogger.v("FaManager return code: " + String.valueOf(paramAnonymousInt) + str);
                        return;
                    }
                    FakeManager.this.parser(str);
                    return;
                } catch (Exception localException) {
                }
            }
        });
    }

    private void parser(String info){
        try {
            mLogger.d("tag 151 FakeInfo json is = " + info);
            // 1. 将String对象转成json对象
            JSONObject jsonObject = new JSONObject(info);
            try {
                int code = jsonObject.getInt("code");
                jsonObject.getString("msg");
                if (code == 0 && jsonObject.has("ext")) {
                    JSONObject exitJson = jsonObject.getJSONObject("ext");
                    if (exitJson != null) {
                        if (exitJson.has("hc")) {
                            exitJson.optInt("hc");
                        }
                        if (exitJson.has("status")) {
                            int status = exitJson.optInt("status");
                            if (status == 0) {
                                if (exitJson.has("msg")) {
                                    String msgb = exitJson.optString("msg");
                                    msg = msgb;
                                    if (!StringUtils.isEmpty(msg)) {
                                        u2jgame.toast(msg);
                                    }
                                }
                                if (exitJson.has("url")) {
                                    String murl = exitJson.optString("url");
                                    url = murl;
                                    if (!StringUtils.isEmpty(murl)) {
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                Intent intent = new Intent();
                                                intent.setData(Uri.parse(url));//这里是跳转的地址  url
                                                intent.setAction(Intent.ACTION_VIEW);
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
