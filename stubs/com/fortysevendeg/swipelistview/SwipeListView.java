// Stand-in for the swipelistview library's SwipeListView: a plain ListView whose row clicks reach the listener; rows never swipe open.
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class SwipeListView extends ListView {
    public static final int SWIPE_MODE_NONE = 0;
    public static final int SWIPE_MODE_LEFT = 3;

    private SwipeListViewListener swipeListViewListener;

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (swipeListViewListener != null) {
                    swipeListViewListener.onClickFrontView(position);
                }
            }
        });
    }

    public void setSwipeListViewListener(SwipeListViewListener listener) {
        swipeListViewListener = listener;
    }

    /**
     * No row is ever open here, so there is nothing to close.
     */
    public void closeOpenedItems() {
    }
}
