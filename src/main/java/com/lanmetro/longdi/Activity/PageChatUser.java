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
 * Chat page for one user: it loads the history in pages and sends text, voice, pictures and files
 * through the client.
 */
public class PageChatUser extends BaseActivity<ChatUserBinding> implements MessageAdapter.MessageListener, MessageInputPanel.InputListener, BackPressHandler.BackPressListener {

	public static final int NONE = 0;

    public MessageAdapter adapter;
	public RecyclerView.LayoutManager layoutManager;

    public ChatViewModel viewModel;
	
	public BackPressHandler inputHelper;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		inputHelper = new BackPressHandler(this, this);
		// The theme must be set before super.onCreate, because views created there take their
		// style from it.
		setTheme(R.style.Theme_Longdi_App_White);
		super.onCreate(savedInstanceState);
		viewModel = new ViewModelProvider(this).get(ChatViewModel.class);

		View root = getLayoutInflater().inflate(R.layout.page_chatuser, null, false);
		// the view whose resources resolve the name of a missing id
		View parentView = root;
		int missingId;
		// Every required view is checked in order. The first one missing ends the block and leads
		// to the exception below, naming that id.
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

			// The ids from here until the message list are looked up inside the header view.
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
			binding = new ChatUserBinding(layRoot, bottomNavBinding, inputPanel, layListMsg, topHeadBinding, listMsg, layRoot);
			setContentView(layRoot);

			binding.layTopHead.inLayBtnBack.setOnClickListener(new ChatUserClickListener(this, 0));
			binding.layTopHead.inLayBtnDetail.setOnClickListener(new ChatUserClickListener(this, 1));
			LinearLayout layParent = binding.layRoot;
			AudioRecorder.get(this).indicator = new PopupMenuHolder(this, layParent);

			// On a new view model the list is still null here. The messages observer gives the
			// adapter its list once onResume loads it.
			adapter = new MessageAdapter(this, viewModel.messages.getValue(), this);
			layoutManager = new LinearLayoutManager(this, 1, false);

			binding.listMsg.setAdapter(adapter);
			binding.listMsg.setLayoutManager(layoutManager);
			binding.layListMsg.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// The refresh indicator is cleared at once because the load below runs
						// synchronously on this thread.
						binding.layListMsg.setRefreshing(false);
						// prepend messages older than the first one shown
						ChatViewModel vm = viewModel;
						// String literals are interned, so every block that locks on "baselock"
						// shares this one monitor.
						synchronized ("baselock") {
							int selfIcon = CommonUtils.onlineUserIcon(vm.selfUser.getValue().icon);
							int peerIcon = CommonUtils.userIcon(vm.user.getValue().icon, vm.user.getValue().status);
							Vector<ChatMessage> older = ChatDao.INSTANCE.getUserMessagesPage(vm.user.getValue().userId,
									vm.messages.getValue().size() > 0 ? vm.messages.getValue().get(0).message.localId : 0, 5);
							if (older.size() >= 1) {
								// Walking from the last row and inserting each at index 0 keeps
								// the returned order. Rows r0, r1, r2 end up as r0, r1, r2 ahead
								// of the old first item.
								for (int i = older.size() - 1; i >= 0; i--) {
									MessageItem item = new MessageItem(older.get(i));
									item.localHeadRes = selfIcon;
									item.remoteHeadRes = peerIcon;
									vm.messages.getValue().add(0, item);
								}
								// loadMode 2 makes the messageCount observer return before touching
								// the list position, so a prepend does not jump to the end. Modes
								// 0 and 1 go on to position p1 - 1.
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
					public void onSoftInputChanged(int param1Int) {
						// A height of 0 is ignored. Otherwise the bottom nav is collapsed to
						// MATCH_PARENT by 0, and the panel is switched only when messages exist.
						if (param1Int != 0) {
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
					public void onChanged(Vector<MessageItem> p1) {
						adapter.items = p1;
						adapter.notifyDataSetChanged();
					}
				});
			viewModel.messageCount.observe(this, new Observer<Integer>(){
					@Override
					public void onChanged(Integer p1) {
						adapter.updateItems(viewModel.messages.getValue(), true);

						if (AppConfig.INSTANCE.loadMode == 2) {
							return;
						}

						// p1 is the list size, so p1 - 1 is the last index; for example, 12
						// messages give 11. A size of 0 is skipped.
						if (p1 > 0) {
							binding.listMsg.smoothScrollToPosition(p1 - 1);
						}
					}
				});
			// Returning here skips the throw, so reaching it means some view was missing.
			return;
		}
		String resourceName = parentView.getResources().getResourceName(missingId);
		throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

	@Override
	public void onBackFinish() {
		inputHelper.finishBack();
	}

	@Override
	public void onInputStateChanged(int param1Int1, int param1Int2) {
		// Only input states 3 and 4 with a non-empty list move the list.
		if ((param1Int2 == 3 || param1Int2 == 4) && viewModel.messages.getValue().size() > 0) {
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
		// A back press that the input consumes does not leave the page.
		if (inputHelper.isBusy()) {
			return;
		}
		
		inputHelper.handleBack();
	}

	@Override
	public void onDestroy() {
		// The voice player is released before the activity is torn down.
		VoicePlayer.Holder.INSTANCE.release();
		super.onDestroy();
	}

	@Override
	public void onBackProgress(float param1Float) {
    }

	@Override
	public void onAttachImageClicked() {
		AppConfig hi = AppConfig.INSTANCE;
		// Picking a file needs a login, otherwise only the tip is shown.
		if (!hi.isLoggedIn()) {
			showLoginTip(getString(R.string.s_tip_need_login));
            return;
		}
		hi.getFilePicker().pick(this);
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
		String strText = binding.layInputPanel.getInputTxt();
		sendTextMessage(strText);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            float touchY = ev.getRawY();
            Rect inputRect = new Rect();
            binding.listMsg.getGlobalVisibleRect(inputRect);
            // Only ACTION_DOWN above the bottom edge of the visible message list is checked.
            // Returning false when the input panel handles it stops the event from reaching any
            // child view.
            if (touchY < inputRect.bottom) {
				if ( binding.layInputPanel.handleBackPressed(this)) {
					return false;
				}
            }
        }
        return super.dispatchTouchEvent(ev);
    }
	
	@Override
	public void onItemClick(int param1Int, MessageItem param2MessageItem) {
	}

	@Override
	public void handleEvent(int param1Int1, int param1Int2, int param1Int3, String param1String) {
		// These event codes append messages newer than the last shown one. Codes 11, 35, 51 and 52
		// only redraw the list.
		if (21 == param1Int1 
			|| 29 == param1Int1 
			|| 31 == param1Int1 
			|| 32 == param1Int1 
			|| 27 == param1Int1) {
			// append messages newer than the last one shown
			ChatViewModel vm = viewModel;
			synchronized ("baselock") {
				int selfIcon = CommonUtils.onlineUserIcon(vm.selfUser.getValue().icon);
				int peerIcon = CommonUtils.userIcon(vm.user.getValue().icon, vm.user.getValue().status);
				Vector<ChatMessage> newer = ChatDao.INSTANCE.getUserMessages(vm.user.getValue().userId, vm.lastMessageId());
				if (newer.size() >= 1) {
					for (ChatMessage row : newer) {
						MessageItem item = new MessageItem(row);
						item.localHeadRes = selfIcon;
						item.remoteHeadRes = peerIcon;
						vm.messages.getValue().add(item);
					}
					if (newer.size() > 0) {
						// Rows that reach the screen are marked read, then event 38 is raised. The
						// first load does the same.
						ChatDao.INSTANCE.markUserMessagesRead(vm.user.getValue().userId);
						AppConfig.INSTANCE.postEvent(38);
					}
					AppConfig.INSTANCE.loadMode = 1;
					vm.messageCount.setValue(vm.messages.getValue().size());
				}
			}
		} else 
			if (11 == param1Int1 
			|| 35 == param1Int1 
			|| 51 == param1Int1 
			|| 52 == param1Int1) {
			adapter.notifyDataSetChanged();
		} else 
			if (53 == param1Int1) {
			// send the recorded voice
			AppConfig hi = AppConfig.INSTANCE;
			String strPath = hi.recordPath;
			int sfileLen = MediaFiles.remoteFileLength(strPath);
			// A recording under 100 bytes is dropped without notice, and the recording file is
			// left in place.
			if (sfileLen < 100) {
				return;
			}
			
			String strSendFileUUID = CommonUtils.newGuid();
			if (!FileUtils.copy(strPath, MediaFiles.getSendSpeakDir() + "/" + strSendFileUUID)) {
				showErrorTip(getString(R.string.file_error));
				return;
			}
			
			// The recording is deleted only after the copy succeeded, so a failed copy keeps the
			// original.
			FileUtils.delete(strPath);
			
			// Both database rows are written before the network attempt. The message therefore
			// exists even when sending fails, and only its status changes afterwards.
			ChatDao.INSTANCE.insertSendFile(strSendFileUUID, strSendFileUUID, sfileLen, 33, 2);
			
			int messageId = ChatDao.INSTANCE.insertReadUserMessage(hi.getChatUserId(), 33, CommonUtils.nowSeconds(),
																   strSendFileUUID.getBytes());
			
			// 网络发送
			WebSocketClient cbtns = hi.getClient().keepAlive;
			String strAppId = hi.getChatUserId();
			byte[] pbfPIV2 = MediaFiles.readFileBytes(MediaFiles.getSendSpeakDir() + "/" + strSendFileUUID);
			boolean imSendSuccess = true;
			if (!cbtns.isActive()) {
				imSendSuccess = false;
			} else {
				// The size estimate allows three bytes per character of the name and recipient id
				// as returned by getBytes, plus the file bytes and 8 more. For example, a
				// 36-character name, a 10-character id and a 2000-byte file give 46 * 3 + 2000 + 8
				// = 2146 bytes, reserved for each of the two buffers.
				int piFmLen = (strSendFileUUID.length() + strAppId.length()) * 3 + pbfPIV2.length + 8;
				PacketBuffer pbsPositionBuf = new PacketBuffer(PacketBuffer.STREAM_BUFFER);
				PacketBuffer pbsBodyBuf = new PacketBuffer(PacketBuffer.STREAM_BUFFER);

				pbsPositionBuf.allocate(piFmLen);
				pbsBodyBuf.allocate(piFmLen);
				// The inner buffer (type 33, file name, file bytes) must be complete before its
				// bytes are nested into the outer buffer (4100, recipient id, inner bytes).
				pbsPositionBuf.writeInt(33);
				pbsPositionBuf.writeBlock(strSendFileUUID.getBytes());
				pbsPositionBuf.writeBlock(pbfPIV2);
				pbsBodyBuf.writeInt(4100);
				pbsBodyBuf.writeBlock(strAppId.getBytes());
				pbsBodyBuf.writeBlock(pbsPositionBuf.toByteArray());
				WebSocket peewchannel = cbtns.connection;
				ByteString peewmessage = ByteString.of(pbsBodyBuf.toByteArray());
				imSendSuccess = peewchannel.send(peewmessage);
			}
			
			// A failure marks the send-file row with status 0. A success marks the message row
			// with status 2.
			if (!imSendSuccess) {
				ChatDao.INSTANCE.updateSendFileStatus(strSendFileUUID, 0);
			} else {
				ChatDao.INSTANCE.updateChatUserStatus(messageId, 2);
			}
			hi.postEvent(29);
		} else 
			if (54 == param1Int1) {
			MessageItem miItem = AppConfig.INSTANCE.selectedItem;
			if (miItem == null) {
				return;
			}
			ChatMessage fmBuf = miItem.message;
			// Delete, copy, forward and save act only on a selected item whose message has groupId
			// 0.
			if (fmBuf == null || fmBuf.groupId != 0) {
				return;
			}
			
			showConfirmDialog(getString(R.string.s_tip_deletemessage), null, 
							  new DeleteMessageCallback(this, miItem, fmBuf), null);
		} else 
			if (55 == param1Int1) {
			MessageItem miItem = AppConfig.INSTANCE.selectedItem;
			if (miItem == null) {
				return;
			}
			ChatMessage fmBuf = miItem.message;
			if (fmBuf == null || fmBuf.groupId != 0) {
				return;
			}
			
			ClipboardUtils.copyText(fmBuf.decodeText());
			showErrorTip(getString(R.string.copied));
		} else 
			if (56 == param1Int1) {
			MessageItem miItem = AppConfig.INSTANCE.selectedItem;
			if (miItem == null) {
				return;
			}
			ChatMessage fmBuf = miItem.message;
			if (fmBuf == null || fmBuf.groupId != 0) {
				return;
			}

			// File messages (32) go through PageSelUser with request 1521, and all others through
			// PageSelChat with request 1522. onActivityResult tells them apart by these codes.
			if (fmBuf.msgType == 32) {
				Intent it = new Intent();
				it.setClass(this, PageSelUser.class);
				this.startActivityForResult(it, 1521);
			} else {
				Intent it = new Intent();
				it.setClass(this, PageSelChat.class);
				this.startActivityForResult(it, 1522);
			}
		} else 
			if (57 == param1Int1) {
			MessageItem miItem = AppConfig.INSTANCE.selectedItem;
			if (miItem == null) {
				return;
			}
			ChatMessage fmBuf = miItem.message;
			if (fmBuf == null || fmBuf.groupId != 0) {
				return;
			}
			if (miItem.file == null || fmBuf.msgType != 32) {
				return;
			}

			String strSaveFileUUID = "";
			// id 0 selects the received-files directory and anything else the sent-files
			// directory. Received files are saved only when the file code is 2.
			if (fmBuf.sendType == 0) {
				if (miItem.file.status != 2) {
					return;
				}
				strSaveFileUUID = MediaFiles.getRecFileDir();
			} else {
				strSaveFileUUID = MediaFiles.getSendFileDir();
			}

			TransferRecord trRec = miItem.file;
			String strOldPath = trRec.path;
			String strOldTitle = trRec.title;
			String strTmpFmPath = "";
			if (strOldPath.length() >= 1 && strOldTitle.length() >= 1) {
				String strFmPath = "";
				String strFmDir = PathUtils.getExternalDownloadsPath();
				String prex = "";
				// pick a free name, prefixing "(n)" if the title is taken
				for (int i = 0; i < 300; i++) {
					if (!FileUtils.isFileExists(strFmDir + "/" + prex + strOldTitle)) {
						strFmPath = prex + strOldTitle;
						break;
					}
					prex = "(" + (i + 1) + ")";
				}

				// Both the destination and the stored source must resolve inside their own
				// directories, so a title or stored path that climbs out through ".." or a
				// separator is rejected before any copy.
				if (strFmPath.length() >= 1 && 
					isInsideDir(strFmDir, strFmDir + "/" + strFmPath) &&
					isInsideDir(strSaveFileUUID, strSaveFileUUID + "/" + strOldPath) &&
					FileUtils.copy(strSaveFileUUID + "/" + strOldPath, 
								strFmDir + "/" + strFmPath)) {
					strTmpFmPath = strFmDir + "/" + strFmPath;
				}
			}

			if (strTmpFmPath.length() > 0) {
				showSaveResult(getString(R.string.s_tip_saveok) + "\n" + strTmpFmPath);
			} else {
				showSaveResult(getString(R.string.s_tip_saveerror));
			}
		}
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_OK is ignored, whatever the request code.
		if (RESULT_OK != resultCode) {
			return;
		}

		AppConfig hi = AppConfig.INSTANCE;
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
			// A missing file or a size of 0 sends nothing.
			if (picPath.isEmpty() || sLen <= 0) {
				return;
			}

			sendFileByPath(picPath, sLen);
		} else 
			if (1521 == requestCode) {
			// The forward goes on only if the picker left forwardState 2 and chose this same chat.
			// Otherwise the page sets RESULT_OK (-1) and closes.
			boolean files = hi.forwardState == 2 && hi.getChatUserId().equals(hi.forwardUserId);
			if (!files) {
				this.setResult(-1);
				finish();
				return;
			}

			ChatUserRunnable r = new ChatUserRunnable(this, 0);
			UiHandler.handler.postDelayed(r, 1000);
		} else 
			if (1522 == requestCode) {
			boolean files = hi.forwardState == 2 && hi.getChatUserId().equals(hi.forwardUserId);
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
				
		AppConfig hi = AppConfig.INSTANCE;
		hi.setCurrentPage(11);
		hi.forwardState = 0;	
		String uid = hi.getChatUserId();
		// Without a current chat user the page cannot load anything and closes.
		if (uid.length() < 1) {
			finish();
			return;
		}
				
		// The first load happens only while the list is null. Later resumes keep the loaded
		// messages.
		if (viewModel.messages.getValue() == null) {
			// first load of both users and the latest messages
			ChatViewModel vm = viewModel;
			String myUid = hi.getUserId();
			synchronized ("baselock") {
				ChatDao dao = ChatDao.INSTANCE;
				Contact peer = dao.getOrgUser(uid);
				Contact self = dao.getOrgUser(myUid);
				vm.user.setValue(peer);
				vm.selfUser.setValue(self);
				// If either contact is missing, no list is set and messages stays null.
				if (self != null && peer != null) {
					int selfIcon = CommonUtils.onlineUserIcon(self.icon);
					int peerIcon = CommonUtils.userIcon(peer.icon, peer.status);
					Vector<MessageItem> items = new Vector<>();
					// Uses the same query as paging, with 0 and a limit of 10.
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
		
		AppConfig current = AppConfig.INSTANCE;
		int imExitId = current.resumeAction;
		current.forwardState = 0;	
		// resumeAction is cleared before posting, so action 2 runs once per request, 1000 ms after
		// resume.
		if (imExitId == 2) {
			current.resumeAction = 0;
			ChatUserRunnable r = new ChatUserRunnable(this, 2);
			UiHandler.handler.postDelayed(r, 1000);
		}
	}

	@Override
	public void onTouchPressed() {
		if (!AppConfig.INSTANCE.isLoggedIn()) {
			return;
		}
		
		// The outer limit is set before start. The output falls back to the app cache directory
		// when no record directory is configured.
		AudioRecorder.get(this).maxDuration = 180;
		AudioRecorder peewplayer = AudioRecorder.get(this);
		String strRecDir = MediaFiles.getRecordDir();
		peewplayer.outputDir = TextUtils.isEmpty(strRecDir) ? peewplayer.context.getCacheDir().getAbsolutePath() : strRecDir;
		AudioRecorder.get(this).start();	
	}

	@Override
	public void onTouchReleased() {
		// Release sets state 5 and also posts event 5 with TRUE to the recorder's event queue.
		AudioRecorder.get(this).setState(5);
		AudioRecorder peewplayer = AudioRecorder.get(this);
		RecorderMessage msg = new RecorderMessage(0);
		msg.value = Boolean.TRUE;
		msg.what = 5;
		peewplayer.events.send(msg);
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
		openUserInfo(account);
	}

	@Override
	public void onLocalHeadClick() {
		openUserInfo(AppConfig.INSTANCE.getUserId());
	}

	public final void openMessageFile() {
		AppConfig hi = AppConfig.INSTANCE;
		// forwardState is reset first, even when the chosen target is another chat and nothing is
		// sent.
		hi.forwardState = 0;
		if (!hi.getChatUserId().equals(hi.forwardUserId)) {
			return;
		}
		
		MessageItem mi = hi.selectedItem;
		if (mi == null) {
			return;
		}
		ChatMessage pbfPI = mi.message;
		// Type 0 resends as text. Types 31 and 34 resend as a picture, and 32 as a file with its
		// original title.
		if (pbfPI.msgType == 0) {
			sendTextMessage(pbfPI.decodeText());
		} else 
			if (pbfPI.msgType == 31 || pbfPI.msgType == 34) {
			String strSfilepath = hi.selectedName;
			if (strSfilepath == null || strSfilepath.isEmpty()) {
				return;
			}
			
			String strTmpFmPath = "";
			if (pbfPI.sendType == 0) {
				strTmpFmPath = MediaFiles.getRecPicDir() + "/" + strSfilepath;
			} else {
				strTmpFmPath = MediaFiles.getSendPicDir() + "/" + strSfilepath;
			}
			sendFileByPath(strTmpFmPath, MediaFiles.remoteFileLength(strTmpFmPath));
		} else 
			if (pbfPI.msgType == 32) {
			String strSfilepath = hi.selectedName;
			TransferRecord trRec = mi.file;
			if (trRec == null || strSfilepath == null || strSfilepath.isEmpty()) {
				return;
			}
			
			String strTmpFmPath = "";
			if (pbfPI.sendType == 0) {
				strTmpFmPath = MediaFiles.getRecFileDir() + "/" + strSfilepath;
			} else {
				strTmpFmPath = MediaFiles.getSendFileDir() + "/" + strSfilepath;
			}
			sendFileMessage(strTmpFmPath, trRec.title);
		}
	}

	public final void sendTextMessage(String param1String) {
		int sLen = param1String.length();
		// An empty string is ignored without any tip.
		if (sLen < 1) {
			return;		
		}
		AppConfig hi = AppConfig.INSTANCE;
		if (!hi.isLoggedIn()) {
			showLoginTip(getString(R.string.s_tip_need_login));
			return;
		}

		ChatClient netClient = hi.getClient();
		String uid = hi.getChatUserId();
		boolean imSendSuccess = true;

		// Sending needs an open connection in state 2. Otherwise nothing is stored and the input
		// keeps its text.
		if (!netClient.connected || netClient.state != 2) {
			imSendSuccess = false;	
		} else {
			long sndAt = CommonUtils.nowSeconds();
			int frameId = netClient.nextSequence();
			
			Frame fuMsg = Frame.privateMessage(frameId, sndAt, uid, netClient.userId, param1String);
			imSendSuccess = netClient.getSession().trySend(fuMsg);

			if (imSendSuccess) {
				// The message is stored only after the session accepted it.
				ChatDao.INSTANCE.insertReadUserMessage(uid, 0, sndAt, param1String.getBytes());
			}
		}
		
		if (imSendSuccess) {
			// The input is cleared only on success, so a failed text stays in the box.
			binding.layInputPanel.inputEditText.setText("");
			binding.layInputPanel.handleBackPressed(this);
			hi.postEvent(29);		
		}
	}
	
	public final void sendFileByPath(String param1Str, int param1Int) {
		AppConfig hi = AppConfig.INSTANCE;
		if (!hi.isLoggedIn()) {
			showLoginTip(getString(R.string.s_tip_need_login));
			return;
		}
		if (param1Int < 1) {
			return;
		}
		
		String strSendFileUUID = CommonUtils.newGuid();
		if (!FileUtils.copy(param1Str, MediaFiles.getSendPicDir() + "/" + strSendFileUUID)) {
			showErrorTip(getString(R.string.file_error));
			return;
		}
		
		// If the row cannot be inserted, the copied file stays in the send directory without a
		// message.
		if (!ChatDao.INSTANCE.insertSendFile(strSendFileUUID, strSendFileUUID, param1Int, 31, 0)) {
			return;
		}

		int messageId = ChatDao.INSTANCE.insertReadUserMessage(hi.getChatUserId(), 31, CommonUtils.nowSeconds(),
															   strSendFileUUID.getBytes());

		// 把文件加入网络发送
		TransferTaskManager ttmrEMgr = hi.getClient().receiveHandler;
		String dir = MediaFiles.getSendPicDir();
		String id = hi.getChatUserId();
		// A transfer starts only while the session is in state 2 and no task exists for this
		// message id and type, so a message is never queued twice here.
		if (ttmrEMgr.session.state == 2 && ttmrEMgr.findTask(messageId, 31) == null) {
			FileTransferTask ftTask = new FileTransferTask(ttmrEMgr);
			ftTask.taskId = messageId;
			ftTask.fileName = strSendFileUUID;
			ftTask.rootDir = dir;
			ftTask.type = 31;
			ftTask.peerId = id;
			ttmrEMgr.tasks.add(ftTask);
			ftTask.start(ttmrEMgr.host, ttmrEMgr.port);
		}
		
		binding.layInputPanel.handleBackPressed(this);
		hi.postEvent(29);		
	}

	public final void sendFileMessage(String param1Str, String param1String) {
		AppConfig hi = AppConfig.INSTANCE;
		if (!hi.isLoggedIn()) {
			showLoginTip(getString(R.string.s_tip_need_login));
			return;
		}
		
		// A file without a title is not sent.
		if (param1String == null || param1String.isEmpty()) {
			return;
		}
		
		int mfsize = MediaFiles.remoteFileLength(param1Str);
		if (mfsize < 1) {
			return;
		}

		String strSendFileUUID = CommonUtils.newGuid();
		if (!FileUtils.copy(param1Str, MediaFiles.getSendFileDir() + "/" + strSendFileUUID)) {
			showErrorTip(getString(R.string.file_error));
			return;
		}
		
		ChatDao.INSTANCE.insertSendFile(strSendFileUUID, param1String, mfsize, 32, 0);

		int messageId = ChatDao.INSTANCE.insertReadUserMessage(hi.getChatUserId(), 32, CommonUtils.nowSeconds(),
															   strSendFileUUID.getBytes());

		// 把文件加入网络发送
		TransferTaskManager ttmrEMgr = hi.getClient().receiveHandler;
		String dir = MediaFiles.getSendFileDir();
		String id = hi.getChatUserId();
		if (ttmrEMgr.session.state == 2 && ttmrEMgr.findTask(messageId, 32) == null) {
			FileTransferTask ftTask = new FileTransferTask(ttmrEMgr);
			ftTask.taskId = messageId;
			ftTask.fileName = strSendFileUUID;
			ftTask.rootDir = dir;
			ftTask.type = 32;
			ftTask.peerId = id;
			ftTask.displayName = param1String;
			ttmrEMgr.tasks.add(ftTask);
			ftTask.start(ttmrEMgr.host, ttmrEMgr.port);
		}
		
		binding.layInputPanel.handleBackPressed(this);
		hi.postEvent(29);
	}
	
	/**
	 * Compares canonical paths with a trailing separator, so "/a/bc" does not count as inside
	 * "/a/b". The directory itself is not inside itself. Any IOException while resolving gives
	 * false.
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

	public final void openUserInfo(String param1String) {
		AppConfig hi = AppConfig.INSTANCE;
		hi.getExtras().put("USERINFO", param1String);
		Intent it = new Intent();
		it.setClass(this, PageUserInfo.class);
		startActivityForResult(it, 1511);
	}
}
