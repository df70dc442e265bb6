// Stand-in for the unserved cn.spring.swiperefreshlayout library: a SwipeRefreshLayout that
// starts a pull only while the view given to setViewGroup is scrolled to its top.
package cn.spring.swiperefreshlayout.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class ScrollSwipeRefreshLayout extends SwipeRefreshLayout {
    private ViewGroup viewGroup;

    public ScrollSwipeRefreshLayout(Context context) { super(context); }

    public ScrollSwipeRefreshLayout(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setViewGroup(ViewGroup viewGroup) { this.viewGroup = viewGroup; }

    @Override
    public boolean canChildScrollUp() {
        if (viewGroup == null) return super.canChildScrollUp();
        return viewGroup.getScrollY() > 0 || viewGroup.canScrollVertically(-1);
    }
}
