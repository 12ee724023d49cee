/*
 * Main tabbed home screen shown after login: it builds its view binding by hand, wires the bottom
 * navigation to a NavController, and reacts to events delivered through handleEvent. Events either
 * refresh the shared ConversationListViewModel (conversations, organisation tree, groups), change
 * the header title, or, for type 1001, shut down the chat client's session, heartbeat and
 * transfers and return to PageMainLogin. onResume marks page 0 as current and restarts the
 * client's 2-second heartbeat timer. onActivityResult chains chat screens, reopening PageChatUser
 * or PageChatGroup according to AppConfig.forwardState.
 */
package com.lanmetro.longdi.Activity;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import util.MergedHolder;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import app.chat.ChatClient;
import app.chat.ChatDao;
import app.chat.FileTransfer;
import app.chat.FileTransferTask;
import app.chat.HeartbeatTask;
import app.chat.ReceiveManager;
import app.chat.TransferTaskManager;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.Utils;
import com.lanmetro.longdi.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import config.AppConfig;
import config.LoginInfo;

import databinding.PageMainhomeBinding;
import databinding.TopHeadBackBinding;

import model.DepRecord;
import model.Group;
import model.Contact;

import app.nav.AppBarConfig;
import app.nav.BottomNavDestinationListener;
import app.nav.NavBottomItemListener;
import app.nav.ToolbarNavListener;

import statusbar.TopStatusBinding;

import app.filelist.TreeNode;

import viewmodel.ConversationListViewModel;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.Vector;
import util.CommonUtils;

public class PageMainHome extends BaseActivity<PageMainhomeBinding>
{
    /**
     * Obtained from ViewModelProvider in onCreate, so it is scoped to this activity and shared
     * with whatever reads the same provider.
     */
    public ConversationListViewModel viewModel;
    /**
     * Last connection status seen from AppConfig, used by handleEvent to rebuild the title only
     * when the status actually changes.
     */
    public int lastStatus;
    /**
     * Status text shown by updateTitle for tabs other than 2, 3 and 4.
     */
    public String title;

    ///////////////////////////////////////////////////////////////////////////
    // Override
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void handleEvent(int type, int arg1, int arg2, String arg3)
    {
        // Runs for every event type: the header title is recomputed first, so a status change is
        // picked up even by events this method otherwise ignores.
        int state;
        AppConfig config= AppConfig.INSTANCE;
        state=config.getStatus();
        if(lastStatus!=state){
            lastStatus=state;
            title= CommonUtils.statusTitle(config.getStatus());
            // Only tab 1 shows the status title; other tabs keep their fixed title, so they are
            // left alone. updateTitle(1) falls into its default branch and shows title.
            if(config.currentTab==1)
                updateTitle(1);
        }

        // Type 1001 ends the session: saved credentials lose the password, the client is marked
        // disconnected, its heartbeat, outgoing queue, session, voice socket and all file
        // transfers are stopped, and the login page replaces this one.
        if(1001==type){
            config.password="";
            // Keeps the account but stores an empty password, so PageMainLogin's onResume fills
            // the account field and leaves the password blank.
            LoginInfo.INSTANCE.save(config.account,"");
            ChatClient client=config.getClient();
            client.connected=false;
            // Cancelling the Timer stops future heartbeat runs; both fields are nulled so onResume
            // sees no timer and schedules a fresh one.
            Timer timer=client.heartbeatTimer;
            if(timer!=null){
                timer.cancel();
                client.heartbeatTimer=null;
                client.heartbeatTask=null;
            }
            // The pair holds the pending-message Vector in first and its ReentrantLock in second;
            // the lock is held while clearing so other users of the same lock never see the queue
            // mid-clear.
            MergedHolder queue=client.getSession().outgoingQueue;
            ((java.util.concurrent.locks.ReentrantLock)queue.second).lock();
            ((Vector)queue.first).clear();
            ((java.util.concurrent.locks.ReentrantLock)queue.second).unlock();
            client.getSession().stop();
            client.voiceSocket.reset();
            // 清理文件列表
            ReceiveManager receiveManager=client.receiveManager;
            // Each incoming transfer is cancelled before the list is cleared; clearing alone would
            // drop the references without stopping the transfers.
            for(FileTransfer transfer:receiveManager.tasks){
                transfer.cancel();
            }
            receiveManager.tasks.clear();
            TransferTaskManager taskManager=client.uploadManager;
            // Uploads are reset rather than cancelled, then the list is emptied the same way.
            for(FileTransferTask task:taskManager.tasks){
                task.reset();
            }
            taskManager.tasks.clear();
            Intent intent=new Intent();
            intent.setClass(PageMainHome.this,PageMainLogin.class);
            startActivity(intent);
            // Applied right after startActivity so the switch to the login page fades.
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            // Removes the home page so back from the login page does not return to a logged-out
            // home.
            finish();
        }
        else if(21==type||
                29==type||
                22==type||
                23==type||
                30==type||
                27==type||
                28==type||
                32==type||
                31==type||
                35==type||
                38==type)
        {
            // Every type in this group reloads the conversation list through the view model.
            viewModel.refresh();

            // Only 21, 22, 23, 27, 28, 31 and 32 also play the default notification sound and vibrate
            // for 500 ms. 29, 30, 35 and 38 refresh silently.
            if(!(35==type||
                    38==type ||
                    30==type||
                    29==type)) {
                // Built on the application context rather than this activity, so the sound and
                // vibration do not depend on this activity's lifetime.
                RingtoneManager manager= new RingtoneManager(Utils.getApp()) ;

                Uri uri=manager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                Ringtone ringtone = manager.getRingtone(Utils.getApp(), uri);
                ringtone.play();

                Vibrator vibrator =(Vibrator) Utils.getApp().getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(500);
            }
        }
        else if(24==type||
                25==type)
        {
            // 初始化组织架构数据
            synchronized ("baselock") {
                ChatDao dao=ChatDao.INSTANCE;
                Vector<Contact> users=dao.getAllOrgUsers();
                Vector<DepRecord> departments=dao.getAllOrgDeps();
                // A fresh expanded root is rebuilt on every event and published whole through
                // setValue, so observers never see a half-built tree.
                TreeNode root=new TreeNode(TreeNode.TYPE_NODE);
                root.expanded=true;
                viewModel.buildOrgTree(root,users,departments,0);
                viewModel.addDepartments(root,departments,0);
                viewModel.orgTree.setValue(root);
                // arg3 optionally names a user whose department is selected. An invalid id leaves
                // the current selection unchanged.
                if(config.isValidId(arg3)){
                    DepRecord department=dao.getDepByUserId(arg3);
                    viewModel.selectedDepartment.setValue(department);
                }
            }
            // Done after the lock is released, followed by event 36 so other listeners know the
            // organisation data is loaded.
            viewModel.refresh();
            config.postEvent(36);
        }
        else if(26==type)
        {
            synchronized ("baselock") {
                // Groups are read and handed to the view model under the same lock as the
                // organisation tree; event 37 is posted once the lock is released.
                Vector<Group> groups=ChatDao.INSTANCE.getAllOrgGroups();
                viewModel.loadGroups(config.getUserId(),groups);
            }

            config.postEvent(37);
        }
        else if(61==type)
            updateTitle(arg1);
    }

    ///////////////////////////////////////////////////////////////////////////
    // load & close
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        this.setTheme(R.style.Theme_Longdi_App_White);
        super.onCreate(savedInstanceState);
        // Created before the UI block because the event handlers and navigation destinations rely
        // on it.
        viewModel=new ViewModelProvider(this).get(ConversationListViewModel.class);

        // UI
        {
            // The layout is inflated and each required child is looked up by hand; any missing
            // view fails at once with a NullPointerException naming its resource.
            View view = getLayoutInflater().inflate(R.layout.page_mainhome, null, false);
            View bottomNav = CommonUtils.findChildViewById(view, R.id.lay_bottom_nav);
            if (bottomNav == null) {
                throw new NullPointerException("Missing required view with ID: "
                        .concat(view.getResources().getResourceName(R.id.lay_bottom_nav)));
            }
            LinearLayout bottomNavLayout = (LinearLayout) bottomNav;
            // The bottom-nav layout fills both slots of the holder.
            MergedHolder bottomNavBinding = new MergedHolder(bottomNavLayout, bottomNavLayout);
            View topHead = CommonUtils.findChildViewById(view, R.id.lay_top_head);
            if (topHead == null) {
                throw new NullPointerException("Missing required view with ID: "
                        .concat(view.getResources().getResourceName(R.id.lay_top_head)));
            }
            ImageView imgLogo = CommonUtils.findChildViewById(topHead, R.id.img_logo);
            if (imgLogo == null) {
                throw new NullPointerException("Missing required view with ID: "
                        .concat(topHead.getResources().getResourceName(R.id.img_logo)));
            }
            LinearLayout topMain = CommonUtils.findChildViewById(topHead, R.id.in_lay_top_main);
            if (topMain == null) {
                throw new NullPointerException("Missing required view with ID: "
                        .concat(topHead.getResources().getResourceName(R.id.in_lay_top_main)));
            }
            View topStatus = CommonUtils.findChildViewById(topHead, R.id.in_lay_top_status);
            if (topStatus == null) {
                throw new NullPointerException("Missing required view with ID: "
                        .concat(topHead.getResources().getResourceName(R.id.in_lay_top_status)));
            }
            TopStatusBinding statusBinding = new TopStatusBinding((LinearLayout) topStatus);
            TextView txtTip = CommonUtils.findChildViewById(topHead, R.id.txt_tip);
            if (txtTip == null) {
                throw new NullPointerException("Missing required view with ID: "
                        .concat(topHead.getResources().getResourceName(R.id.txt_tip)));
            }
            TextView txtTitle = CommonUtils.findChildViewById(topHead, R.id.txt_title);
            if (txtTitle == null) {
                throw new NullPointerException("Missing required view with ID: "
                        .concat(topHead.getResources().getResourceName(R.id.txt_title)));
            }
            TopHeadBackBinding headBinding = new TopHeadBackBinding((LinearLayout) topHead, imgLogo, topMain,
                    statusBinding, txtTip, txtTitle);
            BottomNavigationView navViewFound = CommonUtils.findChildViewById(view,
                    R.id.nav_view);
            if (navViewFound == null) {
                throw new NullPointerException("Missing required view with ID: "
                        .concat(view.getResources().getResourceName(R.id.nav_view)));
            }
            // binding must be assigned before the navigation listeners below, which read
            // binding.navView, and before updateTitle can be called from handleEvent.
            binding = new PageMainhomeBinding((LinearLayout) view, bottomNavBinding, headBinding, navViewFound);
            setContentView(binding.root);

            BottomNavigationView navView = findViewById(R.id.nav_view);
            navView.setLabelVisibilityMode(1);

            // Passing each menu ID as a set of Ids because each
            // menu should be considered as top level destinations.
            AppBarConfig.Builder builder = new AppBarConfig
                    .Builder(
                    R.id.navigation_recent,
                    R.id.navigation_org,
                    R.id.navigation_group,
                    R.id.navigation_me);
            // The four tab ids are passed as the top-level destinations; the other three arguments
            // are left null.
            AppBarConfig appBarConfiguration = new AppBarConfig(builder.ids, null, null, null);

            View hostView;
            // API 28 added requireViewById, which throws when the view is missing; older releases
            // use findViewById with an equivalent check.
            if (Build.VERSION.SDK_INT >= 28) {
                hostView = requireViewById(R.id.nav_host_fragment_activity_main);
            } else {
                hostView = findViewById(R.id.nav_host_fragment_activity_main);
                if (hostView == null) {
                    throw new IllegalArgumentException("ID does not reference a View inside this Activity");
                }
            }
            NavController navController = Navigation.findNavController(hostView);
            if (navController == null) {
                throw new IllegalStateException("Activity " + this
                        + " does not have a NavController set on 2131231079");
            }
            // the tab graph (res/xml: Debian's aapt has no navigation resource type)
            navController.setGraph(R.xml.home_navigation);

            // Two destination listeners are registered: one using the app-bar configuration, and
            // one that keeps the bottom bar in step with the current destination.
            navController.addOnDestinationChangedListener(new ToolbarNavListener(this,appBarConfiguration));

            BottomNavigationView bottomNavigationView = this.binding.navView;
            // Tapping a bottom item is routed through the NavController rather than switching
            // fragments directly.
            bottomNavigationView.setOnNavigationItemSelectedListener(new NavBottomItemListener(navController));

            // The view is passed through a WeakReference, so this listener does not keep the
            // navigation view strongly reachable.
            navController.addOnDestinationChangedListener(new BottomNavDestinationListener( new WeakReference<BottomNavigationView>(bottomNavigationView), navController));

            // Called only after the content view and navigation are fully set up.
            onContentReady();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Override
    ///////////////////////////////////////////////////////////////////////////
    // 屏蔽返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed (returns true) and turned into a launch of the home screen, so this
        // activity stays alive in the background instead of finishing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 转成返回Home
            final Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // start from the first live activity, or from the application
            ContextWrapper context = null;
            // While the app is in the foreground the first live activity in the list starts the
            // intent; otherwise, or if none is alive, the application context does.
            if (AppUtils.isAppForeground()) {
                for (Activity activity : ActivityUtils.getActivityList()) {
                    if (ActivityUtils.isActivityAlive(activity)) {
                        context = activity;
                        break;
                    }
                }
            }
            if (context == null) {
                context = Utils.getApp();
            }
            // Launching only when some activity resolves the intent avoids an
            // ActivityNotFoundException; otherwise it only logs.
            if (Utils.getApp().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            } else {
                Log.e("ActivityUtils", "intent is unavailable");
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        AppConfig config=AppConfig.INSTANCE;
        // Page 0 marks the home screen as current; PageMainLogin uses 999 for itself and ignores
        // events while it is not current.
        config.setCurrentPage(0);

        // restart the periodic client task
        ChatClient client=config.getClient();
        // Any running timer is cancelled and both fields nulled first, so the check below always
        // creates a fresh task and timer: resuming twice never leaves two heartbeats running.
        Timer timer=client.heartbeatTimer;
        if(timer!=null){
            timer.cancel();
            client.heartbeatTimer=null;
            client.heartbeatTask=null;
        }
        if(client.heartbeatTask==null&&client.heartbeatTimer==null){
            client.heartbeatTask=new HeartbeatTask(client);
            if(client.heartbeatTimer==null){
                client.heartbeatTimer=new Timer();
            }
            // First run after 2000 ms, then every 2000 ms.
            client.heartbeatTimer.schedule(client.heartbeatTask,2000L,2000L);
        }

        // Seeds the status cache so the next handleEvent only rebuilds the title if the status
        // changes afterwards.
        lastStatus=config.getStatus();
        title= CommonUtils.statusTitle(lastStatus);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK; cancelled or failed results are ignored.
        if (-1 != resultCode) {
            return ;
        }
        final int REQ_CHAT=1411;
        final int REQ_CHAT_GROUP=1412;
        // Only results from the two chat screens continue; any other request code returns.
        if(REQ_CHAT_GROUP == requestCode|| REQ_CHAT == requestCode);
        else
            return ;

        AppConfig config = AppConfig.INSTANCE;
        // Types 1 (selectedUser) and 2 (forwardUserId) both open PageChatUser and differ only in resumeAction. A
        // null or empty id aborts.
        if(1==config.forwardState){
            String userId = config.selectedUser;
            if (null==userId||userId.isEmpty()) {
                return;
            }
            config.chatUserId = userId;
            config.resumeAction = 1;
        }
        else if(2==config.forwardState){
            String userId = config.forwardUserId;
            if (null==userId||userId.isEmpty()) {
                return;
            }
            config.chatUserId = userId;
            config.resumeAction = 2;
        }
        else if(3==config.forwardState){
            // 群聊
            String groupId = "" + config.loadedGroupId;
            if (groupId.isEmpty()) {
                return;
            }
            config.chatGroupId = groupId;
            config.resumeAction = 3;
            Intent intent = new Intent();
            intent.setClass(this, PageChatGroup.class);
            startActivityForResult(intent, REQ_CHAT_GROUP);
            return;
        }
        else{
            // Any other forwardState opens nothing.
            return ;
        }

        Intent intent = new Intent();
        intent.setClass(this, PageChatUser.class);
        startActivityForResult(intent, REQ_CHAT);
    }

    /**
     * The parameter is the home tab. 4 hides the logo with INVISIBLE, which keeps its
     * layout space, and blanks the title. 3 and 2 show fixed titles, and any other value shows the
     * status title.
     */
    public final void updateTitle(int tab){
        // For example updateTitle(1) or updateTitle(0) both reach the last branch and show the
        // current status title.
        if(4==tab){
            binding.topHead.imgLogo.setVisibility(View.INVISIBLE);
            binding.topHead.txtTitle.setText("");
        }
        else if(3==tab){
            binding.topHead.imgLogo.setVisibility(View.VISIBLE);
            binding.topHead.txtTitle.setText(R.string.m_group);
        }
        else if(2==tab){
            binding.topHead.imgLogo.setVisibility(View.VISIBLE);
            binding.topHead.txtTitle.setText( R.string.m_org);
        }
        else{
            binding.topHead.imgLogo.setVisibility(View.VISIBLE);
            binding.topHead.txtTitle.setText(title);
        }
    }
}
