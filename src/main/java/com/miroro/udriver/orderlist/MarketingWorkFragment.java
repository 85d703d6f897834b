/*
 * Runs the screen for the marketing work state and talks to the server over the app's shared
 * socket. Two options-menu actions send requests: one ends marketing work, and the other sends a
 * field order built from a typed phone number plus the current location. Each request is
 * serialized with Gson into a ProtocolMessage and written on a new thread. Replies arrive through
 * the SocketListener callbacks and are parsed on another new thread. They are then posted as
 * Messages to mHandler, whose callback is the only code here that touches views or the shared
 * TMobile fields. The listener is registered in onCreateView and removed in onDestroyView, so
 * socket callbacks are wired only between those two calls.
 */
package com.miroro.udriver.orderlist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.gson.Gson;
import com.miroro.udriver.ExceptionHandler;
import com.miroro.udriver.MainActivity;
import com.miroro.udriver.Messages.AbstractMessage;
import com.miroro.udriver.Messages.FieldOrderRequest;
import com.miroro.udriver.Messages.FieldOrderResponse;
import com.miroro.udriver.Messages.MarketingWorkRequest;
import com.miroro.udriver.Messages.MarketingWorkResponse;
import com.miroro.udriver.R;
import com.miroro.udriver.TMobile;
import com.miroro.udriver.base.BaseFragment;
import com.miroro.udriver.network.AbstractSocket;
import com.miroro.udriver.network.ProtocolMessage;
import com.miroro.udriver.network.SocketListener;
import com.miroro.udriver.network.TmobileSocket;

import java.nio.channels.Selector;
import java.util.ArrayList;

public class MarketingWorkFragment extends BaseFragment implements SocketListener {

    private final String tag = "MarketingWorkFragment";

    private Activity mainActivity;
    private TMobile mGlobalContext;
    private TmobileSocket mSocket;
    private ProgressBar mProgressBar;

    /**
     * Built in the constructor with ReceiveHandlerCallback, so it is bound to the looper of the
     * thread that constructs the fragment; worker threads post parsed replies and the reconnect
     * notice through it.
     */
    private Handler mHandler;


    public MarketingWorkFragment() {
        mHandler = new Handler(new ReceiveHandlerCallback());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Used for the dialogs, the layout inflater and the MainActivity casts, and onCreateView
        // reads the application context from it, so attach must happen first.
        mainActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The default handler applies to every thread in the process that has no handler of its
        // own, not only to this fragment's threads.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(getAttachActivity()));
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mGlobalContext = (TMobile) mainActivity.getApplicationContext();
        // The socket comes from the application object, so it is shared with the rest of the app
        // and outlives this fragment.
        mSocket = mGlobalContext.getTmobileSocket();
        mSocket.registerSocketListener(this);

        View fragmentView = inflater.inflate(R.layout.fragment_marketing, container, false);
        mProgressBar = fragmentView.findViewById(R.id.marketing_progressbar);

        return fragmentView;
    }

    @Override
    public void onDestroyView() {
        // Unregistering here stops new socket callbacks from reaching this fragment once its view,
        // including mProgressBar, is gone.
        mSocket.unregisterSocketListener(this);
        super.onDestroyView();
    }

    /**
     * 영업 상태를 유지하기 위한 버튼 액션, 영업에서 콜수신으로 전환하기 위한 버튼 액션 입력함
     *
     * @param item 체크된 메뉴의 종류를 파악한다.
     * @return 끝이 애매함.. 끝까지 소비하지않음...
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The end branch only shows a confirmation, and the request is sent from its positive
        // button; this branch then falls through to the superclass result, while the field-order
        // branch returns true.
        if (item.getItemId() == R.id.action_request_marketing_end) {
            // 영업 종료 요청
            AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
            builder.setTitle(R.string.action_request_marketing_end)
                    .setMessage("홍보대기를 종료 하시겠습니까?")
                    .setPositiveButton("예", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Runs on the UI thread; requestMarketingEnd moves the socket write
                            // onto its own thread.
                            requestMarketingEnd();
                        }
                    })
                    .setNegativeButton("아니오", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            //  Action for 'NO' Button
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else if (item.getItemId() == R.id.action_request_field_order) {
            LayoutInflater inflater = mainActivity.getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.customdialog_fieldorder,
                    (ViewGroup) mainActivity.findViewById(R.id.customdialog_root));

            EditText phoneNumberEditText = dialogView.findViewById(R.id.edit_fieldorder);
            // Formats the digits as a phone number while typing, so the text sent in the request
            // may contain separator characters as well as digits.
            phoneNumberEditText.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

            // 현장접수 요청
            AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
            builder.setTitle(R.string.action_request_field_order).setView(dialogView)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Handles the back key and also the negative button, whose
                            // dialog.cancel() triggers this listener, so both paths clear the
                            // flag.
                            mGlobalContext.mIsFieldOrdering = false;
                        }
                    })
                    .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            AlertDialog alertDialog = (AlertDialog) dialog;
                            // The dialog holds dialogView, so the field is looked up through the
                            // dialog passed to the listener.
                            EditText editText = alertDialog.findViewById(R.id.edit_fieldorder);
                            String customerContract = editText.getText().toString();
                            requestFieldOrder(customerContract);
                            mGlobalContext.mIsFieldOrdering = false;
                        }
                    })
                    .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();

            // Set after show() returns; the cancel listener and the positive button reset it to
            // false when the dialog closes.
            mGlobalContext.mIsFieldOrdering = true;

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void requestMarketingEnd() {
        Runnable networkThread = new Runnable() {
            @Override
            public void run() {
                Gson gson = mGlobalContext.getGson();
                MarketingWorkRequest request = new MarketingWorkRequest(mGlobalContext.mDriverCode, 1);
                ProtocolMessage message = new ProtocolMessage(gson.toJson(request));
                mSocket.write(message.toBytes());
            }
        };
        // A new thread per request keeps the socket write off the UI thread; requests made in
        // quick succession each get their own thread, so their relative write order is not fixed.
        Thread t = new Thread(networkThread);
        t.start();
    }

    /**
     * 현장접수 발송
     */
    private void requestFieldOrder(String customerContract) {
        // 배차요청하고 화면 변경
        mProgressBar.setVisibility(View.VISIBLE);
        // The progress bar shown just above stays visible until mHandler handles its next message
        // of any type, because handleMessage hides it first.
        Runnable networkThread = new Runnable() {
            @Override
            public void run() {
                Gson gson = mGlobalContext.getGson();
                double longitude;
                double latitude;
                // Without a location fix both coordinates fall back to 0, and a null address
                // becomes an empty string, so the request is still sent.
                if (mGlobalContext.getLocationInfoManager().getCurrentLocation() != null) {
                    latitude = mGlobalContext.getLocationInfoManager().getCurrentLocation().getLatitude();
                    longitude = mGlobalContext.getLocationInfoManager().getCurrentLocation().getLongitude();
                } else {
                    latitude = longitude = 0;
                }
                String address = "";
                if (mGlobalContext.getLocationInfoManager().getCurrentAddress() != null) {
                    address = mGlobalContext.getLocationInfoManager().getCurrentAddress();
                }
                // Argument order here is longitude before latitude.
                FieldOrderRequest request = new FieldOrderRequest(mGlobalContext.mDriverCode,
                        longitude, latitude, address, customerContract);

                ProtocolMessage message = new ProtocolMessage(gson.toJson(request));
                mSocket.write(message.toBytes());
            }
        };
        Thread t = new Thread(networkThread);
        t.start();
    }

    //////////////////////////////////////////////////////////////////////////////
    // TCP Socket 콜백 인터페이스
    @Override
    public void onThrow(AbstractSocket socket, Throwable throwable) {
        // when throw exception
        if (throwable != null && "reconnected".equals(throwable.getMessage())) {
            // 26 is the local what code that ReceiveHandlerCallback turns into a network-failure
            // toast; only a throwable whose message is exactly "reconnected" is reported, and
            // other errors are ignored.
            mHandler.sendEmptyMessage(26);
        }
    }

    /**
     * Connect and close events need no handling on this screen.
     */
    @Override
    public void onConnect(AbstractSocket socket) {

    }

    /**
     * Parsing runs on a new thread and results reach the views only through mHandler, whose
     * callback runs on the handler's looper.
     */
    @Override
    public void onReceive(AbstractSocket socket, final ProtocolMessage message) {
        // 메시지 수신시
        Runnable networkThread = new Runnable() {
            @Override
            public void run() {
                String msg;
                AbstractMessage obj;
                Gson gson = mGlobalContext.getGson();
                msg = message.toString();
                // The JSON is parsed twice: first as AbstractMessage just to read the type, then
                // as the concrete response class; types other than 5222 and 5392 are dropped.
                obj = gson.fromJson(msg, AbstractMessage.class);
                if (obj.getType() == 5222) {
                    FieldOrderResponse res = gson.fromJson(msg, FieldOrderResponse.class);
                    // The type also serves as the Message's what code, which selects the case in
                    // ReceiveHandlerCallback.
                    Message handlerMessage = Message.obtain(mHandler, obj.getType(), res);
                    mHandler.sendMessage(handlerMessage);
                } else if (obj.getType() == 5392) {
                    MarketingWorkResponse res = gson.fromJson(msg, MarketingWorkResponse.class);
                    Message handlerMessage = Message.obtain(mHandler, obj.getType(), res);
                    mHandler.sendMessage(handlerMessage);
                }
            }
        };

        Thread t = new Thread(networkThread);
        t.start();
    }

    @Override
    public void onClose(AbstractSocket socket) {

    }

    /**
     * Returns 0 and leaves the selector untouched.
     */
    @Override
    public int onSelect(AbstractSocket socket, Selector selector) {
        return 0;
    }


    /**
     * Runs on mHandler's looper; returning true tells the Handler that the message is consumed.
     */
    private class ReceiveHandlerCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            //네트워크 전송 프로그래스바 삭제함.
            mProgressBar.setVisibility(View.GONE);

            switch (msg.what) {
                case 26:

                    // isVisible() is false while the fragment is hidden or not added, so no toast
                    // appears then.
                    if (isVisible()) {
                        // 재접속, 화면에 알림창 띄우기
                        Toast.makeText(mGlobalContext, R.string.str_toast_network_fail, Toast.LENGTH_LONG).show();
                    }
                    break;


                case 5222:
                    FieldOrderResponse res = (FieldOrderResponse) msg.obj;
                    if (res.getSuccessYN() == 1) {
                        // On success the auto-call time is set to -1 and the driver condition
                        // takes the server's value. SMS messages then go out one per list entry,
                        // in order, to the same number. Last, the pager jumps to the order list
                        // without animation.
                        mGlobalContext.mAutoCallTime = -1;
                        mGlobalContext.mDriverCondition = res.getDriverCondition();
                        // SMS 전송
                        ArrayList<String> array = res.getAllocationSMSList();
                        // 받는 전화번호와 공유할 메시지가 있어야함.
                        if (res.getShareSMS() == 1 && res.getReceivePhoneNumber() != null && array != null) {
                            // 보낸다..
                            for (String sms : array) {
                                ((MainActivity) mainActivity).sendSMS(res.getReceivePhoneNumber(), sms);
                            }
                        }
                        // 콜수신 화면으로 전환해야한다...
                        ((MainActivity) mainActivity).mViewPagerAdapter.setOrderListFragment();
                        ((MainActivity) mainActivity).mViewPager.setCurrentItem(((MainActivity) mainActivity).mViewPagerAdapter.getOrderListPosition(), false);

                    } else {
                        // On failure the server's message is shown and the screen stays as it is;
                        // the field-order flag was already cleared when the dialog closed.
                        Toast.makeText(mGlobalContext, res.getSuccessYNMessage(), Toast.LENGTH_SHORT).show();
                    }

                    break;

                case 5392:
                    MarketingWorkResponse marketRes = (MarketingWorkResponse) msg.obj;
                    if (marketRes.getSuccessYN() == 1) {
                        // Unlike the field-order reply, success here swaps in the order-list
                        // fragment but does not move the pager with setCurrentItem.
                        mGlobalContext.mDriverCondition = marketRes.getDriverCondition();
                        // 콜수신 화면으로 전환해야한다...
                        ((MainActivity) mainActivity).mViewPagerAdapter.setOrderListFragment();
                    } else {
                        Toast.makeText(mGlobalContext, marketRes.getSuccessYNMessage(), Toast.LENGTH_SHORT).show();
                    }

                    break;
            }

            // Every what code, including unknown ones, is reported as handled.
            return true;
        }
    }
}
