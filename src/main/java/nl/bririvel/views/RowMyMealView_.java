/*
 * Concrete row type to instantiate: it inflates R.layout.row_mymeal into itself, injects the Utils
 * bean and looks up the child views into the parent's fields. Construction registers this object
 * with its own OnViewChangedNotifier. onFinishInflate inflates once and fires that notifier, which
 * calls onViewChanged to assign title, spinner, mealType, description and image. The static build
 * methods call onFinishInflate directly, so rows created in code are ready for bind as soon as
 * build returns.
 */
package nl.bririvel.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import nl.bririvel.R;
import nl.bririvel.utils.Utils_;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RowMyMealView_ extends RowMyMealView
    implements HasViews, OnViewChangedListener
{

    /**
     * Keeps the layout from being inflated twice when onFinishInflate is reached both from build
     * and from the framework.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public RowMyMealView_(Context context) {
        super(context);
        init_();
    }

    public RowMyMealView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public static RowMyMealView build(Context context, AttributeSet attrs) {
        RowMyMealView_ instance = new RowMyMealView_(context, attrs);
        // Views created in code do not get onFinishInflate from a LayoutInflater, so it is called
        // here to inflate the layout and assign the fields.
        instance.onFinishInflate();
        return instance;
    }

    public static RowMyMealView build(Context context) {
        RowMyMealView_ instance = new RowMyMealView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.row_mymeal, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // The shared notifier is swapped for this instance's own, so that the registration lands
        // on it, and the previous one is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mUtils = Utils_.getInstance_(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        title = ((TextView) hasViews.findViewById(R.id.title));
        spinner = ((Spinner) hasViews.findViewById(R.id.spinner));
        mealType = ((TextView) hasViews.findViewById(R.id.mealType));
        description = ((TextView) hasViews.findViewById(R.id.description));
        image = ((ImageView) hasViews.findViewById(R.id.image));
    }

}
