/*
 * Displays the comment thread of an alert in three styles chosen by the author of each comment.
 * System comments (user id SYSTEM_USER_ID) appear as a title with an optional user name. The
 * logged-in user's own comments go in the self container with a time, and other people's comments
 * show "name at time". Comments made while closing an alert get a green rounded background. Both
 * item ids and view types equal the row position, and the list may start null and be created by
 * add or addList.
 */
package com.lorbevan.alcarerapp.app.Alert_Notifications.Helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Alert_Notifications.ViewModel.CommentsInfo;
import com.lorbevan.alcarerapp.sdk.common.Helpers.TokenHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class CommentAdaptor extends RecyclerView.Adapter<CommentAdaptor.CommentViewHolder> {
    /**
     * Every row layout contains the title, self and other-commenter containers; a bind hides all
     * three and switches one of them to VISIBLE.
     */
    public static class CommentViewHolder extends RecyclerView.ViewHolder {
        TextView commentor;
        TextView comments;
        TextView selfComments;
        TextView selfCommentsTime;
        TextView txtTitle;
        TextView txtAlertAckUser;
        ConstraintLayout clCommentorContainor;
        ConstraintLayout clSelfCommentContainor;
        ConstraintLayout clAlertTitle;
        ConstraintLayout clSelfCommentInnerContainor;
        ConstraintLayout clCommentorInnerContainer;

        public CommentViewHolder(View v, Context context) {
            super(v);
            commentor = (TextView) v.findViewById(R.id.commentor);
            comments = (TextView) v.findViewById(R.id.comments);
            selfComments = (TextView) v.findViewById(R.id.selfComments);
            selfCommentsTime = (TextView) v.findViewById(R.id.selfCommentsTime);
            txtTitle = (TextView) v.findViewById(R.id.txtTitle);
            txtAlertAckUser = (TextView) v.findViewById(R.id.txtAlertAckUser);

            clCommentorContainor = (ConstraintLayout) v.findViewById(R.id.clCommentorContainor);
            clSelfCommentContainor = (ConstraintLayout) v.findViewById(R.id.clSelfCommentContainor);
            clAlertTitle = (ConstraintLayout) v.findViewById(R.id.clAlertTitle);
            clSelfCommentInnerContainor = (ConstraintLayout) v.findViewById(R.id.clSelfCommentInnerContainor);
            clCommentorInnerContainer = (ConstraintLayout) v.findViewById(R.id.clCommentorInnerContainer);
        }
    }

    /**
     * Kept by reference from the constructor; it may be null until add or addList creates it.
     */
    private List<CommentsInfo> comments;
    private Context mContext;

    @Override
    public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.alert_comment_row, parent, false);
        return new CommentViewHolder(view, parent.getContext());
    }

    public CommentAdaptor(List<CommentsInfo> commentsInfoList, Context context) {
        comments = commentsInfoList;
        mContext = context;
        // Stable ids come from getItemId, which returns the position.
        setHasStableIds(true);
    }

    @Override
    public void onBindViewHolder(CommentViewHolder commentViewHolder, int position) {
        // The format follows the device's 12/24-hour setting, so 14:05 shows as "14:05" or "02:05
        // PM" after the month and day.
        DateFormat sdf;
        if (android.text.format.DateFormat.is24HourFormat(mContext)) {
            sdf = new SimpleDateFormat("MMM dd HH:mm", Locale.getDefault());
        } else {
            sdf = new SimpleDateFormat("MMM dd hh:mm a", Locale.getDefault());
        }

        // A holder may have shown another author type before, so all three containers start
        // hidden.
        commentViewHolder.clAlertTitle.setVisibility(View.GONE);
        commentViewHolder.clSelfCommentContainor.setVisibility(View.GONE);
        commentViewHolder.clCommentorContainor.setVisibility(View.GONE);
        // System comments skip time parsing entirely, so generation_time is read only for user
        // comments.
        if(comments.get(position).user_id == Constants.SYSTEM_USER_ID) {
            commentViewHolder.clAlertTitle.setVisibility(View.VISIBLE);
            commentViewHolder.txtTitle.setText(comments.get(position).comment);
            if (comments.get(position).user_name != null) {
                commentViewHolder.txtAlertAckUser.setVisibility(View.VISIBLE);
                commentViewHolder.txtAlertAckUser.setText(comments.get(position).user_name);
            } else {
                commentViewHolder.txtAlertAckUser.setVisibility(View.GONE);
            }
        } else if (comments.get(position).user_id == (new TokenHelper()).retrieveLoginUserID()) {
            // generation_time is a string of epoch seconds, for example "1700000000", which
            // becomes 1,700,000,000,000 ms. A null or non-numeric value throws
            // NumberFormatException.
            Date commentTimeDate = new Date(TimeUnit.SECONDS.toMillis(Long.parseLong(comments.get(position).generation_time)));
            String commentTime = sdf.format(commentTimeDate);

            commentViewHolder.clSelfCommentContainor.setVisibility(View.VISIBLE);
            commentViewHolder.selfComments.setText(comments.get(position).comment);
            commentViewHolder.selfCommentsTime.setText(commentTime);

            // The green background marks comments made in state 3 or 4, the closing states.
            // setPadding takes pixels, here 8 on the right; other comments get the layout's
            // bubble colour and 8dp padding back.
            if (comments.get(position).state == Constants.ALERT_STATUS_CLOSE || comments.get(position).state == Constants.ALERT_STATUS_FALSE) {
                commentViewHolder.clSelfCommentInnerContainor.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_green));
                commentViewHolder.clSelfCommentInnerContainor.setPadding(0, 0, 8, 0);
            } else {
                commentViewHolder.clSelfCommentInnerContainor.setBackgroundResource(R.color.bubble_color);
                int padding = Math.round(8 * mContext.getResources().getDisplayMetrics().density);
                commentViewHolder.clSelfCommentInnerContainor.setPadding(padding, padding, padding, padding);
            }
        } else {
            Date commentTimeDate = new Date(TimeUnit.SECONDS.toMillis(Long.parseLong(comments.get(position).generation_time)));
            String commentTime = sdf.format(commentTimeDate);

            commentViewHolder.clCommentorContainor.setVisibility(View.VISIBLE);
            commentViewHolder.commentor.setText(comments.get(position).user_name + " at " + commentTime);
            commentViewHolder.comments.setText(comments.get(position).comment);

            if (comments.get(position).state == Constants.ALERT_STATUS_CLOSE || comments.get(position).state == Constants.ALERT_STATUS_FALSE) {
                commentViewHolder.clCommentorInnerContainer.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_green));
                commentViewHolder.clCommentorInnerContainer.setPadding(0, 0, 8, 0);
            } else {
                commentViewHolder.clCommentorInnerContainer.setBackgroundResource(R.color.bubble_color);
                int padding = Math.round(8 * mContext.getResources().getDisplayMetrics().density);
                commentViewHolder.clCommentorInnerContainer.setPadding(padding, padding, padding, padding);
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so after add inserts at index 0 every existing row's id shifts
        // by one.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position becomes its own view type, so RecyclerView only hands a holder back to the
        // same position it was created for.
        return position;
    }

    @Override
    public int getItemCount() {
        return comments != null ? comments.size() : 0;
    }

    /**
     * Inserts at index 0, so the newest comment is shown first.
     */
    public void add(CommentsInfo commentsInfo) {
        if (comments == null) {
            comments = new ArrayList<>();
        }
        comments.add(0, commentsInfo);
        notifyDataSetChanged();
    }

    /**
     * Copies into the existing list after clearing it, creating the list first if there is none.
     */
    public void addList(List<CommentsInfo> commentsInfoList) {
        if (comments == null) {
            comments = new ArrayList<>();
        }
        comments.clear();
        comments.addAll(commentsInfoList);
        notifyDataSetChanged();
    }

    /**
     * With no list this does nothing, so no out-of-range index is reached.
     */
    public void remove(int position) {
        if (comments != null) {
            comments.remove(position);
            notifyDataSetChanged();
        }
    }

    /**
     * Maps an alert state to a label: 2 gives "In progress comment", 3 or 4 gives "Closing
     * comment", and anything else gives "Commented".
     */
    private String getAlertState(int state) {
        switch (state) {
            case Constants.ALERT_STATUS_INPROGRESS:
                return "In progress comment";
            case Constants.ALERT_STATUS_CLOSE:
            case Constants.ALERT_STATUS_FALSE:
                return "Closing comment";
            default:
                return "Commented";
        }
    }
}
