/*
 * Shows one gallery image and its threaded comments, for the image id passed in the "IMAGE_ID"
 * extra. onCreate only prepares the toolbar and the comment container. Each onResume fetches the
 * image and the comment list again, so the view refreshes whenever the activity returns to the
 * front. showComments rebuilds the container from the comments field, and addComment nests each
 * top-level comment's responses one level deep. A new comment or reply passes a login check and a
 * dialog before createComment posts it; the server answers with the full comment list, which
 * replaces comments and is redrawn.
 */
package de.zenverio.freizeitparkcheck.gallery;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.GalleryEndpoint;
import de.zenverio.freizeitparkcheck.api.HttpClient;
import de.zenverio.freizeitparkcheck.api.message.CommentAddMessage;
import de.zenverio.freizeitparkcheck.api.result.CommentContent;
import de.zenverio.freizeitparkcheck.api.result.CommentResult;
import de.zenverio.freizeitparkcheck.api.result.ImageContent;
import de.zenverio.freizeitparkcheck.api.result.LastUpdateResult;
import de.zenverio.freizeitparkcheck.api.result.UserDataResult;
import de.zenverio.freizeitparkcheck.push.FCMPushClientService;
import de.zenverio.freizeitparkcheck.user.UserProfileActivity;
import de.zenverio.freizeitparkcheck.util.CrownUtil;
import de.zenverio.freizeitparkcheck.util.DialogUtil;
import de.zenverio.freizeitparkcheck.util.LoginUtil;
import de.zenverio.freizeitparkcheck.util.TimeUtil;
import de.zenverio.freizeitparkcheck.util.cache.ImageCacheManager;
import de.zenverio.freizeitparkcheck.view.SocketTimeOutView;
import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GalleryCommentActivity extends AppCompatActivity {
    /**
     * Used for the comment avatars; loadPicture creates its own manager for the main image.
     */
    private ImageCacheManager cacheManager;
    /**
     * Set only when the image request returns exactly one gallery entry.
     */
    private ImageContent imageContent;
    /**
     * Stays 0 until onResume reads the extra; createComment and the notification cancel both use
     * it.
     */
    private long imageID = 0;
    LinearLayout commentList;
    /**
     * Replaced as a whole by each server response, never merged.
     */
    private List<CommentContent> comments = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cacheManager = new ImageCacheManager(this);
        setContentView(R.layout.activity_gallery_comment);
        setSupportActionBar(findViewById(R.id.toolbar));

        // Without an action bar the activity leaves at once, because the title and home button
        // below need it.
        if(getSupportActionBar() == null) {
            this.onBackPressed();
            return;
        } else {
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        commentList = findViewById(R.id.commentList);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(R.string.kommentare);
    }


    /**
     * Fetches the image by id and shows it only when the response is successful, has a body
     * flagged success and contains exactly one entry; any other result or a network failure leaves
     * the image view empty without a message.
     */
    private void loadPicture(long picId) {
        GalleryEndpoint endpoint = HttpClient.getHttpClient().create(GalleryEndpoint.class);
        endpoint.getImage(picId).enqueue(new Callback<LastUpdateResult>() {
            @Override
            public void onResponse(Call<LastUpdateResult> call, Response<LastUpdateResult> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    if(response.body().getGallery().size() == 1) {
                        imageContent = response.body().getGallery().get(0);

                        // This local manager shadows the field, so the main image uses a separate
                        // manager from the avatars.
                        ImageCacheManager cacheManager = new ImageCacheManager(GalleryCommentActivity.this);
                        ImageView imageView = GalleryCommentActivity.this.findViewById(R.id.imageView);
                        cacheManager.load(imageContent.getUrl(), imageView, imageView.getWidth());
                    }
                }
            }

            @Override
            public void onFailure(Call<LastUpdateResult> call, Throwable t) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = getIntent();
        // -1 marks a missing extra; in that case the activity goes back instead of loading
        // anything.
        if(intent.getLongExtra("IMAGE_ID", -1) != -1) {
            imageID = intent.getLongExtra("IMAGE_ID", -1);
            loadPicture(imageID);
            GalleryEndpoint endpoint = HttpClient.getHttpClient().create(GalleryEndpoint.class);
            // The extra is read again here; it holds the same value as imageID.
            endpoint.getCommentList(intent.getLongExtra("IMAGE_ID", -1)).enqueue(new Callback<CommentResult>() {
                @Override
                public void onResponse(Call<CommentResult> call, Response<CommentResult> response) {
                    // A missing body, as with an error status, gets the same error message as a
                    // network failure.
                    if(response.body() == null) {
                        SocketTimeOutView.showErrorMessage(GalleryCommentActivity.this);
                    } else {
                        comments = response.body().getComments();
                        showComments();
                    }
                }

                @Override
                public void onFailure(Call<CommentResult> call, Throwable t) {
                    SocketTimeOutView.showErrorMessage(GalleryCommentActivity.this);
                }
            });
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Cancels this image's comment notifications because the comments are now on screen, then
     * clears the container so repeated calls don't duplicate rows.
     */
    protected void showComments() {
        FCMPushClientService.cancelCommentNotifications(GalleryCommentActivity.this, imageID);
        commentList.removeAllViews();
        // An empty list shows a centered placeholder text; the padding values are in pixels.
        if(comments.size() == 0) {
            TextView noComments = new TextView(this);
            noComments.setPadding(16, 30, 16, 16);
            noComments.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            noComments.setText(getResources().getText(R.string.no_comments_found));
            noComments.setTextSize(20f);
            commentList.addView(noComments);
        } else {
            for(CommentContent comment : comments) {
                addComment(comment, commentList, false);
            }
        }
    }

    /**
     * Inflates one comment row into the given parent: the main list for top-level comments, or a
     * parent row's parentCommentList for responses.
     */
    public void addComment(CommentContent comment, ViewGroup commentList, boolean isResponse) {
        View convertView = getLayoutInflater().inflate(R.layout.row_comment, null);

        TextView usernameTextView = convertView.findViewById(R.id.username);
        usernameTextView.setText(comment.getUsername());
        CrownUtil.applyCrownIfPremium(this, usernameTextView, comment.isPremium(), 14);


        ImageButton answerButton = convertView.findViewById(R.id.addComment);
        // INVISIBLE keeps the row layout stable while hiding the reply button, so only top-level
        // comments can be answered.
        if(isResponse) {
            answerButton.setVisibility(View.INVISIBLE);
        } else {
            answerButton.setVisibility(View.VISIBLE);
        }
        // The reply passes this comment's id as parent; on a response row the button is invisible
        // and gets no clicks.
        answerButton.setOnClickListener(v -> showCommentCreate(comment.getCommentID()));

        TextView commentMessage = convertView.findViewById(R.id.commentText);
        commentMessage.setText(comment.getMessage());

        TextView dateTextView = convertView.findViewById(R.id.commentDate);
        dateTextView.setText(TimeUtil.getTimeAgo(this, comment.getDate()));

        CircleImageView imageView = convertView.findViewById(R.id.userAvatarImageView);
        // The avatar border takes the color of the commenter's group inside the load callback,
        // which runs whether or not the load succeeded.
        cacheManager.load(comment.getAvatar128(), imageView, (success, imageData) -> imageView.setBorderColor(ContextCompat.getColor(GalleryCommentActivity.this, UserDataResult.getColorForGroup(comment.getGroup()))));

        // One listener serves both the name and the avatar, opening the commenter's profile with
        // the user id and name.
        View.OnClickListener onClickListener = v -> {
            Intent intent = new Intent(GalleryCommentActivity.this, UserProfileActivity.class);
            intent.putExtra("USER_ID", comment.getUserID());
            intent.putExtra("USERNAME", comment.getUsername());
            startActivity(intent);
        };

        usernameTextView.setOnClickListener(onClickListener);
        imageView.setOnClickListener(onClickListener);

        // Responses are added with isResponse true, so nesting stops after one level and deeper
        // responses are not shown.
        if(!isResponse) {
            LinearLayout responseList = convertView.findViewById(R.id.parentCommentList);
            for (CommentContent response : comment.getResponses()) {
                addComment(response, responseList, true);
            }
        }

        commentList.addView(convertView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_news_comment_menu, menu);

        // The write action is enabled every time the menu is built.
        MenuItem item = menu.findItem(R.id.write_comment);
        item.setEnabled(true);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            this.finish();
        } else if(id == R.id.write_comment) {
            // A null parent makes the new comment top-level rather than a reply.
            showCommentCreate(null);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showCommentCreate(Long parent) {
        // Stops when requireLogin returns false.
        if(!LoginUtil.requireLogin(this)) { return; }
        Dialog dialog = DialogUtil.createDialog(this, null, R.layout.layout_create_comment);
        // A null dialog also stops the flow before any view lookup.
        if (dialog == null) { return; }

        Button cancelButton = dialog.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(view -> dialog.dismiss());
        dialog.show();

        EditText commentText = dialog.findViewById(R.id.commentText);

        View okButton = dialog.findViewById(R.id.ok_button);
        okButton.setOnClickListener(view -> {
            // Text of five characters or fewer is rejected: "hello" fails and "hello!" passes, and
            // spaces count toward the length.
            if(commentText.getText().toString().length() <= 5) {
                commentText.setError(getResources().getString(R.string.empty_box));
            } else {
                // The dialog closes before the request is sent, so the typed text is not kept if
                // the request fails.
                dialog.dismiss();
                createComment(commentText.getText().toString(), parent);
            }
        });
    }

    /**
     * Posts the text with an optional parent id to the current imageID; null means a top-level
     * comment.
     */
    private void createComment(String commentText, Long parentID) {
        CommentAddMessage commentAddMessage = new CommentAddMessage(commentText, parentID);

        GalleryEndpoint endpoint = HttpClient.getHttpClient().create(GalleryEndpoint.class);
        endpoint.addComment(imageID, commentAddMessage).enqueue(new Callback<CommentResult>() {
            @Override
            public void onResponse(Call<CommentResult> call, Response<CommentResult> response) {
                if(response.body() == null) {
                    SocketTimeOutView.showErrorMessage(GalleryCommentActivity.this);
                } else {
                    // The server returns the complete updated list, so a full redraw is enough to
                    // show the new comment.
                    comments = response.body().getComments();
                    showComments();
                }
            }

            @Override
            public void onFailure(Call<CommentResult> call, Throwable t) {
                SocketTimeOutView.showErrorMessage(GalleryCommentActivity.this);
            }
        });
    }
}
