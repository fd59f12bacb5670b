/*
 * Builds RowFavorView instances with the row_favor layout inflated and their four child fields
 * bound. Constructors register the instance on its own notifier. onFinishInflate inflates the
 * layout once and fires the notifier, whose onViewChanged looks the children up by id. The build
 * methods serve rows made in code and call onFinishInflate themselves, since no XML inflation
 * will.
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

public final class RowFavorView_
    extends RowFavorView
    implements HasViews, OnViewChangedListener
{

    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public RowFavorView_(Context context) {
        super(context);
        init_();
    }

    public RowFavorView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public static RowFavorView build(Context context) {
        RowFavorView_ instance = new RowFavorView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        // The flag keeps repeated onFinishInflate calls from adding row_favor twice.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.row_favor, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Registration goes to the current static notifier, so this instance's own notifier is
        // swapped in for the call and the old one is put back.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static RowFavorView build(Context context, AttributeSet attrs) {
        RowFavorView_ instance = new RowFavorView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        username = ((TextView) hasViews.findViewById(R.id.username));
        userAvatar = ((ImageView) hasViews.findViewById(R.id.userAvatar));
        date = ((TextView) hasViews.findViewById(R.id.date));
        description = ((TextView) hasViews.findViewById(R.id.description));
    }

}
