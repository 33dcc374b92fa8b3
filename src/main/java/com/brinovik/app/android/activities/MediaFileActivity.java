/*
 * Shows the images and documents exchanged in one group chat, found on device storage. onCreate
 * reads the group id from the intent and loads that group's media and document messages from the
 * current user's local database. It reduces each message to a bare file name in messageFileNames,
 * which must be filled before getMediaFile and getDocumentFile run. Those two scan the group's
 * folder and its ".Sent" subfolder, keeping only files whose names match a message. Two tabs
 * switch between the image grid and the document list, and showError updates the empty-state label
 * for whichever tab is selected.
 */
package com.brinovik.app.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseUser;
import com.brinovik.app.android.R;
import com.brinovik.app.android.adapters.DocumentAdapter;
import com.brinovik.app.android.adapters.ImageAdapter;
import com.brinovik.app.android.application.ByTextoApplication;
import com.brinovik.app.android.db.DatabaseHelper;
import com.brinovik.app.android.models.PUser;
import com.brinovik.app.android.modification.models.MessageChatList.MessageChat;
import com.brinovik.app.android.utils.Utils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class MediaFileActivity extends Activity {
	/**
	 * Messages loaded once in onCreate for this group; stays empty when no usable group id was
	 * passed.
	 */
	public ArrayList<MessageChat> mediaMessages = new ArrayList<MessageChat>();

	/**
	 * Matching is case-sensitive, so lower- and upper-case spellings are both listed; mixed case
	 * such as "Jpg" is not accepted.
	 */
	final static String IMAGE_EXTENSIONS[] = { "jpg", "png", "jpeg", "JPG",
			"PNG", "JPEG" };

	/**
	 * Accepts a name only if it ends with a dot plus one of the extensions, for example "a.PNG"
	 * but not "a.Png" or "png"; the folder argument is ignored.
	 */
	final static FilenameFilter IMAGE_FILTER = new FilenameFilter() {

		@Override
		public boolean accept(final File dir, final String name) {
			for (final String ext : IMAGE_EXTENSIONS) {
				if (name.endsWith("." + ext)) {
					return (true);
				}
			}
			return (false);
		}
	};

	final static String FILE_EXTENSIONS[] = { "doc", "docx", "pdf", "DOC",
			"DOCX", "PDF" };

	/**
	 * Same suffix rule as IMAGE_FILTER, applied to document extensions.
	 */
	final static FilenameFilter DOCUMENT_FILTER = new FilenameFilter() {

		@Override
		public boolean accept(final File dir, final String name) {
			for (final String ext : FILE_EXTENSIONS) {
				if (name.endsWith("." + ext)) {
					return (true);
				}
			}
			return (false);
		}
	};
	private PUser user;
	private ImageAdapter myImageAdapter;
	private DocumentAdapter myDocumentAdapter;
	private ImageView btnBack;
	private TextView selectDoc, selectPic, tvError;
	private DatabaseHelper dataSource;
	/**
	 * Image paths that matched a message, in message order; this list is handed to the image
	 * adapter.
	 */
	ArrayList<String> itemList = new ArrayList<String>();
	/**
	 * Raw image-scan results before matching against message names.
	 */
	ArrayList<String> itemTempMedia = new ArrayList<String>();
	ArrayList<String> itemTempDoc = new ArrayList<String>();
	/**
	 * One bare file name per entry of mediaMessages, at the same index.
	 */
	ArrayList<String> messageFileNames = new ArrayList<String>();
	private GridView gridview;
	private ListView docGrid;
	/**
	 * Starts as "Media", so the first showError call reports on the image grid.
	 */
	private String selectedTab = "Media";
	private String groupID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_media);
		Utils.trackScreen(ByTextoApplication.getAppInstance(),
				getResources().getString(R.string.MediaFileActivity));
		user = (PUser) ParseUser.getCurrentUser();
		if (user != null) {
			dataSource = DatabaseHelper.getInstance(this, "Brinovik_"
					+ user.getObjectId().toString() + ".db");
		}
		groupID = getIntent().getExtras().getString("COME_FROM");

		// A single space counts as no group, leaving both lists empty so each tab shows its empty
		// message.
		if (groupID != null && !groupID.equalsIgnoreCase(" ")) {
			mediaMessages.addAll(dataSource.getChatImageDocList(groupID));
		}
		// Prefers the message text as the path and falls back to the local path when it is null or
		// empty; for example, a message "/x/y/a.jpg" yields "a.jpg".
		for (int i = 0; i < mediaMessages.size(); i++) {
			if (mediaMessages.get(i).getMessage() != null
					&& !mediaMessages.get(i).getMessage().equals("")) {
				messageFileNames.add(new File(mediaMessages.get(i).getMessage()).getName());
			} else {
				messageFileNames.add(new File(mediaMessages.get(i).getLocalPath())
						.getName());
			}
		}

		final DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		final int height = displaymetrics.heightPixels / 4;
		// A quarter of the screen width, for example 1080 px gives 270, passed to the image
		// adapter for sizing.
		final int width = displaymetrics.widthPixels / 4;
		btnBack = findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		selectDoc = findViewById(R.id.selectDoc);
		selectPic = findViewById(R.id.selectPic);
		tvError = findViewById(R.id.tv_error);
		gridview = findViewById(R.id.media_grid);
		// Runs before the adapter is built so the adapter starts with the filled itemList.
		getMediaFile();
		myImageAdapter = new ImageAdapter(this, itemList, width);
		gridview.setAdapter(myImageAdapter);

		docGrid = findViewById(R.id.doc_grid);
		myDocumentAdapter = new DocumentAdapter(this);
		docGrid.setAdapter(myDocumentAdapter);
		// The document adapter is created empty, and getDocumentFile fills it through add.
		getDocumentFile();
		selectorTab();
		// Must follow adapter setup, since showError reads both adapters' counts.
		showError();

	}

	/**
	 * Only the current tab's empty state is shown. Any other selectedTab value leaves the label
	 * untouched.
	 */
	private void showError() {
		if (selectedTab.equalsIgnoreCase("Media")) {
			if (myImageAdapter.getCount() == 0) {
				tvError.setVisibility(View.VISIBLE);
				tvError.setText("No photos found.");
			} else {
				tvError.setVisibility(View.GONE);
			}
		} else if (selectedTab.equalsIgnoreCase("Document")) {
			if (myDocumentAdapter.getCount() == 0) {
				tvError.setVisibility(View.VISIBLE);
				tvError.setText("No documents found.");
			} else {
				tvError.setVisibility(View.GONE);
			}
		}
	}

	private void getDocumentFile() {
		final String root = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES).getAbsolutePath();
		// Files live in a dot-prefixed folder, ".../Pictures/Brinovik/.<groupID>", with sent files
		// in its ".Sent" subfolder.
		final String myOwnDir = root + "/Brinovik/" + "." + this.groupID;
		try {
			final File myAppDir = new File(myOwnDir);
			// If the folder does not exist, listFiles returns null and the loop throws; the catch
			// leaves the list as is and the ".Sent" scan still runs.
			for (File file : myAppDir.listFiles(DOCUMENT_FILTER)) {
				itemTempDoc.add(file.getAbsolutePath());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		final String mySentDirPath = root + "/Brinovik/" + "." + this.groupID
				+ "/.Sent";
		try {
			final File mySentDir = new File(mySentDirPath);
			for (File file : mySentDir.listFiles(DOCUMENT_FILTER)) {
				itemTempDoc.add(file.getAbsolutePath());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// For each message name in order, adds the first scanned path with the same name, ignoring
		// case. The break means a file found in both folders adds only the main-folder copy. Files
		// with no matching message are dropped, and two messages with the same name add the same
		// path twice.
		for (int i = 0; i < messageFileNames.size(); i++) {
			for (int j = 0; j < itemTempDoc.size(); j++) {
				if (new File(itemTempDoc.get(j)).getName()
						.equalsIgnoreCase(messageFileNames.get(i))) {
					myDocumentAdapter.add(itemTempDoc.get(j));
					break;
				}
			}
		}
	}

	private void getMediaFile() {
		final String root = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES).getAbsolutePath();
		final String myOwnDir = root + "/Brinovik/" + "." + this.groupID;
		try {
			final File myAppDir = new File(myOwnDir);
			for (File file : myAppDir.listFiles(IMAGE_FILTER)) {
				itemTempMedia.add(file.getAbsolutePath());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		final String mySentDirPath = root + "/Brinovik/" + "." + this.groupID
				+ "/.Sent";
		try {
			final File mySentDir = new File(mySentDirPath);
			// A missing ".Sent" folder is handled as in the main-folder scan: the exception is
			// caught and only main-folder images are kept.
			for (File file : mySentDir.listFiles(IMAGE_FILTER)) {
				// Skip the 64*64 thumbnails stored next to sent images
				if (!file.getName().contains("64*64"))
					itemTempMedia.add(file.getAbsolutePath());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Same matching as for documents: message order, first match per name, and the main folder
		// is preferred over ".Sent".
		for (int i = 0; i < messageFileNames.size(); i++) {
			for (int j = 0; j < itemTempMedia.size(); j++) {
				if (new File(itemTempMedia.get(j)).getName().equalsIgnoreCase(
						messageFileNames.get(i))) {
					itemList.add(itemTempMedia.get(j));
					break;
				}
			}
		}
	}

	/**
	 * Each tab swaps styles and visibility, and must set selectedTab before showError reads it.
	 */
	private void selectorTab() {
		selectPic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				selectPic.setBackground(getResources().getDrawable(
						R.drawable.media_select));
				selectPic.setTextColor(getResources().getColor(
						R.color.appBackgroundColor));
				selectDoc.setBackground(getResources().getDrawable(
						R.drawable.doc_unselect));
				selectDoc.setTextColor(getResources().getColor(R.color.black));
				gridview.setVisibility(View.VISIBLE);
				docGrid.setVisibility(View.GONE);
				selectedTab = "Media";
				showError();
			}
		});
		selectDoc.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				selectDoc.setBackground(getResources().getDrawable(
						R.drawable.doc_select));
				selectDoc.setTextColor(getResources().getColor(
						R.color.appBackgroundColor));
				selectPic.setBackground(getResources().getDrawable(
						R.drawable.media_unselect));
				selectPic.setTextColor(getResources().getColor(R.color.black));
				docGrid.setVisibility(View.VISIBLE);
				gridview.setVisibility(View.GONE);
				selectedTab = "Document";
				showError();
			}
		});
	}
}
