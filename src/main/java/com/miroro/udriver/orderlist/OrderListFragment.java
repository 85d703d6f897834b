/*
 * Shows the open orders in a RecyclerView and keeps them in step with the server over the app's
 * shared socket. onCreateView registers the fragment as a socket listener and then writes the
 * first list request, and onDestroyView unregisters it. Replies are decoded on a worker thread and
 * passed through mHandler to the main thread, where the list is submitted to whichever adapter the
 * settings chose. A "reconnected" error event makes the handler ask for the list again, and a row
 * tap writes an allocation request for that order.
 */
package com.miroro.udriver.orderlist;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.miroro.udriver.Messages.AbstractMessage;
import com.miroro.udriver.Messages.AllocationRequest;
import com.miroro.udriver.Messages.PublicOrderSheetData;
import com.miroro.udriver.Messages.PublicOrderSheetRequest;
import com.miroro.udriver.Messages.PublicOrderSheetResponse;
import com.miroro.udriver.TMobile;
import com.miroro.udriver.base.BaseFragment;
import com.miroro.udriver.network.AbstractSocket;
import com.miroro.udriver.network.ProtocolMessage;
import com.miroro.udriver.network.SocketListener;
import com.miroro.udriver.network.TmobileSocket;

import java.nio.channels.Selector;

/**
 * The open orders (콜수신). Rows use OrderListDataAdapter, or OrderListDataAdapterV2 when the
 * setting orderListV2 is true. A tap on a row asks for that order; the offer that answers comes
 * through TMobile.
 */
public class OrderListFragment extends BaseFragment implements SocketListener, OnOrderListItemClickListener {

    private TMobile mGlobalContext;
    private TmobileSocket mSocket;
    /**
     * Typed as the shared ListAdapter base so either row adapter fits; both get this fragment as
     * their click listener.
     */
    private ListAdapter<PublicOrderSheetData, ?> mDataAdapter;

    /**
     * Built on the main thread with the fragment, so the lists are submitted there.
     */
    private Handler mHandler = new Handler(new ReceiveHandlerCallback());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mGlobalContext = (TMobile) getAttachActivity().getApplicationContext();
        mSocket = mGlobalContext.getTmobileSocket();
        // Registered before the first request is written, so the reply to it reaches onReceive.
        mSocket.registerSocketListener(this);

        // Reads the app's "settings" preferences; a missing key counts as false and picks the
        // first adapter.
        if (mGlobalContext.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("orderListV2", false)) {
            OrderListDataAdapterV2 adapter = new OrderListDataAdapterV2();
            adapter.setItemClickListener(this);
            mDataAdapter = adapter;
        } else {
            OrderListDataAdapter adapter = new OrderListDataAdapter(mGlobalContext);
            adapter.setItemClickListener(this);
            mDataAdapter = adapter;
        }
        RecyclerView recyclerView = new RecyclerView(inflater.getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        recyclerView.setAdapter(mDataAdapter);

        // Asks for the list once per view creation; after that, only a reconnect triggers another
        // request.
        write(new PublicOrderSheetRequest(mGlobalContext.mDriverCode));
        return recyclerView;
    }

    @Override
    public void onDestroyView() {
        mSocket.unregisterSocketListener(this);
        super.onDestroyView();
    }

    /**
     * 배차 요청: asks for the tapped order.
     */
    @Override
    public void onItemClick(PublicOrderSheetData data, int position) {
        write(new AllocationRequest(mGlobalContext.mDriverCode, data.getOrderSheetWorkDate(), data.getOrderSheetSEQ()));
    }

    private void write(final AbstractMessage request) {
        // Each write runs on a new thread so the UI thread does not wait on the socket.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mSocket.write(new ProtocolMessage(mGlobalContext.getGson().toJson(request)).toBytes());
            }
        }).start();
    }

    @Override
    public void onReceive(AbstractSocket socket, final ProtocolMessage message) {
        // Parsing runs off the calling thread; the JSON is read once as AbstractMessage only to
        // get its type, then again as the full response for type 5012.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Gson gson = mGlobalContext.getGson();
                String json = message.toString();
                if (gson.fromJson(json, AbstractMessage.class).getType() == 5012) {
                    PublicOrderSheetResponse response = gson.fromJson(json, PublicOrderSheetResponse.class);
                    // The adapter is not touched here: the response goes to the main thread
                    // through the handler, and submitList is called there.
                    mHandler.sendMessage(Message.obtain(mHandler, 5012, response));
                }
            }
        }).start();
    }

    @Override
    public void onThrow(AbstractSocket socket, Throwable throwable) {
        // Only a throwable whose message is exactly "reconnected" counts; a null throwable or any
        // other message is ignored.
        if (throwable != null && "reconnected".equals(throwable.getMessage())) {
            mHandler.sendEmptyMessage(26);
        }
    }

    @Override
    public void onConnect(AbstractSocket socket) {
    }

    @Override
    public int onSelect(AbstractSocket socket, Selector selector) {
        return 0;
    }

    @Override
    public void onClose(AbstractSocket socket) {
    }

    private class ReceiveHandlerCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            // Unknown codes fall through and are still reported as handled by returning true.
            switch (msg.what) {
                case 26:    // 재연결: the list is asked for again
                    write(new PublicOrderSheetRequest(mGlobalContext.mDriverCode));
                    break;

                case 5012:  // 공개 오더 목록
                    mDataAdapter.submitList(((PublicOrderSheetResponse) msg.obj).getOrderSheets());
                    break;
            }
            return true;
        }
    }
}
