package de.zenverio.freizeitparkcheck.api;

import de.zenverio.freizeitparkcheck.api.message.CommentAddMessage;
import de.zenverio.freizeitparkcheck.api.message.UploadTokenMessage;
import de.zenverio.freizeitparkcheck.api.result.CommentResult;
import de.zenverio.freizeitparkcheck.api.result.ImageContent;
import de.zenverio.freizeitparkcheck.api.result.ImageUploadResult;
import de.zenverio.freizeitparkcheck.api.result.ImageUploadTokenResult;
import de.zenverio.freizeitparkcheck.api.result.LastUpdateResult;
import de.zenverio.freizeitparkcheck.api.result.RatingResult;
import de.zenverio.freizeitparkcheck.api.result.StatusResult;
import de.zenverio.freizeitparkcheck.api.single.item.SingleItemCall;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

import static de.zenverio.freizeitparkcheck.api.HttpClient.*;

/**
 * Retrofit calls for the photo gallery across three paths. The gallery path lists, uploads and
 * deletes images. The rate path marks, sets or removes a like, chosen by HTTP method. The comment
 * path lists, adds and deletes comments and responses. Uploading is split in two: a POST with an
 * UploadTokenMessage yields an ImageUploadTokenResult, and a PUT carries a token query and the raw
 * bytes.
 */
public interface GalleryEndpoint
{
    /**
     * Single image by objectID on the gallery path, marked with ImageContent as the item type but
     * returning the LastUpdateResult wrapper.
     */
    @SingleItemCall(ImageContent.class)
    @GET(API_GALLERY)
    Call<LastUpdateResult> getImage(@Query("objectID") long ID);

    /**
     * The query key is "userId" with a lower-case d, unlike the "ID" keys used elsewhere.
     */
    @GET(API_GALLERY)
    Call<LastUpdateResult> getUserGallery(@Query("userId") long userID);

    /**
     * lastChange is an int sent as a query value, asking for a user gallery relative to that
     * change marker.
     */
    @GET(API_GALLERY)
    Call<LastUpdateResult> getUserGalleryLastChange(@Query("userId") long userID, @Query("lastChange") int lastChange);

    @POST(API_RATE)
    Call<StatusResult> markLikeAsRead(@Query("imageID")long imageID);

    /**
     * DELETE and PUT on the rate path both return this package's RatingResult, not the rating
     * subpackage type.
     */
    @DELETE(API_RATE)
    Call<RatingResult> deleteRate(@Query("imageID")long imageID);

    @PUT(API_RATE)
    Call<RatingResult> rateImage(@Query("imageID")long imageID);

    /**
     * Same path and method as deleteComment; the responseID or commentID key is what tells them
     * apart.
     */
    @DELETE(API_COMMENT)
    Call<CommentResult> deleteResponse(@Query("imageID")long imageID, @Query("responseID")long responseID);

    @DELETE(API_COMMENT)
    Call<CommentResult> deleteComment(@Query("imageID")long imageID, @Query("commentID")long commentID);

    @GET(API_COMMENT)
    Call<CommentResult> getCommentList(@Query("imageID")long imageID);

    @POST(API_COMMENT)
    Call<CommentResult>addComment(@Query("imageID")long imageID, @Body CommentAddMessage message);

    @POST(API_GALLERY)
    Call<ImageUploadTokenResult> uploadImage(@Body UploadTokenMessage data);

    /**
     * An okhttp RequestBody is sent as it is, bypassing the Jackson converter, so its media type
     * must be set by the caller.
     */
    @PUT(API_GALLERY)
    Call<ImageUploadResult> putUploadImage(@Query("token") String token, @Body RequestBody body);

    @DELETE(API_GALLERY)
    Call<StatusResult> deleteImage(@Query("imageID")long imageID);
}
