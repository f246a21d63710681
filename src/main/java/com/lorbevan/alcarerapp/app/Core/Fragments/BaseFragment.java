package com.lorbevan.alcarerapp.app.Core.Fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.lorbevan.alcarerapp.app.Core.Helper.ALApplicationContext;
import com.lorbevan.alcarerapp.app.Core.View.BaseActivity;

abstract public class BaseFragment extends Fragment {

    protected BaseActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (  context instanceof BaseActivity)
        {
            activity = (BaseActivity) context;
        }
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        if (  activity instanceof BaseActivity)
        {
            this.activity = (BaseActivity) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    protected void setTitle(String title) {
        if (activity != null) {
            activity.setTitle(title, "");
        }
    }

    protected void setTitle(String title, String icon) {
        if (activity != null) {
            activity.setTitle(title, icon);
        }
    }

    /**
     * Shows the soft keypad in the activity.
     */
    protected void showSoftKeypad() {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    /**
     * Shows the soft keypad targeted towards given {@code view}.
     *
     * @param view The view to be focused.
     */
    protected void showSoftKeypad(View view) {
        if(view != null && view.requestFocus() ) {

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Hide the soft keypad from the activity.
     */
    protected void hideSoftKeypad() {
        if (getActivity() != null && getActivity().getCurrentFocus() != null && getActivity().getCurrentFocus().getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Shows the progress dialog.
     */
    protected void showProgress() {
        if (activity != null) {
            activity.showProgress();
        }
    }

    protected void showProgress(DialogInterface.OnCancelListener cancelListener) {
        if (activity != null) {
            activity.showProgress(cancelListener);
        }
    }

    /**
     * Hide the progress dialog.
     */
    protected void hideProgress() {
        if (activity != null) {
            activity.hideProgress();
        }
    }

    /**
     * Shows the given message, as a toast if no activity is attached.
     */
    protected void showMessage(String messageContent) {
        if (activity != null) {
            activity.showMessage(messageContent);
        }
        else
        {
            Toast.makeText(ALApplicationContext.getContext(), messageContent, Toast.LENGTH_LONG).show();
        }
    }

    public void hideAlert() {
        if (activity != null) {
            activity.hideAlert();
        }
    }

    /**
     * Shows an ok button in the alert dialog
     *
     * @param messageId        message to be shown
     * @param clickListener    Callback for the button; called directly if no activity is attached
     */
    protected void showInfoAlert(String messageId, DialogInterface.OnClickListener clickListener) {
        if (activity != null) {
            activity.showInfoAlert(messageId, clickListener);
        }
        else if (clickListener != null)
        {
            clickListener.onClick(new DialogInterface() {

                @Override
                public void cancel() {}

                @Override
                public void dismiss() {}

            }, 0);
        }
    }

    /**
     * Shows an alert dialog
     * @param titleId          title to be shown
     * @param messageId        message to be shown
     * @param positiveBtnId    positive button text
     * @param negativeBtnId    negative button text
     * @param clickListener  Callback for positive button
     * @param modal            True to make the alert dialog modal else false
     */
    protected void showAlert(String titleId, String messageId, String positiveBtnId, String negativeBtnId,
                             DialogInterface.OnClickListener clickListener,
                             DialogInterface.OnClickListener alertConfirmationListener,
                             Drawable iconId, boolean modal) {
        if (activity != null) {
            activity.showAlert(titleId, messageId, positiveBtnId, negativeBtnId, clickListener, alertConfirmationListener, iconId, modal);
        }
    }

    /**
     * Shows an alert dialog
      * @param titleId          title to be shown
     * @param messageId        message to be shown
     * @param positiveBtnId    positive button text
     * @param negativeBtnId    negative button text
     * @param clickListener  Callback for positive button
     * @param modal            True to make the alert dialog modal else false
     */
    protected void showAlert(int titleId, int messageId, int positiveBtnId, int negativeBtnId,
                             DialogInterface.OnClickListener clickListener,
                             DialogInterface.OnClickListener alertConfirmationListener,
                             int iconId, boolean modal) {
        if (activity != null) {
            activity.showAlert(titleId, messageId, positiveBtnId, negativeBtnId, clickListener, alertConfirmationListener, iconId, modal);
        }
    }

    /**
     * Show a list of items in the dialog
     * @param titleId   title to be shown
     * @param itemsIds  list of items to be shown
     * @param clickListener Item clicked event handler
     */
    protected void showAlertForItemSelection(int titleId, String[] itemsIds, DialogInterface.OnClickListener clickListener) {
        if (activity != null) {
            activity.showAlertForItemSelection(titleId, 0, itemsIds, clickListener);
        }
    }

    /**
     * Show a list of items in the dialog
     * @param titleId   title to be shown
     * @param itemsIds  list of items to be shown
     * @param clickListener Item clicked event handler
     */
    protected void showAlertForItemSelection(int titleId, int itemSelected, String[] itemsIds, DialogInterface.OnClickListener clickListener) {
        if (activity != null) {
            activity.showAlertForItemSelection(titleId, itemSelected, itemsIds, clickListener);
        }
    }

    protected void showTimeSelectionDialog(int title, int startRange, int endRange, int currentValue, DialogInterface.OnClickListener clickListener) {
        if (activity != null) {
            activity.showTimeSelectionDialog(title, startRange, endRange, currentValue, clickListener);
        }
    }

    /**
     * Called by the hosting Dashboard for every MQTT message that arrives.
     */
    public abstract void onMqttMessageReceived(String topic, String message);

    /**
     * Called by the hosting Dashboard once the MQTT connection is up.
     */
    public abstract void onMqttConnected();

    protected void showInfoAlertWithClose(String message) {
        if (activity != null) {
            activity.showInfoAlertWithClose(message, null);
        }
    }

    protected int getTheInstallationId() {
        return activity.getTheInstallationId();
    }

    /**
     * Carers see the visits of the installation they chose last; other roles the current one.
     */
    protected int getTheInstallationId_Carer(String role) {
        if ("carer".equals(role) || "carermanager".equals(role)) {
            return ALApplicationContext.getInstance().getInstallationId_Carer();
        }
        return getTheInstallationId();
    }

    protected String toCamelCase(String value) {
        return BaseActivity.toCamelCase(value);
    }

    /**
     * Makes a list inside a scrolling view as tall as all its rows.
     */
    protected void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
            height += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
    }
}
