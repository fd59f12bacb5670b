/*
 * Subclass that inflates the dialog_meal_request layout into the view, binds the parent's view
 * fields and its two click handlers, and injects the preferences and utility helpers. Each
 * constructor calls init_, which injects the helpers and registers this view for view
 * notification. onFinishInflate inflates the layout once and notifies, which leads to
 * onViewChanged. onViewChanged binds the fields, attaches the order and date-button handlers, and
 * finally calls afterViews. The build factories construct in code and call onFinishInflate
 * directly, because no XML inflation will trigger it.
 */
package nl.bririvel.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import nl.bririvel.MyPrefs_;
import nl.bririvel.R;
import nl.bririvel.backend.models.Meal;
import nl.bririvel.utils.Utils_;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DialogMealRequest_
    extends DialogMealRequest
    implements HasViews, OnViewChangedListener
{

    /**
     * Makes sure the layout is inflated only once, even if onFinishInflate is called again.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public DialogMealRequest_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public DialogMealRequest_(Context context, Meal meal) {
        super(context, meal);
        init_();
    }

    public static DialogMealRequest build(Context context, Meal meal) {
        DialogMealRequest_ instance = new DialogMealRequest_(context, meal);
        // mMeal is set by the parent constructor before this point, so afterViews, reached through
        // this call, has the meal.
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.dialog_meal_request, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Temporarily installs this instance's notifier so the registration below attaches to it,
        // then puts the previous notifier back so other views being built are not affected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        mPrefs = new MyPrefs_(getContext());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mUtils = Utils_.getInstance_(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static DialogMealRequest build(Context context, AttributeSet attrs) {
        DialogMealRequest_ instance = new DialogMealRequest_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        selectDate = ((Button) hasViews.findViewById(R.id.selectDate));
        mealImage = ((ImageView) hasViews.findViewById(R.id.mealImage));
        numPortions = ((Spinner) hasViews.findViewById(R.id.numPortions));
        labelTotalPrice = ((TextView) hasViews.findViewById(R.id.labelTotalPrice));
        comment = ((EditText) hasViews.findViewById(R.id.comment));
        labelPrice = ((TextView) hasViews.findViewById(R.id.labelPrice));
        {
            View view = hasViews.findViewById(R.id.buttonAfhalen);
            // Handlers are attached only when the layout contains the view, so a missing button is
            // skipped rather than failing.
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        DialogMealRequest_.this.doAfhalen();
                    }
                });
            }
        }
        {
            // The date button gets its own listener; a click opens the date picker through
            // doSelectDate.
            View view = hasViews.findViewById(R.id.selectDate);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        DialogMealRequest_.this.doSelectDate();
                    }
                });
            }
        }
        // Called after all fields and listeners are in place, so afterViews can use every view.
        afterViews();
    }

}
