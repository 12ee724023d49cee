/*
 * Tab 4 reads the logged-in user's own contact from ChatDao on each resume and on each change to
 * the organisation tree, and fills the avatar, name and signature from it. One click handler
 * serves all five buttons. Three of them open the shared text-edit dialog through
 * AppConfig.showTextEdit with different edit types (11 nickname, 12 status, 13 signature) and
 * length limits. The avatar button stores the user id under USERHEAD before it starts DlgHeadUser.
 */
package com.lanmetro.longdi.Fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import util.CommonUtils;

import app.chat.ChatDao;
import app.filelist.TreeNode;

import com.lanmetro.longdi.Activity.DlgHeadUser;
import com.lanmetro.longdi.R;

import config.AppConfig;

import model.Contact;

import viewmodel.ConversationListViewModel;

/**
 * Tab 4: the user's own avatar, name and signature; change avatar, nickname, status and
 * signature; log out (event 1001).
 */
public class HomeMe extends Fragment implements View.OnClickListener {
    /**
     * These views are looked up once in onCreateView; show relies on them already being set.
     */
    public ImageView imgHead;
    public TextView txtName;
    public TextView txtSign;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_me, container, false);
        imgHead = view.findViewById(R.id.img_head);
        txtName = view.findViewById(R.id.txt_name);
        txtSign = view.findViewById(R.id.txt_sign);
        // This fragment is the single listener for all five buttons, and onClick tells them apart
        // by view id.
        view.findViewById(R.id.btn_head).setOnClickListener(this);
        view.findViewById(R.id.btn_nick).setOnClickListener(this);
        view.findViewById(R.id.btn_status).setOnClickListener(this);
        view.findViewById(R.id.btn_sign).setOnClickListener(this);
        view.findViewById(R.id.btn_logout).setOnClickListener(this);
        // the own row changes with 8196 (event 25 rebuilds the tree), so it is shown again then
        new ViewModelProvider(requireActivity()).get(ConversationListViewModel.class).orgTree
                .observe(getViewLifecycleOwner(), new Observer<TreeNode>() {
                    @Override
                    public void onChanged(TreeNode tree) {
                        // The tree value itself is not used; any change just reloads the own
                        // contact.
                        show();
                    }
                });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppConfig config = AppConfig.INSTANCE;
        config.currentTab = 4;
        config.postEvent(61, 4, 0, null);
        // Runs on every resume, so edits made in the dialogs appear when the tab comes back.
        show();
    }

    /** The own avatar, name and signature as stored. */
    public void show() {
        AppConfig config = AppConfig.INSTANCE;
        Contact me = ChatDao.INSTANCE.getOrgUser(config.getUserId());
        if (me != null) {
            imgHead.setImageResource(CommonUtils.userIcon(me.icon, me.status));
            txtName.setText(me.getDisplayName());
            txtSign.setText(me.signature);
        } else {
            imgHead.setImageResource(CommonUtils.offlineUserIcon(1));
            txtName.setText(config.getUserId());
            txtSign.setText("");
        }
    }

    @Override
    public void onClick(View view) {
        AppConfig config = AppConfig.INSTANCE;
        // Looked up on every click, so the dialogs start from the currently stored values; it may
        // be null.
        Contact me = ChatDao.INSTANCE.getOrgUser(config.getUserId());
        int id = view.getId();
        if (id == R.id.btn_head) {
            // Put into the shared extras before the page starts, since pages receive their
            // parameters through AppConfig.
            config.getExtras().put("USERHEAD", config.getUserId());
            Intent intent = new Intent();
            intent.setClass(requireContext(), DlgHeadUser.class);
            startActivity(intent);
        } else if (id == R.id.btn_nick) {
            // Room 0 and type 11, with a limit of 30 characters; the current nickname is the
            // starting text, or empty when there is no contact.
            config.showTextEdit(requireActivity(), 0, 11, getString(R.string.me_nick),
                    me != null ? me.nick : "", 30, true);
        } else if (id == R.id.btn_status) {
            // Type 12 always starts empty, because no current status text is filled in.
            config.showTextEdit(requireActivity(), 0, 12, getString(R.string.me_status), "", 30, true);
        } else if (id == R.id.btn_sign) {
            // Type 13 allows up to 200 characters and starts from the current signature.
            config.showTextEdit(requireActivity(), 0, 13, getString(R.string.me_sign),
                    me != null ? me.signature : "", 200, true);
        } else if (id == R.id.btn_logout) {
            config.postEvent(1001);
        }
    }
}
