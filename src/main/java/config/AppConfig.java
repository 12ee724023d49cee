/*
 * Process-wide singleton shared by all pages. init, run from the Application, builds the
 * ChatService and the ChatClient and copies the saved login in. After that, pages pass parameters
 * to each other through its fields and the extras map instead of through intent extras, and post
 * events through the service to every live page. It also holds the text-edit dialog's inputs, the
 * voice-playback state, and two helpers that save files to Downloads and pick pictures.
 */
package config;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import app.chat.ChatClient;
import app.chat.TagParser;
import app.core.PermissionHelper;
import app.filelist.MessageItem;

import com.blankj.utilcode.util.PathUtils;
import com.lanmetro.longdi.Activity.DlgTextEdit;
import com.lanmetro.longdi.R;

import emote.EmoteTable;

import service.ChatService;

import com.blankj.utilcode.util.FileUtils;

import java.util.HashMap;

/**
 * Process-wide state: the chat client, the logged-in account, what the next page is to open, and
 * the event poster whose broadcast every live page receives in handleEvent.
 */
public class AppConfig {
    /**
     * Created eagerly when the class loads; every field stays unset until init runs.
     */
    public static final AppConfig INSTANCE = new AppConfig();

    /**
     * The application context, so the singleton never holds on to an activity.
     */
    public Context context;
    public ChatService service;
    public ChatClient client;
    public TagParser tagParser;

    // login
    public String account = "";
    public String password = "";

    // the page in front (999 login, 0 home, 11 user chat, 12 group chat) and the home tab (1..4)
    public int currentPage;
    public int currentTab = 1;

    // parameters handed to the next page (HOMELOGIN, USERINFO, USERHEAD, GROUPINFO, ...)
    public final HashMap<String, String> extras = new HashMap<String, String>();

    // the chat to open
    public String chatUserId = "";
    public String chatGroupId = "";
    // 2: forward the selected message when the user chat opens, 3: the same for a group chat
    public int resumeAction;

    // result of a picker page: 1 user from user info, 2 chat picked, 3 group picked
    public int forwardState;
    public String selectedUser = "";
    public String forwardUserId = "";
    public int loadedGroupId;

    // the long-pressed message and the file name of its attachment
    public MessageItem selectedItem;
    public String selectedName = "";

    // the finished voice recording
    public String recordPath = "";

    // voice playback
    public int playbackState;
    public String playbackPath = "";
    public int playbackProgress;

    // 0 first load, 1 appended, 2 prepended
    public int loadMode;

    // the text-edit dialog
    public int roomId;
    public int editType;
    public String editTitle = "";
    public String editText = "";
    public int editMaxLength;
    public boolean editShowButton;

    public FileSaver saver = new FileSaver();
    public FilePicker picker = new FilePicker();

    /** Called by the Application: the client with its service, and the saved login. */
    public void init(Context context) {
        this.context = context.getApplicationContext();
        // The service is built first because the client is constructed with it.
        this.service = new ChatService(this.context);
        this.client = new ChatClient(this.service);
        LoginInfo info = LoginInfo.INSTANCE;
        this.account = info.account;
        this.password = info.password;
        // The client gets the saved login at once, before any login starts.
        setupClient();
    }

    /** Hands account, password and server to the client. */
    public void setupClient() {
        LoginInfo info = LoginInfo.INSTANCE;
        client.userId = account;
        // The password is handed to the client as its sessionKey.
        client.sessionKey = password;
        client.host = info.address;
        client.port = info.port;
    }

    /** Logs in with account and password to the server of LoginInfo. */
    public void startLogin() {
        setupClient();
        // setupClient runs again so that any account or password set since init is the one used.
        client.start();
    }

    public ChatClient getClient() {
        return client;
    }

    /** The client state: 0 offline, 1 logging in, 2 logged in, 11 logged in elsewhere. */
    public int getStatus() {
        // With no client, which is the case before init, the state reads as 0.
        return client == null ? 0 : client.state;
    }

    public boolean isLoggedIn() {
        return getStatus() == 2;
    }

    public boolean canRecordAudio() {
        return isLoggedIn();
    }

    // the own user id
    public String getUserId() {
        return account;
    }

    public boolean isValidId(String id) {
        // Null and "" are both invalid.
        return id != null && id.length() > 0;
    }

    public void setCurrentPage(int page) {
        currentPage = page;
    }

    public HashMap<String, String> getExtras() {
        return extras;
    }

    /** The parameter, or "" when absent. */
    public String getParam(String key) {
        String value = extras.get(key);
        // A missing key gives "", so callers check for an empty string, not for null.
        return value == null ? "" : value;
    }

    public String getChatUserId() {
        return chatUserId;
    }

    public String getChatGroupId() {
        return chatGroupId;
    }

    /** Posts an event to every live page (BaseActivity.handleEvent). */
    public void postEvent(int type, int arg1, int arg2, String arg3) {
        // Before init there is no service, so the event is silently dropped.
        if (service != null) {
            service.post(type, arg1, arg2, arg3);
        }
    }

    public void postEvent(int type) {
        postEvent(type, 0, 0, null);
    }

    /** Opens the text-edit dialog with these values. */
    public void showTextEdit(Activity activity, int roomId, int type, String title, String text,
                             int maxLength, boolean canEdit) {
        // The dialog's inputs are stored here because the intent carries only the target class.
        this.roomId = roomId;
        this.editType = type;
        this.editTitle = title;
        // Null text is stored as "", so the dialog never receives null.
        this.editText = text == null ? "" : text;
        this.editMaxLength = maxLength;
        this.editShowButton = canEdit;
        Intent intent = new Intent();
        intent.setClass(activity, DlgTextEdit.class);
        activity.startActivity(intent);
    }

    /** The emote table ({tag} tokens and their drawables). */
    public TagParser getTagParser() {
        // Created on first use and reused after that.
        if (tagParser == null) {
            tagParser = EmoteTable.create();
        }
        return tagParser;
    }

    // voice playback: 1 while a file plays
    public boolean isPlaying() {
        return playbackState == 1;
    }

    public boolean isPlayingFile(String path) {
        // A null path never matches, even when no file is playing.
        return path != null && path.equals(playbackPath);
    }

    /** Posts the step (51: playback starts) so the chat list redraws. */
    public void setPlaybackStep(int step) {
        // The step is posted as the event type itself, with no arguments.
        postEvent(step);
    }

    /** Sets the playback state and posts 52 so the chat list redraws. */
    public void setPlaybackState(int state) {
        // The state is stored before the event is posted, so receivers read the new value.
        playbackState = state;
        postEvent(52);
    }

    public FileSaver getFileSaver() {
        return saver;
    }

    public FilePicker getFilePicker() {
        return picker;
    }

    /** Saves a copy of a received or sent file to the public download folder. */
    public static class FileSaver {
        public boolean saveFile(Context context, String srcPath, String fileName) {
            String dir = PathUtils.getExternalDownloadsPath();
            String dest = dir + "/" + fileName;
            // a free name, prefixing "(n)" if the name is taken
            for (int i = 1; FileUtils.isFileExists(dest) && i < 300; i++) {
                dest = dir + "/(" + i + ")" + fileName;
            }
            boolean saved = FileUtils.copy(srcPath, dest);
            // The success toast shows the full destination path on a second line.
            String tip = saved ? context.getString(R.string.s_tip_saveok) + "\n" + dest
                    : context.getString(R.string.s_tip_saveerror);
            Toast.makeText(context, tip, Toast.LENGTH_LONG).show();
            return saved;
        }
    }

    /** Asks for storage access, then lets the user pick a picture (request 1501). */
    public static class FilePicker {
        public void pick(final Activity activity) {
            final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            // From API 33 on, no storage permission is requested before the system picker opens.
            if (Build.VERSION.SDK_INT >= 33) {
                activity.startActivityForResult(intent, 1501);
                return;
            }
            // Below API 33, the picker opens only once READ_EXTERNAL_STORAGE is granted; a denial
            // or a rationale does nothing.
            PermissionHelper.request(new PermissionHelper.ListenerHolder() {
                @Override
                public void onPermissionGranted() {
                    activity.startActivityForResult(intent, 1501);
                }

                @Override
                public void onPermissionDenied() {
                }

                @Override
                public void onPermissionRationale() {
                }
            }, "android.permission.READ_EXTERNAL_STORAGE");
        }
    }
}
