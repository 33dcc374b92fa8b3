/*
 * Shows who has read a chat message, who it was delivered to and how many recipients are still
 * pending. onCreate takes the user and chat ids from the intent, and initView looks up the views
 * before starting the web request, because the response handler writes to them. Success, forbidden
 * and error responses are all parsed into ResponseChatInfo, which fills two RecyclerViews and a
 * remaining-count label. Sections with no entries are hidden. The network-availability callbacks
 * do nothing.
 */
package com.brinovik.app.android.activities;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.brinovik.app.android.R;
import com.brinovik.app.android.adapters.MessageInfoAdapter;
import com.brinovik.app.android.application.ByTextoApplication;
import com.brinovik.app.android.base.BaseActivity;
import com.brinovik.app.android.modification.models.ReadData;
import com.brinovik.app.android.modification.models.ResponseChatInfo;
import com.brinovik.app.android.network.HTTPResponseJson;
import com.brinovik.app.android.network.WebService;
import com.brinovik.app.android.utils.ConnectivityReceiver;
import com.brinovik.app.android.utils.NetwrokAvailability;
import com.brinovik.app.android.utils.Utils;

import java.util.List;

public class MessageInfoActivity extends BaseActivity implements
		ConnectivityReceiver.OnNetworkAvailableListener {
	private static final String TAG = MessageInfoActivity.class.getSimpleName();
	/**
	 * Read from the intent before initView, which passes them to getChatInfo.
	 */
	private String user_id, chat_id;
	private RecyclerView recyclerViewReadBy, recyclerViewDeliveredTo;
	private LinearLayoutManager layoutManager;
	private TextView tv_remaining;
	/**
	 * Containers hidden when their delivered or pending lists are empty.
	 */
	private LinearLayout linear_delivered_to, linear_pending;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_info);
		Utils.trackScreen(ByTextoApplication.getAppInstance(),
				getResources().getString(R.string.MessageInfoActivity));
		this.user_id = getIntent().getStringExtra("user_id");
		this.chat_id = getIntent().getStringExtra("chat_id");
		initView();
	}

	private void initView() {
		recyclerViewReadBy = findViewById(R.id.recycler_view_read_by);
		recyclerViewDeliveredTo = findViewById(R.id.recycler_view_delivered_to);
		tv_remaining = findViewById(R.id.tv_remaining);
		linear_delivered_to = findViewById(R.id.linear_delivered_to);
		linear_pending = findViewById(R.id.linear_pending);
		ImageView icLeft = findViewById(R.id.ic_left);
		getChatInfo(user_id, chat_id);
		icLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	/**
	 * isRead selects the target list. A fresh LinearLayoutManager is made on each call because a
	 * layout manager can be attached to only one RecyclerView; the field keeps only the last one
	 * made.
	 */
	private void loadListData(List<ReadData> data, boolean isRead) {
		if (isRead == true) {
			layoutManager = new LinearLayoutManager(this,
					LinearLayoutManager.VERTICAL, false);
			recyclerViewReadBy.setHasFixedSize(true);
			recyclerViewReadBy.setLayoutManager(layoutManager);
			MessageInfoAdapter rcAdapter = new MessageInfoAdapter(this,
					data, isRead);
			recyclerViewReadBy.setAdapter(rcAdapter);
		} else {
			layoutManager = new LinearLayoutManager(this,
					LinearLayoutManager.VERTICAL, false);
			recyclerViewDeliveredTo.setHasFixedSize(true);
			recyclerViewDeliveredTo.setLayoutManager(layoutManager);
			MessageInfoAdapter rcAdapter = new MessageInfoAdapter(this,
					data, isRead);
			recyclerViewDeliveredTo.setAdapter(rcAdapter);
		}

	}

	@Override
	public void onNetworkAvailable() {

	}

	@Override
	public void onNetworkUnavailable() {
	}

	private void getChatInfo(String uid, String chatId) {
		// Without a connection no request is sent, so the lists stay empty.
		if (!NetwrokAvailability.isAvailable(this)) {
			handleNoInternetConnection();
			return;
		}
		try {
			WebService.getChatInfo(this, uid, chatId,
					new HTTPResponseJson() {

						// Success, forbidden and error bodies all go to handleResponse; an
						// exception goes only to the base handler and leaves the screen unfilled.
						@Override
						public void onSuccess(JsonObject mJsonObject) {
							handleResponse(mJsonObject);
							super.onSuccess(mJsonObject);
						}

						@Override
						public void onForbidden(JsonObject mJsonObject) {
							super.onForbidden(mJsonObject);
							handleResponse(mJsonObject);
						}

						@Override
						public void onException(Exception e) {
							super.onException(e);
						}

						@Override
						public void onError(JsonObject mJsonObject) {
							super.onError(mJsonObject);
							handleResponse(mJsonObject);
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handle response
	 * 
	 * @param response
	 *            webservice response object
	 */
	private void handleResponse(JsonObject response) {
		Log.e(TAG, "Response :: " + response.toString());
		try {

			Gson gson = new Gson();
			ResponseChatInfo info = gson.fromJson(response,
					ResponseChatInfo.class);
			// The read list is always bound, even when empty; only the delivered and pending
			// sections are hidden when empty.
			loadListData(info.getData().getRead(), true);

			if (info.getData().getDelivered().size() > 0) {
				loadListData(info.getData().getDelivered(), false);
			} else {
				linear_delivered_to.setVisibility(View.GONE);
			}
			if (info.getData().getPending().size() > 0) {
				// Shows the pending count, for example 3 pending entries give "3 Remaining".
				tv_remaining.setText(info.getData().getPending().size()
						+ " Remaining");
			} else {
				linear_pending.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
