/*
 * Builds RowMealView instances with row_meal inflated, their thirteen child fields bound and the
 * preference and utility helpers supplied. The constructors run init_, which creates the MyPrefs_
 * wrapper, fetches the Utils_ instance and registers the row on its own notifier. onFinishInflate
 * inflates the layout once and fires that notifier, so onViewChanged can look up each child by id.
 * bind depends on all of these, so a row must pass through a constructor and onFinishInflate
 * first; build does both for rows made in code.
 */
package nl.bririvel.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import nl.bririvel.MyPrefs_;
import nl.bririvel.R;
import nl.bririvel.utils.Utils_;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RowMealView_
    extends RowMealView
    implements HasViews, OnViewChangedListener
{

    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public RowMealView_(Context context) {
        super(context);
        init_();
    }

    public RowMealView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public static RowMealView build(Context context) {
        RowMealView_ instance = new RowMealView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        // The flag stops a second onFinishInflate call from adding row_meal again.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.row_meal, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // The helpers are set while this instance's notifier is current. The previous notifier is
        // restored at the end, so registrations made by other views are unaffected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        mPrefs = new MyPrefs_(getContext());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mUtils = Utils_.getInstance_(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static RowMealView build(Context context, AttributeSet attrs) {
        RowMealView_ instance = new RowMealView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        seperator = hasViews.findViewById(R.id.seperator);
        labelDeadline = ((TextView) hasViews.findViewById(R.id.labelDeadline));
        labelPortions = ((TextView) hasViews.findViewById(R.id.labelPortions));
        description = ((TextView) hasViews.findViewById(R.id.description));
        overlay = hasViews.findViewById(R.id.overlay);
        labelPrice = ((TextView) hasViews.findViewById(R.id.labelPrice));
        title = ((TextView) hasViews.findViewById(R.id.title));
        labelDate = ((TextView) hasViews.findViewById(R.id.labelDate));
        location = ((TextView) hasViews.findViewById(R.id.location));
        requestImage = ((ImageView) hasViews.findViewById(R.id.requestImage));
        labelCook = ((TextView) hasViews.findViewById(R.id.labelCook));
        // The requestText field maps to the extraRequestInfo id, as its ViewById annotation names.
        requestText = ((TextView) hasViews.findViewById(R.id.extraRequestInfo));
        image = ((ImageView) hasViews.findViewById(R.id.image));
    }

}
