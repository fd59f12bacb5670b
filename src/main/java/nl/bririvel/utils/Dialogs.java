package nl.bririvel.utils;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;

import nl.bririvel.R;
import nl.bririvel.backend.models.Meal;
import nl.bririvel.views.DialogInloggen;
import nl.bririvel.views.DialogInloggen_;
import nl.bririvel.views.DialogMealPickup;
import nl.bririvel.views.DialogMealPickup_;
import nl.bririvel.views.DialogMealRequest;
import nl.bririvel.views.DialogMealRequest_;

/**
 * Factory methods for the app's custom dialogs and for the date and time picker fragments.
 */
public class Dialogs {

    /**
     * Using the AlertDialog.Builder to the inloggen dialog
     * @see DialogInloggen
     */
    public static AlertDialog Inloggen(Context context) {
        AlertDialog.Builder dBuilder = new AlertDialog.Builder(context);
        dBuilder.setTitle(R.string.inloggen);
        DialogInloggen dialogView = DialogInloggen_.build(context);
        dBuilder.setView(dialogView);
        // Create the dialog
        AlertDialog dialog = dBuilder.create();
        // Pass off the dialog to the dialog to allow itself to dismiss.
        // The builder has lost the dialog.
        dialogView.setDialog(dialog);
        return dialog;
    }

    /**
     * Builds a dialog with no title around a meal-pickup view for the given meal; the caller shows
     * it.
     */
    public static AlertDialog PickupMeal(Context context, Meal meal){
        AlertDialog.Builder dBuilder = new AlertDialog.Builder(context);

        DialogMealPickup dialogView = DialogMealPickup_.build(context, meal);
        dBuilder.setView(dialogView);

        // Create the dialog
        AlertDialog dialog = dBuilder.create();
        // Pass off the dialog to the dialog to allow itself to dismiss.
        // The builder has lost the dialog.
        dialogView.setDialog(dialog);
        return dialog;
    }
    /**
     * Builds a dialog with no title around a meal-request view for the given meal; the caller
     * shows it.
     */
    public static AlertDialog RequestMeal(Context context, Meal meal){
        AlertDialog.Builder dBuilder = new AlertDialog.Builder(context);
        DialogMealRequest dialogView = DialogMealRequest_.build(context, meal);
        dBuilder.setView(dialogView);

        // Create the dialog
        AlertDialog dialog = dBuilder.create();
        // Pass off the dialog to the dialog to allow itself to dismiss.
        // The builder has lost the dialog.
        dialogView.setDialog(dialog);
        return dialog;
    }

    /**
     * The listener is passed through the constructor, not through arguments, so a fragment that
     * the system recreates will not have a listener. The lint warning is suppressed for this
     * reason.
     */
    @SuppressLint("ValidFragment")
    public static class TimePickerFragment extends DialogFragment {

        TimePickerDialog.OnTimeSetListener listener;

        public TimePickerFragment(TimePickerDialog.OnTimeSetListener listener){
            this.listener = listener;
        }

        // use the current hour as the default value for the picker
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Calendar c = Calendar.getInstance();
            int hour = c.get(Calendar.HOUR_OF_DAY);
            // Minutes always start at 0, so the picker opens on the current whole hour, e.g. 14:00
            // at 14:37, in 24-hour format.
            int minute = 0;

            // create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), listener, hour, minute, true);
        }
    }

    @SuppressLint("ValidFragment")
    public static class DatePickerFragment extends DialogFragment {
        DatePickerDialog.OnDateSetListener listener;

        public DatePickerFragment(DatePickerDialog.OnDateSetListener listener){
            this.listener = listener;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, which is the same form DatePickerDialog expects, so it
            // is passed on unchanged.
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), listener, year, month, day);
        }
    }
}
