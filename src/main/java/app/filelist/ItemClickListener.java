package app.filelist;

import android.net.Uri;
import android.view.View;

import app.chat.MediaFiles;
import app.chat.ChatMessage;
import app.chat.TransferRecord;
import config.AppConfig;
import media.VoicePlayer;
import com.blankj.utilcode.util.FileUtils;

import java.io.File;

/**
 * Bound to one view holder. Mode 0 acts on the message's attached file; any other mode only
 * forwards the message content.
 */
public final class ItemClickListener implements View.OnClickListener {
    public final MessageAdapter.MessageViewHolder holder;
    public final MessageAdapter adapter;
    public final int mode;

    public ItemClickListener(MessageAdapter adapter, MessageAdapter.MessageViewHolder holder, int mode) {
        this.mode = mode;
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        // Mode 0 handles the item itself; any other mode (1, the remote head) only reports the sender's account.
        if (mode != 0) {
            int pos = holder.getAdapterPosition();
            String content = adapter.items.get(pos).message.account;
            if (adapter.listener != null) adapter.listener.onRemoteHeadClick(content);
            return;
        }

        int pos = holder.getAdapterPosition();
        MessageItem item = adapter.items.get(pos);
        // The listener is told about the click before any file handling, even for messages with no
        // attached file.
        if (adapter.listener != null) adapter.listener.onItemClick(pos, item);

        TransferRecord record = item.file;
        // A message without a TransferRecord stops here, after the listener callback.
        if (record == null) return;

        ChatMessage message = item.message;
        // When sendType is 0, the receive directories are used and a fetch may start. Otherwise
        // only copies already in the send directories are saved or played.
        if (message.sendType == 0) {
            if (message.msgType == 31) {
                // record.status 1 does nothing, 2 saves the copy on disk, and any other value
                // starts a fetch.
                switch (record.status) {
                    case 1:
                        break;
                    case 2:
                        AppConfig.INSTANCE.getFileSaver().saveFile(adapter.context,
                                MediaFiles.getRecPicDir() + "/" + record.path, "image.jpg");
                        break;
                    default:
                        adapter.downloadFile(record, message); break;
                }
            } else if (message.msgType == 34) {
                switch (record.status) {
                    case 1:
                        break;
                    case 2:
                        AppConfig.INSTANCE.getFileSaver().saveFile(adapter.context,
                                MediaFiles.getRecPicDir() + "/" + record.path, "image.jpg");
                        break;
                    default:
                        adapter.downloadTribeImage(record, message); break;
                }
            } else if (message.msgType == 32) {
                switch (record.status) {
                    case 1:
                        break;
                    case 2:
                        AppConfig.INSTANCE.getFileSaver().saveFile(adapter.context,
                                MediaFiles.getRecFileDir() + "/" + record.path, record.title);
                        break;
                    default:
                        adapter.retryFile(record, message); break;
                }
            } else if (message.msgType == 33) {
                // Playback starts only when record.status is 2 and the file exists on disk.
                // Otherwise the click does nothing.
                if (record.status == 2 && FileUtils.isFileExists(MediaFiles.getRecSpeakDir() + "/" + record.path)) {
                    AppConfig cfg = AppConfig.INSTANCE;
                    // This acts as a toggle. Clicking the clip that is already playing stops
                    // it; any other click starts this file.
                    if (!cfg.isPlaying() || !cfg.isPlayingFile(record.path)) {
                        VoicePlayer player = VoicePlayer.Holder.INSTANCE;
                        // The config holds one playbackPath at a time, so any playing clip is
                        // cancelled before the path and progress are reset.
                        player.cancel();
                        cfg.playbackPath = record.path;
                        cfg.playbackProgress = 0;
                        cfg.setPlaybackStep(51);
                        File file = new File(MediaFiles.getRecSpeakDir() + "/" + record.path);
                        player.play(com.blankj.utilcode.util.Utils.getApp(), Uri.fromFile(file), new RemotePlaybackListener(adapter));
                    } else {
                        VoicePlayer.Holder.INSTANCE.cancel();
                        // State 0 is the same value the playback listeners set on finish or error.
                        cfg.setPlaybackState(0);
                    }
                }
            }
        } else {
            if (message.msgType == 31) {
                AppConfig.INSTANCE.getFileSaver().saveFile(adapter.context,
                        MediaFiles.getSendPicDir() + "/" + record.path, "image.jpg");
            } else if (message.msgType == 34) {
                AppConfig.INSTANCE.getFileSaver().saveFile(adapter.context,
                        MediaFiles.getSendPicDir() + "/" + record.path, "image.jpg");
            } else if (message.msgType == 32) {
                AppConfig.INSTANCE.getFileSaver().saveFile(adapter.context,
                        MediaFiles.getSendFileDir() + "/" + record.path, record.title);
            } else if (message.msgType == 33) {
                if (FileUtils.isFileExists(MediaFiles.getSendSpeakDir() + "/" + record.path)) {
                    AppConfig cfg = AppConfig.INSTANCE;
                    if (!cfg.isPlaying() || !cfg.isPlayingFile(record.path)) {
                        VoicePlayer player = VoicePlayer.Holder.INSTANCE;
                        player.cancel();
                        cfg.playbackPath = record.path;
                        cfg.playbackProgress = 0;
                        cfg.setPlaybackStep(51);
                        File file = new File(MediaFiles.getSendSpeakDir() + "/" + record.path);
                        player.play(com.blankj.utilcode.util.Utils.getApp(), Uri.fromFile(file), new LocalPlaybackListener(adapter));
                    } else {
                        VoicePlayer.Holder.INSTANCE.cancel();
                        cfg.setPlaybackState(0);
                    }
                }
            }
        }
    }
}
