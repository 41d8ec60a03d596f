/* Stand-in for the L-Dialogs library's CustomDialog: a titled AlertDialog with one positive button
   that closes it, built through CustomDialog.Builder. */
package uk.me.lewisdeane.ldialogs;

import android.content.Context;
import android.content.DialogInterface;

public class CustomDialog extends BaseDialog {

    private CustomDialog(Builder builder) {
        super(builder.mContext);
        setStyledTitle(builder.mTitle, 0, builder.mTitleTextSize, Alignment.LEFT);
        setButton(BUTTON_POSITIVE, builder.mPositiveText, (DialogInterface.OnClickListener) null);
    }

    public static class Builder {
        private final Context mContext;
        private final String mTitle;
        private final String mPositiveText;
        private int mTitleTextSize = 20;

        public Builder(Context context, String title, String positiveText) {
            mContext = context;
            mTitle = title;
            mPositiveText = positiveText;
        }

        public Builder titleTextSize(int size) {
            mTitleTextSize = size;
            return this;
        }

        public CustomDialog build() {
            return new CustomDialog(this);
        }
    }
}
