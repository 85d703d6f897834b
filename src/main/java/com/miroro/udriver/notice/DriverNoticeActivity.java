/*
 * Shows the notices sent to this driver in an expandable list, fetching them over the shared
 * application socket. onStart sends a list request for category 103 on a worker thread. onReceive
 * parses each reply off the main thread and posts it to mHandler, whose callback fills
 * mNoticeDatas and resets mDetailNoticeMap with one empty DetailsNoticeResponse per notice code.
 * Expanding a group sends a detail request when its map entry returns -1 from getDeleteYN, and the
 * detail reply overwrites that entry. The adapter reads this same list and map, so each change is
 * followed by notifyDataSetChanged on the main thread.
 */
package com.miroro.udriver.notice;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.miroro.udriver.ExceptionHandler;
import com.miroro.udriver.Messages.AbstractMessage;
import com.miroro.udriver.Messages.DetailsNoticeRequest;
import com.miroro.udriver.Messages.DetailsNoticeResponse;
import com.miroro.udriver.Messages.NoticeData;
import com.miroro.udriver.Messages.NoticeReponse;
import com.miroro.udriver.Messages.NoticeRequest;
import com.miroro.udriver.R;
import com.miroro.udriver.TMobile;
import com.miroro.udriver.TMobileNotification;
import com.miroro.udriver.network.AbstractSocket;
import com.miroro.udriver.network.ProtocolMessage;
import com.miroro.udriver.network.SocketListener;
import com.miroro.udriver.network.TmobileSocket;

import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * 개별 기사에게 전달된 공지사항 조회
 *
 */
public class DriverNoticeActivity extends AppCompatActivity implements SocketListener {
	
	private final String tag = DriverNoticeActivity.class.getSimpleName();
	/**
	 * Sent in every list request and checked on every list reply; a reply carrying another
	 * category is dropped.
	 */
	private final int CATEGORY_INDEX = 103;		// 공지유형정보(103)

	private TMobile mGlobalContext = null;
	private TmobileSocket mSocket = null;
	private TMobileNotification mNotification = null;
	
	/**
	 * Keyed by notice code and shared with the adapter; rebuilt on each list reply and updated on
	 * each detail reply.
	 */
	private Hashtable<Long, DetailsNoticeResponse> mDetailNoticeMap;
	private ArrayList<NoticeData> mNoticeDatas;
	private NoticeDataAdapter mDataAdapter = null;
	private ExpandableListView mExpandableListView = null;
	private View mEmptyView = null;
	private ProgressBar mProgressBar = null;
	
	/**
	 * Built without a Looper argument, so it binds to the thread creating the activity, the main
	 * thread, and the callback may touch views.
	 */
	private Handler mHandler = new Handler(new ReceiveHandlerCallback());
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Replaces the default handler for every thread in the process, including the worker
		// threads started below.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
		
		mNoticeDatas = new ArrayList<>();
		mDetailNoticeMap = new Hashtable<>();
		// The adapter is given the same list and map, so later changes show after
		// notifyDataSetChanged without building a new adapter.
		mDataAdapter = new NoticeDataAdapter(this, mNoticeDatas, mDetailNoticeMap);
		
		mGlobalContext = (TMobile)getApplicationContext();
		mSocket = mGlobalContext.getTmobileSocket();
		// Registered here and unregistered in onDestroy; between those calls socket events reach
		// this activity through the SocketListener methods.
		mSocket.registerSocketListener(this);
		
		mNotification = mGlobalContext.getTMobileNotification();
		mNotification.setPendingActivity(this);
		
		setContentView(R.layout.activity_driver_notice);
		
		mEmptyView = findViewById(R.id.notice_empty_list);
		
		mExpandableListView = findViewById(R.id.notice_expandablelist);
		mExpandableListView.setOnGroupExpandListener(expandListener);
		mExpandableListView.setAdapter(mDataAdapter);
		
		mProgressBar = findViewById(R.id.progress_notice);
	}
	
	public void onStart() {
		super.onStart();
		// Runs on every start, so coming back to the screen reloads the list and discards details
		// already fetched.
		requestNotices();
	}
	
	protected void onDestroy() {
		mSocket.unregisterSocketListener(this);
		
		mNotification.restorePendingActivity();
		
		super.onDestroy();
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0, 0);
	}

	/**
	 * 공지사항 조회요청
	 */
	public void requestNotices() {
		// Shown here and hidden only when a list reply of this category is handled.
		mProgressBar.setVisibility(View.VISIBLE);
		
		// The socket write runs on a new thread so no network I/O happens on the main thread; the
		// request carries the driver code and CATEGORY_INDEX.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Gson gson = mGlobalContext.getGson();
				NoticeRequest request = new NoticeRequest(mGlobalContext.mDriverCode, CATEGORY_INDEX, 1);
				String json = gson.toJson(request);
				ProtocolMessage message = new ProtocolMessage(json);
				// write
				mSocket.write(message.toBytes());
			}
		}).start();
	}
	
	/**
	 * 공지사항 상세 내용 요청.
	 * @param noticeCode 상세 내용을 요청할 공지 코드
	 */
	private void requestNoticeDetail(final long noticeCode) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Gson gson = mGlobalContext.getGson();
				DetailsNoticeRequest request = new DetailsNoticeRequest(mGlobalContext.mDriverCode, noticeCode);
				String json = gson.toJson(request);
				ProtocolMessage message = new ProtocolMessage(json);
				mSocket.write(message.toBytes());
			}
		}).start();
	}

	@Override
	public void onConnect(AbstractSocket socket) { }

	@Override
	public int onSelect(AbstractSocket socket, Selector selector) {
		return 0;
	}

	@Override
	public void onThrow(AbstractSocket socket, Throwable err) {
		// Only an error whose message is exactly "reconnected" triggers a reload, routed through
		// mHandler as what 26 because requestNotices changes the progress bar.
		if (err != null && "reconnected".equals(err.getMessage())) {
			// 재연결 시 공지 목록을 다시 요청
			mHandler.sendEmptyMessage(26);
		}
	}

	@Override
	public void onReceive(AbstractSocket socket, final ProtocolMessage message) {
		// The JSON is parsed twice: first as AbstractMessage to read the type, then as the
		// concrete class; any type other than 5022 or 5032 is ignored.
		new Thread(new Runnable() {
			@Override public void run() {
				Gson gson = mGlobalContext.getGson();
				String json = message.toString();
				AbstractMessage abstractMessage = gson.fromJson(json, AbstractMessage.class);
				if (abstractMessage.getType() == 5022) {
					NoticeReponse reponse = gson.fromJson(json, NoticeReponse.class);
					Message msg = Message.obtain(mHandler, abstractMessage.getType(), reponse);
					mHandler.sendMessage(msg);
				}
				else if (abstractMessage.getType() == 5032) {
					DetailsNoticeResponse response = gson.fromJson(json, DetailsNoticeResponse.class);
					Message msg = Message.obtain(mHandler, abstractMessage.getType(), response);
					mHandler.sendMessage(msg);
				}
			}
		}).start();
	}

	@Override
	public void onClose(AbstractSocket socket) { }

	private ExpandableListView.OnGroupExpandListener expandListener = new ExpandableListView.OnGroupExpandListener() {
		@Override
		public void onGroupExpand(int groupPosition) {
			// The adapter's group id is the map key; a detail request goes out only while the
			// stored entry returns -1 from getDeleteYN, so an entry already replaced by a detail
			// reply is not fetched again unless it also returns -1.
			long noticeCode = mDataAdapter.getGroupId(groupPosition);
			DetailsNoticeResponse response = mDetailNoticeMap.get(noticeCode);
			if (response.getDeleteYN() == -1) {
				requestNoticeDetail(noticeCode);
			}
		}
	};
	
	private class ReceiveHandlerCallback implements Handler.Callback {
		@Override
		public boolean handleMessage(Message message) {
			switch(message.what) {
			case 26 :	// 재연결
				requestNotices();
				break;
				
			case 5022 :	// 공지 목록 응답
				NoticeReponse noticeReponse = (NoticeReponse)message.obj;
				
				if (noticeReponse.getCategory() == CATEGORY_INDEX) {
					ArrayList<NoticeData> datas = noticeReponse.getNotices();
					
					// Fetched details are dropped together with the old list, so every code starts
					// again from an empty response.
					if (!mNoticeDatas.isEmpty()) {
						mNoticeDatas.clear();
						mDetailNoticeMap.clear();
					}
					
					mNoticeDatas.addAll(datas);
					
					for (NoticeData data : datas) {
						mDetailNoticeMap.put(data.getCode(), new DetailsNoticeResponse());
					}
					
					// The empty view is attached only when the reply holds no notices and detached
					// otherwise.
					if (mNoticeDatas.isEmpty()) {
						mExpandableListView.setEmptyView(mEmptyView);
					}
					else {
						mExpandableListView.setEmptyView(null);
					}

					mDataAdapter.notifyDataSetChanged();
					// Every group starts collapsed after a refresh, so expanding one fires
					// onGroupExpand and its detail check again.
					for (int i=0; i<mNoticeDatas.size(); i++) {
						mExpandableListView.collapseGroup(i);
					}
					
					mProgressBar.setVisibility(ProgressBar.GONE);
				}
				break;
				
			case 5032 :	// 공지 상세 응답
				DetailsNoticeResponse detailNoticeResponse = (DetailsNoticeResponse)message.obj;
				// For example, a reply with notice code 9 overwrites the map entry for 9, and the
				// adapter then redraws with that content.
				long noticeCode = detailNoticeResponse.getNoticeCode();
				mDetailNoticeMap.put(noticeCode, detailNoticeResponse);
				mDataAdapter.notifyDataSetChanged();
				break;
			}
			return true;
		}
	}

}
