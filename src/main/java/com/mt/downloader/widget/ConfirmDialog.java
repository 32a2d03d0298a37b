/*
 * Generic confirm dialog put together by its nested Builder. Callers give each text as a string
 * resource id (Integer) or a String, toggle the cancel button, input mode, checkbox and rating
 * bar, then call build. build inflates the layout, binds each value to its view, sends confirm and
 * cancel clicks to a BaseDialogFragment.ConfirmListener and sizes the window to 80% of the screen
 * width. Checkbox and rating changes go to their own listener interfaces when those are set.
 */
package com.mt.downloader.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.kwtake.downloader.R;

import util.ActivityUtils;

/**
 * 项目名称：InsDownload
 * 类描述：通用对话框
 */
public class ConfirmDialog extends Dialog {


    public ConfirmDialog(Context context) {
        super(context);
    }


    /**
     * The constructor build uses, with the dialog style passed as theme.
     */
    public ConfirmDialog(Context context, int theme) {
        super(context, theme);
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
    }


    public interface CheckedListener {

        void onChecked(boolean isChecked);
    }


    public interface RatingListener {
        void onRatingChanged(float rating);
    }


    /**
     * Text fields are read once in build, while listeners, content, inputMode and context are read
     * again at event time through the click handlers, so changing those after build still affects
     * the dialog.
     */
    public static class Builder {

        public Context context;

        /**
         * Any replacement layout must contain every view id that build looks up.
         */
        public int layoutId = R.layout.confirm_dialog;

        public View contentView;

        public Object title;

        public boolean titleVisible = true;

        public Object content;

        public boolean contentVisible = true;

        public Object confirmText;

        public Object cancelText;

        public Object checkBoxText;

        public boolean cancelVisible = true;

        /**
         * Defaults to false, so build makes a dialog the back key does not cancel unless this is
         * changed.
         */
        public boolean cancelable = false;

        public boolean inputMode = false;

        public BaseDialogFragment.ConfirmListener confirmListener;

        public CheckedListener checkedListener;

        public RatingListener ratingListener;


        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }


        public Builder setCheckedListener(CheckedListener checkedListener) {
            this.checkedListener = checkedListener;
            return this;
        }


        public Builder setTitle(Object title) {
            this.title = title;
            return this;
        }


        public Builder setContent(Object content) {
            this.content = content;
            return this;
        }


        public Builder setConfirmText(Object confirmText) {
            this.confirmText = confirmText;
            return this;
        }


        public Builder setCancelText(Object cancelText) {
            this.cancelText = cancelText;
            return this;
        }


        public Builder setCheckBoxText(Object checkBoxText) {
            this.checkBoxText = checkBoxText;
            return this;
        }


        public Builder setCancelVisible(boolean cancelVisible) {
            this.cancelVisible = cancelVisible;
            return this;
        }


        /**
         * Input mode hides the content text view and shows the edit box instead; content then
         * pre-fills that edit box.
         */
        public Builder setInputMode(boolean inputMode) {
            this.inputMode = inputMode;
            this.contentVisible = !inputMode;
            return this;
        }


        public Builder setConfirmListener(BaseDialogFragment.ConfirmListener confirmListener) {
            this.confirmListener = confirmListener;
            return this;
        }


        public Builder setRatingListener(RatingListener ratingListener) {
            this.ratingListener = ratingListener;
            return this;
        }


        private void notifyChecked(CompoundButton buttonView, boolean isChecked) {
            if (checkedListener != null) {
                checkedListener.onChecked(isChecked);
            }
        }


        private void notifyRating(RatingBar ratingBar, float rating, boolean fromUser) {
            if (ratingListener != null) {
                ratingListener.onRatingChanged(rating);
            }
        }


        /**
         * In input mode the confirm payload is the edit box's current Editable, otherwise the
         * content object as given. The listener is called only while ActivityUtils.isActive
         * reports the context as active, but the dialog is dismissed either way.
         */
        private void onConfirmClick(EditText inputEditText, ConfirmDialog dialog, View view) {
            if (confirmListener != null) {
                Object data = content;
                if (inputMode) {
                    data = inputEditText.getText();
                }
                if (ActivityUtils.isActive(context)) {
                    confirmListener.onConfirm(data);
                }
            }
            dialog.dismiss();
        }


        private void onCancelClick(ConfirmDialog dialog, View view) {
            if (confirmListener != null &&
                    ActivityUtils.isActive(context)) {
                confirmListener.onCancel();
            }
            dialog.dismiss();
        }


        public ConfirmDialog build() {
            final ConfirmDialog dialog = new ConfirmDialog(context, R.style.CommonDialogStyle);
            LayoutInflater inflater = LayoutInflater.from(context);
            contentView = inflater.inflate(layoutId, null);
            TextView titleTextView = contentView.findViewById(R.id.tv_title);
            TextView contentTextView = contentView.findViewById(R.id.tv_content);
            TextView confirmButton = contentView.findViewById(R.id.btn_confirm);
            TextView cancelButton = contentView.findViewById(R.id.btn_cancel);
            EditText inputEditText = contentView.findViewById(R.id.et_content);

            titleTextView.setVisibility(titleVisible ? View.VISIBLE : View.GONE);
            cancelButton.setVisibility(cancelVisible ? View.VISIBLE : View.GONE);

            // Integer values are used as string resource ids and String values as literal text;
            // any other type leaves the view's text unchanged.
            if (title != null) {
                if (title instanceof Integer) {
                    titleTextView.setText((int) title);
                } else if (title instanceof String) {
                    titleTextView.setText((String) title);
                }
            }
            if (content != null) {
                if (inputMode) {
                    // In input mode content must be a String, as it is cast directly.
                    inputEditText.setText((String) content);
                } else if (content instanceof Integer) {
                    contentTextView.setText((int) content);
                } else if (content instanceof String) {
                    contentTextView.setText((String) content);
                }
            }
            contentTextView.setVisibility(contentVisible ? View.VISIBLE : View.GONE);
            inputEditText.setVisibility(inputMode ? View.VISIBLE : View.GONE);
            contentTextView.setMovementMethod(new ScrollingMovementMethod());
            contentTextView.setScrollbarFadingEnabled(true);

            RatingBar ratingBar = contentView.findViewById(R.id.rating_bar);
            // The rating bar is shown only when a rating listener is set, though its change
            // handler is attached either way.
            if (ratingListener != null) {
                ratingBar.setVisibility(View.VISIBLE);
            }
            ratingBar.setOnRatingBarChangeListener(this::notifyRating);

            CheckBox checkbox = contentView.findViewById(R.id.cb_box);
            if (checkBoxText != null) {
                checkbox.setVisibility(View.VISIBLE);
                if (checkBoxText instanceof Integer) {
                    checkbox.setText((int) checkBoxText);
                } else if (checkBoxText instanceof String) {
                    checkbox.setText((String) checkBoxText);
                }
            }
            // Checkbox changes reach checkedListener through notifyChecked, which skips the call
            // while no listener is set.
            checkbox.setOnCheckedChangeListener(this::notifyChecked);

            if (confirmText != null) {
                if (confirmText instanceof Integer) {
                    confirmButton.setText((int) confirmText);
                } else if (confirmText instanceof String) {
                    confirmButton.setText((String) confirmText);
                }
            }
            confirmButton.setOnClickListener((view) -> {
                onConfirmClick(inputEditText, dialog, view);
            });


            if (cancelText != null) {
                if (cancelText instanceof Integer) {
                    cancelButton.setText((int) cancelText);
                } else if (cancelText instanceof String) {
                    cancelButton.setText((String) cancelText);
                }
            }
            cancelButton.setOnClickListener((view) -> {
                onCancelClick(dialog, view);
            });

            dialog.addContentView(contentView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            Window window = dialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            // 80% of the screen width; e.g. 1080 px gives 864.
            double width = context.getResources().getDisplayMetrics().widthPixels * 0.8;
            lp.width = (int) width;
            lp.gravity = Gravity.CENTER;
            window.setAttributes(lp);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(contentView);
            // Uses the builder's cancelable flag, false unless changed.
            dialog.setCancelable(cancelable);
            return dialog;
        }

    }
}
