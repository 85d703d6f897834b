/*
 * Shows an incoming allocation offer to the driver as a lock-screen dialog and sends the driver's
 * answer back over the application's shared socket. onCreate parses the JSON offer from the intent
 * and logs its arrival to the server on a background thread. It then finishes at once when the
 * offer is stale, or fills the views through layoutWork, which starts the ringtone, a looping
 * vibration, a delayed timeout message and, when set, a countdown. A second tap on reject or
 * dispatch, the timeout, or the countdown reaching zero sets the answer fields and calls
 * requestAllocationConfirmRequest, which writes at most one AllocationConfirmRequest per activity.
 * Socket callbacks and the server's reply pass through mHandler so that view changes happen on the
 * main thread; the reply closes the dialog and, on success, opens MainActivity.
 */
package com.miroro.udriver.orderlist;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.miroro.udriver.ExceptionHandler;
import com.miroro.udriver.MainActivity;
import com.miroro.udriver.Messages.AbstractMessage;
import com.miroro.udriver.Messages.AllocationConfirmRequest;
import com.miroro.udriver.Messages.AllocationConfirmResponse;
import com.miroro.udriver.Messages.BasicMessage;
import com.miroro.udriver.Messages.IsAllocationConfirm;
import com.miroro.udriver.Messages.IsAllocationConfirmYN;
import com.miroro.udriver.R;
import com.miroro.udriver.TMobile;
import com.miroro.udriver.TMobileNotification;
import com.miroro.udriver.base.BaseActivity;
import com.miroro.udriver.network.AbstractSocket;
import com.miroro.udriver.network.ProtocolMessage;
import com.miroro.udriver.network.SocketListener;
import com.miroro.udriver.network.TmobileSocket;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.Selector;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Registered as a listener on the shared socket in onCreate and removed in onDestroy; of the
 * socket callbacks, only onThrow and onReceive do any work.
 */
public class AllocationDialogActivity extends BaseActivity implements SocketListener {

    private final String tag = "AllocationDialogFragment";

    private TmobileSocket mSocket;
    private TMobile mGlobalContext;
    private TMobileNotification mNotification;
    private Vibrator mVibrator;
    private MediaPlayer mPlayer;
    private Button mRejectButton;
    private Button mDispatchButton;
    private String mDriverID;
    private String mOrderSheetWorkDate;
    private TextView mNoteTextview;

    private TextView mDepartureTextview;
    private LinearLayout mDestinationLayout;
    private TextView mDestinationTextview;
    private TextView mCallPropertyTextView;
    private LinearLayout mCallPropertyLayout;
    private LinearLayout mChargeLayout;
    private TextView mChargeTextview;

    private LinearLayout mViaLayout;
    private TextView mViaTextView;

    private TextView mRouteDistance;

    /**
     * Copied from the offer in layoutWork and sent back unchanged in the answer request.
     */
    private int mOrderSheetSEQ;
    private int mAllocationMethod;
    /**
     * Answer fields read by requestAllocationConfirmRequest and set before each call to it: the
     * buttons and the countdown set method 0, the timeout sets method 1, and YN is 1 only for a
     * dispatch.
     */
    private int mAllocationConfirmMethod;
    private int mAllocationConfirmYN;

    /**
     * Set once the driver has answered by button or countdown; the timeout and reconnect messages
     * read it to decide whether to act.
     */
    private boolean mIsChecked;

    /**
     * Raw offer JSON from the intent, kept so the logging thread can parse it again and send it
     * unchanged to the server.
     */
    private String mJSONString;

    private ProgressBar mProgressBar;
    private LinearLayout llMemberName;
    private TextView mMemberTextView;

    private ImageView mBackCallTitleImageView;

    /**
     * Delay before timeout message 14 is delivered, in milliseconds, taken from the offer.
     */
    private int mAllocationConfirmWaitMilliseconds;
    /**
     * Seconds left before automatic confirmation; written by the countdown thread and read on the
     * UI thread. A value of zero or less means no countdown is started.
     */
    private int mCountDown;
    private TextView mCountDownTextView;

    /**
     * Created while the activity is constructed on the main thread, so its callback runs there;
     * timers and socket traffic reach the views only through it.
     */
    private Handler mHandler = new Handler(new ReceiveHandlerCallback());

    /**
     * Tap counters: a button acts only on its second tap, and the first tap just shows 1 on it.
     */
    private int mConfirmCount = 0;
    private int mRejectCount = 0;
    /**
     * Cleared when the driver confirms by hand so the countdown does not call allocationConfirm
     * again when it reaches zero.
     */
    private boolean dispatchCheck = true;

    private View.OnClickListener rejectListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 거부
            mRejectCount++;
            // First tap: 1 < 2, so only the label changes. Second tap: 2 fails the test and the
            // rejection goes out; later taps cannot arrive because both buttons are disabled.
            if (mRejectCount < 2) {
                mRejectButton.setText(String.valueOf(mRejectCount));
            } else {
                mRejectButton.setText(String.valueOf(mRejectCount));
                mIsChecked = true;
                mRejectButton.setEnabled(false);
                mDispatchButton.setEnabled(false);

                if (mVibrator != null) {
                    mVibrator.cancel();
                }

                // stop throws IllegalStateException when the player never reached a prepared or
                // started state, e.g. when its setup failed in layoutWork; release runs either
                // way, and the field is nulled so onDestroy does not release it again.
                if (mPlayer != null) {
                    try {
                        mPlayer.stop();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } finally {
                        mPlayer.release();
                        mPlayer = null;
                    }
                }

                // A manual answer (method 0) with YN 0 marks a rejection.
                mAllocationConfirmMethod = 0;
                mAllocationConfirmYN = 0;
                requestAllocationConfirmRequest();
            }
        }
    };

    private View.OnClickListener dispatchListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mConfirmCount++;
            if (mConfirmCount < 2) {
                mDispatchButton.setText(String.valueOf(mConfirmCount));
            } else {
                // Cleared before confirming so the countdown thread, if it is still running, sees
                // that the driver already answered.
                dispatchCheck = false;
                allocationConfirm();
            }
        }
    };

    /**
     * Shared by the second dispatch tap and the countdown reaching zero: it locks both buttons,
     * silences the alert and sends method 0 with YN 1.
     */
    private void allocationConfirm() {
        mDispatchButton.setText(String.valueOf(mConfirmCount));
        mIsChecked = true;
        mRejectButton.setEnabled(false);
        mDispatchButton.setEnabled(false);

        if (mVibrator != null) {
            mVibrator.cancel();
        }

        if (mPlayer != null) {
            try {
                mPlayer.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } finally {
                mPlayer.release();
                mPlayer = null;
            }
        }

        mAllocationConfirmMethod = 0;
        mAllocationConfirmYN = 1;
        requestAllocationConfirmRequest();
    }

    /**
     * Counts from mCountDown down to 0 inclusive, so a value of 3 shows 3, 2, 1 and 0 about a
     * second apart and confirms on the 0 tick if dispatchCheck is still set.
     */
    private void autoConfirm() {
        // Counts down once per second and confirms automatically at zero
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (mCountDown >= 0) {
                    // The label update and the confirm call touch views, so each tick is posted to
                    // the main thread while this thread only sleeps and decrements.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mCountDownTextView.setText(String.valueOf(mCountDown));
                            if (mCountDown == 0 && dispatchCheck) {
                                allocationConfirm();
                            }
                        }
                    });

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Decrementing after the sleep makes the loop end once mCountDown drops below
                    // zero.
                    mCountDown--;
                }
            }
        });
        thread.start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Installed before any other setup so that a crash while building the dialog goes to
        // ExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
        // These flags let the offer appear over the lock screen, wake the display and keep it on
        // while the dialog is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().setWindowAnimations(android.R.style.Animation_Dialog);

        setContentView(R.layout.activity_allocation_dialog);

        mGlobalContext = (TMobile) getApplicationContext();
        mSocket = mGlobalContext.getTmobileSocket();
        mNotification = mGlobalContext.getTMobileNotification();

        // setPendingActivity here is paired with restorePendingActivity in onDestroy.
        mSocket.registerSocketListener(this);
        mNotification.setPendingActivity(this);

        mVibrator = (Vibrator) mGlobalContext.getSystemService(Context.VIBRATOR_SERVICE);
        // Created here, but it is given a data source and started only in layoutWork; a stale
        // offer finishes without ever playing it.
        mPlayer = new MediaPlayer();

        mIsChecked = false;
        // The starting intent must carry the offer as a JSON string under the
        // isAllocationConfirmYN extra.
        mJSONString = getIntent().getExtras().getString("isAllocationConfirmYN");
        IsAllocationConfirmYN isAllocationConfirmYN = mGlobalContext.getGson().fromJson(mJSONString,
                IsAllocationConfirmYN.class);
        // The dialog is shown only when the allocation time is set and less than 10 seconds old
        boolean isCheckPassTime = false;
        String confirmLogMessage = "";
        // There are three outcomes, each with its own log text, and a time of 0 or an age of 10
        // seconds or more finishes the activity. For example, an offer 9999 ms old gives 9 after
        // integer division and is shown, while one 10000 ms old gives 10 and is dropped.
        if (isAllocationConfirmYN.getIsAllocationTime() == 0) {
            confirmLogMessage = "기사앱(UD) AllocationDialogActivity onCreate " + "Time = 0";
        } else if ((System.currentTimeMillis() - isAllocationConfirmYN.getIsAllocationTime()) / 1000 >= 10) {
            confirmLogMessage = "기사앱(UD) AllocationDialogActivity onCreate ** 시간초과 ** " +
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA).format(isAllocationConfirmYN.getIsAllocationTime()) + " -> " +
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA).format(System.currentTimeMillis());
        } else {
            confirmLogMessage = "기사앱(UD) AllocationDialogActivity onCreate " +
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA).format(isAllocationConfirmYN.getIsAllocationTime()) + " -> " +
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA).format(System.currentTimeMillis());
            isCheckPassTime = true;
        }

        // A copy made final so the logging thread can read it.
        final String finalConfirmLogMessage = confirmLogMessage;
        // Runs off the main thread and sends the arrival log for every offer, shown or dropped,
        // together with the raw JSON.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String serverIp = "";
                    int serverPort = 0;
                    // Without a connected socket, the address falls back to an empty string and
                    // the port to 0.
                    if (mSocket != null && mSocket.socket != null) {
                        serverIp = ((InetSocketAddress) mSocket.socket.getRemoteSocketAddress()).getAddress().toString();
                        serverPort = mSocket.socket.getPort();
                    }
                    Gson gson = mGlobalContext.getGson();
                    IsAllocationConfirmYN tempConfirm = gson.fromJson(mJSONString, IsAllocationConfirmYN.class);

                    IsAllocationConfirm request = new IsAllocationConfirm(
                            tempConfirm.getOrderSheetWorkDate(),
                            tempConfirm.getOrderSheetSEQ(),
                            mGlobalContext.mDriverCode,
                            serverIp,         //백그라운드 서버 IP
                            serverPort,
                            2,
                            finalConfirmLogMessage,
                            mJSONString);

                    ProtocolMessage message = new ProtocolMessage(gson.toJson(request));
                    mSocket.write(message.toBytes());
                } catch (Exception e) {
                    // Any failure while building or writing the log is reported through the API
                    // service instead, and both callbacks ignore the outcome.
                    mGlobalContext.mApiService.ReportUncaughtException("UDriver", "AllocationDialogActivity onCreate", "", mGlobalContext.mDriverCode).enqueue(new Callback<BasicMessage>() {
                        @Override
                        public void onResponse(Call<BasicMessage> call, Response<BasicMessage> response) {

                        }

                        @Override
                        public void onFailure(Call<BasicMessage> call, Throwable t) {

                        }
                    });
                }
            }
        });
        thread.start();

        // A stale or untimed offer closes without views, sound or vibration.
        if (isCheckPassTime) {
            layoutWork(isAllocationConfirmYN);
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // This broadcast is sent whenever the dialog closes, whatever the outcome was.
        sendBroadcast(new Intent("com.miroro.tmobile.NetworkService.alarm"));

        mSocket.unregisterSocketListener(this);
        // Drops the pending timeout message 14 and any queued socket messages so that none reach
        // the handler after the activity is gone.
        mHandler.removeCallbacksAndMessages(null);
        // Stops the ringtone and vibration of an offer left unanswered, and frees the player.
        if (mVibrator != null) {
            mVibrator.cancel();
        }
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        mNotification.restorePendingActivity();
        super.onDestroy();
    }

    /**
     * Left empty so the back key cannot dismiss the offer; the dialog closes only through finish.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onConnect(AbstractSocket client) {

    }

    @Override
    public int onSelect(AbstractSocket client, Selector selector) {
        return 0;
    }

    @Override
    public void onThrow(AbstractSocket client, Throwable e) {
        // Only an exception whose message is exactly "reconnected" posts message 26; every other
        // error is ignored.
        if (e != null && "reconnected".equals(e.getMessage())) {
            mHandler.sendEmptyMessage(26);
        }
    }

    @Override
    public void onClose(AbstractSocket client) {

    }

    @Override
    public void onReceive(AbstractSocket client, final ProtocolMessage message) {
        // Parsing happens on a worker thread, and the typed response is handed to mHandler, which
        // is where views and finish are touched.
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Gson gson = mGlobalContext.getGson();
                String jsonMessage = message.toString();
                AbstractMessage abstractMessage = gson.fromJson(jsonMessage, AbstractMessage.class);

                // Only type 5102 is acted on; every other message type from the shared socket is
                // dropped here.
                switch (abstractMessage.getType()) {
                    case 5102:
                        AllocationConfirmResponse responseMessage = gson.fromJson(jsonMessage, AllocationConfirmResponse.class);
                        Message handlerMessage = Message.obtain(mHandler, abstractMessage.getType(), responseMessage);
                        mHandler.sendMessage(handlerMessage);
                        break;
                }
            }
        });
        thread.start();
    }

    /**
     * Binds the views and fills them from the offer, then starts the alert: a looping ringtone, a
     * repeating vibration, the timeout message and an optional countdown. It calls methods on
     * getMemberName and getViaYNMessage directly, so both must be non-null.
     */
    public void layoutWork(IsAllocationConfirmYN isAllocationConfirmYN) {
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));

        mBackCallTitleImageView = findViewById(R.id.img_title_backcall);
        mCallPropertyLayout = findViewById(R.id.layout_allocation_dialog_calltype);
        mCallPropertyTextView = findViewById(R.id.txt_allocation_dialog_calltype_msg);
        mDepartureTextview = findViewById(R.id.txt_allocation_dialog_departure_msg);
        mDestinationLayout = findViewById(R.id.layout_allocation_dialog_destination);
        mDestinationTextview = findViewById(R.id.txt_allocation_dialog_destination_msg);
        mChargeLayout = findViewById(R.id.layout_allocation_dialog_charge);
        mChargeTextview = findViewById(R.id.txt_allocation_dialog_charge_msg);
        mMemberTextView = findViewById(R.id.txt_allocation_dialog_member_msg);

        mViaLayout = findViewById(R.id.layout_allocation_dialog_via);
        mViaTextView = findViewById(R.id.txt_allocation_dialog_via_msg);

        mRouteDistance = findViewById(R.id.txt_allocation_dialog_distance_msg);

        mRejectButton = findViewById(R.id.btn_allocation_dialog_reject);
        mRejectButton.setOnClickListener(rejectListener);
        mDispatchButton = findViewById(R.id.btn_allocation_dialog_dispatch);
        mDispatchButton.setOnClickListener(dispatchListener);

        mProgressBar = findViewById(R.id.progressbar_allocation_dialog_fragment);
        mNoteTextview = findViewById(R.id.txt_allocation_dialog_note_msg);
        mCountDownTextView = findViewById(R.id.txt_allocation_dialog_count_down);

        llMemberName = findViewById(R.id.llMemberName);
        llMemberName.setVisibility(View.GONE);

        mDriverID = isAllocationConfirmYN.getDriverID();
        mOrderSheetWorkDate = isAllocationConfirmYN.getOrderSheetWorkDate();
        mOrderSheetSEQ = isAllocationConfirmYN.getOrderSheetSEQ();
        mAllocationMethod = isAllocationConfirmYN.getAllocationMethod();

        mAllocationConfirmWaitMilliseconds = isAllocationConfirmYN.getAllocationConfirmWaitMilliseconds();
        mCountDown = isAllocationConfirmYN.getCountDown();

        mMemberTextView.setText(isAllocationConfirmYN.getMemberName());
        if (isAllocationConfirmYN.getMemberName().length() > 0) {
            llMemberName.setVisibility(View.VISIBLE);
        }

        int allocationCallType = isAllocationConfirmYN.getProperty();
        // Any positive property shows the title image, but only 2 and 3 pick a specific drawable;
        // other positive values keep the image set in the layout.
        if (allocationCallType > 0) {
            if (allocationCallType == 2) {
                mBackCallTitleImageView.setImageResource(R.drawable.backcall_img_title);
            } else if (allocationCallType == 3) {
                mBackCallTitleImageView.setImageResource(R.drawable.leave_backcall_img_title);
            }
            mBackCallTitleImageView.setVisibility(View.VISIBLE);
        }

        String allocationCallProperty = isAllocationConfirmYN.getOrderSheetProperty();
        if (allocationCallProperty != null && allocationCallProperty.length() > 0) {
            mCallPropertyLayout.setVisibility(View.VISIBLE);
            mCallPropertyTextView.setText(isAllocationConfirmYN.getOrderSheetProperty());
            // The text color is taken from the offer only when getCompanyType is positive, and the
            // string must be one Color.parseColor accepts, such as #RRGGBB.
            if (isAllocationConfirmYN.getCompanyType() > 0) {
                mCallPropertyTextView.setTextColor(Color.parseColor(isAllocationConfirmYN
                        .getCompanyTypeTextColor()));
            }
        } else {
            mCallPropertyLayout.setVisibility(View.GONE);
        }

        mDepartureTextview.setText(isAllocationConfirmYN.getStartPOIName());

        String allocationDestination = isAllocationConfirmYN.getEndPOIName();
        if (allocationDestination != null && allocationDestination.length() > 0) {
            mDestinationLayout.setVisibility(View.VISIBLE);
            mDestinationTextview.setText(allocationDestination);
        } else {
            mDestinationLayout.setVisibility(View.GONE);
        }

        String allocationCharge = null;

        // The charge row appears only for a positive charge, and its text comes from getChargeText
        // rather than from the number.
        if (isAllocationConfirmYN.getCharge() > 0) {
            mChargeLayout.setVisibility(View.VISIBLE);
            allocationCharge = isAllocationConfirmYN.getChargeText();
            mChargeTextview.setText(allocationCharge);
        } else {
            mChargeLayout.setVisibility(View.GONE);
        }

        // The via row is hidden only when the message equals that exact fixed text; any other
        // value, even an empty one, is shown.
        if (!isAllocationConfirmYN.getViaYNMessage().equals("경유없음")) {
            mViaLayout.setVisibility(View.VISIBLE);
            mViaTextView.setText(isAllocationConfirmYN.getViaYNMessage());
        } else {
            mViaLayout.setVisibility(View.GONE);
        }

        mNoteTextview.setText(isAllocationConfirmYN.getNote());

        // 뷰 배치 끝....

        String distance = isAllocationConfirmYN.getDistance();

        mRouteDistance.setText(distance);

        // Plays the device's default ringtone on the ring stream, looping until an answer, the
        // timeout or onDestroy stops it.
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

        // Setup failures are only printed, so the dialog still works without sound, and mPlayer
        // stays non-null but not started.
        try {
            mPlayer.setDataSource(mGlobalContext, notificationSound);
            mPlayer.setAudioStreamType(AudioManager.STREAM_RING);
            mPlayer.setLooping(true);
            mPlayer.prepare();
            mPlayer.start();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (mVibrator != null) {
            // Android reads the pattern as alternating off and on durations, starting with off:
            // wait 100 ms, buzz 500, pause 300, buzz 500, pause 2000. Repeat index 0 loops the
            // whole 3400 ms cycle until cancel is called.
            long pattern[] = {100, 500, 300, 500, 2000};
            mVibrator.vibrate(pattern, 0);
        }

        // Delivers message 14 after the offer's wait time; it acts only if no answer has been
        // given by then.
        mHandler.sendEmptyMessageDelayed(14, mAllocationConfirmWaitMilliseconds);

        // The countdown label and auto-confirm are used only when the countdown is positive.
        if (mCountDown > 0) {
            mCountDownTextView.setVisibility(View.VISIBLE);
            autoConfirm();
        }
    }

    /**
     * Guards requestAllocationConfirmRequest so that at most one answer is written per activity;
     * later calls from the countdown, the timeout or a reconnect do nothing.
     */
    private boolean isSendConfirmRequest = false;
    private void requestAllocationConfirmRequest() {
        if (!isSendConfirmRequest) {
            isSendConfirmRequest = true;
            // The progress bar stays visible until the handler receives its next message, because
            // handleMessage hides it first.
            mProgressBar.setVisibility(View.VISIBLE);

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Gson gson = mGlobalContext.getGson();

                    // The worker reads the answer fields that each caller set on the main thread
                    // just before calling.
                    AllocationConfirmRequest request = new AllocationConfirmRequest(mGlobalContext.mDriverCode,
                            mDriverID, mOrderSheetWorkDate,
                            mOrderSheetSEQ, mAllocationMethod, mAllocationConfirmMethod, mAllocationConfirmYN);

                    ProtocolMessage message = new ProtocolMessage(gson.toJson(request));

                    mSocket.write(message.toBytes());
                }
            });
            thread.start();
        }
    }

    private class ReceiveHandlerCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            // Hidden for every message, including 14 and 26, not only for the server reply.
            mProgressBar.setVisibility(View.INVISIBLE);

            switch (msg.what) {
                // Confirmation wait timed out
                case 14:
                    // Skipped when the driver already answered; otherwise it silences the alert,
                    // locks the buttons and sends method 1 with YN 0.
                    if (!mIsChecked) {
                        if (mPlayer != null) {
                            try {
                                mPlayer.stop();
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            } finally {
                                mPlayer.release();
                                mPlayer = null;
                            }
                        }

                        if (mVibrator != null) {
                            mVibrator.cancel();
                        }

                        mRejectButton.setEnabled(false);
                        mDispatchButton.setEnabled(false);

                        mAllocationConfirmMethod = 1;
                        mAllocationConfirmYN = 0;

                        requestAllocationConfirmRequest();
                    }
                    break;

                // Socket reconnected
                case 26:
                    // Only once the driver has answered, and then only if no request has gone out
                    // yet. Before an answer a reconnect sends nothing.
                    if (mIsChecked) {
                        requestAllocationConfirmRequest();
                    }
                    break;

                // Allocation confirm response
                case 5102:
                    // finish is called first, but the rest of this case still runs, because finish
                    // only schedules the activity's closing.
                    finish();

                    AllocationConfirmResponse responseMessage = (AllocationConfirmResponse) msg.obj;

                    // Only a success value of 1 clears the stored allocation and opens
                    // MainActivity; any other value just shows the server's message.
                    if (responseMessage.getSuccessYN() == 1) {
                        mGlobalContext.mAllocationInfo = null;

                        Intent intent = new Intent(mGlobalContext, MainActivity.class);
                        // CLEAR_TOP reuses an existing MainActivity in the task and closes the
                        // activities above it; the auto-dial delay is passed under the
                        // allocationConfirm extra.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        Log.v("SPG", "getAutoDialMilliseconds : " + responseMessage.getAutoDialMilliseconds());

                        intent.putExtra("allocationConfirm", responseMessage.getAutoDialMilliseconds());
                        intent.putExtra("com.miroro.tmobile.shareSMS", responseMessage.getShareSMS());
                        // The phone number is passed only when shareSMS is 1, and the SMS list
                        // only when it is also non-empty.
                        if (responseMessage.getShareSMS() == 1) {
                            intent.putExtra("com.miroro.tmobile.receiveLinenumber", responseMessage.getReceivePhoneNumber());
                            ArrayList<String> smsList = responseMessage.getAllocationSMSList();
                            if (smsList != null && !smsList.isEmpty()) {
                                intent.putStringArrayListExtra("com.miroro.tmobile.smsMessage", smsList);
                            }
                        }
                        startActivity(intent);
                    }

                    // Shown for both outcomes, using the server's own message text.
                    Toast.makeText(mGlobalContext, responseMessage.getSuccessYNMessage(), Toast.LENGTH_SHORT).show();
                    break;

                default:
                    break;
            }

            return true;
        }
    }
}
