/*
 * Lists the notices addressed to a driver type (category 102) in an expandable list, using the
 * shared application socket for requests and replies. Each start sends a list request from a
 * worker thread. Replies are decoded on their own thread and handed to mHandler, which fills
 * mNoticeDatas and gives every notice code an empty DetailsNoticeResponse in mDetailNoticeMap.
 * When a group is expanded and its entry returns -1 from getDeleteYN, a detail request is sent,
 * and the detail reply replaces the entry. The adapter shares the list and map, so the main-thread
 * callback redraws it with notifyDataSetChanged after each change.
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
 * 기사유형으로 공지된 공지사항 조회
 *
 */
public class DriverTypeNoticeActivity extends AppCompatActivity implements SocketListener {
	
	private final String tag = DriverTypeNoticeActivity.class.getSimpleName();
	/**
	 * Included in each list request and compared against each list reply; replies for any other
	 * category are ignored.
	 */
	private final int CATEGORY_INDEX = 102;		// 공지유형정보:기사유형(102)

	private TMobile mGlobalContext = null;
	private TmobileSocket mSocket = null;
	private TMobileNotification mNotification = null;
	
	/**
	 * Shared with the adapter and keyed by notice code; cleared on a list reply and filled entry
	 * by entry from detail replies.
	 */
	private Hashtable<Long, DetailsNoticeResponse> mDetailNoticeMap;
	private ArrayList<NoticeData> mNoticeDatas;
	private NoticeDataAdapter mDataAdapter = null;
	private ExpandableListView mExpandableListView = null;
	private View mEmptyView = null;
	private ProgressBar mProgressBar = null;
	
	/**
	 * No Looper is passed, so the handler uses the thread that creates the activity, the main
	 * thread, which makes view changes in its callback allowed.
	 */
	private Handler mHandler = new Handler(new ReceiveHandlerCallback());
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Sets the handler for uncaught exceptions on all threads of the process, the worker
		// threads below included.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
		
		mNoticeDatas = new ArrayList<>();
		mDetailNoticeMap = new Hashtable<>();
		// Same list and map instances as the activity holds, so mutating them and calling
		// notifyDataSetChanged is enough to refresh the rows.
		mDataAdapter = new NoticeDataAdapter(this, mNoticeDatas, mDetailNoticeMap);
		
		mGlobalContext = (TMobile)getApplicationContext();
		mSocket = mGlobalContext.getTmobileSocket();
		// Paired with unregisterSocketListener in onDestroy; while registered, socket events reach
		// the SocketListener methods below.
		mSocket.registerSocketListener(this);
		
		mNotification = mGlobalContext.getTMobileNotification();
		mNotification.setPendingActivity(this);
		
		setContentView(R.layout.activity_driver_type_notice);
		
		mEmptyView = findViewById(R.id.notice_empty_list);
		
		mExpandableListView = findViewById(R.id.notice_expandablelist);
		mExpandableListView.setOnGroupExpandListener(expandListener);
		mExpandableListView.setAdapter(mDataAdapter);
		
		mProgressBar = findViewById(R.id.progress_notice);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Called on every start, so returning to this screen reloads the list and throws away
		// details already loaded.
		requestNotices();
	}
	
	@Override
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
		// Stays visible until a list reply whose category matches is processed.
		mProgressBar.setVisibility(View.VISIBLE);
		
		// The write happens off the main thread; the request holds the driver code and
		// CATEGORY_INDEX.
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
	 * Sends the driver code and one notice code from a new thread; the reply arrives later through
	 * onReceive as type 5032.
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
	public void onConnect(AbstractSocket socket) {

	}

	@Override
	public int onSelect(AbstractSocket socket, Selector selector) {
		return 0;
	}

	@Override
	public void onThrow(AbstractSocket socket, Throwable err) {
		// Reloads only for an error whose message equals "reconnected"; posting what 26 moves
		// requestNotices onto the main thread, where it can show the progress bar.
		if (err != null && "reconnected".equals(err.getMessage())) {
			// 재연결 시 공지 목록을 다시 요청
			mHandler.sendEmptyMessage(26);
		}
	}

	@Override
	public void onReceive(AbstractSocket socket, final ProtocolMessage message) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The first parse as AbstractMessage reads only the type; the matching concrete
				// class is then parsed from the same JSON, and other types are dropped.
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
	public void onClose(AbstractSocket socket) {

	}

	private ExpandableListView.OnGroupExpandListener expandListener = new ExpandableListView.OnGroupExpandListener() {
		@Override
		public void onGroupExpand(int groupPosition) {
			// The adapter's group id serves as the map key; only an entry returning -1 from
			// getDeleteYN triggers a detail request.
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
					
					// Old details are cleared along with the old notices, so each code begins
					// again with an empty response.
					if (!mNoticeDatas.isEmpty()) {
						mNoticeDatas.clear();
						mDetailNoticeMap.clear();
					}
					
					mNoticeDatas.addAll(datas);
					
					for (NoticeData data : datas) {
						mDetailNoticeMap.put(data.getCode(), new DetailsNoticeResponse());
					}
					
					// The empty view is shown only for a reply with no notices; otherwise it is
					// removed.
					if (mNoticeDatas.isEmpty()) {
						mExpandableListView.setEmptyView(mEmptyView);
					}
					else {
						mExpandableListView.setEmptyView(null);
					}

					mDataAdapter.notifyDataSetChanged();
					// Collapsing every group after a reload means the next expand fires
					// onGroupExpand and repeats the detail check.
					for (int i=0; i<mNoticeDatas.size(); i++) {
						mExpandableListView.collapseGroup(i);
					}
					
					mProgressBar.setVisibility(ProgressBar.GONE);
				}
				break;
				
			case 5032 :	// 공지 상세 응답
				DetailsNoticeResponse detailNoticeResponse = (DetailsNoticeResponse)message.obj;
				// A reply for notice code 9, for example, replaces the entry for 9, and the
				// adapter redraws to show it.
				long noticeCode = detailNoticeResponse.getNoticeCode();
				mDetailNoticeMap.put(noticeCode, detailNoticeResponse);
				mDataAdapter.notifyDataSetChanged();
				break;
			}
			return true;
		}
	}

}
