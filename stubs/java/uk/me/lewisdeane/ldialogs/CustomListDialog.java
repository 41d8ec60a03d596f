/* Stand-in for the L-Dialogs library's CustomListDialog: an AlertDialog whose view is a ListView of
   the given items (each may hold HTML such as <font>, shown through Html.fromHtml). A click on an
   item reaches the ListClickListener; the dialog stays open until the listener dismisses it. */
package uk.me.lewisdeane.ldialogs;

import android.content.Context;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class CustomListDialog extends BaseDialog {
    private final String[] mItems;
    private final ListView mListView;
    private ListClickListener mListClickListener;

    private CustomListDialog(Builder builder) {
        super(builder.mContext, builder.mDarkTheme);
        mItems = builder.mItems;
        setStyledTitle(builder.mTitle, builder.mTitleColorRes, builder.mTitleTextSize, builder.mTitleAlignment);
        mListView = new ListView(getContext());
        mListView.setAdapter(new ItemAdapter(getContext(), builder));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mListClickListener != null) {
                    mListClickListener.onListItemSelected(position, mItems, mItems[position]);
                }
            }
        });
        setView(mListView);
    }

    public void setListClickListener(ListClickListener listener) {
        mListClickListener = listener;
    }

    @Override
    public ListView getListView() {
        return mListView;
    }

    public interface ListClickListener {
        void onListItemSelected(int position, String[] items, String item);
    }

    /**
     * Rows come from the item layout, whose root is the TextView that takes the item's text.
     */
    private static class ItemAdapter extends ArrayAdapter<String> {
        private final Builder mBuilder;

        ItemAdapter(Context context, Builder builder) {
            super(context, builder.mListItemLayoutId, builder.mItems);
            mBuilder = builder;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView text = (TextView) super.getView(position, convertView, parent);
            text.setText(Html.fromHtml(getItem(position)));
            if (mBuilder.mItemColorRes != 0) {
                text.setTextColor(getContext().getResources().getColor(mBuilder.mItemColorRes));
            }
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, mBuilder.mItemTextSize);
            text.setGravity(mBuilder.mItemAlignment.gravity);
            return text;
        }
    }

    public static class Builder {
        private final Context mContext;
        private final String mTitle;
        private final String[] mItems;
        private boolean mDarkTheme;
        private int mTitleColorRes;
        private int mTitleTextSize = 20;
        private Alignment mTitleAlignment = Alignment.LEFT;
        private int mItemColorRes;
        private int mItemTextSize = 18;
        private Alignment mItemAlignment = Alignment.LEFT;
        private int mListItemLayoutId = android.R.layout.simple_list_item_1;

        public Builder(Context context, String title, String[] items) {
            mContext = context;
            mTitle = title;
            mItems = items;
        }

        public Builder darkTheme(boolean darkTheme) {
            mDarkTheme = darkTheme;
            return this;
        }

        public Builder titleColorRes(int colorRes) {
            mTitleColorRes = colorRes;
            return this;
        }

        public Builder titleTextSize(int size) {
            mTitleTextSize = size;
            return this;
        }

        public Builder titleAlignment(Alignment alignment) {
            mTitleAlignment = alignment;
            return this;
        }

        public Builder itemColorRes(int colorRes) {
            mItemColorRes = colorRes;
            return this;
        }

        public Builder itemTextSize(int size) {
            mItemTextSize = size;
            return this;
        }

        public Builder itemAlignment(Alignment alignment) {
            mItemAlignment = alignment;
            return this;
        }

        public Builder listItemLayoutId(int layoutId) {
            mListItemLayoutId = layoutId;
            return this;
        }

        public CustomListDialog build() {
            return new CustomListDialog(this);
        }
    }
}
