/*
 * Runs a group chat screen whose message list lives in a ChatViewModel. loadChat fills the first
 * page from ChatDao, handleEvent appends newer rows, and the pull-to-refresh listener prepends
 * older ones. Each path builds MessageItem objects with head icons and display names, and drops
 * messages whose sender has no Contact. Each then sets AppConfig.loadMode and writes the list size
 * into messageCount, whose observer rebinds the adapter and decides whether to scroll. Text goes
 * out as a Frame over the ChatClient session, pictures through an upload FileTransferTask, and
 * voice as a packed binary message over the voice WebSocket; these paths post code 30, which
 * handleEvent treats as an append request. The open group id, selected message and forward flags
 * are read from the AppConfig singleton, and onCreate runs loadChat before building the adapter
 * from the view model's list.
 */
package com.lanmetro.longdi.Activity;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import util.MergedHolder;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.chat.ChatClient;
import app.chat.ChatDao;
import app.chat.FileTransferTask;
import app.chat.WebSocketClient;
import app.chat.MediaFiles;
import app.chat.ChatMessage;
import app.chat.TransferTaskManager;

import com.lanmetro.longdi.R;
import com.lanmetro.longdi.view.MessageInputPanel;

import statusbar.TopStatusBinding;

import media.VoicePlayer;
import media.RecorderMessage;
import media.AudioRecorder;

import protocol.Frame;

import bytebuffer.PacketBuffer;

import model.Contact;
import model.Group;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.ClipboardUtils;
import com.blankj.utilcode.util.UriUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import util.UiHandler;

import okhttp3.WebSocket;
import okio.ByteString;

import app.action.DeleteMessageCallback;
import app.action.ChatGroupClickListener;
import app.action.StartupRunnable;

import config.AppConfig;

import viewmodel.ChatViewModel;

import databinding.PageChatGroupBinding;
import databinding.TopHeadBinding;

import app.filelist.MessageAdapter;
import app.filelist.MessageItem;
import app.filelist.PopupMenuHolder;

import app.core.BackPressHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import util.CommonUtils;

/**
 * Group chat screen. It loads and pages this group's messages, sends text, picture and voice
 * files, and reacts to the numeric action codes passed to handleEvent.
 */
public class PageChatGroup extends BaseActivity<PageChatGroupBinding> implements MessageAdapter.MessageListener, MessageInputPanel.InputListener, BackPressHandler.BackPressListener{

	/**
	 * Created in onCreate over the view model's list. handleEvent redraws it for codes 11, 35, 51
	 * and 52, and the messageCount observer hands it the current list on every change.
	 */
	public MessageAdapter adapter;
	/**
	 * Vertical and not reversed, so index 0 is the oldest row at the top and position size-1 is
	 * the newest.
	 */
	public RecyclerView.LayoutManager layoutManager;
	/**
	 * Comes from ViewModelProvider, so group, user, messages and messageCount outlive
	 * configuration changes. loadChat queries the database only while messages is still null.
	 */
	public ChatViewModel viewModel;
	/**
	 * Created before super.onCreate. onBackPressed drops presses while it reports busy, and
	 * onBackFinish hands control back to it.
	 */
	public BackPressHandler backHandler;
	
	@Override
	public void handleEvent(int action, int code, final int fileNo, String text) {
		// Codes 22, 28, 30, 31 and 32 share one path: fetch rows after the view model's last
		// message id, append them, and return before any other branch runs.
		if((action == 22)
				|| (action == 30)
				|| (action == 31)
				|| (action == 32)
				|| (action == 28)){
			// Append messages that arrived after the last one shown
			ChatViewModel model = viewModel;
			// A string literal is interned, so this lock is the same object as every other block
			// synchronized on the same literal, including loadChat and the refresh prepend.
			synchronized ("baselock") {
				// Relies on loadChat having set user and group; both are dereferenced without a
				// null check. The local user's icon is computed once and reused for every new
				// item.
				int userIcon = CommonUtils.onlineUserIcon(model.user.getValue().icon);
				int groupId = CommonUtils.parseInt(model.group.getValue().tribeId);
				Vector<ChatMessage> messages = ChatDao.INSTANCE.getGroupMessages(groupId, model.lastMessageId());
				if(messages.size() >= 1){
					for(ChatMessage message : messages){
						// A message whose sender account has no Contact is skipped, so fewer items
						// than messages can be added.
						Contact user = ChatDao.INSTANCE.getOrgUser(message.account);
						if(user != null){
							int head = CommonUtils.userIcon(user.icon, user.status);
							MessageItem item = new MessageItem(message);
							item.localHeadRes = userIcon;
							item.remoteHeadRes = head;
							item.remoteName = user.getDisplayName();
							// The list inside the LiveData is changed in place and no new value is
							// posted; observers learn of it only through messageCount below.
							model.messages.getValue().add(item);
						}
					}
					if(messages.size() > 0){
						// Marks the group read and posts code 38 once per batch, not once per
						// item.
						ChatDao.INSTANCE.markGroupMessagesRead(groupId);
						AppConfig.INSTANCE.postEvent(38);
					}
					// loadMode tells the messageCount observer how to scroll. 0 (first load) and 1
					// (appended) scroll to the last item, and 2 (older messages prepended) keeps
					// the current position.
					AppConfig.INSTANCE.loadMode = 1;
					// setValue must run on the main thread. LiveData notifies even when the count
					// is unchanged, for example when every sender was unknown, so the observer
					// still rebinds the adapter.
					model.messageCount.setValue(model.messages.getValue().size());
				}
			}
			return;
		}

		// These codes only redraw the existing rows; nothing is reloaded from the database.
		if ((action == 11)
				|| (action == 35)
				|| (action == 51)
				|| (action == 52)){
			adapter.notifyDataSetChanged();
		}else if(action == 53){
			// Code 53 sends the recording whose path is held in AppConfig.recordPath. A file under
			// 100 bytes is dropped without a message row or an event.
			AppConfig config = AppConfig.INSTANCE;
			String filePath = config.recordPath;
			int length = MediaFiles.remoteFileLength(filePath);
			if(length < 100){
				return;
			}
			// The recording is copied under a fresh GUID into the send-speak directory and the
			// original is deleted. That GUID is the stored file name and also the message body.
			String fileName = CommonUtils.newGuid();
			if(!FileUtils.copy(filePath, MediaFiles.getSendSpeakDir() + "/" + fileName)){
				showToast(getString(R.string.file_error));
				return;
			}
			FileUtils.delete(filePath);
			ChatDao chatDao = ChatDao.INSTANCE;
			// The send-file row with type 33 is inserted before the message row, and the shared
			// GUID links them.
			chatDao.insertSendFile(fileName, fileName, length, 33, 2);
			int messageId = chatDao.insertReadGroupMessage(CommonUtils.parseInt(config.getChatGroupId()), config.getUserId(), 33, CommonUtils.nowSeconds(), fileName.getBytes());
			// Recipients come from the group's pipe-separated member list.
			List<String> members = CommonUtils.splitByPipe(chatDao.getGroupUserList(config.getChatGroupId()));
			WebSocketClient voiceSocket = config.getClient().voiceSocket;
			int groupId = CommonUtils.parseInt(config.getChatGroupId());
			byte[] payload = MediaFiles.readFileBytes(MediaFiles.getSendSpeakDir() + "/" + fileName);
			boolean sendOk = false;
			// When the voice socket is inactive, sendOk stays false and only the file row's status
			// changes.
			if(voiceSocket.isActive()){
				String addressBook = "";
				// Recipients are every group member except the socket's own name, each in
				// brackets. For members a, b and the socket's own name, this gives "[a][b]".
				for(String user : (ArrayList<String>) members){
					if(!user.equals(voiceSocket.name)){
						addressBook += "[" + user + "]";
					}
				}
				// At least one bracketed name with one character, such as "[a]", is needed; with
				// fewer than 3 characters nothing is sent.
				if(addressBook.length() >= 3){
					// Capacity is 3 bytes per character of file name and recipient list, plus the
					// payload and 8 bytes. A 10-character name, a 6-character list and a 1000-byte
					// file give (10+6)*3+1000+8 = 1056. Both buffers use this size.
					int size = (fileName.length() + addressBook.length()) * 3 + payload.length + 8;
					// Outer packet: group header, group id, recipient list, then the file block
					PacketBuffer outer = new PacketBuffer(PacketBuffer.STREAM_BUFFER);
					// The inner block holds type 33, the file name and the file bytes, and is
					// nested whole as the last block of the outer packet.
					PacketBuffer inner = new PacketBuffer(PacketBuffer.STREAM_BUFFER);
					outer.allocate(size);
					inner.allocate(size);
					inner.writeInt(33);
					inner.writeBlock(fileName.getBytes());
					inner.writeBlock(payload);
					outer.writeInt(4104);
					outer.writeInt(groupId);
					outer.writeBlock(addressBook.getBytes());
					outer.writeBlock(inner.toByteArray());
					WebSocket connection = voiceSocket.connection;
					ByteString packet = ByteString.of(outer.toByteArray());
					// OkHttp's send returns false when the message cannot be queued, for example
					// on a closed socket, which leaves sendOk false.
					sendOk = connection.send(packet);
				}
			}
			if(!sendOk){
				// On failure the file row goes to status 0 and the message row keeps its inserted
				// status. On success only the message row changes, to status 2.
				ChatDao.INSTANCE.updateSendFileStatus(fileName, 0);
			}else{
				ChatDao.INSTANCE.updateGroupMessageStatus(messageId, 2);
			}
			// 30 is also one of the append codes handled at the top of handleEvent.
			AppConfig.INSTANCE.postEvent(30);
		}else if(action == 54){
			// Codes 54, 55 and 56 act on AppConfig.selectedItem only when its message belongs to
			// the open group, so a selection from another chat is ignored.
			final MessageItem item = AppConfig.INSTANCE.selectedItem;
			if((item != null) &&(item.message != null) && (item.message.groupId == CommonUtils.parseInt(AppConfig.INSTANCE.getChatGroupId()))){
				// Deletion is done by DeleteMessageCallback once the user confirms the dialog.
				showConfirmDialog(getString(R.string.s_tip_deletemessage), null, new DeleteMessageCallback(this, item, item.message), null);
			}
		}else if(action == 55){
			final MessageItem item = AppConfig.INSTANCE.selectedItem;
			if((item != null) 
					&& (item.message != null) 
					&& (item.message.groupId == CommonUtils.parseInt(AppConfig.INSTANCE.getChatGroupId()))){
				ClipboardUtils.copyText(item.message.decodeText());
				showToast(getString(R.string.copied));
			}
		}else if(action == 56){
			final MessageItem item = AppConfig.INSTANCE.selectedItem;
			if((item != null) 
					&& (item.message != null) 
					&& (item.message.groupId == CommonUtils.parseInt(AppConfig.INSTANCE.getChatGroupId()))){
				// Type 32 opens user selection with request 1521. Any other type opens chat
				// selection with 1522, which onActivityResult treats as a forward.
				if(item.message.msgType == 32){
					Intent intent = new Intent();
					intent.setClass(this, PageSelUser.class);
					startActivityForResult(intent, 1521);
				}else{
					Intent intent = new Intent();
					intent.setClass(this, PageSelChat.class);
					startActivityForResult(intent, 1522);
				}
			}
		}
	}
	
	/**
	 * Re-sends the selected message into this group. forwardState is cleared first, so it is reset
	 * even when the method returns early.
	 */
	public final void openSelectedItem(){
		AppConfig.INSTANCE.forwardState = 0;
		// Nothing is sent when the group loaded for the forward is not the one open here.
		if(AppConfig.INSTANCE.loadedGroupId != CommonUtils.parseInt(AppConfig.INSTANCE.getChatGroupId())){
			return;
		}
		final MessageItem item = AppConfig.INSTANCE.selectedItem;
		if(item == null){
			return;
		}
		ChatMessage message = item.message;
		int type = message.msgType;
		// Type 0 goes through sendText, and types 31 and 34 resend a picture. Any other type does
		// nothing.
		if(type == 0){
			sendText(message.decodeText());
		}else if((type == 31)
			|| (type == 34)){
			String fileName = AppConfig.INSTANCE.selectedName;
			if((fileName != null) && !fileName.isEmpty()){
				// sendType 0 reads from the received-picture directory and anything else from the
				// sent-picture directory. The file name is AppConfig.selectedName, not a field of
				// the message.
				String filePath = ((message.sendType == 0) ? (MediaFiles.getRecPicDir()) : (MediaFiles.getSendPicDir())) + "/" + fileName;
				// sendFile copies the file again under a new GUID, so the forward stores a
				// separate file.
				sendFile(filePath, MediaFiles.remoteFileLength(filePath));
			}
		}
	}
	
	/**
	 * Finishes the screen and returns false when no group id is set. Otherwise it loads only while
	 * the list is null, then on every call, including each onResume, it refreshes the title and
	 * sends a join frame.
	 */
	public final boolean loadChat(){
		AppConfig config = AppConfig.INSTANCE;
		String chatId = config.getChatGroupId();
		if(chatId.length() < 1){
			finish();
			return false;
		}
		if(viewModel.messages.getValue() == null){
			ChatViewModel model = viewModel;
			String userCode = config.getUserId();
			synchronized ("baselock") {
				ChatDao chatDao = ChatDao.INSTANCE;
				Group loadedGroup = chatDao.getOrgGroup(chatId);
				Contact self = chatDao.getOrgUser(userCode);
				model.group.setValue(loadedGroup);
				model.user.setValue(self);
				// If the local user has no Contact, group and user are set but messages stays
				// null, and onResume then finishes the screen.
				if(self != null){
					final int userIcon = CommonUtils.onlineUserIcon(self.icon);
					Vector<MessageItem> items = new Vector<MessageItem>();
					// The page size is 10 with 0 as the second argument. The refresh listener
					// calls the same query with the first shown message's localId and a size of 5.
					Vector<ChatMessage> messages = chatDao.getGroupMessagesPage(CommonUtils.parseInt(chatId), 0, 10);
					Contact user;
					int head;
					for(ChatMessage message : messages){
						user = ChatDao.INSTANCE.getOrgUser(message.account);
						if(user != null){
							head = CommonUtils.userIcon(user.icon, user.status);
							MessageItem item = new MessageItem(message);
							item.localHeadRes = userIcon;
							item.remoteHeadRes = head;
							item.remoteName = user.getDisplayName();
							items.add(item);
						}
					}
					if(messages.size() > 0){
						ChatDao.INSTANCE.markGroupMessagesRead(CommonUtils.parseInt(chatId));
						AppConfig.INSTANCE.postEvent(38);
					}
					model.messages.setValue(items);
					AppConfig.INSTANCE.loadMode = 0;
					model.messageCount.setValue(model.messages.getValue().size());
				}
			}
		}
		Group group = viewModel.group.getValue();
		if(group != null){
			binding.topHead.txtWinTitle.setText(group.tribeName);
			binding.topHead.txtWinSign.setText(group.notice);
		}
		ChatClient client = AppConfig.INSTANCE.getClient();
		int joinGroupId = CommonUtils.parseInt(AppConfig.INSTANCE.getChatGroupId());
		// The join frame is sent only while the client reports connected. It carries the group id
		// as a string, then the integer 1, under frame code 50.
		if(client.connected){
			String text = String.valueOf(joinGroupId);
			Frame frame = new Frame();
			PacketBuffer writer = new PacketBuffer(PacketBuffer.SMALL_BUFFER);
			// Allows 3 bytes per character, one more byte and 4 bytes for the int. For id "1234"
			// that is 4*3+1+4 = 17.
			writer.allocate(text.length() * 3 + 1 + 4);
			writer.writeString(text);
			writer.writeInt(1);
			frame.set(50, writer.toByteArray());
			client.getSession().trySend(frame);
		}
		return true;
	}
	
	/**
	 * Serves both picked images and forwarded pictures. A length under 5 bytes is ignored without
	 * any message.
	 */
	public final void sendFile(String file, int length){
		AppConfig config = AppConfig.INSTANCE;
		if(!config.isLoggedIn()){
			showTip(getString(R.string.s_tip_need_login));
			return;
		}
		if(length < 5){
			return;
		}
		// The source is copied under a new GUID into the sent-picture directory. The GUID becomes
		// the stored file name and the message body.
		String fileName = CommonUtils.newGuid();
		if(!FileUtils.copy(file, MediaFiles.getSendPicDir() + "/" + fileName)){
			showToast(getString(R.string.file_error));
			return;
		}
		ChatDao chatDao = ChatDao.INSTANCE;
		// If the send-file row cannot be inserted it stops here, and no message row is created.
		if(!chatDao.insertSendFile(fileName, fileName, length, 31, 0)){
			return;
		}
		int messageId = chatDao.insertReadGroupMessage(CommonUtils.parseInt(config.getChatGroupId()), config.getUserId(), 31, CommonUtils.nowSeconds(), fileName.getBytes());
		TransferTaskManager transferManager = config.getClient().uploadManager;
		String directory = MediaFiles.getSendPicDir();
		int groupId = CommonUtils.parseInt(config.getChatGroupId());
		// An upload starts only when the upload client's state is 2 and no type-34 task exists for
		// this message id. Otherwise the message row is stored with no task.
		if(transferManager.client.state == 2 && transferManager.findTask(messageId, 34) == null){
			FileTransferTask task = new FileTransferTask(transferManager);
			task.taskId = messageId;
			task.fileName = fileName;
			task.rootDir = directory;
			task.type = 34;
			task.groupId = groupId;
			// The task is listed before it starts, so findTask can see it while it runs.
			transferManager.tasks.add(task);
			task.start(transferManager.host, transferManager.port);
		}
		// Runs the input panel's back handling, as a back press would, before code 30 asks for the
		// new row to be appended.
		binding.inputPanel.handleBackPressed(this);
		config.postEvent(30);
	}

	public final void sendText(String text){
		// Empty text is ignored before the login check.
		if(text.length() < 1){
			return;
		}
		AppConfig config = AppConfig.INSTANCE;
		if(!config.isLoggedIn()){
			showTip(getString(R.string.s_tip_need_login));
			return;
		}
		boolean sent = false;
		ChatClient chatClient = config.getClient();
		int groupId = CommonUtils.parseInt(config.getChatGroupId());
		// Sending needs the client both connected and in state 2. The local row is stored only
		// after trySend succeeds.
		if(chatClient.connected && chatClient.state == 2){
			long timestamp = CommonUtils.nowSeconds();
			// The same timestamp goes into the frame and into the local row.
			Frame frame = Frame.groupMessage(chatClient.nextSequence(), timestamp, groupId, chatClient.userId, text);
			sent = chatClient.getSession().trySend(frame);
			if(sent){
				ChatDao.INSTANCE.insertReadGroupMessage(groupId, chatClient.userId, 0, timestamp, text.getBytes());
			}
		}
		// The input box is cleared only on success, so text that failed to send stays in place.
		if(sent){
			binding.inputPanel.inputEditText.setText("");
			binding.inputPanel.handleBackPressed(this);
			config.postEvent(30);
		}
	}
	
	public final void openUserInfo(String userId){
		// The account travels in AppConfig's extras map under USERINFO, not in the Intent. When
		// request 1511 returns RESULT_OK, onActivityResult closes this screen as well.
		AppConfig.INSTANCE.getExtras().put("USERINFO", userId);
		Intent intent = new Intent();
		intent.setClass(this, PageUserInfo.class);
		startActivityForResult(intent, 1511);
	}

	@Override
	public void onTouchPressed(){
		if(!AppConfig.INSTANCE.isLoggedIn()){
			return;
		}
		// Sets up the recorder before start: maxDuration 180, and an output directory that falls
		// back to the app cache when the record directory is empty.
		AudioRecorder.get(this).maxDuration = 180;
		AudioRecorder recorder = AudioRecorder.get(this);
		String recordDir = MediaFiles.getRecordDir();
		recorder.outputDir = TextUtils.isEmpty(recordDir) ? recorder.context.getCacheDir().getAbsolutePath() : recordDir;
		AudioRecorder.get(this).start();
	}
	
	@Override
	public void onTouchInside(){
		AudioRecorder.get(this).setState(3);
	}

	@Override
	public void onTouchOutside(){
		AudioRecorder.get(this).setState(4);
	}
	
	@Override
	public void onTouchReleased(){
		AudioRecorder.get(this).setState(5);
		AudioRecorder recorder = AudioRecorder.get(this);
		// After state 5 is set, an event with what 5 and value TRUE is sent on the recorder's
		// event channel.
		RecorderMessage event = new RecorderMessage(0);
		event.value = Boolean.TRUE;
		event.what = 5;
		recorder.events.send(event);
	}
	
	@Override
	public void onBackProgress(float progress){
	}

	@Override
	public void onItemClick(int itemType, MessageItem item){
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent e){
		// getRawY is in screen coordinates, matching getGlobalVisibleRect. A touch-down above the
		// list's bottom first lets the input panel handle a back. If that returns true, the event
		// is swallowed and no view receives it.
		if((e.getAction() == MotionEvent.ACTION_DOWN)){
			Rect listRect = new Rect();
			binding.msgList.getGlobalVisibleRect(listRect);
			if(e.getRawY() < listRect.bottom && binding.inputPanel.handleBackPressed(this)){
				return false;
			}
		}
		return super.dispatchTouchEvent(e);
	}
	
	@Override
	public void onBackFinish() {
		backHandler.finishBack();
	}

	@Override
	public void onBackStart() {
	}

	@Override
	public void onBackPressed() {
		// Presses that arrive while the handler is busy are dropped.
		if(backHandler.isBusy()){
			return;
		}
		backHandler.handleBack();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
	   	backHandler = new BackPressHandler(this, this);
	   	// The theme is set before super.onCreate so it applies to the layout inflated below.
	   	setTheme(R.style.Theme_Longdi_App_White);
		super.onCreate(savedInstanceState);
		viewModel = new ViewModelProvider(this).get(ChatViewModel.class);
		// Views are looked up one by one, and missingId or missingHeadId holds the id just looked
		// for. The first null lookup ends the chain with a NullPointerException naming that
		// resource.
		View root = getLayoutInflater().inflate(R.layout.page_chatgroup, null, false);
		int missingId = R.id.lay_bottom_nav;
		View bottomNavView = CommonUtils.findChildViewById(root, R.id.lay_bottom_nav);
		// A missing view inside the top head throws with missingHeadId. A missing list_msg breaks
		// out of the block, and an earlier missing view falls through; both throw with missingId.
		bind: {
			if(bottomNavView != null){
				LinearLayout bottomNavLayout = (LinearLayout) bottomNavView;
				MergedHolder bottomNav = new MergedHolder(bottomNavLayout, bottomNavLayout);
				missingId = R.id.lay_input_panel;
				MessageInputPanel inputPanel = CommonUtils.findChildViewById(root, R.id.lay_input_panel);
				if(inputPanel != null){
					missingId = R.id.lay_list_msg;
					SwipeRefreshLayout refreshLayout = CommonUtils.findChildViewById(root, R.id.lay_list_msg);
					if(refreshLayout != null){
						missingId = R.id.lay_top_head;
						View topHeadView = CommonUtils.findChildViewById(root, R.id.lay_top_head);
						if(topHeadView != null){
							int missingHeadId = R.id.in_lay_btn_back;
							LinearLayout backButton = CommonUtils.findChildViewById(topHeadView, R.id.in_lay_btn_back);
							if(backButton != null){
								missingHeadId = R.id.in_lay_btn_detail;
								LinearLayout detailButton = CommonUtils.findChildViewById(topHeadView, R.id.in_lay_btn_detail);
								if(detailButton != null){
									missingHeadId = R.id.in_lay_btn_users;
									LinearLayout usersButton = CommonUtils.findChildViewById(topHeadView, R.id.in_lay_btn_users);
									if(usersButton != null){
										missingHeadId = R.id.in_lay_top_main;
										LinearLayout topMain = CommonUtils.findChildViewById(topHeadView, R.id.in_lay_top_main);
										if(topMain != null){
											missingHeadId = R.id.in_lay_top_status;
											View topStatusView = CommonUtils.findChildViewById(topHeadView, R.id.in_lay_top_status);
											if(topStatusView != null){
												TopStatusBinding topStatus = new TopStatusBinding((LinearLayout) topStatusView);
												TextView tipView = CommonUtils.findChildViewById(topHeadView, R.id.txt_tip);
												if(tipView != null){
													TextView signView = CommonUtils.findChildViewById(topHeadView, R.id.txt_win_sign);
													if(signView != null){
														TextView titleView = CommonUtils.findChildViewById(topHeadView, R.id.txt_win_title);
														if(titleView != null){
															TopHeadBinding topHead = new TopHeadBinding((LinearLayout) topHeadView, backButton, detailButton, usersButton, topMain, topStatus, tipView, signView, titleView);
															RecyclerView msgList = CommonUtils.findChildViewById(root, R.id.list_msg);
															if(msgList != null){
																LinearLayout rootLayout = (LinearLayout) root;
																binding = new PageChatGroupBinding(rootLayout, bottomNav, inputPanel, refreshLayout, topHead, msgList, rootLayout);
																setContentView(rootLayout);
																// loadChat runs before the adapter exists, so the
																// adapter gets the list it loaded, which is null
																// when the local user is unknown.
																loadChat();
																binding.topHead.inLayBtnBack.setOnClickListener(new ChatGroupClickListener(this, 0));
																binding.topHead.inLayBtnDetail.setOnClickListener(new ChatGroupClickListener(this, 1));
																binding.topHead.inLayBtnUsers.setOnClickListener(new ChatGroupClickListener(this, 2));
																adapter = new MessageAdapter(this, viewModel.messages.getValue(), this);
																layoutManager = new LinearLayoutManager(this, 1, false);
																binding.msgList.setAdapter(adapter);
																binding.msgList.setLayoutManager(layoutManager);
																binding.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
																	@Override
																	public void onRefresh(){
																		// The spinner stops at once, and the older page
																		// loads synchronously on this thread.
																		binding.refreshLayout.setRefreshing(false);
																		// Prepend older messages before the first one shown
																		ChatViewModel model = viewModel;
																		synchronized ("baselock") {
																			int userIcon = CommonUtils.onlineUserIcon(model.user.getValue().icon);
																			int groupId = CommonUtils.parseInt(model.group.getValue().tribeId);
																			Vector<ChatMessage> older = ChatDao.INSTANCE.getGroupMessagesPage(groupId,
																					model.messages.getValue().size() > 0 ? model.messages.getValue().get(0).message.localId : 0, 5);
																			if(older.size() >= 1){
																				// Going from the end and inserting at index 0 keeps
																				// the returned order. Rows r0, r1 and r2 become [r2,
																				// old], then [r1, r2, old], then [r0, r1, r2, old].
																				for(int index = older.size() - 1; index >= 0; index--){
																					Contact user = ChatDao.INSTANCE.getOrgUser(older.get(index).account);
																					if(user != null){
																						int head = CommonUtils.userIcon(user.icon, user.status);
																						MessageItem item = new MessageItem(older.get(index));
																						item.localHeadRes = userIcon;
																						item.remoteHeadRes = head;
																						item.remoteName = user.getDisplayName();
																						model.messages.getValue().add(0, item);
																					}
																				}
																				// loadMode 2 stops the observer from scrolling.
																				// Unlike the other load paths, this one does not
																				// mark messages read.
																				AppConfig.INSTANCE.loadMode = 2;
																				model.messageCount.setValue(model.messages.getValue().size());
																			}
																		}
																	}
																});
																PopupMenuHolder popupMenu = new PopupMenuHolder(this, binding.anchorLayout);
																// The popup holder anchored on the root layout also
																// serves as the recorder's indicator.
																AudioRecorder.get(this).indicator = popupMenu;
																onContentReady();
																KeyboardUtils.fixAndroidBug5497(this);
																KeyboardUtils.registerSoftInputChangedListener(this, new KeyboardUtils.OnSoftInputChangedListener() {
																	@Override
																	public void onSoftInputChanged(int height) {
																		// A nonzero height means the keyboard is showing.
																		// The second bottomNav view is then given zero
																		// height, and a non-empty list scrolls to its newest
																		// row while the panel is set to state 1. A height of
																		// 0 changes nothing.
																		if(height != 0){
																			((LinearLayout) binding.bottomNav.second).setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
																			if(viewModel.messages.getValue().size() > 0){
																				binding.msgList.smoothScrollToPosition(viewModel.messages.getValue().size() - 1);
																				binding.inputPanel.setInputState(1);
																			}
																		}
																	}
																});
																binding.inputPanel.setInputListener(this);
																viewModel.messageCount.observe(this, new Observer(){
																	@Override
																	public void onChanged(Object obj){
																		Integer size = (Integer)obj;
																		// Every count change rebinds the adapter to the
																		// whole list. It scrolls to the last row unless
																		// loadMode is 2, and never for an empty list.
																		adapter.updateItems(viewModel.messages.getValue(), true);
																		if((AppConfig.INSTANCE.loadMode != 2)
																				&& (size.intValue() > 0)){
																			binding.msgList.smoothScrollToPosition(size.intValue() - 1);
																		}
																	}
																});
																// Returning here skips the throws below, which run
																// only when a lookup failed.
																return;
															}
															missingId = R.id.list_msg;
															break bind;
														}
														missingHeadId = R.id.txt_win_title;
													}else{
														missingHeadId = R.id.txt_win_sign;
													}
												}else{
													missingHeadId = R.id.txt_tip;
												}
											}
										}
									}
								}
							}
							String resourceName = topHeadView.getResources().getResourceName(missingHeadId);
							throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
						}
					}
				}
			}
		}
		String resourceName = root.getResources().getResourceName(missingId);
		throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data){
		super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored.
        if (RESULT_OK == resultCode) {
            if(1501 == requestCode){
            	// The picked URI is turned into a File. A null file or zero length skips sending,
            	// and the length is cast to int.
            	File file = UriUtils.uri2File(data.getData());
            	int length = 0;
            	String filePath = "";
            	if(file != null){
    				filePath = file.getPath();
    				length = (int)file.length();
    			}
    			if(!filePath.isEmpty() && (length > 0)){
    				sendFile(filePath, length);
    			}
        	}else if((1513 == requestCode)
        			|| (1511 == requestCode)
        			|| (1521 == requestCode)){
        		// An OK return from requests 1511, 1513 or 1521 also closes this screen and passes
        		// OK to its caller.
        		setResult(RESULT_OK);
				finish();
        	}else if(1522 == requestCode){
				// After chat selection, the message is re-sent into this group only when forwardState
				// is 3 and the loaded group is still the open one. Otherwise the screen closes.
				boolean needSend = (AppConfig.INSTANCE.forwardState == 3)
						&& (AppConfig.INSTANCE.loadedGroupId == CommonUtils.parseInt(AppConfig.INSTANCE.getChatGroupId()));
				if(!needSend){
					setResult(RESULT_OK);
					finish();
				}else{
					// The re-send runs 1000 ms later through StartupRunnable with argument 1,
					// while onResume schedules argument 0.
					UiHandler.handler.postDelayed(new StartupRunnable(this, 1), 1000L);
				}
        	}
        }
	}

	@Override
	public void onResume(){
		super.onResume();
		// Records page code 12 as current on every resume.
		AppConfig.INSTANCE.setCurrentPage(12);
		// loadChat may already have called finish, so nothing else runs then.
		if(!loadChat()){
			return;
		}
		if(viewModel == null){
			finish();
			return;
		}
		// A null list means loadChat found no local user, so the screen closes.
		if(viewModel.messages.getValue() == null){
			finish();
			return;
		}
		final int startAction = AppConfig.INSTANCE.resumeAction;
		// forwardState is cleared on each resume. resumeAction 3 is used once: it is reset to 0,
		// and then StartupRunnable 0 is scheduled a second later.
		AppConfig.INSTANCE.forwardState = 0;
		if(startAction == 3){
			AppConfig.INSTANCE.resumeAction = 0;
			UiHandler.handler.postDelayed(new StartupRunnable(this, 0), 1000L);
		}
	}

	@Override
	public void onDestroy(){
		// Releases the shared voice player before the activity is torn down.
		VoicePlayer.Holder.INSTANCE.release();
		super.onDestroy();
	}

	@Override
	public void onAttachImageClicked(){
		// The picker opens only for a logged-in user; otherwise a tip is shown.
		if(!AppConfig.INSTANCE.isLoggedIn()){
			showTip(getString(R.string.s_tip_need_login));
			return;
		}
		AppConfig.INSTANCE.getFilePicker().pick(this);
	}

	@Override
	public void onInputStateChanged(int lastState, int newState){
		// Input states 3 and 4 scroll to the newest message, but only when the list has rows.
		if(((newState == 3)
				|| (newState == 4))
				&& (viewModel.messages.getValue().size() > 0)){
			binding.msgList.smoothScrollToPosition(viewModel.messages.getValue().size() - 1);
		}
	}

	@Override
	public void onEnterPressed(){
		// The panel's current text goes through sendText, which ignores it when empty.
		sendText(binding.inputPanel.getInputTxt());
	}

	@Override
	public boolean isBackEnabled() {
		return true;
	}

	@Override
	public void onRemoteHeadClick(String account){
		openUserInfo(account);
	}

	@Override
	public void onKeyboardShown(){
		KeyboardUtils.showSoftInput(this);
	}

	@Override
	public void onKeyboardHidden(){
		KeyboardUtils.hideSoftInput(this);
	}

	@Override
	public void onLocalHeadClick(){
		// Opens the same user-info screen as a remote head tap, passing the local user's id.
		openUserInfo(AppConfig.INSTANCE.getUserId());
	}
	
}
