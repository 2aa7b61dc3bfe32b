package com.calvoria.android.wamo.activities.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.entities.Comment;

import java.util.List;

/**
 * The comment rows of CommentsFragment. Each row is tagged under R.id.user_tag with the comment's
 * author, which ViewItemActivity reads to open that person.
 */
public class CommentsAdapter extends ArrayAdapter<Comment> {

    public CommentsAdapter(Context context, List<Comment> comments) {
        super(context, R.layout.row_comment, comments);
    }

    /**
     * Every field and the tag are set on each call, because CommentsFragment measures all rows
     * with one reused view.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.row_comment, parent, false);
        }
        Comment comment = getItem(position);

        TextView userNameField = (TextView) row.findViewById(R.id.comment_user_name);
        TextView textField = (TextView) row.findViewById(R.id.comment_text);
        // A comment without an author shows its text only.
        userNameField.setText(comment.user != null ? "@" + comment.user.getUserName() : "");
        textField.setText(comment.text);
        row.setTag(R.id.user_tag, comment.user);

        return row;
    }
}
