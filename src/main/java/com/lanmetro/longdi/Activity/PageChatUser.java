/*
 * Runs the one-to-one chat screen. It binds the inflated layout by hand and keeps the shown
 * messages in a ChatViewModel list, paged from ChatDao: the ten newest on the first resume, five
 * older ones per pull-to-refresh, and newer ones appended when handleEvent gets type 21, 27, 29,
 * 31 or 32. Text is stored only after its frame is sent, while voice, pictures and files are
 * copied under a fresh GUID and stored first, then handed to the voice socket or an upload task,
 * and each send posts event 29. Every messageCount update runs right after AppConfig.loadMode is
 * set, and that mode decides whether the list jumps to its end. Selection, forwarding and resume
 * actions pass through fields of the shared AppConfig.INSTANCE, and forwarding comes back through
 * onActivityResult requests 1521 and 1522.
 */
package com.lanmetro.longdi.Activity;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import util.MergedHolder;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import util.CommonUtils;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.action.DeleteMessageCallback;
import app.action.ChatUserClickListener;
import app.action.ChatUserRunnable;

import app.filelist.MessageAdapter;
import app.filelist.MessageItem;
import app.filelist.PopupMenuHolder;

import statusbar.TopStatusBinding;

import bytebuffer.PacketBuffer;

import app.chat.ChatClient;
import app.chat.ChatDao;
import app.chat.FileTransferTask;
import app.chat.WebSocketClient;
import app.chat.MediaFiles;
import app.chat.ChatMessage;
import app.chat.TransferRecord;
import app.chat.TransferTaskManager;

import okio.ByteString;

import com.lanmetro.longdi.R;
import com.lanmetro.longdi.view.MessageInputPanel;

import config.AppConfig;

import databinding.ChatUserBinding;
import databinding.TopHeadBinding;

import app.core.BackPressHandler;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import media.AudioRecorder;
import media.VoicePlayer;
import media.RecorderMessage;

import model.Contact;

import okhttp3.WebSocket;

import protocol.Frame;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.ClipboardUtils;
import com.blankj.utilcode.util.UriUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.PathUtils;
import util.UiHandler;

import viewmodel.ChatViewModel;

/**
 * The message adapter, the input panel and the back handler are each handed this activity, so
 * their callbacks land in the methods below.
 */
public class PageChatUser extends BaseActivity<ChatUserBinding> implements MessageAdapter.MessageListener, MessageInputPanel.InputListener, BackPressHandler.BackPressListener {

    /**
     * Shows whatever Vector the messages observer last assigned to adapter.items; the paging code
     * mutates that same list in place and then updates messageCount.
     */
    public MessageAdapter adapter;
	public RecyclerView.LayoutManager layoutManager;

    /**
     * Holds the peer and self contacts, the shown message list and the messageCount LiveData whose
     * updates trigger redraws and scrolling.
     */
    public ChatViewModel viewModel;
	
	/**
	 * Created with this activity as both host and listener; onBackPressed defers to it and
	 * onBackFinish calls its finishBack.
	 */
	public BackPressHandler backHandler;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		backHandler = new BackPressHandler(this, this);
		setTheme(R.style.Theme_Longdi_App_White);
		super.onCreate(savedInstanceState);
		viewModel = new ViewModelProvider(this).get(ChatViewModel.class);

		View root = getLayoutInflater().inflate(R.layout.page_chatuser, null, false);
		// the view whose resources resolve the name of a missing id
		View parentView = root;
		int missingId;
		// Each lookup that comes back null records its id and breaks out of this labeled block to
		// the throw below it; only a full bind reaches the return at the end of the block.
		bind: {
			View bottomNavView = CommonUtils.findChildViewById(root, R.id.lay_bottom_nav);
			if (bottomNavView == null) {
				missingId = R.id.lay_bottom_nav;
				break bind;
			}
			LinearLayout layBottomNav = (LinearLayout) bottomNavView;
			MergedHolder bottomNavBinding = new MergedHolder(layBottomNav, layBottomNav);

			MessageInputPanel inputPanel = CommonUtils.findChildViewById(root, R.id.lay_input_panel);
			if (inputPanel == null) {
				missingId = R.id.lay_input_panel;
				break bind;
			}

			SwipeRefreshLayout layListMsg = CommonUtils.findChildViewById(root, R.id.lay_list_msg);
			if (layListMsg == null) {
				missingId = R.id.lay_list_msg;
				break bind;
			}

			View topHeadView = CommonUtils.findChildViewById(root, R.id.lay_top_head);
			if (topHeadView == null) {
				missingId = R.id.lay_top_head;
				break bind;
			}

			// The header's children are searched inside the header view, so parentView follows it
			// until the list lookup sets it back to the root.
			parentView = topHeadView;
			LinearLayout btnBack = CommonUtils.findChildViewById(topHeadView, R.id.in_lay_btn_back);
			if (btnBack == null) {
				missingId = R.id.in_lay_btn_back;
				break bind;
			}
			LinearLayout btnDetail = CommonUtils.findChildViewById(topHeadView, R.id.in_lay_btn_detail);
			if (btnDetail == null) {
				missingId = R.id.in_lay_btn_detail;
				break bind;
			}
			LinearLayout topMain = CommonUtils.findChildViewById(topHeadView, R.id.in_lay_top_main);
			if (topMain == null) {
				missingId = R.id.in_lay_top_main;
				break bind;
			}
			View topStatusView = CommonUtils.findChildViewById(topHeadView, R.id.in_lay_top_status);
			if (topStatusView == null) {
				missingId = R.id.in_lay_top_status;
				break bind;
			}
			TopStatusBinding topStatusBinding = new TopStatusBinding((LinearLayout) topStatusView);
			TextView txtTip = CommonUtils.findChildViewById(topHeadView, R.id.txt_tip);
			if (txtTip == null) {
				missingId = R.id.txt_tip;
				break bind;
			}
			TextView txtWinSign = CommonUtils.findChildViewById(topHeadView, R.id.txt_win_sign);
			if (txtWinSign == null) {
				missingId = R.id.txt_win_sign;
				break bind;
			}
			TextView txtWinTitle = CommonUtils.findChildViewById(topHeadView, R.id.txt_win_title);
			if (txtWinTitle == null) {
				missingId = R.id.txt_win_title;
				break bind;
			}
			TopHeadBinding topHeadBinding = new TopHeadBinding((LinearLayout) topHeadView, btnBack, btnDetail,
					topMain, topStatusBinding, txtTip, txtWinSign, txtWinTitle);

			RecyclerView listMsg = CommonUtils.findChildViewById(root, R.id.list_msg);
			if (listMsg == null) {
				parentView = root;
				missingId = R.id.list_msg;
				break bind;
			}

			LinearLayout layRoot = (LinearLayout) root;
			// The root LinearLayout is passed twice, once as the binding's root and once as its
			// layRoot field.
			binding = new ChatUserBinding(layRoot, bottomNavBinding, inputPanel, layListMsg, topHeadBinding, listMsg, layRoot);
			setContentView(layRoot);

			// Both header buttons share one listener class and differ only in the code passed, 0
			// for back and 1 for detail.
			binding.layTopHead.inLayBtnBack.setOnClickListener(new ChatUserClickListener(this, 0));
			binding.layTopHead.inLayBtnDetail.setOnClickListener(new ChatUserClickListener(this, 1));
			LinearLayout layParent = binding.layRoot;
			// The recorder's indicator popup is anchored to the whole root layout.
			AudioRecorder.get(this).indicator = new PopupMenuHolder(this, layParent);

			// onResume loads this list when it is still null, and the messages observer then hands
			// the adapter the new Vector.
			adapter = new MessageAdapter(this, viewModel.messages.getValue(), this);
			// Orientation 1 is vertical and the layout is not reversed, so index 0, where older
			// pages are prepended, sits at the top.
			layoutManager = new LinearLayoutManager(this, 1, false);

			binding.listMsg.setAdapter(adapter);
			binding.listMsg.setLayoutManager(layoutManager);
			binding.layListMsg.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// The spinner stops at once because the older page is read by a direct
						// call before this method returns.
						binding.layListMsg.setRefreshing(false);
						// prepend messages older than the first one shown
						ChatViewModel vm = viewModel;
						// String literals are interned, so every block that synchronizes on this
						// same literal shares one lock; handleEvent and onResume use it too.
						synchronized ("baselock") {
							int selfIcon = CommonUtils.onlineUserIcon(vm.selfUser.getValue().icon);
							int peerIcon = CommonUtils.userIcon(vm.user.getValue().icon, vm.user.getValue().status);
							Vector<ChatMessage> older = ChatDao.INSTANCE.getUserMessagesPage(vm.user.getValue().userId,
									vm.messages.getValue().size() > 0 ? vm.messages.getValue().get(0).message.localId : 0, 5);
							if (older.size() >= 1) {
								// Walking the rows backwards while inserting at 0 keeps their
								// order: rows a, b, c go in as c, then b, then a, giving a, b, c
								// ahead of the old first item.
								for (int i = older.size() - 1; i >= 0; i--) {
									MessageItem item = new MessageItem(older.get(i));
									item.localHeadRes = selfIcon;
									item.remoteHeadRes = peerIcon;
									vm.messages.getValue().add(0, item);
								}
								// loadMode 2 makes the messageCount observer return before touching
								// the list position, so a prepend does not jump to the end. Modes
								// 0 and 1 go on to position count - 1.
								AppConfig.INSTANCE.loadMode = 2;
								vm.messageCount.setValue(vm.messages.getValue().size());
							}
						}
					}
				});

			onContentReady();

			KeyboardUtils.fixAndroidBug5497(this);
			KeyboardUtils.registerSoftInputChangedListener(this, new KeyboardUtils.OnSoftInputChangedListener() {

					@Override
					public void onSoftInputChanged(int height) {
						// A non-zero height means the keyboard is up. The bottom nav area gets
						// width -1 (match parent) and height 0, and only a non-empty list scrolls
						// to its last item and sets input state 1.
						if (height != 0) {
							LinearLayout la = (LinearLayout) binding.layBottomNav.second;
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, 0);
							la.setLayoutParams(lp);

							if (viewModel.messages.getValue().size() > 0) {
								binding.listMsg.smoothScrollToPosition(viewModel.messages.getValue().size() - 1);
								binding.layInputPanel.setInputState(1);
							}
						}
					}
				});
			binding.layInputPanel.setInputListener(this);

			viewModel.messages.observe(this, new Observer<Vector<MessageItem>>(){
					@Override
					public void onChanged(Vector<MessageItem> items) {
						adapter.items = items;
						adapter.notifyDataSetChanged();
					}
				});
			viewModel.messageCount.observe(this, new Observer<Integer>(){
					@Override
					public void onChanged(Integer count) {
						// Runs on every count change, prepends included, before the loadMode check
						// decides whether to scroll.
						adapter.updateItems(viewModel.messages.getValue(), true);

						if (AppConfig.INSTANCE.loadMode == 2) {
							return;
						}

						// count is the list size, so count - 1 is the last index; for example, 12
						// messages give 11. A size of 0 is skipped.
						if (count > 0) {
							binding.listMsg.smoothScrollToPosition(count - 1);
						}
					}
				});
			return;
		}
		// Android resource names have the form package:type/entry, so the message names the view
		// that was missing.
		String resourceName = parentView.getResources().getResourceName(missingId);
		throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

	@Override
	public void onBackFinish() {
		backHandler.finishBack();
	}

	@Override
	public void onInputStateChanged(int oldState, int newState) {
		// Input states 3 and 4 scroll to the last item; an empty list and other states leave the
		// position alone.
		if ((newState == 3 || newState == 4) && viewModel.messages.getValue().size() > 0) {
			binding.listMsg.smoothScrollToPosition(viewModel.messages.getValue().size() - 1);
		}
	}

	@Override
	public void onBackStart() {
    }

	@Override
	public boolean isBackEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		// A back press while the handler is still busy is dropped rather than starting a second
		// one.
		if (backHandler.isBusy()) {
			return;
		}
		
		backHandler.handleBack();
	}

	@Override
	public void onDestroy() {
		// The voice player is released before the activity is torn down.
		VoicePlayer.Holder.INSTANCE.release();
		super.onDestroy();
	}

	@Override
	public void onBackProgress(float progress) {
    }

	@Override
	public void onAttachImageClicked() {
		AppConfig config = AppConfig.INSTANCE;
		// Picking an image needs a login; without one only a tip is shown.
		if (!config.isLoggedIn()) {
			showLoginTip(getString(R.string.s_tip_need_login));
            return;
		}
		config.getFilePicker().pick(this);
	}

	@Override
	public void onKeyboardHidden() {
		KeyboardUtils.hideSoftInput(this);
	}

	@Override
	public void onKeyboardShown() {
		KeyboardUtils.showSoftInput(this);
	}

	@Override
	public void onEnterPressed() {
		// sendTextMessage ignores empty text and clears the field only after a successful send.
		String strText = binding.layInputPanel.getInputTxt();
		sendTextMessage(strText);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only ACTION_DOWN is checked. A touch whose raw Y lies above the bottom of the list's
		// on-screen rectangle first asks the input panel to close, and when the panel reports it
		// did, the touch is not dispatched to the views.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            float touchY = ev.getRawY();
            Rect inputRect = new Rect();
            binding.listMsg.getGlobalVisibleRect(inputRect);
            if (touchY < inputRect.bottom) {
				if ( binding.layInputPanel.handleBackPressed(this)) {
					return false;
				}
            }
        }
        return super.dispatchTouchEvent(ev);
    }
	
	@Override
	public void onItemClick(int position, MessageItem item) {
	}

	@Override
	public void handleEvent(int type, int arg1, int arg2, String arg3) {
		// Types 21, 27, 29, 31 and 32 append any rows newer than the last shown message; the send
		// methods below post type 29.
		if (21 == type 
			|| 29 == type 
			|| 31 == type 
			|| 32 == type 
			|| 27 == type) {
			// append messages newer than the last one shown
			ChatViewModel vm = viewModel;
			synchronized ("baselock") {
				int selfIcon = CommonUtils.onlineUserIcon(vm.selfUser.getValue().icon);
				int peerIcon = CommonUtils.userIcon(vm.user.getValue().icon, vm.user.getValue().status);
				// lastMessageId supplies the id to read past, and each returned row is added at
				// the end in the order the DAO gives.
				Vector<ChatMessage> newer = ChatDao.INSTANCE.getUserMessages(vm.user.getValue().userId, vm.lastMessageId());
				if (newer.size() >= 1) {
					for (ChatMessage row : newer) {
						MessageItem item = new MessageItem(row);
						item.localHeadRes = selfIcon;
						item.remoteHeadRes = peerIcon;
						vm.messages.getValue().add(item);
					}
					if (newer.size() > 0) {
						// Once new rows are shown, the peer's messages are marked read and event
						// 38 is posted.
						ChatDao.INSTANCE.markUserMessagesRead(vm.user.getValue().userId);
						AppConfig.INSTANCE.postEvent(38);
					}
					// loadMode 1 lets the count observer scroll to the new last item.
					AppConfig.INSTANCE.loadMode = 1;
					vm.messageCount.setValue(vm.messages.getValue().size());
				}
			}
		} else 
			if (11 == type 
			|| 35 == type 
			|| 51 == type 
			|| 52 == type) {
			// These types only redraw the existing rows, with no reload from the database.
			adapter.notifyDataSetChanged();
		} else 
			if (53 == type) {
			// send the recorded voice
			AppConfig config = AppConfig.INSTANCE;
			String strPath = config.recordPath;
			int sfileLen = MediaFiles.remoteFileLength(strPath);
			// A recording under 100 bytes is dropped without sending, and its file is left where
			// it is.
			if (sfileLen < 100) {
				return;
			}
			
			// The recording is copied into the voice send folder under a fresh GUID name, which
			// also serves as the file id in the database and in the packet; the original is
			// deleted only after the copy succeeds.
			String strSendFileUUID = CommonUtils.newGuid();
			if (!FileUtils.copy(strPath, MediaFiles.getSendSpeakDir() + "/" + strSendFileUUID)) {
				showErrorTip(getString(R.string.file_error));
				return;
			}
			
			FileUtils.delete(strPath);
			
			// The file record is written with type 33, and the message row is stored as already
			// read with the GUID bytes as its body; its id is used below when the send succeeds.
			ChatDao.INSTANCE.insertSendFile(strSendFileUUID, strSendFileUUID, sfileLen, 33, 2);
			
			int messageId = ChatDao.INSTANCE.insertReadUserMessage(config.getChatUserId(), 33, CommonUtils.nowSeconds(),
																   strSendFileUUID.getBytes());
			
			// 网络发送
			WebSocketClient voiceSocket = config.getClient().voiceSocket;
			String peerId = config.getChatUserId();
			byte[] fileBytes = MediaFiles.readFileBytes(MediaFiles.getSendSpeakDir() + "/" + strSendFileUUID);
			boolean imSendSuccess = true;
			// With the voice socket inactive, nothing is sent and the file is marked below as
			// failed.
			if (!voiceSocket.isActive()) {
				imSendSuccess = false;
			} else {
				// The capacity allows three bytes per character for the GUID and the peer id, plus
				// the file and 8 more bytes; a 36-character GUID, a 10-character id and a
				// 1000-byte file give 46 * 3 + 1000 + 8 = 1146.
				int bufferLength = (strSendFileUUID.length() + peerId.length()) * 3 + fileBytes.length + 8;
				PacketBuffer inner = new PacketBuffer(PacketBuffer.STREAM_BUFFER);
				PacketBuffer outer = new PacketBuffer(PacketBuffer.STREAM_BUFFER);

				inner.allocate(bufferLength);
				outer.allocate(bufferLength);
				// The inner packet carries type 33, the GUID and the audio bytes; the outer one
				// wraps it with code 4100 and the peer id, and only its bytes reach the socket.
				inner.writeInt(33);
				inner.writeBlock(strSendFileUUID.getBytes());
				inner.writeBlock(fileBytes);
				outer.writeInt(4100);
				outer.writeBlock(peerId.getBytes());
				outer.writeBlock(inner.toByteArray());
				WebSocket socket = voiceSocket.connection;
				ByteString packet = ByteString.of(outer.toByteArray());
				// OkHttp's send returns false when it does not queue the message, and that counts
				// as a failed send.
				imSendSuccess = socket.send(packet);
			}
			
			// A failure sets the file record's status to 0 by GUID; a success sets the message
			// row's status to 2 by message id.
			if (!imSendSuccess) {
				ChatDao.INSTANCE.updateSendFileStatus(strSendFileUUID, 0);
			} else {
				ChatDao.INSTANCE.updateChatUserStatus(messageId, 2);
			}
			// Event 29 is one of the types handleEvent handles by appending newer rows.
			config.postEvent(29);
		} else 
			if (54 == type) {
			// Types 54 to 57 act on AppConfig.selectedItem and return quietly when it or its
			// message is missing.
			MessageItem item = AppConfig.INSTANCE.selectedItem;
			if (item == null) {
				return;
			}
			ChatMessage message = item.message;
			// Delete, copy, forward and save act only on a selected item whose message has groupId
			// 0.
			if (message == null || message.groupId != 0) {
				return;
			}
			
			// Deletion waits for the confirm dialog, whose callback receives both the item and its
			// message.
			showConfirmDialog(getString(R.string.s_tip_deletemessage), null, 
							  new DeleteMessageCallback(this, item, message), null);
		} else 
			if (55 == type) {
			MessageItem item = AppConfig.INSTANCE.selectedItem;
			if (item == null) {
				return;
			}
			ChatMessage message = item.message;
			if (message == null || message.groupId != 0) {
				return;
			}
			
			ClipboardUtils.copyText(message.decodeText());
			showErrorTip(getString(R.string.copied));
		} else 
			if (56 == type) {
			MessageItem item = AppConfig.INSTANCE.selectedItem;
			if (item == null) {
				return;
			}
			ChatMessage message = item.message;
			if (message == null || message.groupId != 0) {
				return;
			}

			// File messages (type 32) pick a target user under request 1521, and other types pick
			// a chat under 1522; onActivityResult handles both.
			if (message.msgType == 32) {
				Intent it = new Intent();
				it.setClass(this, PageSelUser.class);
				this.startActivityForResult(it, 1521);
			} else {
				Intent it = new Intent();
				it.setClass(this, PageSelChat.class);
				this.startActivityForResult(it, 1522);
			}
		} else 
			if (57 == type) {
			MessageItem item = AppConfig.INSTANCE.selectedItem;
			if (item == null) {
				return;
			}
			ChatMessage message = item.message;
			if (message == null || message.groupId != 0) {
				return;
			}
			// Saving applies only to file messages (type 32) that carry a transfer record.
			if (item.file == null || message.msgType != 32) {
				return;
			}

			String sourceDir = "";
			// A received file (sendType 0) must have transfer status 2 and is read from the
			// received folder; a sent file is read from the send folder with no status check.
			if (message.sendType == 0) {
				if (item.file.status != 2) {
					return;
				}
				sourceDir = MediaFiles.getRecFileDir();
			} else {
				sourceDir = MediaFiles.getSendFileDir();
			}

			TransferRecord record = item.file;
			String strOldPath = record.path;
			String strOldTitle = record.title;
			String savedPath = "";
			// Both the stored path and the title must be non-empty, or the save fails.
			if (strOldPath.length() >= 1 && strOldTitle.length() >= 1) {
				String strFmPath = "";
				String strFmDir = PathUtils.getExternalDownloadsPath();
				String prefix = "";
				// pick a free name, prefixing "(n)" if the title is taken
				for (int i = 0; i < 300; i++) {
					// Tries the title, then (1)title, up to (299)title, 300 names in all; if every
					// one is taken, strFmPath stays empty and the save fails.
					if (!FileUtils.isFileExists(strFmDir + "/" + prefix + strOldTitle)) {
						strFmPath = prefix + strOldTitle;
						break;
					}
					prefix = "(" + (i + 1) + ")";
				}

				// The checks short-circuit, so the copy runs only when a free name was found and
				// both the target and the source resolve inside their folders.
				if (strFmPath.length() >= 1 && 
					isInsideDir(strFmDir, strFmDir + "/" + strFmPath) &&
					isInsideDir(sourceDir, sourceDir + "/" + strOldPath) &&
					FileUtils.copy(sourceDir + "/" + strOldPath, 
								strFmDir + "/" + strFmPath)) {
					savedPath = strFmDir + "/" + strFmPath;
				}
			}

			// A non-empty savedPath means the copy succeeded, and its full path is shown after the
			// success text.
			if (savedPath.length() > 0) {
				showSaveResult(getString(R.string.s_tip_saveok) + "\n" + savedPath);
			} else {
				showSaveResult(getString(R.string.s_tip_saveerror));
			}
		}
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (RESULT_OK != resultCode) {
			return;
		}

		AppConfig config = AppConfig.INSTANCE;
		int sLen;
		String picPath;
		File f;
		if (1501 == requestCode) {
			picPath = "";
			sLen = 0;
			f = UriUtils.uri2File(data.getData());
			if (f != null) {
				picPath = f.getPath();
				sLen = (int)(f.length());
			}
			if (picPath.isEmpty() || sLen <= 0) {
				return;
			}

			sendFileByPath(picPath, sLen);
		} else 
			if (1521 == requestCode) {
			// When the forward state is not 2 or the chosen target is another user, this screen
			// returns RESULT_OK (-1) and closes. Otherwise a ChatUserRunnable is posted to run one
			// second later, in mode 0 for request 1521 and mode 1 for 1522.
			boolean files = config.forwardState == 2 && config.getChatUserId().equals(config.forwardUserId);
			if (!files) {
				this.setResult(-1);
				finish();
				return;
			}

			ChatUserRunnable r = new ChatUserRunnable(this, 0);
			UiHandler.handler.postDelayed(r, 1000);
		} else 
			if (1522 == requestCode) {
			boolean files = config.forwardState == 2 && config.getChatUserId().equals(config.forwardUserId);
			if (!files) {
				this.setResult(-1);
				finish();
				return;
			}

			ChatUserRunnable r = new ChatUserRunnable(this, 1);
			UiHandler.handler.postDelayed(r, 1000);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
				
		AppConfig config = AppConfig.INSTANCE;
		// Resuming marks this page as current (11) and clears any forward state; without a chat
		// user id the screen closes.
		config.setCurrentPage(11);
		config.forwardState = 0;	
		String uid = config.getChatUserId();
		if (uid.length() < 1) {
			finish();
			return;
		}
				
		// A null list means the first load for this view model; when the view model is kept across
		// a configuration change, its list is reused as it is.
		if (viewModel.messages.getValue() == null) {
			// first load of both users and the latest messages
			ChatViewModel vm = viewModel;
			String myUid = config.getUserId();
			synchronized ("baselock") {
				ChatDao dao = ChatDao.INSTANCE;
				Contact peer = dao.getOrgUser(uid);
				Contact self = dao.getOrgUser(myUid);
				vm.user.setValue(peer);
				vm.selfUser.setValue(self);
				// The list is built only when both contacts were found; if either is missing,
				// messages stays null and the check below closes the screen.
				if (self != null && peer != null) {
					int selfIcon = CommonUtils.onlineUserIcon(self.icon);
					int peerIcon = CommonUtils.userIcon(peer.icon, peer.status);
					Vector<MessageItem> items = new Vector<>();
					// Offset 0 asks for the newest page, here 10 rows, added in the order
					// returned.
					Vector<ChatMessage> rows = dao.getUserMessagesPage(uid, 0, 10);
					for (ChatMessage row : rows) {
						MessageItem item = new MessageItem(row);
						item.localHeadRes = selfIcon;
						item.remoteHeadRes = peerIcon;
						items.add(item);
					}
					if (rows.size() > 0) {
						ChatDao.INSTANCE.markUserMessagesRead(uid);
						AppConfig.INSTANCE.postEvent(38);
					}
					vm.messages.setValue(items);
					// loadMode 0 makes the count observer scroll to the last of these rows.
					AppConfig.INSTANCE.loadMode = 0;
					vm.messageCount.setValue(vm.messages.getValue().size());
				}
			}
		}
		
		Contact uiUserInfo = viewModel.user.getValue();
		if (uiUserInfo != null) {
			binding.layTopHead.txtWinTitle.setText(uiUserInfo.getDisplayName());
			binding.layTopHead.txtWinSign.setText(uiUserInfo.signature);
		}

		if (viewModel == null) {
			finish();
			return;
		}
        
		if (viewModel.messages.getValue() == null) {
			finish();
			return;
		}
		
		int resumeAction = config.resumeAction;
		config.forwardState = 0;	
		// Resume action 2 is consumed by resetting it to 0, then a ChatUserRunnable in mode 2 is
		// posted one second later.
		if (resumeAction == 2) {
			config.resumeAction = 0;
			ChatUserRunnable r = new ChatUserRunnable(this, 2);
			UiHandler.handler.postDelayed(r, 1000);
		}
	}

	@Override
	public void onTouchPressed() {
		// Recording needs a login; a press without one does nothing.
		if (!AppConfig.INSTANCE.isLoggedIn()) {
			return;
		}
		
		// The limit of 180 is set before start. The output goes to the record folder or, when that
		// path is empty, to the app's cache folder.
		AudioRecorder.get(this).maxDuration = 180;
		AudioRecorder recorder = AudioRecorder.get(this);
		String strRecDir = MediaFiles.getRecordDir();
		recorder.outputDir = TextUtils.isEmpty(strRecDir) ? recorder.context.getCacheDir().getAbsolutePath() : strRecDir;
		AudioRecorder.get(this).start();	
	}

	@Override
	public void onTouchReleased() {
		// Release sets state 5 and also sends event 5 with value TRUE to the recorder's events
		// channel; sliding out and back in set states 4 and 3.
		AudioRecorder.get(this).setState(5);
		AudioRecorder recorder = AudioRecorder.get(this);
		RecorderMessage msg = new RecorderMessage(0);
		msg.value = Boolean.TRUE;
		msg.what = 5;
		recorder.events.send(msg);
	}

	@Override
	public void onTouchOutside() {
		AudioRecorder.get(this).setState(4);
	}

	@Override
	public void onTouchInside() {
		AudioRecorder.get(this).setState(3);
	}

	@Override
	public void onRemoteHeadClick(String account) {
		// Both head clicks open the profile page; the local one uses the signed-in user's id.
		openUserInfo(account);
	}

	@Override
	public void onLocalHeadClick() {
		openUserInfo(AppConfig.INSTANCE.getUserId());
	}

	public final void forwardSelectedMessage() {
		AppConfig config = AppConfig.INSTANCE;
		// The forward state is cleared first, then the resend happens only when the forward target
		// is this chat's user.
		config.forwardState = 0;
		if (!config.getChatUserId().equals(config.forwardUserId)) {
			return;
		}
		
		MessageItem item = config.selectedItem;
		if (item == null) {
			return;
		}
		ChatMessage message = item.message;
		// Text (type 0) is resent as a new text message. Types 31 and 34 resend a picture and type
		// 32 a file, each found by selectedName in the received or sent folder chosen by sendType.
		if (message.msgType == 0) {
			sendTextMessage(message.decodeText());
		} else 
			if (message.msgType == 31 || message.msgType == 34) {
			String fileName = config.selectedName;
			if (fileName == null || fileName.isEmpty()) {
				return;
			}
			
			String savedPath = "";
			if (message.sendType == 0) {
				savedPath = MediaFiles.getRecPicDir() + "/" + fileName;
			} else {
				savedPath = MediaFiles.getSendPicDir() + "/" + fileName;
			}
			// The length comes from the file on disk; sendFileByPath drops the forward when it is
			// below 1.
			sendFileByPath(savedPath, MediaFiles.remoteFileLength(savedPath));
		} else 
			if (message.msgType == 32) {
			String fileName = config.selectedName;
			TransferRecord record = item.file;
			if (record == null || fileName == null || fileName.isEmpty()) {
				return;
			}
			
			String savedPath = "";
			if (message.sendType == 0) {
				savedPath = MediaFiles.getRecFileDir() + "/" + fileName;
			} else {
				savedPath = MediaFiles.getSendFileDir() + "/" + fileName;
			}
			// The forwarded file keeps the original record's title as its display name.
			sendFileMessage(savedPath, record.title);
		}
	}

	public final void sendTextMessage(String text) {
		// An empty string returns before the login check, with no tip.
		int sLen = text.length();
		if (sLen < 1) {
			return;		
		}
		AppConfig config = AppConfig.INSTANCE;
		if (!config.isLoggedIn()) {
			showLoginTip(getString(R.string.s_tip_need_login));
			return;
		}

		ChatClient netClient = config.getClient();
		String uid = config.getChatUserId();
		boolean imSendSuccess = true;

		// The client must be connected and in state 2; otherwise nothing is sent or stored, and
		// the text stays in the input.
		if (!netClient.connected || netClient.state != 2) {
			imSendSuccess = false;	
		} else {
			long sendTime = CommonUtils.nowSeconds();
			int frameId = netClient.nextSequence();
			
			// Each frame takes the next sequence number from the client and the send time in
			// seconds.
			Frame frame = Frame.privateMessage(frameId, sendTime, uid, netClient.userId, text);
			imSendSuccess = netClient.getSession().trySend(frame);

			if (imSendSuccess) {
				// The message is stored as read, with type 0 and the text's bytes as its body,
				// only after trySend accepts the frame.
				ChatDao.INSTANCE.insertReadUserMessage(uid, 0, sendTime, text.getBytes());
			}
		}
		
		// Only a successful send clears the field, closes the panel and posts event 29.
		if (imSendSuccess) {
			binding.layInputPanel.inputEditText.setText("");
			binding.layInputPanel.handleBackPressed(this);
			config.postEvent(29);		
		}
	}
	
	public final void sendFileByPath(String path, int length) {
		AppConfig config = AppConfig.INSTANCE;
		if (!config.isLoggedIn()) {
			showLoginTip(getString(R.string.s_tip_need_login));
			return;
		}
		// A length below 1 stops before any copy or database write.
		if (length < 1) {
			return;
		}
		
		String strSendFileUUID = CommonUtils.newGuid();
		// The picture is copied into the send picture folder under a fresh GUID name, which is
		// also its database id and the upload file name.
		if (!FileUtils.copy(path, MediaFiles.getSendPicDir() + "/" + strSendFileUUID)) {
			showErrorTip(getString(R.string.file_error));
			return;
		}
		
		// If the file record cannot be written, no message row is stored.
		if (!ChatDao.INSTANCE.insertSendFile(strSendFileUUID, strSendFileUUID, length, 31, 0)) {
			return;
		}

		int messageId = ChatDao.INSTANCE.insertReadUserMessage(config.getChatUserId(), 31, CommonUtils.nowSeconds(),
															   strSendFileUUID.getBytes());

		// 把文件加入网络发送
		TransferTaskManager transferManager = config.getClient().uploadManager;
		String dir = MediaFiles.getSendPicDir();
		String id = config.getChatUserId();
		// An upload task starts only when the upload client is in state 2 and no task exists yet
		// for this message id and type; otherwise the message is stored without an upload.
		if (transferManager.client.state == 2 && transferManager.findTask(messageId, 31) == null) {
			FileTransferTask task = new FileTransferTask(transferManager);
			task.taskId = messageId;
			task.fileName = strSendFileUUID;
			task.rootDir = dir;
			task.type = 31;
			task.peerId = id;
			transferManager.tasks.add(task);
			task.start(transferManager.host, transferManager.port);
		}
		
		binding.layInputPanel.handleBackPressed(this);
		config.postEvent(29);		
	}

	public final void sendFileMessage(String path, String title) {
		AppConfig config = AppConfig.INSTANCE;
		if (!config.isLoggedIn()) {
			showLoginTip(getString(R.string.s_tip_need_login));
			return;
		}
		
		if (title == null || title.isEmpty()) {
			return;
		}
		
		// The size is read from the source before copying, and a file of length below 1 returns
		// here.
		int fileSize = MediaFiles.remoteFileLength(path);
		if (fileSize < 1) {
			return;
		}

		String strSendFileUUID = CommonUtils.newGuid();
		if (!FileUtils.copy(path, MediaFiles.getSendFileDir() + "/" + strSendFileUUID)) {
			showErrorTip(getString(R.string.file_error));
			return;
		}
		
		// The record keeps the given title while the copy sits under the GUID name; the task also
		// gets the title as its display name.
		ChatDao.INSTANCE.insertSendFile(strSendFileUUID, title, fileSize, 32, 0);

		int messageId = ChatDao.INSTANCE.insertReadUserMessage(config.getChatUserId(), 32, CommonUtils.nowSeconds(),
															   strSendFileUUID.getBytes());

		// 把文件加入网络发送
		TransferTaskManager transferManager = config.getClient().uploadManager;
		String dir = MediaFiles.getSendFileDir();
		String id = config.getChatUserId();
		if (transferManager.client.state == 2 && transferManager.findTask(messageId, 32) == null) {
			FileTransferTask task = new FileTransferTask(transferManager);
			task.taskId = messageId;
			task.fileName = strSendFileUUID;
			task.rootDir = dir;
			task.type = 32;
			task.peerId = id;
			task.displayName = title;
			transferManager.tasks.add(task);
			task.start(transferManager.host, transferManager.port);
		}
		
		binding.layInputPanel.handleBackPressed(this);
		config.postEvent(29);
	}
	
	/**
	 * Both paths are made canonical, which resolves ".." and symbolic links, and the target must
	 * start with the folder plus a separator, so /dl/a.txt is inside /dl but /dl2/a.txt is not. An
	 * IOException counts as outside.
	 */
	private static boolean isInsideDir(String dir, String path) {
		try {
			String base = new File(dir + "/").getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	public final void openUserInfo(String userId) {
		AppConfig config = AppConfig.INSTANCE;
		// The user id travels in the shared extras map under USERINFO rather than in the intent,
		// and the profile page starts under request 1511.
		config.getExtras().put("USERINFO", userId);
		Intent it = new Intent();
		it.setClass(this, PageUserInfo.class);
		startActivityForResult(it, 1511);
	}
}
