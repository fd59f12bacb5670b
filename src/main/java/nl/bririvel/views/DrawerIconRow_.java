/*
 * Builds DrawerIconRow instances with their layout inflated and their child fields bound. Each
 * constructor registers the instance as a listener on its own notifier. onFinishInflate then
 * inflates drawer_listrow once and fires that notifier, which calls onViewChanged to look up the
 * children by id. The build methods call onFinishInflate directly for rows created in code.
 */
package nl.bririvel.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import nl.bririvel.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DrawerIconRow_
    extends DrawerIconRow
    implements HasViews, OnViewChangedListener
{

    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public DrawerIconRow_(Context context) {
        super(context);
        init_();
    }

    public DrawerIconRow_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public static DrawerIconRow build(Context context, AttributeSet attrs) {
        DrawerIconRow_ instance = new DrawerIconRow_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        // The flag ensures the layout is added only once, however often onFinishInflate runs.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.drawer_listrow, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // The static registration targets whichever notifier is current, so this instance's
        // notifier is swapped in for the call and the previous one is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static DrawerIconRow build(Context context) {
        DrawerIconRow_ instance = new DrawerIconRow_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        counter = ((TextView) hasViews.findViewById(R.id.counter));
        content = hasViews.findViewById(R.id.content);
        text = ((TextView) hasViews.findViewById(R.id.text));
        seperator = hasViews.findViewById(R.id.seperator);
    }

}
