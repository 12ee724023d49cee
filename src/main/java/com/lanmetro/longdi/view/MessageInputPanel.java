/*
 * A chat input bar that puts together a text field, a hold-to-talk area, an emote grid, an attach
 * panel and a send button, inflated from a layout and styled from XML attributes. An integer input
 * state decides what is visible: setInputState swaps the panels and toggle buttons, then reports
 * keyboard and state changes to an optional InputListener. Helper listeners for clicks, touches,
 * editor actions and emote taps each receive the panel itself. The panel is also the field's
 * TextWatcher: text changes toggle the send button, start or restart a typing timeout reported
 * through TypingListener, and turn tag text into image spans using the shared tag parser.
 */
package com.lanmetro.longdi.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanmetro.longdi.R;
import com.lxj.xpopup.core.PopupInfo;
import com.lxj.xpopup.impl.ConfirmPopupView;
import com.sunhapper.x.spedit.view.SpXEditText;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import com.blankj.utilcode.util.KeyboardUtils;

import app.chat.TagParser;
import app.filelist.EmoteGridAdapter;
import app.filelist.EmoteItemClickListener;
import app.filelist.MessageInputClickListener;
import app.filelist.AppSettingsAction;
import drawable.ResourceDrawable;
import config.AppConfig;
import androidx.core.content.ContextCompat;
import span.EmoteSpanFactory;

/**
 * 消息输入面板
 */
public class MessageInputPanel extends RelativeLayout implements View.OnClickListener, View.OnFocusChangeListener, TextWatcher{

	/**
	 * State 0 is text input with the keyboard treated as hidden; handleBackPressed returns to it.
	 */
	public static final int INITIAL_STATE = 0;
	/**
	 * Current state, 0 to 4 as listed at setInputState; read through getCurInputType.
	 */
	public int inputState;
	/**
	 * Milliseconds of no text change before hideTypingRunnable reports that typing stopped.
	 */
	public int typingTimeout;
	/**
	 * True from onTypingStarted until typing is reported stopped by the timer, so a burst of edits
	 * starts typing once.
	 */
	public boolean typing;
	/**
	 * Last focus value of the text field, so onTypingStopped fires only when focus is actually
	 * lost.
	 */
	public boolean focused;
	/**
	 * Cached state that lets setSendButtonShown skip repeated view updates.
	 */
	public boolean sendButtonShown;

	/**
	 * Both listeners are optional; every call site in the panel checks them for null.
	 */
	public InputListener inputListener;
	public TypingListener typingListener;
	// 输入框
	public SpXEditText inputEditText;

	/**
	 * voiceButton and keyboardButton swap places: state 2 shows keyboardButton and the hold area,
	 * the other states show voiceButton and the text field.
	 */
	public LinearLayout voiceButton;
	public LinearLayout keyboardButton;
	public LinearLayout holdVoiceLayout;

	/**
	 * emoteButton and keyboardButtonAlt swap places: only state 3 shows keyboardButtonAlt.
	 */
	public LinearLayout emoteButton;
	public LinearLayout keyboardButtonAlt;
	public LinearLayout attachButton;

	public RelativeLayout emotePanel;
	// 表情
	public GridView emoteGrid;
	public Button emoteDeleteButton;
	public Button emoteSendButton;

	public RelativeLayout attachPanel;
	// 附件
	public LinearLayout attachImageButton;

	/**
	 * setSendButtonShown makes either this layout or attachButton visible, never both.
	 */
	public LinearLayout sendButtonLayout;
	public Button sendButton;

	public MessageInputPanel(Context context, AttributeSet attrs){
		super(context, attrs);
		// Inflates the layout into the panel itself, so the findViewById calls below find the
		// panel's own children.
		RelativeLayout.inflate(context, R.layout.item_input_panel, this);
		inputEditText = findViewById(R.id.txt_input);
		inputEditText.addTextChangedListener(this);
		inputEditText.setText("");
		inputEditText.setOnFocusChangeListener(this);
		// The multi-line flag plus setSingleLine(false) let the field wrap, up to the maxLines
		// read below.
		inputEditText.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		inputEditText.setSingleLine(false);

		// The keyboard's send action reaches inputListener.onEnterPressed through this helper.
		inputEditText.setOnEditorActionListener(new PanelEditorActionListener(this));

		inputState = INITIAL_STATE;
		sendButtonShown = false;

		final Resources resources = context.getResources();

       	// Attributes are read by index into R.styleable.MessageInputPanel, so reordering that
       	// array changes which value each index returns. Defaults are 4 max lines and a 1500 ms
       	// typing timeout.
       	TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MessageInputPanel);
       	final int maxLines = typedArray.getInt(27, 4);
       	final String hint = typedArray.getString(25);
       	final String text = typedArray.getString(28);
       	final int textSize = typedArray.getDimensionPixelSize(30, resources.getDimensionPixelSize(R.dimen.input_text_size));
       	final int textColor = typedArray.getColor(29, ContextCompat.getColor(context, R.color.dark_grey_two));
       	final int hintColor = typedArray.getColor(26, ContextCompat.getColor(context, R.color.warm_grey_three));
       	// Background and cursor are null when the attribute is unset; setBackground(null) then
       	// leaves the field with no background, and setCursor ignores null.
       	final Drawable background = typedArray.getDrawable(12);
       	final Drawable cursor = typedArray.getDrawable(24);
       	final int timeout = typedArray.getInt(11, 1500);
		// Safe to recycle here because every value has already been copied into a local.
		typedArray.recycle();

		// Fallback padding, used only when the panel was given no padding at all.
		final int padding_left = resources.getDimensionPixelSize(R.dimen.input_padding_left);
		final int padding_right = resources.getDimensionPixelSize(R.dimen.input_padding_right);
		final int padding_top = resources.getDimensionPixelSize(R.dimen.input_padding_top);
		final int padding_bottom = resources.getDimensionPixelSize(R.dimen.input_padding_bottom);

		inputEditText.setMaxLines(maxLines);
		inputEditText.setHint(hint);
		inputEditText.setText(text);
		inputEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		inputEditText.setTextColor(textColor);
		inputEditText.setHintTextColor(hintColor);
		inputEditText.setBackground(background);

		setCursor(cursor);

		// Any nonzero padding from XML keeps all four XML values. Example: paddingLeft 8 with the
		// rest unset keeps top, right and bottom at 0 rather than using these dimensions.
		if(getPaddingLeft() == 0 && getPaddingRight() == 0 && getPaddingTop() == 0 && getPaddingBottom() == 0){
			setPadding(padding_left, padding_top, padding_right, padding_bottom);
		}
		typingTimeout = timeout;

		voiceButton = findViewById(R.id.btn_type_voice);
		keyboardButton = findViewById(R.id.btn_type_keyboard1);
		holdVoiceLayout = findViewById(R.id.btn_hold_voice);

		emoteButton = findViewById(R.id.btn_type_emote);
		keyboardButtonAlt = findViewById(R.id.btn_type_keyboard2);
		attachButton = findViewById(R.id.btn_type_attach);

		emotePanel = findViewById(R.id.lay_grid_emote);
		emoteGrid = findViewById(R.id.grid_emote);
		emoteDeleteButton = findViewById(R.id.btn_emotedel);
		emoteSendButton = findViewById(R.id.btn_emotesend);

		attachPanel = findViewById(R.id.lay_attach);
		attachImageButton = findViewById(R.id.btn_attach_img);
		sendButtonLayout = findViewById(R.id.lay_send_button);
		sendButton = findViewById(R.id.btn_sendmsg);

		// Each code from 0 to 8 tells the shared listener type which control was tapped: 0 voice,
		// 1 keyboard, 2 emote, 3 alternate keyboard, 4 attach, 5 emote delete, 6 emote send, 7
		// send, 8 attach image.
		MessageInputClickListener clickListener;
		clickListener = new MessageInputClickListener(this, 0);
		voiceButton.setOnClickListener(clickListener);
		clickListener = new MessageInputClickListener(this, 1);
		keyboardButton.setOnClickListener(clickListener);
		clickListener = new MessageInputClickListener(this, 2);
		emoteButton.setOnClickListener(clickListener);
		clickListener = new MessageInputClickListener(this, 3);
		keyboardButtonAlt.setOnClickListener(clickListener);
		clickListener = new MessageInputClickListener(this, 4);
		attachButton.setOnClickListener(clickListener);
		clickListener = new MessageInputClickListener(this, 5);
		emoteDeleteButton.setOnClickListener(clickListener);
		clickListener = new MessageInputClickListener(this, 6);
		emoteSendButton.setOnClickListener(clickListener);
		clickListener = new MessageInputClickListener(this, 7);
		sendButton.setOnClickListener(clickListener);

		clickListener = new MessageInputClickListener(this, 8);
		attachImageButton.setOnClickListener(clickListener);

		// Press, release and drag on the hold-to-talk area reach the InputListener through this
		// helper.
		holdVoiceLayout.setOnTouchListener(new PanelTouchListener(this));

		// The grid shows the image ids of the same shared tag parser that afterTextChanged uses to
		// turn typed tags into images.
		EmoteGridAdapter emoteAdapter = new EmoteGridAdapter(AppConfig.INSTANCE.getTagParser().imageIds);
		emoteGrid.setAdapter(emoteAdapter);

		// 设置表情点击事件
		emoteGrid.setOnItemClickListener(new EmoteItemClickListener(this));

	}

	/**
	 * Only the title varies between calls; the content and both button labels come from string
	 * resources, and the confirm action goes to the shared AppSettingsAction.
	 */
	public static void showPermissionDialog(MessageInputPanel panel, String title){
		Context context = panel.getContext();
		PopupInfo popupInfo = new PopupInfo();
		popupInfo.enabled = true;
		String content = panel.getContext().getString(R.string.perm_asksetting);
		String cancelText = panel.getContext().getString(R.string.cancel);
		String confirmText = panel.getContext().getString(R.string.sure);
		AppSettingsAction listener = AppSettingsAction.INSTANCE;
		ConfirmPopupView popupView = new ConfirmPopupView(context, 0);
		popupView.title = title;
		popupView.content = content;
		popupView.hint = null;
		popupView.cancelText = cancelText;
		popupView.confirmText = confirmText;
		popupView.cancelListener = null;
		popupView.confirmListener = listener;
		popupView.isHideCancel = false;
		popupView.popupInfo = popupInfo;
		popupView.show();
	}

	/**
	 * Gives the field a custom cursor by reflection, writing a two-entry array holding the same
	 * drawable into the mCursorDrawable field of TextView's private mEditor. Null keeps the
	 * default cursor. If any field lookup or write fails, the exception is swallowed and the
	 * default cursor stays.
	 */
	private void setCursor(Drawable cursor) {
		if(cursor == null){
			return;
		}
		try{
			Field mCursorDrawableResField = null;
			mCursorDrawableResField = TextView.class.getDeclaredField("mCursorDrawableRes");
			mCursorDrawableResField.setAccessible(true);

			Object mEditor = null;
			Field mEditorField = TextView.class.getDeclaredField("mEditor");
			mEditorField.setAccessible(true);
			mEditor = mEditorField.get(inputEditText);

			Class<?> clazz = mEditor.getClass();
			Field mCursorDrawableField = clazz.getDeclaredField("mCursorDrawable");
			mCursorDrawableField.setAccessible(true);
			mCursorDrawableField.set(mEditor, new Drawable[] { cursor, cursor });

		}catch(Exception e){
		}
	}

	/**
	 * Switches between the attach button and the send button. INVISIBLE, unlike GONE, keeps the
	 * hidden view's space in the layout.
	 */
	public final void setSendButtonShown(boolean shown) {
		if(sendButtonShown == shown){
			return;
		}
		if(shown){
			attachButton.setVisibility(View.INVISIBLE);
			sendButtonLayout.setVisibility(View.VISIBLE);	
		}else{
			sendButtonLayout.setVisibility(View.INVISIBLE);
			attachButton.setVisibility(View.VISIBLE);
		}
		sendButtonShown = shown;
	}

	// 0、1: 文字输入  2: 按住说话  3: 表情面板  4: 附件面板
	public final void setInputState(int state){

		// Setting the current state again does nothing, so listeners never hear a change from a
		// state to itself.
		if(inputState == state){
			return;
		}

		int previousState = inputState;
		inputState = state;

		// The send button shows only when the new state keeps the text field in use and the field
		// has text. Example: state 3 with text "hi" shows it; state 4 with the same text hides it.
		if(state == 2 || state == 4 || inputEditText.getText().toString().length() <= 0){
			setSendButtonShown(false);
		}
		else{
			setSendButtonShown(true);
		}

		// The first switch opens at most one bottom panel: 4 opens attach, 3 opens emote, and any
		// other value closes both.
		switch(state){
			case 4:
				emotePanel.setVisibility(View.GONE);
				attachPanel.setVisibility(View.VISIBLE);
			break;
			case 3:
				attachPanel.setVisibility(View.GONE);
				emotePanel.setVisibility(View.VISIBLE);
			break;
			default:
				emotePanel.setVisibility(View.GONE);
				attachPanel.setVisibility(View.GONE);
		}

		// The second switch sets the toggle buttons and chooses between the field and the
		// hold-to-talk area; a value outside 0 to 4 changes only the panels above.
		switch(state){
			case 0:
			case 1:
				voiceButton.setVisibility(View.VISIBLE);
				keyboardButton.setVisibility(View.INVISIBLE);
				inputEditText.setVisibility(View.VISIBLE);
				holdVoiceLayout.setVisibility(View.GONE);

				emoteButton.setVisibility(View.VISIBLE);
				keyboardButtonAlt.setVisibility(View.INVISIBLE);

				inputEditText.requestFocus();

				if(inputListener != null){
					// States 0 and 1 both show the text field; the listener hears
					// onKeyboardHidden for 0 and onKeyboardShown for 1.
					if(state == 0){
						inputListener.onKeyboardHidden();
					}else{
						inputListener.onKeyboardShown();
					}
				}
				break;
			case 2:
				keyboardButton.setVisibility(View.VISIBLE);
				voiceButton.setVisibility(View.INVISIBLE);
				holdVoiceLayout.setVisibility(View.VISIBLE);
				inputEditText.setVisibility(View.GONE);

				emoteButton.setVisibility(View.VISIBLE);
				keyboardButtonAlt.setVisibility(View.INVISIBLE);

				inputEditText.requestFocus();
				break;
			case 3:

				voiceButton.setVisibility(View.VISIBLE);
				keyboardButton.setVisibility(View.INVISIBLE);
				inputEditText.setVisibility(View.VISIBLE);
				holdVoiceLayout.setVisibility(View.GONE);

				keyboardButtonAlt.setVisibility(View.VISIBLE);
				emoteButton.setVisibility(View.INVISIBLE);

				// Opening the emote panel is reported to the listener as the keyboard being
				// hidden; state 4 below does the same.
				if(inputListener != null){
					inputListener.onKeyboardHidden();
				}
				break;
			case 4:

				voiceButton.setVisibility(View.VISIBLE);
				keyboardButton.setVisibility(View.INVISIBLE);
				inputEditText.setVisibility(View.VISIBLE);
				holdVoiceLayout.setVisibility(View.GONE);

				emoteButton.setVisibility(View.VISIBLE);
				keyboardButtonAlt.setVisibility(View.INVISIBLE);

				if(inputListener != null){
					inputListener.onKeyboardHidden();
				}
				break;
		}

		// Reported last, once every view matches the new state, and it carries the state that was
		// left.
		if(inputListener != null){
			inputListener.onInputStateChanged(previousState, inputState);
		}
	}

	/**
	 * Hides the soft keyboard first in every case. In states 0 and 2 it returns false, so the
	 * caller can run its normal back handling. In any other state it resets to INITIAL_STATE and
	 * returns true to consume the press. Example: with the emote panel open (3), back closes the
	 * panel and returns true.
	 */
	public boolean handleBackPressed(Activity activity)
	{
		KeyboardUtils.hideSoftInput(activity);
		int curInputType = getCurInputType();
		if(curInputType == 0 || curInputType == 2){
			return false;
		}else{
			setInputState(INITIAL_STATE);
			return true;
		}
	}

	public int getCurInputType() {
		return inputState;
	}

	public SpXEditText getInputEditText() {

		return inputEditText;
	}

	public String getInputTxt() {
		return inputEditText.getText().toString();
	}

	// 这个点击无效
	@Override
	public void onClick(View v) {
		v.getId();
	}

	/**
	 * Losing focus ends typing at once rather than waiting for the timeout; gaining focus only
	 * records it.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if(focused && !hasFocus && typingListener != null){
			typingListener.onTypingStopped();
		}
		focused = hasFocus;	
	}

	/**
	 * Turns tags found by the shared tag parser into image spans in place. A tag counts as done
	 * when an ImageSpan already starts at its offset. The count check returns early when there are
	 * no more tags than spans, and each replace below runs this watcher again on the same text.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		String text = s.toString();
		Vector<TagParser.Tag> tags = AppConfig.INSTANCE.getTagParser().findTags(text);
		ImageSpan[] spans = s.getSpans(0, s.length(), ImageSpan.class);
		Set<Integer> spanStarts = new HashSet<Integer>();
		for(ImageSpan span : spans)
		{
			spanStarts.add(s.getSpanStart(span));
		}

		if(tags.size() <= spanStarts.size()){
			return;
		}

		for(TagParser.Tag tag : tags)
		{
			// Example: a tag at offset 5 with no ImageSpan starting at 5 is replaced here; a tag
			// at a spanned offset is skipped.
			if(!spanStarts.contains(tag.start)){
				ResourceDrawable drawable = null;
				try {
					// If the image fails to load, the error is printed and a null drawable goes on
					// to the span factory.
					drawable = new ResourceDrawable(getResources(), tag.imageRes);
				} catch (IOException e) {
					e.printStackTrace();
				}
				Spannable spannable = EmoteSpanFactory.createSpan(drawable, tag.text);
				// Replaces exactly the tag's own characters, from tag.start up to tag.start plus
				// its text length.
				s.replace(tag.start, tag.start + tag.text.length(), spannable);

			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
								  int after) {

	}

	/**
	 * Nonempty text sends onTypingStarted only at the start of a burst, and every change moves the
	 * hideTypingRunnable deadline to typingTimeout ms later. Example: with 1500 ms, edits at 0 and
	 * 1000 ms end typing at 2500 ms. Clearing the field does not cancel the pending timer.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before,
							  int count) {

		if(s.length() > 0){
			if(!typing){
				typing = true;
				if(typingListener != null){
					typingListener.onTypingStarted();
				}
			}
			removeCallbacks(hideTypingRunnable);
			postDelayed(hideTypingRunnable, typingTimeout);
		}

		// The send button follows only whether the field is empty, whatever the current input
		// state.
		if(s.length() > 0){
			setSendButtonShown(true);
		}else{
			setSendButtonShown(false);
		}
	}

	public void setInputListener(InputListener listener){
		inputListener = listener;
	}

	public void setTypingListener(TypingListener listener){
		typingListener = listener;
	}

	/**
	 * Posted on this view by onTextChanged. It reports a stop only if typing is still set, so a
	 * stop already sent for focus loss is not sent again.
	 */
	public Runnable hideTypingRunnable = new Runnable(){
		public void run() {
			if(typing){
				typing = false;
				if(typingListener != null){
					typingListener.onTypingStopped();
				}
			}
		}
	};

	/**
	 * Touch callbacks come from the hold-to-talk area, onEnterPressed from the editor's send
	 * action, and keyboard and state callbacks from setInputState.
	 */
	public interface InputListener {
		public void onTouchPressed();
		public void onTouchReleased();
		public void onTouchInside();
		public void onTouchOutside();
		public void onEnterPressed();
		public void onKeyboardShown();
		public void onKeyboardHidden();
		public void onAttachImageClicked();
		public void onInputStateChanged(int from, int to);
	}

	/**
	 * Started once at the first nonempty change of a burst; stopped when the timeout runs out or
	 * the field loses focus.
	 */
	public interface TypingListener
	{
		public void onTypingStarted();
		public void onTypingStopped();
	}
}
