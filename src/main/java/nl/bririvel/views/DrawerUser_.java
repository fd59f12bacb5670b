/*
 * Binds DrawerUser's child fields once inflation of the view's own children has finished. Unlike
 * the row classes, onFinishInflate inflates no layout here. It only fires this instance's
 * notifier, whose onViewChanged looks up subtitle, username and avatar by id among children
 * already present. Constructors register the instance on that notifier, and the build methods call
 * onFinishInflate themselves.
 */
package nl.bririvel.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import nl.bririvel.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DrawerUser_
    extends DrawerUser
    implements HasViews, OnViewChangedListener
{

    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public DrawerUser_(Context context) {
        super(context);
        init_();
    }

    public DrawerUser_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public static DrawerUser build(Context context) {
        DrawerUser_ instance = new DrawerUser_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        // Guarded so the lookup runs only once, even if onFinishInflate is called again.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Swaps in this instance's notifier so the static registration lands on it, then restores
        // the previous notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static DrawerUser build(Context context, AttributeSet attrs) {
        DrawerUser_ instance = new DrawerUser_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        subtitle = ((TextView) hasViews.findViewById(R.id.subtitle));
        username = ((TextView) hasViews.findViewById(R.id.username));
        avatar = ((ImageView) hasViews.findViewById(R.id.avatar));
    }

}
