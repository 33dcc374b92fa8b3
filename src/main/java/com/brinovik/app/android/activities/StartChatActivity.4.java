package com.brinovik.app.android.activities;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.parse.ParseUser;
import com.brinovik.app.android.R;
import com.brinovik.app.android.adapters.MessageChatAdapter;
import com.brinovik.app.android.application.ByTextoApplication;
import com.brinovik.app.android.base.BaseActivity;
import com.brinovik.app.android.db.DatabaseHelper;
import com.brinovik.app.android.models.PUser;
import com.brinovik.app.android.modification.models.GroupList.GroupDetail;
import com.brinovik.app.android.modification.models.MessageChatList.MessageChat;
import com.brinovik.app.android.utils.ConnectivityReceiver;
import com.brinovik.app.android.utils.Constants;
import com.brinovik.app.android.utils.StyleCallback;
import com.brinovik.app.android.utils.UIUtils;
import com.brinovik.app.android.utils.Utils;
import com.brinovik.app.android.utils.custom.ChatLayoutManager;
import com.brinovik.app.android.utils.views.ItemClickSupport;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import pl.tajchert.nammu.Nammu;

/**
 * Chat screen for one group. It shows the header with the group's code state, the message list,
 * the send bar, and a long-press options bar for a single message.
 */
public class StartChatActivity extends BaseActivity implements
		ItemClickSupport.OnItemLongClickListener,
		MessageChatAdapter.FileDownloadClickedListener,
		ConnectivityReceiver.OnNetworkAvailableListener {

	private EditText etMessage;
	private TextView tvMessage;
	private ImageView icSend, ic_arrow;
	private LinearLayoutManager mLayoutManager;

    private String groupID;
    public static final String EXTRA_ROOM_ID = "room_id";
    private PUser user;
    private String userID;
    private TextView many_users_text_view;
    private LinearLayout laySend;
    private LinearLayout lay_25Users;
    private DatabaseHelper dataSource;
    private String countMember;
    private GroupDetail chatHeader;
    private int groupUserLimit=-1;
    private String codeValue, groupTitle, codeValid,groupOwner;

    public static float density;
    private ConnectivityReceiver netReceiver;
    private double dayRemaining=0;

    private int selectedIndex = -1;
 	private RelativeLayout lay_noData;
 	private TextView tv_tempData;
	private TextView tvTitle, tvSubtitle, tvRight,tvGroupCode;
	private ImageView icBack, icPlus, icShareCode, icDeleteCode,ic_info;
	private RelativeLayout lay_OptionsBarContainer;
	private LinearLayout layCode;
	private SwipeRefreshLayout mSwipeRefreshLayout;
    private ArrayList<MessageChat> listMessages = new ArrayList<>();
    private MessageChatAdapter adapter;
    private boolean isRightClicked = false;
    private CountDownTimer codeTimer;

	private RecyclerView recyclerViewChat;
	private View mActionBarView;
    private ImageView plus_img_view;
    private Timer uiTimer,taskTimer;
    private StartChatActivity sInstance;
    private boolean codeValidate;
    private boolean isCodeDeleteShareLayVisisble=false;

    private long shortCodeLeft;

	/**
	 * Receives the bold and italic actions from the text-selection menu of the message field.
	 */
	public interface OnFontCustomize {
		void onClickBold();

		void onClickItalic();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_chat);

		Utils.trackScreen(ByTextoApplication.getAppInstance(),getString(R.string.StartChatActivity));
		
		sInstance =this;
		user = (PUser) ParseUser.getCurrentUser();
        netReceiver = new ConnectivityReceiver(this);
        netReceiver.bind(StartChatActivity.this);
        netReceiver.setOnNetworkAvailableListener(this);
        density = getResources().getDisplayMetrics().density;

        // The intent must carry extras, or getExtras() returns null. A missing
        // short_code_availability reads as 0, so the short-code branch of the header is skipped.
        groupID = this.getIntent().getExtras().getString(EXTRA_ROOM_ID);
        codeValue = this.getIntent().getExtras().getString("GROUP_CODE");

        userID = ParseUser.getCurrentUser().getObjectId();
        shortCodeLeft = this.getIntent().getExtras().getLong("short_code_availability");

		if (groupID != null) {
			// The current group is only overwritten when an id was passed.
			Constants.CURRENT_GROUP = groupID;
		}

		if (user != null) {
			// Each signed-in user gets a separate database file, e.g. id "abc" gives
			// "Brinovik_abc.db". No database is opened when no user is signed in.
			String fileName = "Brinovik_" + user.getObjectId() + ".db";
			dataSource = new DatabaseHelper(this, fileName);
		}
		// A builder with nothing enabled replaces any VM policy with one that detects nothing.
		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());

		// initView must run before setChatheader, because the header code writes into views that
		// initView looks up.
		initView();

		setChatheader();

		invokeSocket();

		loadData();
	}



    private void setChatheader() {

	    // manageHeaderChat dereferences this at once, so the "GroupDetails" extra must be present.
	    // The field is also read later by the admin checks and by the info and code screens.
	    chatHeader=(GroupDetail)getIntent().getSerializableExtra("GroupDetails");
	    manageHeaderChat(chatHeader);
    }

	private void manageHeaderChat(GroupDetail chatHeader) {
		    groupOwner=chatHeader.getCreator();

		    // codeValidate is only ever set to true here, never back to false.
		    if (chatHeader.getValid().equals("1")) {
			    codeValidate=true;
		    }

		    setChatHeader(chatHeader);

		    try {
			    if (chatHeader.getUnreadMsg()!=null) {

				    // The length check keeps an empty string away from parseInt. Any other
				    // non-numeric value throws and is caught below. Only a positive count clears
				    // GroupActivity.isUpdateRoom.
				    if (chatHeader.getUnreadMsg().length()!=0&&Integer.parseInt(chatHeader.getUnreadMsg()) > 0) {
					    GroupActivity.isUpdateRoom=false;
				    }
			    }

		    } catch (Exception e) {
			    e.printStackTrace();
		    }
	    }

	private void setChatHeader(GroupDetail resp) {

		groupTitle=resp.getTitle();
		tvTitle.setText(groupTitle);
		    if (resp.getMemberCount()!=null) {
			    tvSubtitle.setText(resp.getMemberCount());
		    }

		    if (resp.getMemberCount() != null) {
			    countMember = resp.getMemberCount();
		    }

		    // -1 means no limit given, so it leaves the field's default of -1 in place.
		    if (resp.getGroupUserLimit()!= -1) {
			    groupUserLimit = resp.getGroupUserLimit();
		    }


		codeValue =resp.getCode();
		codeValid =resp.getValid();

		// Visibility is decided by successive blocks, each overriding the last: creator/admin role
		// first, then codeValidate, then code type, then the days-remaining block. Reordering them
		// changes what shows. The field chatHeader must already be set because the admin checks
		// read it, not resp.
		if (!resp.getCreator().equals(ParseUser.getCurrentUser().getObjectId())
				&& chatHeader.getAdminStatus() != 1) {
			icPlus.setVisibility(View.GONE);
			if (resp.getCodeType().equals("2")) {
				tvRight.setVisibility(View.VISIBLE);
			} else {
				tvRight.setVisibility(View.GONE);
			}

		}else {
			icPlus.setVisibility(View.VISIBLE);
			if (resp.getCodeType().equals("2")) {
				tvRight.setVisibility(View.VISIBLE);
			} else {
				tvRight.setVisibility(View.GONE);
			}
		}
		//code visibility stuff
		if (codeValidate) {
			tvRight.setVisibility(View.VISIBLE);
			icPlus.setVisibility(View.GONE);

			if(resp.getCodeType().equals("2")) {
				setRemaingTime(resp.getCodeDate());//set time remaining
			}else{
				tvRight.setVisibility(View.GONE);
			}
		}else{
			tvRight.setVisibility(View.GONE);
			icPlus.setVisibility(View.VISIBLE);
		}

		if (resp.getCodeType().equals("2")) {
			if (!resp.getCode().equals("-1")) {
				layCode.setVisibility(View.GONE);
				tvGroupCode.setText(codeValue);
				icPlus.setVisibility(View.GONE);
				tvRight.setVisibility(View.VISIBLE);
			} else {
				layCode.setVisibility(View.GONE);
				icPlus.setVisibility(View.VISIBLE);
				tvRight.setVisibility(View.GONE);
			}

			if (resp.getCreator().equals(ParseUser.getCurrentUser().getObjectId()) || chatHeader.getAdminStatus() == 1) {
				icDeleteCode.setVisibility(View.VISIBLE);
			} else {
				icDeleteCode.setVisibility(View.GONE);
			}
		}else if (resp.getCodeType().equalsIgnoreCase("-1")) {
			layCode.setVisibility(View.GONE);
			tvRight.setVisibility(View.GONE);
			if (resp.getCreator().equals(ParseUser.getCurrentUser().getObjectId()) || chatHeader.getAdminStatus() == 1) {
				icPlus.setVisibility(View.VISIBLE);
			} else {
				icPlus.setVisibility(View.GONE);
			}
		}else if (shortCodeLeft > 0) {
			if (!codeValue.equals("-1")) {
				layCode.setVisibility(View.GONE);
				tvGroupCode.setText(codeValue);
				icPlus.setVisibility(View.GONE);
				tvRight.setVisibility(View.GONE);
				if (resp.getCreator().equals(ParseUser.getCurrentUser().getObjectId()) || chatHeader.getAdminStatus() == 1) {
					icDeleteCode.setVisibility(View.VISIBLE);
				} else {
					icDeleteCode.setVisibility(View.GONE);
				}

			} else {
				layCode.setVisibility(View.GONE);
				tvRight.setVisibility(View.GONE);
				icPlus.setVisibility(View.VISIBLE);
			}
		}else if(codeValue.equals("-1")){
			tvRight.setVisibility(View.GONE);
			if (resp.getCreator().equals(ParseUser.getCurrentUser().getObjectId()) || chatHeader.getAdminStatus() == 1) {
				icPlus.setVisibility(View.VISIBLE);
			} else {
				icPlus.setVisibility(View.GONE);
			}

		}else if (resp.getCodeType().equals("1")) {
			layCode.setVisibility(View.GONE);
			tvGroupCode.setText(codeValue);
			icPlus.setVisibility(View.GONE);
			tvRight.setVisibility(View.GONE);
			if (resp.getCreator().equals(ParseUser.getCurrentUser().getObjectId()) || chatHeader.getAdminStatus() == 1) {
				icDeleteCode.setVisibility(View.VISIBLE);
			} else {
				icDeleteCode.setVisibility(View.GONE);
			}
		}

		// dayRemaining starts at 0, so this block changes nothing unless a call before it has
		// raised the value to 5 or more.
		if (dayRemaining>=5) { //if at least five days are remaining, handle view here
			layCode.setVisibility(View.GONE);
			icPlus.setVisibility(View.GONE);

			if (!resp.getCreator().equals(ParseUser.getCurrentUser().getObjectId())) {
				tvRight.setVisibility(View.VISIBLE);
			} else {
				tvRight.setVisibility(View.GONE);
			}
		}


		//Handle view of send button here
		if (Integer.parseInt(countMember) > 512
				&& !resp.getCreator().equals(user.getObjectId())) {
			laySend.setVisibility(View.GONE);
			findViewById(R.id.v_shadow).setVisibility(View.GONE);
			lay_25Users.setVisibility(View.VISIBLE);

			// The banner hides after 6 * 1000 = 6000 ms. The Timer fires on a background thread,
			// so the view change goes through runOnUiThread and is skipped once the screen is
			// gone.
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						public void run() {
							if (isOnScreen()) {
								lay_25Users.setVisibility(View.GONE);
							}
						}
					});
				}
			}, 6 * 1000);
		} else if (!resp.getCreator().equals(user.getObjectId())) {
			if (laySend.getVisibility() == View.GONE) {
				laySend.setVisibility(View.VISIBLE);
				findViewById(R.id.v_shadow).setVisibility(View.VISIBLE);
				lay_25Users.setVisibility(View.GONE);

			}
		}

		handleViewForDifferentGroupLimit(resp.getCreator());

	}

    private void initView() {

	    Nammu.init(this);

	    mActionBarView = findViewById(R.id.lay_action_bar);

	    icBack = (ImageView) mActionBarView.findViewById(R.id.ic_left);
	    icPlus = (ImageView) mActionBarView.findViewById(R.id.ic_right);
	    tvTitle = (TextView) mActionBarView.findViewById(R.id.tv_title);
	    tvSubtitle = (TextView) mActionBarView.findViewById(R.id.tv_subtitle);
	    tvRight = (TextView) mActionBarView.findViewById(R.id.tv_right);

	    icPlus.setVisibility(View.GONE);
	    tvTitle.setVisibility(View.VISIBLE);
	    tvSubtitle.setVisibility(View.VISIBLE);

	    layCode = (LinearLayout) findViewById(R.id.lay_code);
	    icDeleteCode = (ImageView) findViewById(R.id.ic_delete_code);
	    tvGroupCode = (TextView) findViewById(R.id.tv_room_code);
		icShareCode = (ImageView) findViewById(R.id.ic_share_code);
	    etMessage = (EditText) findViewById(R.id.et_message);
	    tvMessage = (TextView) findViewById(R.id.tv_message);
	    icSend = (ImageView) findViewById(R.id.ic_send);
	    many_users_text_view = (TextView) findViewById(R.id.many_users_text_view);

	    icBack.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    onBackPressed();
		    }
	    });
	    icPlus.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {

			    Intent intent = new Intent(StartChatActivity.this, SelectionGroupActivity.class);
			    intent.putExtra(SelectionGroupActivity.EXTRA_ROOM_ID, groupID);
			    intent.putExtra("GROUP_CODE", codeValue);
			    intent.putExtra("COME_FROM","chat");
			    startActivity(intent);
		    }
	    });

	    icSend.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    sendMesage();
		    }
	    });

	    etMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {

		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			    boolean handled = false;

			    // If triggered by an enter key, this is the event;
			    // otherwise, this is e.g. the "done" action.
			    if (actionId == KeyEvent.KEYCODE_BACK || (event != null && event.getAction() == KeyEvent.ACTION_DOWN)) {
				    sendMesage();
				    handled = true;
			    }

			    return handled;
		    }
	    });


	    icDeleteCode.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v4) {

			    // sInstance is this activity, used as the dialog's context.
			    UIUtils.displayAlertMessageTwo(sInstance, getString(R.string.disable_code),
					    getString(R.string.delete_code),
					    getString(R.string.yes_text), getString(R.string.no_text),
					    new DialogInterface.OnClickListener() {

						    // Both timers are stopped before the code is cleared. codeTimer is set
						    // to null so later null checks see it as stopped.
						    public void onClick(DialogInterface dialog, int which) {

							    if (taskTimer != null) {
								    taskTimer.cancel();
							    }

							    if (codeTimer != null) {
								    Log.e("DEBUG", "Cancel Timer");

								    codeTimer.cancel();
								    codeTimer = null;
								    Runtime.getRuntime().gc();
							    }
							    clearRoomCode();
						    }
					    }, true);
		    }
	    });
	    icShareCode.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    Intent sendIntent = new Intent(Intent.ACTION_SEND);
			    sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(Locale.getDefault(), getString(R.string.share_message), codeValue));
			    sendIntent.setType("text/plain");
			    startActivity(Intent.createChooser(sendIntent, getString(R.string.share_hint)));
		    }
	    });

	    tvRight.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    // The flag is set before clearFocus so the next focus gain does not scroll the
			    // list. The focus-loss callback below resets it.
			    isRightClicked=true;
			    etMessage.clearFocus();
		    }
	    });

	    tvTitle.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    Intent i = new Intent(StartChatActivity.this, GroupInfoDetails.class);
			    i.putExtra("details_room_id", groupID);
			    i.putExtra("userID", userID);
			    i.putExtra("GroupDetails", chatHeader);

			    startActivity(i);
		    }
	    });

	    layCode.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    // Tapping the code area only stops uiTimer; it does not restart it.
			    if (uiTimer != null) {
				    uiTimer.cancel();
			    }

		    }
	    });


	    recyclerViewChat = (RecyclerView) findViewById(R.id.rv_chat);
	    mLayoutManager = new ChatLayoutManager(recyclerViewChat.getContext(), 1, false);
	    recyclerViewChat.setLayoutManager(mLayoutManager);
	    adapter = new MessageChatAdapter(this, listMessages, this, codeValue);
	    recyclerViewChat.setAdapter(adapter);
	    adapter.setFileDownloadClickedListener(this);

	    mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_conversation);
	    mSwipeRefreshLayout.setOnRefreshListener(refreshListener);

	    etMessage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    @Override
		    public void onFocusChange(View v, boolean hasFocus) {
			    if (hasFocus) {
				    // Gaining focus scrolls the list unless the focus change came from tapping
				    // tvRight.
				    if (!isRightClicked)
				            scrolRecycleListData(hasFocus);
			    } else {
				    isRightClicked = false;
			    }
		    }

	    });

	    View optionsBarLayout = findViewById(R.id.lay_options_bar);
	    ImageView ic_cancel = (ImageView) optionsBarLayout.findViewById(R.id.ic_cancel);

	    ImageView ic_remove = (ImageView) optionsBarLayout.findViewById(R.id.ic_remove);

	    ImageView ic_copy = (ImageView) optionsBarLayout.findViewById(R.id.ic_copy);

	    ic_info = (ImageView) optionsBarLayout.findViewById(R.id.ic_info);

	    lay_OptionsBarContainer = (RelativeLayout) findViewById(R.id.lay_opbar_container);

	    ic_cancel.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v4) {
			    lay_OptionsBarContainer.setVisibility(View.GONE);
		    }
	    });

	    ic_remove.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v4) {
			    handleDeleteMessage();
				lay_OptionsBarContainer.setVisibility(View.GONE);
		    }
	    });

	    ic_copy.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v4) {
			    // selectedIndex starts at -1 and must point at a message before the options bar is
			    // used. Otherwise get() throws.
			    copyTextFromView(listMessages.get(selectedIndex).getMessage());
				lay_OptionsBarContainer.setVisibility(View.GONE);
		    }
	    });

	    ic_info.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    // Uses the same selectedIndex as the copy action. The options bar is closed after
			    // leaving for the info screen.
			    String chatId = listMessages.get(selectedIndex).getChatId();

			    String userId = ParseUser.getCurrentUser().getObjectId();
			    Intent intent = new Intent(StartChatActivity.this, MessageInfoActivity.class);
			    intent.putExtra("chat_id", chatId);
			    intent.putExtra("user_id", userId);
			    startActivity(intent);
			    lay_OptionsBarContainer.setVisibility(View.GONE);

		    }
	    });

	    // Absent extra defaults to false, so the new-room sound plays only when it is asked for
	    // explicitly.
	    boolean isFirstTime = getIntent().getExtras().getBoolean("isFirstTime", false);
	    if (isFirstTime) {
		    Utils.playSoundNewRoom(StartChatActivity.this);
	    }

	    lay_noData = (RelativeLayout) findViewById(R.id.lay_no_members);
	    tv_tempData = (TextView) findViewById(R.id.tv_no_members);
	    ic_arrow = (ImageView) findViewById(R.id.ic_arrow_hint);
	   laySend = (LinearLayout) findViewById(R.id.lay_send);
	   lay_25Users = (LinearLayout) findViewById(R.id.lay_many_users);

	    plus_img_view = (ImageView) findViewById(R.id.plus_img_view);
	    plus_img_view.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {

			    Intent intent = new Intent(StartChatActivity.this, GenerateCodeActivity.class);
			    intent.putExtra(SelectionGroupActivity.EXTRA_ROOM_ID, groupID);
			    intent.putExtra("GROUP_CODE", codeValue);
			    intent.putExtra("COME_FROM", "chat");
			    intent.putExtra("details_room_id", groupID);
			    intent.putExtra("GroupDetails", chatHeader);
			    startActivity(intent);

		    }
	    });

	    useEasyLib();

	    etMessage.setCustomSelectionActionModeCallback(new StyleCallback(new OnFontCustomize() {
		    @Override
		    public void onClickBold() {
			    int startSelection = etMessage.getSelectionStart();
			    int endSelection = etMessage.getSelectionEnd();
			    // Wraps the selection in asterisks. In "hello world", selecting 6..11 gives "hello
			    // *world*".
			    String selectText = etMessage.getText().toString().substring(startSelection, endSelection);
			    String txtBefore = etMessage.getText().toString().substring(0, startSelection);
			    String txtAfter = etMessage.getText().toString().substring(endSelection, etMessage.getText().length());
			    setMessage(txtBefore + "*" + selectText + "*" + txtAfter);
		    }

		    @Override
		    public void onClickItalic() {
			    int startSelection = etMessage.getSelectionStart();
			    int endSelection = etMessage.getSelectionEnd();
			    String selectText = etMessage.getText().toString().substring(startSelection, endSelection);
			    String txtBefore = etMessage.getText().toString().substring(0, startSelection);
			    String txtAfter = etMessage.getText().toString().substring(endSelection, etMessage.getText().length());
			    // Same as bold but with underscores, e.g. "hello _world_".
			    setMessage(txtBefore + "_" + selectText + "_" + txtAfter);
		    }
	    }));


	    tvGroupCode.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View view) {
			    // Each tap toggles the share and delete icons. Hiding uses INVISIBLE, so the
			    // layout keeps their space. Delete shows only for the creator or an admin.
			    if (isCodeDeleteShareLayVisisble) {
				    icShareCode.setVisibility(View.INVISIBLE);
				    icDeleteCode.setVisibility(View.INVISIBLE);
			    } else {
				    if (!chatHeader.getCreator().equals(ParseUser.getCurrentUser().getObjectId())
						    && chatHeader.getAdminStatus() != 1 ) {
					    icShareCode.setVisibility(View.VISIBLE);
					    icDeleteCode.setVisibility(View.INVISIBLE);
				    }else{
					    icShareCode.setVisibility(View.VISIBLE);
					    icDeleteCode.setVisibility(View.VISIBLE);
				    }
            }

			     isCodeDeleteShareLayVisisble = !isCodeDeleteShareLayVisisble;

		    }
	    });


    }

	/**
	 * Sets the raw text first, then applies formatting to it.
	 */
	private void setMessage(String s) {
		etMessage.setText(s);
		 setFormatStrings(s);
	}

}
