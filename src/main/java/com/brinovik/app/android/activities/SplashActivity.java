/*
 * Shows the splash screen, waits a short delay, and then decides which screen the current user
 * sees next. For a signed-in user it first brings the per-user local database of groups and chats
 * in line with the server. After the timer, manageFlow opens the database and picks a path.
 * Online, chooseApi loads the local groups and then calls either UpdateGroupRecord (an incremental
 * merge in updateDatabase) or firstTimeData (a full load). Offline, offlineMode navigates
 * directly. The online paths end in showNextScreen, which starts the Sinch client and opens the
 * next activity once the client reports it has started.
 */
package com.brinovik.app.android.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.sinch.android.rtc.SinchError;
import com.brinovik.app.android.R;
import com.brinovik.app.android.application.ByTextoApplication;
import com.brinovik.app.android.base.BaseActivity;
import com.brinovik.app.android.db.DatabaseHelper;
import com.brinovik.app.android.models.PUser;
import com.brinovik.app.android.modification.models.GroupList.GroupDetail;
import com.brinovik.app.android.modification.models.GroupList.GroupList;
import com.brinovik.app.android.modification.models.MessageChatList.MessageChat;
import com.brinovik.app.android.sinch.SinchService;
import com.brinovik.app.android.utils.ConnectivityReceiver;
import com.brinovik.app.android.utils.Constants;
import com.brinovik.app.android.utils.NetworkUtils;
import com.brinovik.app.android.utils.Utils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SplashActivity extends BaseActivity
		implements ConnectivityReceiver.OnNetworkAvailableListener, SinchService.StartFailedListener {

	private static final String TAG = SplashActivity.class.getSimpleName();
	/**
	 * Bound in onCreate and unbound in onDestroy; it calls back onNetworkAvailable and
	 * onNetworkUnavailable on this activity.
	 */
	private ConnectivityReceiver netReceiver;
	/**
	 * Set true in onResume and false in onPause; isOnScreen reads it so a network callback only
	 * navigates while the splash is visible.
	 */
	private boolean isResumed;
	private String locale;
	private SharedPreferences preferences;
	/**
	 * Snapshot of the local groups, filled by chooseApi off the UI thread.
	 * syncGroupListWithDatabase and addItemToDatabase use it to decide between creating and
	 * updating groups.
	 */
	private List<GroupDetail> groupList = new ArrayList<>();
	/**
	 * Per-user database opened in manageFlow; every database step below depends on it being set
	 * first.
	 */
	private DatabaseHelper dataSource;
	/**
	 * Only appended to in updateDatabase, so while a later group is merged it still holds the
	 * stored chats of groups handled earlier in the same pass.
	 */
	private List<MessageChat> chatMessageList = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.activity_splash);
		Utils.trackScreen(ByTextoApplication.getAppInstance(), getString(R.string.SplashActivity));
		netReceiver = new ConnectivityReceiver(this);
		netReceiver.bind(this);
		netReceiver.setOnNetworkAvailableListener(this);
		preferences = getSharedPreferences("ByTexto_Preferences", Context.MODE_PRIVATE);
		locale = preferences.getString("location", "");

		// Starts the timed flow straight away; the permission request path is not used from here.
		manageNavigationFlow();
	}


	/**
	 * Requests all seven permissions under request code 1 when any is missing; the answer arrives
	 * in onRequestPermissionsResult. If all are already granted, it goes straight to the timed
	 * flow.
	 */
	private void checkPermission() {

		String[] PERMISSIONS = {
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.CAMERA,
				Manifest.permission.RECORD_AUDIO,
				Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION
		};

		if (!hasPermissions(this, PERMISSIONS)) {
			ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
		} else {
			manageNavigationFlow();
		}
	}

	/**
	 * Returns false at the first permission not granted. Returns true when all are granted, when
	 * the array is empty, or when the context or array is null.
	 */
	public boolean hasPermissions(Context context, String... permissions) {
		if (context != null && permissions != null) {
			for (String permission : permissions) {
				if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Only the first result is checked, and both branches continue the same flow, so a denial
		// does not stop navigation.
		if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

			manageNavigationFlow();

		} else {

			manageNavigationFlow();

		}
	}

	/**
	 * Each call starts its own timer, so calling this twice leads to two separate navigation
	 * attempts.
	 */
	private void manageNavigationFlow() {
		Log.d(TAG, "onCreate:   manageNavigationFlow . ");
		//start timer
		final CountDownTimer timer = new CountDownTimer(2500, 2000) {
			@Override
			public void onTick(long l) {
				Log.d(TAG, "onCreate:   onTick . ");
			}

			@Override
			public void onFinish() {

				PUser puser = (PUser) ParseUser.getCurrentUser();
				// A null current Parse user means no session, and showNextScreen then routes to
				// the welcome screen.
				if (puser != null) {
					Log.d(TAG, "onCreate:   Puser is not empty . ");
					manageFlow(puser);
				} else {
					Log.d(TAG, "onCreate: Puser is empty ");
					showNextScreen();
				}
			}
		};
		timer.start();
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the context with Calligraphy so its font handling applies to this activity's
		// views.
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	@Override
	public void onNetworkAvailable() {
		// This can run while the timer flow is also pending, so it is one more way to reach
		// showNextScreen.
		if (isOnScreen()) {
			showNextScreen();
		}
	}

	@Override
	public void onNetworkUnavailable() {
		// Only informs the user; offline navigation is handled separately by offlineMode.
		Toast.makeText(this, getString(R.string.error_internet), Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		isResumed = true;
	}

	private void manageFlow(PUser puser) {

		// One database file per user, named from the user's object id; for id "abc" the name ends
		// in "_abc.db".
		String dbname = "Brinovik" + "_" + puser.getObjectId().toString() + ".db";
		dataSource = new DatabaseHelper(this, dbname);

		// Mirrors the user's auto-save setting into preferences on every launch.
		if (puser.getAutoSavePhotos()) {
			preferences.edit().putBoolean("autodownload_media_files", true).apply();
		} else {
			preferences.edit().putBoolean("autodownload_media_files", false).apply();
		}

		long timeinMillies = Calendar.getInstance().getTimeInMillis();
		// Stores the current time when auto-download is on and 0 when it is off.
		if (puser.getAutoSavePhotos()) {
			preferences.edit().putLong("autodownload_media_time", timeinMillies).apply();
		} else {
			preferences.edit().putLong("autodownload_media_time", 0).apply();
		}

		// Online users go through the server sync; offline users go straight to navigation.
		if (NetworkUtils.getInstance().isNetworkAvailableFunctional(this)){
			getGroupListData(puser);
		}else{
			offlineMode(puser);
		}

	}

	/**
	 * Waits about 2.5 seconds more, then routes without the server or Sinch. Authenticated users
	 * with both names reach GroupActivity, those missing a name reach LoginActivity, and everyone
	 * else reaches WelcomeActivity.
	 */
	private void offlineMode(PUser puser) {
		final CountDownTimer timer = new CountDownTimer(2500, 2000) {

			@Override
			public void onTick(long l) {

			}

			@Override
			public void onFinish() {

				Intent intent;
				if (puser != null && puser.isAuthenticated()) {
					if (puser.getFirstName() != null && puser.getLastName() != null) {
						intent = new Intent(SplashActivity.this, GroupActivity.class);
					} else {
						intent = new Intent(SplashActivity.this, LoginActivity.class);
					}
				} else {
					intent = new Intent(SplashActivity.this, WelcomeActivity.class);
				}
				// Clears activities above the target and starts it in a new task; finish then
				// removes the splash itself.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
			}
		};
		timer.start();
	}

	private void getGroupListData(PUser puser) {
		FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
		// Syncing needs both a Parse user and a Firebase user; otherwise navigation decides the
		// screen.
		if (puser == null || firebaseUser == null) {
			showNextScreen();
			return;
		}
		// Users without both names skip the sync, and showNextScreen sends them to LoginActivity.
		if (puser.getFirstName() != null && puser.getLastName() != null) {
			new chooseApi(puser).execute();
		} else {
			showNextScreen();
		}

	}

	/**
	 * Posts the user id to the latest-group-list endpoint. Error code 0 with groups starts
	 * updateDatabase, code 2 logs the user out, and every other outcome goes to showNextScreen.
	 * Those other outcomes include an empty list, other codes, a JSON error or a null result; the
	 * exception argument is not read.
	 */
	private void UpdateGroupRecord(final PUser puser) {
		Ion.with(this)
				.load(Constants.SERVER_URL + "latest-group-list")
				.setMultipartParameter("user_id", puser.getObjectId().toString())
				.asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {
					@Override
					public void onCompleted(Exception e, JsonObject result) {
						if (result != null) {
							try {
								Log.e(TAG, "Update GroupList : " + result.toString());
								JSONObject jsonObject = new JSONObject(result.toString());
								if (jsonObject.getInt("error") == 0) {
									Gson gson = new Gson();
									GroupList groupList = gson.fromJson(jsonObject.toString(), GroupList.class);
									if (groupList.getData().size() == 0) {
										showNextScreen();
									} else {
										new updateDatabase(puser).execute(groupList);
									}
								} else if (jsonObject.getInt("error") == 2) {
									logOut();
								} else {
									showNextScreen();
								}
							} catch (JSONException e1) {
								e1.printStackTrace();
								showNextScreen();
							}

						} else {

							showNextScreen();

						}
					}
				});
	}

	/**
	 * Reads the local groups in the background. On the UI thread it then chooses the incremental
	 * update when any exist and the full first-time load when none do.
	 */
	private class chooseApi extends AsyncTask<Void, Void, Void> {

		PUser pUser;

		public chooseApi(PUser pUser) {
			this.pUser = pUser;
		}

		@Override
		protected Void doInBackground(Void... voids) {
			groupList.clear();
			groupList.addAll(dataSource.getAllGroup());
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);

			Log.d(TAG, "onPostExecute: Size of GroupList : " + groupList.size());

			if (groupList.size() > 0) {
				Log.d(TAG, "Update Api Execution ");
				UpdateGroupRecord(pUser);
			} else if (groupList.size() == 0) {
				Log.d(TAG, " First time Api Excute ");
				firstTimeData(pUser);
			}
		}
	}


	/**
	 * Merges the server's group list into the local database in the background, then shows the
	 * next screen on the UI thread.
	 */
	private class updateDatabase extends AsyncTask<GroupList, Void, Void> {

		PUser pUser;

		public updateDatabase(PUser pUser) {
			this.pUser = pUser;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(GroupList... groupList) {

			// Only the first argument passed to execute is used.
			GroupList apiGroupList = groupList[0];

			//All Local Database Group Data
			List<GroupDetail> mGroupList = dataSource.getAllGroup();

			//Api Data
			List<GroupDetail> groupDetailList = new ArrayList<>();
			groupDetailList.addAll(apiGroupList.getData());
			boolean found;
			if (groupDetailList.size() > 0) {

				// Each server group is matched against the local groups by a case-insensitive id
				// search, which costs server count times local count comparisons.
				for (int i = 0; i < groupDetailList.size(); i++) {
					found = false;
					for (int j = 0; j < mGroupList.size(); j++) {
						if (mGroupList.get(j).getGroupId().equalsIgnoreCase(groupDetailList.get(i).getGroupId())) {
							//UpdateGroup
							found = true;

							// A group marked deleted, or one the user was removed from, loses its
							// picture folder, its chats and its row; both branches do the same
							// work.
							if (groupDetailList.get(i).getIsGroupDeleted().equalsIgnoreCase("1")) {
								String folderPath = "/Brinovik/." + mGroupList.get(j).getGroupId();
								deleteFolder(folderPath);
								dataSource.deleteGroupChat(mGroupList.get(j).getGroupId());
								dataSource.deleteGroup(mGroupList.get(j));
							} else if (groupDetailList.get(i).getIsUserDeleted().equalsIgnoreCase("1")) {
								String folderPath = "/Brinovik/." + mGroupList.get(j).getGroupId();
								deleteFolder(folderPath);
								dataSource.deleteGroupChat(mGroupList.get(j).getGroupId());
								dataSource.deleteGroup(mGroupList.get(j));
							} else {
								// For a group that still exists, the row is updated and its
								// messages are merged one by one.
								dataSource.updateGroup(groupDetailList.get(i));

								boolean isStored;
								List<MessageChat> mList = new ArrayList<>();
								mList.addAll(groupDetailList.get(i).getData());

								chatMessageList.addAll(dataSource.getChatList(groupDetailList.get(i).getGroupId()));
								for (int k = 0; k < mList.size(); k++) {
									isStored = false;
									for (int l = 0; l < chatMessageList.size(); l++) {
										// A chat id match means the message is known. If the
										// server flags it deleted ("1"), the row is removed, and
										// for message type "1" the downloaded file named after the
										// message path is deleted too.
										if (chatMessageList.get(l).getChatId() != null
												&& chatMessageList.get(l).getChatId().equalsIgnoreCase(mList.get(k).getChatId())) {
											isStored = true;
											if (mList.get(k).getIsDeleted() != null) {
												if (mList.get(k).getIsDeleted().equalsIgnoreCase("1")) {
													dataSource.deleteChatById(mList.get(k).getChatId());
													if (mList.get(k).getMessageType().equalsIgnoreCase("1")) {
														File msgFile = new File(mList.get(k).getMessage());
														deleteDownloadFile(mList.get(k).getGroupId(), msgFile.getName());
													}
												}
											}
											break;
										} else if (chatMessageList.get(l).getTempChatId() != null) {
											if (chatMessageList.get(l).getTempChatId().equalsIgnoreCase(mList.get(k).getTempChatId())) {
												if (mList.get(k).getFcmToken().equalsIgnoreCase(FirebaseInstanceId.getInstance().getToken())) {
													dataSource.updateLocalMessage(mList.get(k), 0);
													isStored = true;
													break;
												}
											}
										}
									}
									// Unmatched messages are inserted only when their deleted flag
									// is "0", with the current time as the local time. A null flag
									// skips them.
									if (!isStored) {// Add new chatMessageList
										if (mList.get(k).getIsDeleted() != null) {
											if (mList.get(k).getIsDeleted().equalsIgnoreCase("0")) {
												String messagetime = String.valueOf(System.currentTimeMillis());

												if (pUser.getAutoSavePhotos()) {
													// The last argument is 1 when the user auto-saves
													// photos and 0 otherwise.
													dataSource.addChatMessage(messagetime, mList.get(k), 1, 1);
												} else {
													dataSource.addChatMessage(messagetime, mList.get(k), 1, 0);
												}
											}
										}
									}
								}
								// Records the server's current time for this group after its
								// messages are merged.
								dataSource.SyncDataByDate(groupDetailList.get(i).getGroupId(), pUser.getObjectId().toString(), apiGroupList.getCurrentTime());
							}
							break;
						}
					}

					// A new group flagged deleted is skipped. Otherwise it is created along with
					// its non-deleted messages, using each message's parsed creation time as its
					// local time.
					if (!found) { // if New Group
						if (groupDetailList.get(i).getIsGroupDeleted().equalsIgnoreCase("1") || groupDetailList.get(i).getIsUserDeleted().equalsIgnoreCase("1")) {
							// dont add if new list is deleted

						} else {
							dataSource.createGroup(groupDetailList.get(i));
							List<MessageChat> chatList = new ArrayList<>();
							chatList.addAll(groupDetailList.get(i).getData());

							for (int p = 0; p < chatList.size(); p++) {
								if (chatList.get(p).getIsDeleted() != null) {
									if (chatList.get(p).getIsDeleted().equalsIgnoreCase("0")) {
										String localtime = String.valueOf(getMessageDate(chatList.get(p).getCreatedAt()));

										if (pUser.getAutoSavePhotos()) {
											dataSource.addChatMessage(localtime, chatList.get(p), 1, 1);
										} else {
											dataSource.addChatMessage(localtime, chatList.get(p), 1, 0);
										}

									}
								}
							}
						}
						// This runs for every unmatched group, including skipped deleted ones.
						dataSource.SyncDataByDate(groupDetailList.get(i).getGroupId(), pUser.getObjectId().toString(), apiGroupList.getCurrentTime());
					}
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			showNextScreen();
		}
	}

	/**
	 * Requests the first page (page "0") of up to 100 groups. It handles the response codes the
	 * same way as UpdateGroupRecord.
	 */
	private void firstTimeData(final PUser puser) {

		Ion.with(this)
				.load(Constants.SERVER_URL + "grouplist")
				.setMultipartParameter("user_id", puser.getObjectId().toString())
				.setMultipartParameter("limit", "100")
				.setMultipartParameter("page", "0")
				.asJsonObject().setCallback(new FutureCallback<JsonObject>() {
			@Override
			public void onCompleted(Exception e, JsonObject result) {
				if (result != null) {
					try {
						Log.e(TAG, "GroupList : " + result.toString());
						JSONObject jsonObject = new JSONObject(result.toString());
						if (jsonObject.getInt("error") == 0) {
							Gson gson = new Gson();
							GroupList groupList = gson.fromJson(jsonObject.toString(), GroupList.class);
							if (groupList.getData().size() == 0) {
								showNextScreen();
							} else
								syncGroupListWithDatabase(groupList, puser);
						} else if (jsonObject.getInt("error") == 2) {
							logOut();
						} else {
							showNextScreen();
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
						showNextScreen();
					}
				} else {
					showNextScreen();
				}
			}
		});
	}

	/**
	 * Reached from firstTimeData only after chooseApi found no local groups, so on that path the
	 * else branch runs. When groups do exist, matching rows are updated, local groups missing from
	 * the server are deleted, and the snapshot is reloaded before new groups are added.
	 */
	private void syncGroupListWithDatabase(GroupList serverGroupList, PUser pUser) {
		boolean found;
		List<GroupDetail> mList = new ArrayList<>();
		mList.addAll(serverGroupList.getData());
		if (groupList.size() > 0) {//if group list exist

			for (int i = 0; i < groupList.size(); i++) {

				found = false;
				for (int j = 0; j < mList.size(); j++) {
					if (groupList.get(i).getGroupId().equalsIgnoreCase(mList.get(j).getGroupId())) {
						dataSource.updateGroup(mList.get(j));
						found = true;
						break;
					}
				}

				if (!found) {
					dataSource.deleteGroup(groupList.get(i));
				}
			}

			List<GroupDetail> detailList = dataSource.getAllGroup();
			groupList.clear();
			groupList.addAll(detailList);
			addItemToDatabase(serverGroupList, pUser);        //add new item Which not exist in database list

		} else {    //first time Group list Creating..

			addItemToDatabase(serverGroupList, pUser);

		}

	}

	/**
	 * With local groups present, this only creates the groups that are missing and adds no
	 * messages. With none, it creates every group and inserts every message with 0 as the third
	 * argument. It stamps each message with the current time and records the server time per
	 * group.
	 */
	private void addItemToDatabase(GroupList serverGroupList, PUser pUser) {

		List<GroupDetail> mList = new ArrayList<>();
		mList.addAll(serverGroupList.getData());
		boolean find;
		if (groupList.size() > 0) {
			for (int i = 0; i < mList.size(); i++) {

				find = false;
				for (int j = 0; j < groupList.size(); j++) {
					if (groupList.get(j).getGroupId().equalsIgnoreCase(mList.get(i).getGroupId())) {
						find = true;
						break;
					}
				}
				if (!find) {
					dataSource.createGroup(mList.get(i));
				}
			}

		} else {    //first time Group list Creating..
			Log.e(TAG, "First Time Creating Group And Chat");

			for (GroupDetail group : mList) {
				dataSource.createGroup(group);
			}

			for (int i = 0; i < mList.size(); i++) {
				List<MessageChat> tmpList = new ArrayList<>();
				tmpList.addAll(mList.get(i).getData());

				for (int k = 0; k < tmpList.size(); k++) {
					String localtimeChat = String.valueOf(System.currentTimeMillis());

					if (pUser.getAutoSavePhotos()) {
						dataSource.addChatMessage(localtimeChat, tmpList.get(k), 0, 1);
					} else {
						dataSource.addChatMessage(localtimeChat, tmpList.get(k), 0, 0);
					}
				}

				dataSource.SyncDataByDate(mList.get(i).getGroupId(), pUser.getObjectId().toString(), serverGroupList.getCurrentTime());
			}
		}

		// Navigation follows on both branches, after all inserts are done.
		showNextScreen();
	}

	/**
	 * Removes the file from the room's hidden folder under the public Pictures directory and from
	 * its ".Sent" subfolder; missing files are ignored.
	 */
	public void deleteDownloadFile(String sRoomid, String fileName) {
		File pictureFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File file = new File(pictureFolder.getAbsolutePath() + "/Brinovik/." + sRoomid, fileName);
		if (file.exists()) {
			file.delete();
		}
		File sentFile = new File(pictureFolder.getAbsolutePath() + "/Brinovik/." + sRoomid + "/.Sent", fileName);
		if (sentFile.exists()) {
			sentFile.delete();
		}

	}

	/**
	 * The "Z" is matched as a literal, so it is the UTC zone set on the formatter that makes the
	 * result UTC. A parse failure returns 0.
	 */
	private long getMessageDate(String createAt) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date date;
		long millisec = 0;
		try {
			date = formatter.parse(createAt);
			millisec = date.getTime();
			System.out.println("Date in milli :: " + millisec);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return millisec;
	}

	/**
	 * folderPath must begin with "/", because it is appended directly to the Pictures path.
	 */
	public void deleteFolder(String folderPath) {
		File pictureFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File folder = new File(pictureFolder + folderPath);
		deleteRecursive(folder);
	}

	/**
	 * Deletes children before their parent, so each directory is already empty when its own delete
	 * runs.
	 */
	void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				deleteRecursive(child);
		fileOrDirectory.delete();
	}

	@Override
	protected void onPause() {
		super.onPause();
		isResumed = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the bind in onCreate.
		netReceiver.unbind(this);
	}

	private boolean isOnScreen() {
		return !isFinishing() && isResumed;
	}

	/**
	 * With a Parse or Firebase user missing, this opens WelcomeActivity. With both names present,
	 * it hands off to Sinch setup and defers navigation; otherwise it opens LoginActivity. None of
	 * these branches finish the splash.
	 */
	private void showNextScreen() {

		Intent intent;
		FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
		PUser puser = (PUser) ParseUser.getCurrentUser();
		if (puser == null || firebaseUser == null) {
			intent = new Intent(this, WelcomeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} else {
			if (puser.getFirstName() != null && puser.getLastName() != null) {
				//Sinch Send
				setupSinchSdk();

			} else {
				intent = new Intent(this, LoginActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		}
	}

	/**
	 * Sinch Code Implement for User
	 */
	private void setupSinchSdk() {

		// The user's object id serves as the Sinch user name. If the client is already started,
		// navigation happens now; otherwise startClient runs and navigation waits for onStarted or
		// onStartFailed.
		PUser puser = (PUser) ParseUser.getCurrentUser();

		if (puser != null) {
			String userName = puser.getObjectId().toString();

			if (userName.isEmpty()) {
				Toast.makeText(this, "Please enter a name", Toast.LENGTH_LONG).show();
				return;
			}
			if (!getSinchServiceInterface().isStarted()) {
				getSinchServiceInterface().startClient(userName);

			} else {

				openNextActivity(puser);

			}
		} else {
			Log.e(TAG, "Old User Already Logged In.");
		}
	}

	@Override
	protected void onServiceConnected() {
		// Registers this activity so the service reports the client start result through onStarted
		// or onStartFailed.
		getSinchServiceInterface().setStartListener(this);
	}

	@Override
	public void onStartFailed(SinchError error) {
		// Only shows the error, and the splash stays open.
		Toast.makeText(this, error.toString(), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onStarted() {
		openNextActivity((PUser) ParseUser.getCurrentUser());
	}

	/**
	 * Only the GroupActivity route sets ISLOGIN. Each route clears the activities above the target
	 * and finishes the splash.
	 */
	private void openNextActivity(PUser pUser) {
		Intent intent;
		if (pUser != null) {
			if (pUser.getFirstName() != null && pUser.getLastName() != null) {
				preferences.edit().putBoolean("ISLOGIN", true).apply();
				intent = new Intent(this, GroupActivity.class);
			} else {
				intent = new Intent(this, LoginActivity.class);
			}
		} else {
			intent = new Intent(this, WelcomeActivity.class);
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}

	private void logOut() {
		// Runs on the UI thread. It ends both the Parse and Firebase sessions, unpins local Parse
		// data, resets GroupActivity.isUpdateRoom and returns to the welcome screen.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ParseUser.logOut();
				FirebaseAuth.getInstance().signOut();
				ParseObject.unpinAllInBackground();
				GroupActivity.isUpdateRoom = false;
				Intent intent = new Intent(SplashActivity.this, WelcomeActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
			}
		});
	}

}
