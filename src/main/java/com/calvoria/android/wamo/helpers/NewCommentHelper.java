/*
 * Listens to a comment text field and, when the keyboard's done action fires with non-empty text,
 * posts a comment by the given user on the given item through the comment service. On success the
 * comment is also added to the item locally, the callback is told it worked, and the soft keyboard
 * is hidden. On a service failure the callback is told it failed.
 */
package com.calvoria.android.wamo.helpers;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.calvoria.android.wamo.entities.Comment;
import com.calvoria.android.wamo.entities.Item;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.services.exceptions.base.ServiceException;
import com.calvoria.android.wamo.services.interfaces.ICommentService;

public class NewCommentHelper implements TextView.OnEditorActionListener {

    private ICommentService commentService;
    private User user;
    private Item item;
    private CallbackInterface callback;

    public NewCommentHelper(ICommentService commentService, User currentUser, Item item, CallbackInterface callback) {
        this.commentService = commentService;
        this.user = currentUser;
        this.item = item;
        this.callback = callback;
    }

    @Override
    public boolean onEditorAction(TextView commentEntryView, int actionId, KeyEvent event) {
        Boolean consumed = false;
        String commentText = commentEntryView.getText().toString();

        // Other editor actions and empty text return false, so the system handles them as usual.
        if (actionId == EditorInfo.IME_ACTION_DONE && (commentText.length() > 0)) {
            {
                try {

                    Comment newComment = new Comment(user, commentText);
                    // Posting comes first, so a ServiceException leaves the item's local comments
                    // untouched.
                    commentService.postComment(newComment,item);
                    item.addNewComment(newComment);
                    // The view passed in must be an EditText, or this cast throws.
                    callback.onCommentAdded(true, item,  (EditText) commentEntryView);
                    consumed = true;
                    InputMethodManager imm = (InputMethodManager) commentEntryView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(commentEntryView.getWindowToken(), 0);

                } catch (ServiceException e) {
                    // The event stays unconsumed here, so the method returns false and the
                    // keyboard is not hidden.
                    callback.onCommentAdded(false, item,  (EditText) commentEntryView);
                }

            }
        }
        return consumed;
    }

    public interface CallbackInterface{
        void onCommentAdded(Boolean isCommentAdded, Item item, EditText commentView);
    }
}
