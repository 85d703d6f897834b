package com.miroro.udriver;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.miroro.udriver.Messages.AbstractMessage;
import com.miroro.udriver.Messages.IsAllocationConfirmYN;
import com.miroro.udriver.network.AbstractSocket;
import com.miroro.udriver.network.ProtocolMessage;
import com.miroro.udriver.network.SocketListener;
import com.miroro.udriver.network.TmobileSocket;
import com.miroro.udriver.orderlist.AllocationDialogActivity;

import java.nio.channels.Selector;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The application: the driver's state and the services every screen shares. It opens the
 * dispatch connection and shows every offer (5100) that comes in on it.
 *
 * Settings (SharedPreferences "settings"): serverHost and serverPort of the dispatch server,
 * apiBaseUrl of the HTTP API, driverCode, fontSize of the order list, and orderListV2 (see
 * OrderListFragment). Their defaults point at this machine.
 */
public class TMobile extends Application implements SocketListener {
    public int mDriverCode;
    public float mFontSize;
    public ApiService mApiService;
    /** The offer now shown; cleared once it is confirmed. */
    public IsAllocationConfirmYN mAllocationInfo;
    public int mDriverCondition;
    public int mAutoCallTime;
    public boolean mIsFieldOrdering;

    private Gson mGson;
    private TmobileSocket mTmobileSocket;
    private TMobileNotification mTMobileNotification;
    private LocationInfoManager mLocationInfoManager;
    private Handler mHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
        mDriverCode = settings.getInt("driverCode", 1);
        mFontSize = settings.getFloat("fontSize", 18);

        mGson = new Gson();
        mHandler = new Handler(Looper.getMainLooper());
        mApiService = new Retrofit.Builder()
                .baseUrl(settings.getString("apiBaseUrl", "http://127.0.0.1:9101/"))
                .addConverterFactory(GsonConverterFactory.create(mGson))
                .build()
                .create(ApiService.class);
        mTMobileNotification = new TMobileNotification(this);
        mLocationInfoManager = new LocationInfoManager(this);

        mTmobileSocket = new TmobileSocket(settings.getString("serverHost", "127.0.0.1"),
                settings.getInt("serverPort", 9100));
        mTmobileSocket.registerSocketListener(this);
        mTmobileSocket.start();
    }

    @Override
    public void onTerminate() {
        mTmobileSocket.close();
        super.onTerminate();
    }

    public TmobileSocket getTmobileSocket() {
        return mTmobileSocket;
    }

    public TMobileNotification getTMobileNotification() {
        return mTMobileNotification;
    }

    public Gson getGson() {
        return mGson;
    }

    public LocationInfoManager getLocationInfoManager() {
        return mLocationInfoManager;
    }

    @Override
    public void onReceive(AbstractSocket socket, ProtocolMessage message) {
        final String json = message.toString();
        if (mGson.fromJson(json, AbstractMessage.class).getType() != 5100) {
            return;
        }
        // 배차 제안: the offer is kept and shown on the UI thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mAllocationInfo = mGson.fromJson(json, IsAllocationConfirmYN.class);
                Intent intent = new Intent(TMobile.this, AllocationDialogActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("isAllocationConfirmYN", json);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onConnect(AbstractSocket socket) {
    }

    @Override
    public int onSelect(AbstractSocket socket, Selector selector) {
        return 0;
    }

    @Override
    public void onThrow(AbstractSocket socket, Throwable throwable) {
    }

    @Override
    public void onClose(AbstractSocket socket) {
    }
}
