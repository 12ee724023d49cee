/*
 * Displays a conversation in a RecyclerView. MessageAdapter reads MessageItem entries from a
 * Vector, and onBindViewHolder picks one body per message by msgType: 31 and 34 are images, 32
 * files, 33 voice, and anything else is decoded text. For every msgType other than 0, each bind
 * calls MessageItem.loadFileRecord to reread the transfer record from the database, so the row
 * always reflects the status stored at bind time. Incoming image rows at status 0 set status 1 and
 * start a download through the client's ReceiveManager during bind. downloadFile, retryFile and
 * downloadTribeImage do the same on request, then call notifyDataSetChanged so rows rebind against
 * the new status.
 */
package app.filelist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import util.CommonUtils;

import app.action.PopupClickListener;
import app.chat.ChatDao;
import app.chat.MediaFiles;
import app.chat.ChatMessage;
import app.chat.ReceiveManager;
import app.chat.TransferRecord;
import config.AppConfig;

import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.Utils;
import com.lanmetro.longdi.R;
import com.lanmetro.longdi.view.MessageTextView;

import java.util.Vector;

/**
 * Binds chat rows from a shared Vector of MessageItem. Each row shows exactly one of the text,
 * image, file or voice bodies. Rows with a nonzero message.sendType are laid out right-aligned with
 * the local head; all others are left-aligned with the remote head.
 */
public class MessageAdapter extends RecyclerView.Adapter {
    /**
     * The constructor and updateItems store the caller's Vector reference itself, so the caller's
     * changes to it are what getItemCount and onBindViewHolder see.
     */
    public Vector<MessageItem> items;
    public Context context;
    /**
     * Stored for click handling; onBindViewHolder hands the adapter itself, not this field, to the
     * click listener objects it creates.
     */
    public MessageListener listener;

    public MessageAdapter(Context context, Vector<MessageItem> dataList, MessageListener listener) {
        this.context = context;
        this.listener = listener;
        this.items = dataList;
    }

    @Override
    public @NonNull RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // All rows inflate the same item_message layout; getItemViewType is not overridden, so
        // every holder can show any message kind. attachToRoot is false because RecyclerView adds
        // the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message, parent, false);
        return new MessageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        MessageViewHolder holder = (MessageViewHolder) viewHolder;
        // The tag is null only on a holder's first bind. Setting it here means the click listeners
        // are attached once per holder rather than on every rebind; they receive the holder, not a
        // position.
        if (holder.itemView.getTag() == null) {
            holder.itemView.setTag(holder);
            holder.bodyLayout.setOnClickListener(new ItemClickListener(this, holder, 0));
            holder.remoteHeadLayout.setOnClickListener(new ItemClickListener(this, holder, 1));
            holder.localHeadLayout.setOnClickListener(new PopupClickListener(this));
            holder.bodyLayout.setOnLongClickListener(new ItemLongClickListener(this, holder));
        }
        MessageItem item = items.get(position);
        ChatMessage message = item.message;
        holder.timeView.setText(CommonUtils.formatTime(message.timestamp));
        // Holders are recycled, so every body and the sender name are hidden first; otherwise a
        // body shown for an earlier message would stay visible next to the new one.
        holder.imageBody.setVisibility(View.GONE);
        holder.fileBody.setVisibility(View.GONE);
        holder.textBody.setVisibility(View.GONE);
        holder.speakBody.setVisibility(View.GONE);
        holder.remoteNameView.setVisibility(View.GONE);
        if (message.sendType != 0) {
            holder.remoteHeadLayout.setVisibility(View.INVISIBLE);
            holder.localHeadLayout.setVisibility(View.VISIBLE);
            holder.localHeadImage.setImageResource(item.localHeadRes);
            // Builds fresh params from the current width and height and sets only the gravity.
            // This moves the body box to the right edge for outgoing rows.
            LinearLayout.LayoutParams boxParams = new LinearLayout.LayoutParams(holder.subBodyLayout.getLayoutParams());
            boxParams.gravity = Gravity.RIGHT;
            holder.subBodyLayout.setLayoutParams(boxParams);
            // Text messages (msgType 0) skip the database lookup. For any other type, item.file is
            // replaced on every bind and may become null when no record matches.
            if (message.msgType != 0) {
                item.loadFileRecord();
            }
            switch (message.msgType) {
                case 31 : // image
                case 34 :{ // tribe image
                    // Outgoing images load from the send-side location with loadSendBitmap, keyed
                    // by the record's path. A missing record and a failed load each fall back to a
                    // different text body.
                    if (item.file != null) {
                        Bitmap bitmap = MediaFiles.loadSendBitmap(item.file.path);
                        if (bitmap != null) {
                            holder.imageBody.setVisibility(View.VISIBLE);
                            holder.imageBody.setImageBitmap(bitmap);
                            holder.resizeImage(bitmap.getWidth(), bitmap.getHeight());
                        } else {
                            holder.textBody.setVisibility(View.VISIBLE);
                            holder.textBody.setText("[图像加载失败]");
                        }
                    } else {
                        holder.textBody.setVisibility(View.VISIBLE);
                        holder.textBody.setText("[图像记录错误]");
                    }
                    break;
                }
                case 33 :{ // voice
                    if (item.file != null) {
                        holder.speakBody.setVisibility(View.VISIBLE);
                        holder.speakRightImage.setVisibility(View.VISIBLE);
                        holder.speakLeftImage.setVisibility(View.GONE);
                        // The shown duration is computed by CommonUtils.speakSeconds from the
                        // record's size, followed by the localized seconds label.
                        holder.speakLengthView.setText(CommonUtils.speakSeconds(item.file.size) + Utils.getApp().getString(R.string.second));
                        // The cast relies on the holder constructor having set speak_anim_right on
                        // this view. The animation is explicitly stopped when not playing, because
                        // a recycled holder may still be animating for a previous row.
                        AnimationDrawable action = (AnimationDrawable) holder.speakRightImage.getDrawable();
                        AppConfig config = AppConfig.INSTANCE;
                        // A row animates only when playback is active and the playing file matches
                        // this record's path, so at most the matching voice row runs its
                        // animation.
                        boolean playing = config.isPlaying() && config.isPlayingFile(item.file.path);
                        if (playing) {
                            action.start();
                        } else {
                            action.stop();
                        }
                    } else {
                        holder.textBody.setVisibility(View.VISIBLE);
                        holder.textBody.setText("[语音记录错误]");
                    }
                    break;
                }
                case 32 :{ // file
                    if (item.file != null) {
                        holder.fileBody.setVisibility(View.VISIBLE);
                        holder.fileNameView.setText(item.file.title);
                        holder.fileSizeView.setText(Formatter.formatFileSize(Utils.getApp(), item.file.size));
                        holder.fileIconView.setImageResource(CommonUtils.fileIcon(item.file.title));
                        // Outgoing file rows never show a download status.
                        holder.fileStatusView.setVisibility(View.INVISIBLE);
                    } else {
                        holder.textBody.setVisibility(View.VISIBLE);
                        holder.textBody.setText("[文件记录错误]");
                    }
                    break;
                }
                default :{
                    holder.textBody.setVisibility(View.VISIBLE);
                    // Any msgType other than 31 to 34, including 0, is shown as decoded text.
                    holder.textBody.setMsg(message.decodeText());
                    break;
                }
            }
        } else {
            // Incoming rows (sendType 0) mirror the outgoing layout. The head goes on the left,
            // and for group messages the sender name is shown.
            holder.localHeadLayout.setVisibility(View.INVISIBLE);
            holder.remoteHeadLayout.setVisibility(View.VISIBLE);
            holder.remoteHeadImage.setImageResource(item.remoteHeadRes);
            // The sender name appears only when groupId is nonzero; it was hidden above for every
            // other row.
            if (message.groupId != 0) {
                holder.remoteNameView.setVisibility(View.VISIBLE);
                holder.remoteNameView.setText(item.remoteName);
            }
            LinearLayout.LayoutParams boxParams = new LinearLayout.LayoutParams(holder.subBodyLayout.getLayoutParams());
            // As for outgoing rows, only width and height are carried into the new params, with
            // left gravity.
            boxParams.gravity = Gravity.LEFT;
            holder.subBodyLayout.setLayoutParams(boxParams);
            if (message.msgType != 0) {
                item.loadFileRecord();
            }
            switch (message.msgType) {
                case 31 :{ // image
                    if (item.file != null) {
                        // Status 0 marks the record downloading (1) and starts the download from
                        // inside bind, showing the downloading text meanwhile. The third argument
                        // joins "OffFiles\" with file.path, which holds the fillid column; for
                        // example, path "abc" gives "OffFiles\abc".
                        if (item.file.status == 0) {
                            holder.textBody.setVisibility(View.VISIBLE);
                            holder.textBody.setText("[图像下载中...]");
                            ReceiveManager receiveManager = AppConfig.INSTANCE.getClient().receiveManager;
                            String fileName = item.file.path;
                            // The status is written to the database before the download starts.
                            // The next bind rereads it through loadFileRecord, sees 1, and only
                            // shows the downloading text, so repeated binds do not start the same
                            // download again.
                            ChatDao.INSTANCE.updateRecvFileStatus(item.file.path, 1);
                            // Incoming images go to the received-picture directory with the final
                            // flag false, matching downloadFile. retryFile uses the received-file
                            // directory and true instead.
                            receiveManager.startReceive(item.file.localId, item.file.path, "OffFiles\\" + fileName, MediaFiles.getRecPicDir(), message.account, item.file.title, false);
                        } else if (item.file.status == 1) { //下载中
                            holder.textBody.setVisibility(View.VISIBLE);
                            holder.textBody.setText("[图像下载中...]");
                        } else if (item.file.status == 2) {///下载完成
                            // Completed incoming images load with loadBitmap by path, unlike the
                            // loadSendBitmap used for outgoing rows.
                            Bitmap bitmap = MediaFiles.loadBitmap(item.file.path);
                            if (bitmap != null) {
                                holder.imageBody.setVisibility(View.VISIBLE);
                                holder.imageBody.setImageBitmap(bitmap);
                                holder.resizeImage(bitmap.getWidth(), bitmap.getHeight());
                            } else {
                                holder.textBody.setVisibility(View.VISIBLE);
                                holder.textBody.setText("[图像加载失败]");
                            }
                        } else {//下载异常
                            holder.textBody.setVisibility(View.VISIBLE);
                            holder.textBody.setText("[图像刷新异常，请点击重试]");
                        }
                    } else {
                        holder.textBody.setVisibility(View.VISIBLE);
                        holder.textBody.setText("[图像待处理]");
                    }
                    break;
                }
                case 34 :{ // tribe image
                    if (item.file != null) {
                        if (item.file.status == 0) {
                            holder.textBody.setVisibility(View.VISIBLE);
                            holder.textBody.setText("[图像下载中...]");
                            ReceiveManager receiveManager = AppConfig.INSTANCE.getClient().receiveManager;
                            // Here fileName holds the title; the path is still passed as the
                            // second argument and used for the status update.
                            String fileName = item.file.title;
                            // Tribe images build the third argument from CommonUtils.picFileName of
                            // the title under "TribeImages\", not from the path.
                            ChatDao.INSTANCE.updateRecvFileStatus(item.file.path, 1);
                            receiveManager.startReceive(item.file.localId, item.file.path, "TribeImages\\" + CommonUtils.picFileName(fileName), MediaFiles.getRecPicDir(), message.account, item.file.title, false);
                        } else if (item.file.status == 1) { //下载中
                            holder.textBody.setVisibility(View.VISIBLE);
                            holder.textBody.setText("[图像下载中...]");
                        } else if (item.file.status == 2) {///下载完成
                            Bitmap bitmap = MediaFiles.loadBitmap(item.file.path);
                            if (bitmap != null) {
                                holder.imageBody.setVisibility(View.VISIBLE);
                                holder.imageBody.setImageBitmap(bitmap);
                                holder.resizeImage(bitmap.getWidth(), bitmap.getHeight());
                            } else {
                                holder.textBody.setVisibility(View.VISIBLE);
                                holder.textBody.setText("[图像加载失败]");
                            }
                        } else {//下载异常
                            holder.textBody.setVisibility(View.VISIBLE);
                            holder.textBody.setText("[图像刷新异常，请点击重试]");
                        }
                    } else {
                        holder.textBody.setVisibility(View.VISIBLE);
                        holder.textBody.setText("[图像待处理]");
                    }
                    break;
                }
                case 33 :{ // voice
                    if (item.file != null) {
                        holder.speakBody.setVisibility(View.VISIBLE);
                        holder.speakLeftImage.setVisibility(View.VISIBLE);
                        holder.speakRightImage.setVisibility(View.GONE);
                        // Incoming voice uses the left animation image and hides the right one,
                        // the reverse of outgoing rows.
                        holder.speakLengthView.setText(CommonUtils.speakSeconds(item.file.size) + Utils.getApp().getString(R.string.second));
                        AnimationDrawable action = (AnimationDrawable) holder.speakLeftImage.getDrawable();
                        AppConfig config = AppConfig.INSTANCE;
                        boolean playing = config.isPlaying() && config.isPlayingFile(item.file.path);
                        if (playing) {
                            action.start();
                        } else {
                            action.stop();
                        }
                    } else {
                        holder.textBody.setVisibility(View.VISIBLE);
                        holder.textBody.setText("[语音消息不存在]");
                    }
                    break;
                }
                case 32 :{ // file
                    if (item.file != null) {
                        holder.fileBody.setVisibility(View.VISIBLE);
                        holder.fileNameView.setText(item.file.title);
                        holder.fileSizeView.setText(Formatter.formatFileSize(Utils.getApp(), item.file.size));
                        holder.fileIconView.setImageResource(CommonUtils.fileIcon(item.file.title));
                        // Status 2 hides the label. Status 0 shows not-downloaded, 1 shows
                        // downloading, and any other value shows the download-error string.
                        if (item.file.status == 2) {
                            holder.fileStatusView.setVisibility(View.INVISIBLE);
                        } else {
                            holder.fileStatusView.setVisibility(View.VISIBLE);
                            if (item.file.status == 0) {
                                holder.fileStatusView.setText(Utils.getApp().getString(R.string.fine_notdownload));
                            } else if (item.file.status == 1) {
                                holder.fileStatusView.setText(Utils.getApp().getString(R.string.fine_downloading));
                            } else {
                                holder.fileStatusView.setText(Utils.getApp().getString(R.string.fine_downloaderror));
                            }
                        }
                    } else {
                        holder.textBody.setVisibility(View.VISIBLE);
                        holder.textBody.setText("[文件待处理]");
                    }
                    break;
                }
                default :{
                    holder.textBody.setVisibility(View.VISIBLE);
                    holder.textBody.setMsg(message.decodeText());
                    break;
                }
            }
        }
    }

    /**
     * With flush false the list is swapped without a notify call, so the caller must notify the
     * adapter before the RecyclerView shows the new data.
     */
    public void updateItems(Vector<MessageItem> dataList, boolean flush) {
        this.items = dataList;
        if (flush) {
            notifyDataSetChanged();
        }
    }

    /**
     * Marks the record as downloading (1) and restarts the receive into the received-file
     * directory with the final flag true. notifyDataSetChanged then makes every row rebind and
     * reread its status.
     */
    public final void retryFile(TransferRecord file, ChatMessage message) {
        ChatDao.INSTANCE.updateRecvFileStatus(file.path, 1);
        AppConfig config = AppConfig.INSTANCE;
        ReceiveManager receiveManager = config.getClient().receiveManager;
        int i = file.localId;
        String path = file.path;
        receiveManager.startReceive(i, path, "OffFiles\\" + path, MediaFiles.getRecFileDir(), message.account, file.title, true);
        notifyDataSetChanged();
    }

    /**
     * Same steps as retryFile, but it receives into the received-picture directory with the final
     * flag false, the same arguments that onBindViewHolder uses for a status-0 incoming image.
     */
    public final void downloadFile(TransferRecord file, ChatMessage message) {
        ChatDao.INSTANCE.updateRecvFileStatus(file.path, 1);
        AppConfig config = AppConfig.INSTANCE;
        ReceiveManager receiveManager = config.getClient().receiveManager;
        int i = file.localId;
        String path = file.path;
        receiveManager.startReceive(i, path, "OffFiles\\" + path, MediaFiles.getRecPicDir(), message.account, file.title, false);
        notifyDataSetChanged();
    }

    /**
     * Tribe-image variant: the third argument is built from CommonUtils.picFileName of the title
     * instead of the path.
     */
    public final void downloadTribeImage(TransferRecord file, ChatMessage message) {
        ChatDao.INSTANCE.updateRecvFileStatus(file.path, 1);
        AppConfig config = AppConfig.INSTANCE;
        ReceiveManager receiveManager = config.getClient().receiveManager;
        int i = file.localId;
        String path = file.path;
        receiveManager.startReceive(i, path, "TribeImages\\" + CommonUtils.picFileName(file.title), MediaFiles.getRecPicDir(), message.account, file.title, false);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // The count comes straight from the current Vector, so it changes as soon as that Vector
        // changes, even before a notify call.
        return items.size();
    }

    /**
     * Looks up every view of the row once, in the constructor, so that binds only set values on
     * the cached references.
     */
    public static class MessageViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public TextView timeView;
        public LinearLayout remoteHeadLayout;
        public ImageView remoteHeadImage;
        public LinearLayout localHeadLayout;
        public ImageView localHeadImage;
        public LinearLayout bodyLayout;
        public TextView remoteNameView;
        public LinearLayout subBodyLayout;
        public MessageTextView textBody;
        public ImageView imageBody;
        public LinearLayout fileBody;
        public TextView fileNameView;
        public ImageView fileIconView;
        public TextView fileSizeView;
        public TextView fileStatusView;
        public LinearLayout speakBody;
        public ImageView speakLeftImage;
        public ImageView speakRightImage;
        public TextView speakLengthView;

        public MessageViewHolder(@NonNull View itemView) {
            super(itemView);
            this.itemView = itemView;
            this.timeView = itemView.findViewById(R.id.txt_time);
            this.remoteHeadLayout = itemView.findViewById(R.id.remote_head);
            this.remoteHeadImage = itemView.findViewById(R.id.img_head_remote);
            this.localHeadLayout = itemView.findViewById(R.id.local_head);
            this.localHeadImage = itemView.findViewById(R.id.img_head_local);
            this.bodyLayout = itemView.findViewById(R.id.lay_body);
            this.remoteNameView = itemView.findViewById(R.id.txt_name_remote);
            this.subBodyLayout = itemView.findViewById(R.id.lay_sub_body);
            this.textBody = itemView.findViewById(R.id.body_view_text);
            this.imageBody = itemView.findViewById(R.id.body_view_image);
            this.fileBody = itemView.findViewById(R.id.body_view_file);
            this.fileNameView = itemView.findViewById(R.id.txt_file_name);
            this.fileIconView = itemView.findViewById(R.id.img_file_icon);
            this.fileSizeView = itemView.findViewById(R.id.txt_file_size);
            this.fileStatusView = itemView.findViewById(R.id.txt_file_status);
            this.speakBody = itemView.findViewById(R.id.body_view_speak);
            this.speakLeftImage = itemView.findViewById(R.id.img_speak_left);
            this.speakRightImage = itemView.findViewById(R.id.img_speak_right);
            this.speakLengthView = itemView.findViewById(R.id.txt_speak_len);
            // Setting the animation drawables once here is what allows onBindViewHolder to cast
            // getDrawable() to AnimationDrawable on every bind.
            this.speakLeftImage.setImageResource(R.drawable.speak_anim_left);
            this.speakRightImage.setImageResource(R.drawable.speak_anim_right);
        }

        /**
         * Scales an image to fit 60% of the screen width and 40% of the real display height,
         * keeping its aspect ratio. Example: width 1080 and height 2340 give limits 648 and 936.
         * At density 2, a 400x300 bitmap becomes 800x600. 800 exceeds 648, so the height becomes
         * 600*648/800 = 486 and the width 648. 486 is within 936, so the size stays 648x486.
         */
        public final void resizeImage(int originalWidth, int originalHeight) {
            int maxWidth = (int) (ScreenUtils.getScreenWidth() * 0.6);
            int maxHeight;
            WindowManager windowManager = (WindowManager) Utils.getApp().getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null) {
                Point screenSize = new Point();
                // getRealSize reports the full display height, including system bar areas, not
                // just the usable window.
                windowManager.getDefaultDisplay().getRealSize(screenSize);
                maxHeight = screenSize.y;
            } else {
                maxHeight = -1;
            }
            maxHeight = (int) (maxHeight * 0.4);
            // Each bitmap dimension is passed through SizeUtils.dp2px before being compared with
            // the pixel limits.
            int dpWidth = SizeUtils.dp2px(originalWidth);
            int dpHeight = SizeUtils.dp2px(originalHeight);
            int finalWidth = dpWidth;
            int finalHeight = dpHeight;
            // Width is limited first. The height check then uses the already reduced height, so an
            // image that is both too wide and too tall is scaled twice and ends within both
            // limits.
            if (dpWidth > maxWidth) {
                finalHeight = (int) (dpHeight * ((double) maxWidth / dpWidth));
                finalWidth = maxWidth;
            }
            if (finalHeight > maxHeight) {
                finalWidth = (int) (finalWidth * ((double) maxHeight / finalHeight));
                finalHeight = maxHeight;
            }
            // Both dimensions are written into the image view's existing params, so the view takes
            // the exact computed size.
            ViewGroup.LayoutParams layoutParams = imageBody.getLayoutParams();
            layoutParams.width = finalWidth;
            layoutParams.height = finalHeight;
            imageBody.setLayoutParams(layoutParams);
        }
    }

    /**
     * Callbacks for a body click with the row position and item, a remote head click with the
     * account, and a local head click.
     */
    public interface MessageListener {
        void onItemClick(int position, MessageItem item);
        void onRemoteHeadClick(String account);
        void onLocalHeadClick();
    }
}
