/*
 * Subclass that inflates the dialog_meal_pickup layout into the view, binds the parent's view
 * fields and its order button, and injects the preferences and utility helpers. Each constructor
 * runs init_ to inject the helpers and register for view notification. onFinishInflate then
 * inflates once and notifies, which triggers onViewChanged to bind the fields and finally call
 * afterViews. The build factories create an instance in code and call onFinishInflate themselves,
 * because no XML inflation will do it for them.
 */
package nl.bririvel.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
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

public final class DialogMealPickup_
    extends DialogMealPickup
    implements HasViews, OnViewChangedListener
{

    /**
     * Keeps the layout from being inflated a second time if onFinishInflate runs again.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public DialogMealPickup_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public DialogMealPickup_(Context context, Meal meal) {
        super(context, meal);
        init_();
    }

    public static DialogMealPickup build(Context context, Meal meal) {
        DialogMealPickup_ instance = new DialogMealPickup_(context, meal);
        // The meal is already stored by the parent constructor, so the afterViews call reached
        // from here sees it.
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.dialog_meal_pickup, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Swaps in this instance's notifier so the listener registration below lands on it, then
        // restores the previous notifier so other views being built are not affected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        mPrefs = new MyPrefs_(getContext());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mUtils = Utils_.getInstance_(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static DialogMealPickup build(Context context, AttributeSet attrs) {
        DialogMealPickup_ instance = new DialogMealPickup_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        comment = ((EditText) hasViews.findViewById(R.id.comment));
        labelTotalPrice = ((TextView) hasViews.findViewById(R.id.labelTotalPrice));
        mealImage = ((ImageView) hasViews.findViewById(R.id.mealImage));
        labelPrice = ((TextView) hasViews.findViewById(R.id.labelPrice));
        numPortions = ((Spinner) hasViews.findViewById(R.id.numPortions));
        labelDate = ((TextView) hasViews.findViewById(R.id.labelDate));
        {
            View view = hasViews.findViewById(R.id.buttonAfhalen);
            // A layout without the button simply gets no click handler.
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        DialogMealPickup_.this.doAfhalen();
                    }
                });
            }
        }
        // Runs last, so afterViews sees every bound field.
        afterViews();
    }

}
