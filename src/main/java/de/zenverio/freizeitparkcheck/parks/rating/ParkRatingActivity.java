/*
 * Lets the user rate one park, attraction, event or show by tapping or dragging across rows of
 * five star images, then sends the chosen values to the server. onCreate reads the rating type and
 * the object to rate from the intent extras and stores the object in the matching static field.
 * showRating then builds one RatingRow per rating entry from that object. onRateSaveClick gathers
 * every row's id and current value into one RateMessage and posts it to the endpoint chosen by the
 * type. The activity closes on a successful response and shows an error dialog otherwise.
 */
package de.zenverio.freizeitparkcheck.parks.rating;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.AttractionEndpoint;
import de.zenverio.freizeitparkcheck.api.HttpClient;
import de.zenverio.freizeitparkcheck.api.ParkEndpoint;
import de.zenverio.freizeitparkcheck.api.message.RateContentMessage;
import de.zenverio.freizeitparkcheck.api.message.RateMessage;
import de.zenverio.freizeitparkcheck.api.result.AttractionDetailsResult;
import de.zenverio.freizeitparkcheck.api.result.park.ParkColorSet;
import de.zenverio.freizeitparkcheck.api.result.park.ParkEventDetailContent;
import de.zenverio.freizeitparkcheck.api.result.park.ParkResult;
import de.zenverio.freizeitparkcheck.api.result.park.ParkShowDetailContent;
import de.zenverio.freizeitparkcheck.api.result.rating.RatingContent;
import de.zenverio.freizeitparkcheck.api.result.rating.RatingResult;
import de.zenverio.freizeitparkcheck.util.BlurViewUtil;
import de.zenverio.freizeitparkcheck.util.DesignUtil;
import de.zenverio.freizeitparkcheck.util.cache.ImageCacheManager;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ParkRatingActivity extends AppCompatActivity {

  /**
   * Only the field matching ratingType is set by onCreate, and the later switch statements read
   * only that one; being static, the others keep whatever an earlier instance stored.
   */
  public static ParkResult park;
  public static AttractionDetailsResult attraction;
  public static ParkEventDetailContent event;
  public static ParkShowDetailContent show;
  /**
   * Optional park theme from the "parkContent" extra; when it is null, applyDesign does nothing.
   */
  private ParkColorSet colorSet;
  private RatingType ratingType;
  private ImageCacheManager cacheManager;
  /**
   * Holds the rows in the same order as their views appear, and onRateSaveClick sends the ratings
   * in that order.
   */
  private final List<RatingRow> rowList = new ArrayList<>();
  private Button submitButton;
  private ProgressBar progressBar;

  public enum RatingType {
    Park, Attraction, Event, Show
  }

  /**
   * Themes the screen only for a highlighted color set, picking the dark or light background
   * string by the current dark-mode setting; the strings go through Color.parseColor, so they must
   * be color strings it accepts.
   */
  private void applyDesign() {
    if (colorSet != null && colorSet.isHighlighted()) {
      DesignUtil.applyDesign(this, colorSet);
      View parentLayout = findViewById(R.id.contentLayout);
      if (DesignUtil.isDarkModeEnabled(this)) {
        parentLayout.setBackgroundColor(Color.parseColor(colorSet.getAppColorDarkBackground()));
      } else {
        parentLayout.setBackgroundColor(Color.parseColor(colorSet.getAppColorBackground()));
      }
      DesignUtil.styleButtons((ViewGroup) parentLayout, colorSet, this);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    cacheManager = new ImageCacheManager(this);
    setContentView(R.layout.activity_rating);
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setHomeButtonEnabled(true);
    // The color set is read before the null-extras check, so its own null guard is needed here.
    if (getIntent().getExtras() != null && getIntent().getExtras().getSerializable("parkContent") != null) {
      colorSet = (ParkColorSet) getIntent().getExtras().getSerializable("parkContent");
    }

    if (getIntent().getExtras() == null) {
      finish();
      return;
    }
    // Without both extras and a rating type there is nothing to rate, so the activity closes
    // before any view setup or network use.
    ratingType = (RatingType) getIntent().getExtras().getSerializable("ratingType");
    if (ratingType == null) {
      finish();
      return;
    }
    // Each case casts "ratingObject" to the class for that type, so the caller must pass a
    // matching object; messageTextView is declared in the first case and reused by the later ones
    // because a switch shares one scope.
    switch (ratingType) {
      case Park:
        park = (ParkResult) getIntent().getExtras().getSerializable("ratingObject");
        getSupportActionBar().setTitle(R.string.rate_park_title);
        TextView messageTextView = findViewById(R.id.rate_message);
        messageTextView.setText(getString(R.string.rate_message, park.getTitle()));
        break;
      case Attraction:
        attraction = (AttractionDetailsResult) getIntent().getExtras().getSerializable("ratingObject");
        getSupportActionBar().setTitle(R.string.rate_attraction_title);
        messageTextView = findViewById(R.id.rate_message);
        messageTextView.setText(getString(R.string.rate_message, attraction.getAttraction().getTitle()));
        break;
      case Event:
        event = (ParkEventDetailContent) getIntent().getExtras().getSerializable("ratingObject");
        getSupportActionBar().setTitle(R.string.rate_event_title);
        messageTextView = findViewById(R.id.rate_message);
        messageTextView.setText(getString(R.string.rate_message, event.getTitle()));
        break;
      case Show:
        show = (ParkShowDetailContent) getIntent().getExtras().getSerializable("ratingObject");
        getSupportActionBar().setTitle(R.string.rate_show_title);
        messageTextView = findViewById(R.id.rate_message);
        messageTextView.setText(getString(R.string.rate_message, show.getTitle()));
        break;
    }

    applyDesign();

    submitButton = findViewById(R.id.submitButton);
    progressBar = findViewById(R.id.progressBar);
    // Tints the spinner with the primary dark color and hides it until a submit is in progress.
    progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN);
    progressBar.setVisibility(View.GONE);

    showRating();
  }

  public void onRateSaveClick(View view) {
    // Disabling the button while the request is in flight keeps a second tap from sending a
    // duplicate rating; every callback below enables it again.
    submitButton.setEnabled(false);
    progressBar.setVisibility(View.VISIBLE);

    RateMessage rateMessage = new RateMessage();
    // One RateContentMessage per row, pairing the server id of the rating entry with the value the
    // user last chose, for example 3.5.
    for (RatingRow row : rowList) {
      RateContentMessage rateContent = new RateContentMessage(row.id, row.rating);
      rateMessage.getRate().add(rateContent);
    }

    // Exactly one of the four branches runs, picked by ratingType; attractions use
    // AttractionEndpoint with the id of the wrapped attraction, while the other types use
    // ParkEndpoint.
    if (ratingType == RatingType.Attraction) {
      HttpClient
          .getHttpClient()
          .create(AttractionEndpoint.class)
          .rate(attraction.getAttraction().getId(), rateMessage)
          .enqueue(new Callback<RatingResult>() {
            @Override
            public void onResponse(Call<RatingResult> call, Response<RatingResult> response) {
              submitButton.setEnabled(true);
              progressBar.setVisibility(View.GONE);
              // A non-2xx status leaves the screen open with an error, so the user can try again.
              if (!response.isSuccessful()) {
                showErrorMessage(ParkRatingActivity.this.getString(R.string.rating_error));
                return;
              }
              // The RatingResult body is not read; a successful status is enough to close the
              // screen.
              finish();
            }

            @Override
            public void onFailure(Call<RatingResult> call, Throwable t) {
              submitButton.setEnabled(true);
              progressBar.setVisibility(View.GONE);

              showErrorMessage(ParkRatingActivity.this.getString(R.string.rating_error));
            }
          });
    }
    if (ratingType == RatingType.Park) {
      HttpClient
          .getHttpClient()
          .create(ParkEndpoint.class)
          .ratePark(park.getId(), rateMessage)
          .enqueue(new Callback<RatingResult>() {
            @Override
            public void onResponse(Call<RatingResult> call, Response<RatingResult> response) {
              submitButton.setEnabled(true);
              progressBar.setVisibility(View.GONE);
              if (!response.isSuccessful()) {
                showErrorMessage(ParkRatingActivity.this.getString(R.string.rating_error));
                return;
              }
              finish();
            }

            @Override
            public void onFailure(Call<RatingResult> call, Throwable t) {
              submitButton.setEnabled(true);
              progressBar.setVisibility(View.GONE);

              showErrorMessage(ParkRatingActivity.this.getString(R.string.rating_error));
            }
          });
    }
    // Events and shows are rated by their own event or show id, and the server replies with the
    // updated detail object rather than a RatingResult, though only the status is checked.
    if (ratingType == RatingType.Event) {
      HttpClient
          .getHttpClient()
          .create(ParkEndpoint.class)
          .rateParkEvent(event.getEventID(), rateMessage)
          .enqueue(new Callback<ParkEventDetailContent>() {
            @Override
            public void onResponse(Call<ParkEventDetailContent> call, Response<ParkEventDetailContent> response) {
              submitButton.setEnabled(true);
              progressBar.setVisibility(View.GONE);
              if (!response.isSuccessful()) {
                showErrorMessage(ParkRatingActivity.this.getString(R.string.rating_error));
                return;
              }
              finish();
            }

            @Override
            public void onFailure(Call<ParkEventDetailContent> call, Throwable t) {
              submitButton.setEnabled(true);
              progressBar.setVisibility(View.GONE);

              showErrorMessage(ParkRatingActivity.this.getString(R.string.rating_error));
            }
          });
    }
    if (ratingType == RatingType.Show) {
      HttpClient
          .getHttpClient()
          .create(ParkEndpoint.class)
          .rateParkShow(show.getShowID(), rateMessage)
          .enqueue(new Callback<ParkShowDetailContent>() {
            @Override
            public void onResponse(Call<ParkShowDetailContent> call, Response<ParkShowDetailContent> response) {
              submitButton.setEnabled(true);
              progressBar.setVisibility(View.GONE);
              if (!response.isSuccessful()) {
                showErrorMessage(ParkRatingActivity.this.getString(R.string.rating_error));
                return;
              }
              finish();
            }

            @Override
            public void onFailure(Call<ParkShowDetailContent> call, Throwable t) {
              submitButton.setEnabled(true);
              progressBar.setVisibility(View.GONE);

              showErrorMessage(ParkRatingActivity.this.getString(R.string.rating_error));
            }
          });
    }
  }

  /**
   * Shows message in a blurred dialog whose OK button only dismisses it; when BlurViewUtil returns
   * null, no message is shown.
   */
  private void showErrorMessage(String message) {
    Dialog dialog = BlurViewUtil.showBlurView(this, R.layout.error_layout);
    if (dialog == null) {
      return;
    }

    Button okButton = dialog.findViewById(R.id.error_ok_button);

    TextView errorTextview = dialog.findViewById(R.id.error_message);
    errorTextview.setText(message);
    okButton.setOnClickListener(view -> {
      dialog.dismiss();
    });
  }

  private void showRating() {
    LinearLayout layout = findViewById(R.id.ratingLinearList);
    // Clearing both the layout and rowList keeps views and submitted rows in step if this runs
    // more than once.
    layout.removeAllViews();
    rowList.clear();

    List<RatingContent> ratingList = null;
    switch (ratingType) {
      case Park:
        ratingList = park.getRating();
        break;
      case Attraction:
        ratingList = attraction.getRating();
        break;
      case Event:
        ratingList = event.getRating();
        break;
      case Show:
        ratingList = show.getRating();
        break;
    }

    for (RatingContent content : ratingList) {
      RatingRow row = new RatingRow(content, this);
      rowList.add(row);

      layout.addView(row.view);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Up navigation closes the screen, and the event is still passed to the superclass.
    if (item.getItemId() == android.R.id.home) {
      finish();
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * One rating line: a title with five star images that show the user's current value in half-star
   * steps and update on touch.
   */
  private class RatingRow {
    /**
     * Server id of the rating entry, sent back with the value on submit.
     */
    long id;
    View view;
    /**
     * Current value from 0 to 5 in steps of 0.5; it starts from the user's earlier rating and is
     * rebuilt on each touch.
     */
    double rating;
    Context ctx;
    String imageFull;
    String imageHalf;
    String imageEmpty;
    ImageView[] imageViews = new ImageView[5];
    /**
     * Slot 0 uses ratingImageView5 and slot 4 uses ratingImageView1; both the initial fill and the
     * touch handler walk the slots in this order.
     */
    int[] ratingImageViews = {R.id.ratingImageView5, R.id.ratingImageView4, R.id.ratingImageView3, R.id.ratingImageView2, R.id.ratingImageView1};

    RatingRow(RatingContent rating, Context context) {
      id = rating.getId();
      ctx = context;
      LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // Inflated without a parent; showRating adds it to the list layout afterwards.
      view = vi.inflate(R.layout.linear_rating, null);
      TextView titelTextView = view.findViewById(R.id.nameTextView);
      titelTextView.setText(rating.getTitle());

      this.rating = rating.getUserRate();
      // The value is doubled and truncated to count half-stars: 2.5 gives 5, while 2.3 gives 4 and
      // so shows no half-star.
      int rate = (int) (this.rating * 2.0);
      imageFull = rating.getImageFull();
      imageEmpty = rating.getImg();
      imageHalf = rating.getImageHalf();
      // Each star uses up two half-units. With 5 half-units, slots 0 and 1 see 5 and 3 and are
      // full, slot 2 sees 1 and is half, and slots 3 and 4 see -1 and -3 and are empty.
      for (int i = 0; i < 5; i++) {
        String imageURL = rating.getImageFull();
        if (rate == 1) {
          imageURL = rating.getImageHalf();
        }
        if (rate <= 0) {
          imageURL = rating.getImg();
        }
        ImageView img = view.findViewById(ratingImageViews[i]);
        imageViews[i] = img;
        cacheManager.load(imageURL, img);
        rate -= 2;
      }

      // Returning true consumes the down event, so later move events also reach this listener, and
      // dragging updates the stars live.
      view.setOnTouchListener((v, event) -> {
        double x = event.getX();
        this.rating = 0;
        for (int i = 0; i < 5; i++) {
          // Each star is tested on its own against the touch x. For a star at x 100 with width 50,
          // x at or past 140 (the right fifth) counts 1, x from 125 counts 0.5, and smaller x
          // counts 0. Touching to the right of every star gives 5.
          if (x >= (imageViews[i].getX() + (imageViews[i].getWidth() - imageViews[i].getWidth() * 0.2))) {
            this.rating += 1;
            putImageIntoView(imageFull, imageViews[i]);
          } else if (x >= (imageViews[i].getX() + imageViews[i].getWidth() / 2)) {
            this.rating += 0.5;
            putImageIntoView(imageHalf, imageViews[i]);
          } else if (x >= imageViews[i].getX()) {
            // touch in the left half of this star: it does not count, so it is shown empty
            putImageIntoView(imageEmpty, imageViews[i]);
          } else {
            // Touches left of this star leave it empty and add nothing to the rating.
            putImageIntoView(imageEmpty, imageViews[i]);
          }
        }
        return true;
      });
    }

    /**
     * Loads a star image through the activity's shared cache manager, the same path the
     * constructor uses for the initial images.
     */
    void putImageIntoView(String url, ImageView input) {
      cacheManager.load(url, input);
    }
  }
}
