/*
 * Shows one attraction's detail screen and links from it to rating, map, park, g-force and
 * waiting-time screens. onCreate binds the views, applies any highlighted color set passed in the
 * intent and hides the content. Each onResume starts two independent requests: the g-force list,
 * which sets the measurement button, and the attraction details. The details callback stores the
 * result, restyles the screen and then requests the park; only the park callback fills the views
 * through applyAttraction and makes the content visible. The click handlers read the shared
 * attraction, park and colorSet fields and forward the color set under "parkContent" when it is
 * highlighted.
 */
package de.zenverio.freizeitparkcheck.parks.attractions;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.AttractionEndpoint;
import de.zenverio.freizeitparkcheck.api.CheckInEndpoint;
import de.zenverio.freizeitparkcheck.api.GForceEndpoint;
import de.zenverio.freizeitparkcheck.api.HttpClient;
import de.zenverio.freizeitparkcheck.api.ParkEndpoint;
import de.zenverio.freizeitparkcheck.api.result.AttractionDetails;
import de.zenverio.freizeitparkcheck.api.result.AttractionDetailsResult;
import de.zenverio.freizeitparkcheck.api.result.StatusResult;
import de.zenverio.freizeitparkcheck.api.result.UserDataResult;
import de.zenverio.freizeitparkcheck.api.result.gforce.GForceList;
import de.zenverio.freizeitparkcheck.api.result.park.ParkColorSet;
import de.zenverio.freizeitparkcheck.api.result.park.ParkResult;
import de.zenverio.freizeitparkcheck.api.result.rating.RatingContent;
import de.zenverio.freizeitparkcheck.geofencing.GeofencesService;
import de.zenverio.freizeitparkcheck.parks.ParkDetailActivity;
import de.zenverio.freizeitparkcheck.parks.gforce.GForceAttractionListActivity;
import de.zenverio.freizeitparkcheck.parks.gforce.GForceMeasureActivity;
import de.zenverio.freizeitparkcheck.parks.map.MapsActivity;
import de.zenverio.freizeitparkcheck.parks.rating.ParkRatingActivity;
import de.zenverio.freizeitparkcheck.parks.waitingtimes.ParkWaitingTimeEditActivity;
import de.zenverio.freizeitparkcheck.settings.Settings;
import de.zenverio.freizeitparkcheck.util.CrownUtil;
import de.zenverio.freizeitparkcheck.util.DesignUtil;
import de.zenverio.freizeitparkcheck.util.DialogUtil;
import de.zenverio.freizeitparkcheck.util.LoginUtil;
import de.zenverio.freizeitparkcheck.util.ViewUtil;
import de.zenverio.freizeitparkcheck.util.WaitingTimeUtil;
import de.zenverio.freizeitparkcheck.util.cache.ImageCacheManager;
import de.zenverio.freizeitparkcheck.view.SocketTimeOutView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fields are filled in stages by network callbacks, so click handlers may run while attraction or
 * park is still null.
 */
public class AttractionDetailActivity extends AppCompatActivity {
    private ImageCacheManager cacheManager;
    private ImageView attractionLogoView;
    private LinearLayout contentLayout;
    /**
     * Null until the first successful details response; later responses replace it.
     */
    private AttractionDetailsResult attraction;
    /**
     * Stays false until a g-force response arrives with at least one entry; read by the button
     * update and the "all measurements" click.
     */
    private boolean hasGForceData = false;
    /**
     * Set from the park response body, which can be null.
     */
    public ParkResult park;
    /**
     * First taken from the intent extra, then replaced by the attraction object itself, so the
     * attraction's colors win once details arrive.
     */
    private ParkColorSet colorSet;
    private Button checkIn;
    private ImageView imageIsCheck;
    private Button eMailButton;
    private Button measurementButton;

    /**
     * Does nothing unless a highlighted color set is present. It picks the dark or light
     * background from the color set according to the system mode, then styles the buttons inside
     * the content layout. It runs once in onCreate and again after each details response.
     */
    private void applyDesign() {
        if (colorSet != null && colorSet.isHighlighted()) {
            DesignUtil.applyDesign(this, colorSet);
            View view = findViewById(R.id.contentLayout);
            if(DesignUtil.isDarkModeEnabled(this))
                view.setBackgroundColor(Color.parseColor(colorSet.getAppColorDarkBackground()));
            else
                view.setBackgroundColor(Color.parseColor(colorSet.getAppColorBackground()));
            DesignUtil.styleButtons((ViewGroup)view, colorSet, this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cacheManager = new ImageCacheManager(this);
        setContentView(R.layout.activity_attraction);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        contentLayout = findViewById(R.id.contentLayout);
        attractionLogoView = findViewById(R.id.attractionLogoImageView);
        checkIn = findViewById(R.id.checkIn);
        imageIsCheck = findViewById(R.id.attractionIsCheck);
        measurementButton = findViewById(R.id.gForceMeasurementsButton);
        // Kept invisible until the park response arrives, so half-filled views are never shown.
        contentLayout.setVisibility(View.INVISIBLE);
        eMailButton = findViewById(R.id.sendEmailButton);
        Intent intent = getIntent();
        getSupportActionBar().setTitle(intent.getStringExtra("attractionName"));
        // Reading the color set here lets the design be applied before any network result.
        if(getIntent().getExtras() != null && getIntent().getExtras().getSerializable("parkContent") != null)
            colorSet = (ParkColorSet)getIntent().getExtras().getSerializable("parkContent");
        applyDesign();
    }

    private void downloadMeasurements() {
        // A missing "attraction" extra yields the -1 default, and then no request is made, so the
        // button keeps its layout state.
        if(getIntent().getLongExtra("attraction", -1) == -1)
            return;

        long attractionId = getIntent().getLongExtra("attraction", -1);
        retrofit2.Call<GForceList> call = HttpClient.getHttpClient().create(GForceEndpoint.class).getGForceList(attractionId);

        call.enqueue(new Callback<GForceList>() {
            @Override
            public void onResponse(Call<GForceList> call, Response<GForceList> response) {
                GForceList list = response.body();
                // An error response has a null body, which counts as no data, as does an empty
                // list.
                hasGForceData = list != null && list.getData().size() > 0;
                updateMeasureButton();
            }

            @Override
            public void onFailure(Call<GForceList> call, Throwable t) {
                // On failure the button still reflects the current flag, which stays false unless
                // an earlier response set it.
                updateMeasureButton();
            }
        });
    }

    private void updateMeasureButton() {
        // Runs the UI change on the main thread, whatever thread the callback arrives on.
        runOnUiThread(() -> {
           measurementButton.setEnabled(hasGForceData);
           measurementButton.setText(getString(hasGForceData ? R.string.attraction_show_all_gforce : R.string.attraction_no_gforce));
        });

    }

    /**
     * Loads the attraction details and starts the dependent park request; without the id extra
     * nothing is loaded and the content stays hidden.
     */
    private void fetchAttraction() {
        if(getIntent().getLongExtra("attraction", -1) == -1)
            return;

        retrofit2.Call<AttractionDetailsResult> call = HttpClient.getHttpClient().create(AttractionEndpoint.class).getAttractionDetails(getIntent().getLongExtra("attraction", -1));

        call.enqueue(new Callback<AttractionDetailsResult>() {
            @Override
            public void onResponse(Call<AttractionDetailsResult> call, Response<AttractionDetailsResult> response) {
                // A null body leaves the screen as it was, so the content layout stays invisible.
                if(response.body() == null)
                    return;

                attraction = response.body();
                // The details object doubles as the color set, so the design is reapplied with the
                // attraction's own colors.
                colorSet = attraction.getAttraction();
                applyDesign();
                // The park request needs the park id from these details, which is why it is
                // chained here instead of started in onResume.
                fetchPark();
                // The email button is shown only when the image string contains "default";
                // otherwise it stays invisible but keeps its space.
                if(attraction.getAttraction().getImage().contains("default"))
                    eMailButton.setVisibility(View.VISIBLE);
                else
                    eMailButton.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onFailure(Call<AttractionDetailsResult> call, Throwable t) {
                // No error view is shown for a screen that is already closing.
                if(isFinishing())
                    return;

                SocketTimeOutView.showErrorMessage(AttractionDetailActivity.this);
            }
        });
    }

    @Override
    protected void onResume() {
        // Both requests are sent on every resume, so check-in state, ratings and waiting time are
        // reloaded after returning from the edit or rating screens. Their callbacks may finish in
        // either order.
        super.onResume();

        downloadMeasurements();
        fetchAttraction();
    }

    /**
     * Opens the list of all g-force measurements for this attraction, and only when the last
     * response reported data.
     */
    public void onAllMeasurementsClick(View view) {
        if(!hasGForceData)
            return;

        Intent intent = new Intent(this, GForceAttractionListActivity.class);
        intent.putExtra("attraction", getIntent().getLongExtra("attraction", -1));
        if (colorSet != null && colorSet.isHighlighted())
            intent.putExtra("parkContent", colorSet);
        startActivity(intent);
    }

    public void onAttrShareClick(View view) {
        // The shared link is built from the attraction id of the loaded details.
        String shareUrl = "https://ride-ratings.example/park/index.php?park-attraction/" + attraction.getAttraction().getId();

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        // Add data to the intent, the receiving app will decide
        // what to do with it.
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, attraction.getAttraction().getTitle());
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
        startActivity(Intent.createChooser(shareIntent, "Share Attraction URL"));
    }

    /**
     * Lets the user pick a gallery image; the result returns to onActivityResult under PICK_IMAGE.
     */
    public void onEmailButtonClick(View view) {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK,
        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        // Start the Intent
        startActivityForResult(galleryIntent, PICK_IMAGE);
    }

    /**
     * Request code that ties the gallery pick to its result.
     */
    private static final int PICK_IMAGE = 100;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both a successful result and the matching request code are required before the returned
        // data is read.
        if (resultCode == RESULT_OK) {
            if (requestCode == PICK_IMAGE) {
                // The picked image's content Uri, attached below as the mail stream.
                Uri selectedImage = data.getData();
                String username = Settings.USERNAME;

                // A mailto selector narrows the chooser to email apps while the ACTION_SEND intent
                // still carries the attachment.
                Intent selectorIntent = new Intent(Intent.ACTION_SENDTO);
                selectorIntent.setData(Uri.parse("mailto:"));

                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"contact@ride-ratings.example"});
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.MailSubject));
                // The message text is formatted with the attraction title, the park title and the
                // stored username, so the park response must have arrived.
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT , getString(R.string.MailMessage, attraction.getAttraction().getTitle(), park.getTitle(), username));
                emailIntent.putExtra(Intent.EXTRA_STREAM, selectedImage);
                emailIntent.setSelector(selectorIntent);
                // The mailto data repeats subject and body in the Uri for clients that read those
                // fields from it rather than from the extras.
                emailIntent.setData(Uri.parse(String.format("mailto:contact@ride-ratings.example?subject=%s&body=%s", getString(R.string.MailSubject), getString(R.string.MailMessage, attraction.getAttraction().getTitle(), park.getTitle(), username))));

                startActivity(Intent.createChooser(emailIntent, getString(R.string.ChooseEmailClient)));
            }
        }
    }

    /**
     * Requests the park that the loaded attraction belongs to; a successful response fills the
     * screen.
     */
    private void fetchPark() {
        // Without loaded details there is no park id to ask for.
        if(attraction == null || attraction.getAttraction() == null)
            return;

        retrofit2.Call<ParkResult> call = HttpClient.getHttpClient().create(ParkEndpoint.class).getPark(attraction.getAttraction().getParkID());

        call.enqueue(new Callback<ParkResult>() {
            @Override
            public void onResponse(Call<ParkResult> call, Response<ParkResult> response) {
                // Even with a null body the content is made visible, but applyAttraction returns
                // early, so the views keep their layout defaults.
                park = response.body();
                applyAttraction();
                contentLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(Call<ParkResult> call, Throwable t) {
                if(isFinishing())
                    return;

                SocketTimeOutView.showErrorMessage(AttractionDetailActivity.this);
            }
        });
    }

    /**
     * Fills every view from the loaded attraction and park. Images go through the cache manager.
     * The check-in state sets the icon and label. The waiting-time box becomes editable only under
     * the conditions below. Ratings and technical details are rebuilt from scratch.
     */
    private void applyAttraction() {
        // All three are needed; the park must have arrived even though only its presence is
        // checked here.
        if(cacheManager == null || attraction == null || park == null)
            return;

        this.cacheManager.load(this.attraction.getAttraction().getImage(), attractionLogoView);
        TextView attractionName = findViewById(R.id.attractionName);
        attractionName.setText(attraction.getAttraction().getTitle());

        Button gForceMeasureButton = findViewById(R.id.g_force_measure_button);
        CrownUtil.applyCrownIfPremium(this, gForceMeasureButton, true, 16);

        this.cacheManager.load(this.attraction.getAttraction().getAttractionType(), findViewById(R.id.kindOfAttractionImageView));
        this.cacheManager.load(this.attraction.getAttraction().getAttractionPublikum(), findViewById(R.id.targetImageView));
        this.cacheManager.load(this.attraction.getAttraction().getParkImage(), findViewById(R.id.parkImageView));
        TextView waitingTimeTextView = findViewById(R.id.waitingTime);
        // Same icon and label pair that checkIn toggles after a successful request.
        if(attraction.getAttraction().isCheckIn()) {
            imageIsCheck.setVisibility(View.VISIBLE);
            checkIn.setText(R.string.check_out);
        } else {
            imageIsCheck.setVisibility(View.INVISIBLE);
            checkIn.setText(R.string.check_in);
        }

        WaitingTimeUtil.applyWaitingTime(waitingTimeTextView, attraction.getAttraction(), this);
        // Editing is offered only when getNoWaitingTime() is 0 and the user is in the TEAM group
        // or the geofence's current park id equals this attraction's park id.
        if(attraction.getAttraction().getNoWaitingTime() == 0 && (Settings.GROUP == UserDataResult.UserGroup.TEAM || GeofencesService.PARK_ID == attraction.getAttraction().getParkID())) {
            View container = findViewById(R.id.waitingTimeContainer);
            container.setClickable(true);
            container.setOnClickListener(view -> {
                // A false result means the login requirement was not met, and the edit screen is
                // not opened.
                if (!LoginUtil.requireLogin(this))
                    return;

                Intent intent = new Intent(this, ParkWaitingTimeEditActivity.class);
                // The attraction object itself is passed, so the edit screen receives the same
                // instance data that this screen shows.
                intent.putExtra("attraction", this.attraction.getAttraction());
                if (this.colorSet != null && this.colorSet.isHighlighted())
                    intent.putExtra("parkContent", this.colorSet);
                startActivity(intent);
            });
        }
        LinearLayout ratingLinearLayout = findViewById(R.id.ratingLinearList);
        // Cleared first because applyAttraction runs after every resume; without this the rows
        // would pile up.
        ratingLinearLayout.removeAllViews();
        // If isRate() is true, each rating gets a row from buildRatingView; otherwise a single
        // placeholder row shows the "not rated yet" text with all five star images removed.
        if(this.attraction.getAttraction().isRate()) {
            for (RatingContent rating : this.attraction.getRating()) {
                ratingLinearLayout.addView(this.buildRatingView(rating));
            }
        } else {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View ratingCell = inflater.inflate(R.layout.linear_rating, null);
            TextView nameView = ratingCell.findViewById(R.id.nameTextView);
            nameView.setText(R.string.attraction_not_rated_yet);
            nameView.setTextSize(16f);
            ViewUtil.setScaleTextView(nameView, 12, 16);

            ratingCell.findViewById(R.id.ratingImageView1).setVisibility(View.GONE);
            ratingCell.findViewById(R.id.ratingImageView2).setVisibility(View.GONE);
            ratingCell.findViewById(R.id.ratingImageView3).setVisibility(View.GONE);
            ratingCell.findViewById(R.id.ratingImageView4).setVisibility(View.GONE);
            ratingCell.findViewById(R.id.ratingImageView5).setVisibility(View.GONE);

            ratingLinearLayout.addView(ratingCell);
        }

        TextView infoTextView = findViewById(R.id.infoTextView);
        infoTextView.setText(this.attraction.getAttraction().getMessage());
        LinearLayout techDetails = findViewById(R.id.techDetailsLinearLayout);
        // Cleared for the same reason as the rating list before one cell per detail entry is
        // added.
        techDetails.removeAllViews();

        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (AttractionDetails details : this.attraction.getDetails()) {
            View cellview = inflater.inflate(R.layout.cell_tech_details, null);
            TextView txtName = cellview.findViewById(R.id.nameTextView);
            txtName.setText(details.getName());

            TextView txtContent = cellview.findViewById(R.id.contentTextView);
            txtContent.setText(details.getContent());
            techDetails.addView(cellview);
        }
    }

    /**
     * Opens the rating screen for this attraction, passing the whole details result as the rating
     * object; it requires login and loaded details.
     */
    public void onRateParkClick(View view) {
        if(!LoginUtil.requireLogin(this))
            return;
        if(attraction == null)
            return;

        Intent intent = new Intent(this, ParkRatingActivity.class);
        intent.putExtra("ratingType", ParkRatingActivity.RatingType.Attraction);
        intent.putExtra("ratingObject", this.attraction);
        if(colorSet != null && colorSet.isHighlighted())
            intent.putExtra("parkContent", colorSet);
        startActivity(intent);
    }

    /**
     * Sets the static polygon on MapsActivity before starting it; if the park has not loaded, the
     * polygon keeps whatever value it had.
     */
    public void onMapClick(View view) {
        Intent intent = new Intent(this, MapsActivity.class);
        if(park != null)
            MapsActivity.POLYGON = park.getLocation();
        intent.putExtra("attractionId", attraction.getAttraction().getId());
        intent.putExtra("lng", attraction.getAttraction().getLng());
        intent.putExtra("lat", attraction.getAttraction().getLat());
        if (colorSet != null && colorSet.isHighlighted())
            intent.putExtra("parkContent", colorSet);
        startActivity(intent);
    }

    /**
     * Opens the park's detail screen using the name and id from the attraction details.
     */
    public void onParkClick(View view) {
        Intent intent = new Intent(this, ParkDetailActivity.class);
        intent.putExtra("parkName", attraction.getAttraction().getPark());
        intent.putExtra("park", attraction.getAttraction().getParkID());
        if(colorSet != null && colorSet.isHighlighted())
            intent.putExtra("parkContent", colorSet);
        startActivity(intent);
    }

    /**
     * Builds one rating row: the title plus five star images chosen from the rating's full, half
     * and empty image strings.
     */
    private View buildRatingView(RatingContent rating) {
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View ratingCell = inflater.inflate(R.layout.linear_rating, null);
        TextView nameView = ratingCell.findViewById(R.id.nameTextView);
        nameView.setText(rating.getTitle());

        ViewUtil.setScaleTextView(nameView, 12, 18);

        // ratingImageView5 is filled first and ratingImageView1 last.
        int[] ids = new int[] { R.id.ratingImageView5, R.id.ratingImageView4, R.id.ratingImageView3, R.id.ratingImageView2, R.id.ratingImageView1 };
        // Rating in half-star steps: each star consumes two steps (full, half or empty)
        int value = (int)(rating.getCount() * 2);
        // Trace for 7 half steps: the loop sees 7, 5 and 3, giving three full stars, then 1 gives
        // a half star and -1 an empty star.
        for (int id : ids) {
            String toAdd = rating.getImageFull();
            if(value == 1)
                toAdd = rating.getImageHalf();
            if(value <= 0)
                toAdd = rating.getImg();

            this.cacheManager.load(toAdd, ratingCell.findViewById(id));
            // Each star uses up two half steps, so after a half star every later value is zero or
            // below and shows empty.
            value -= 2;
        }

        return ratingCell;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button closes this screen; the item is still passed to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Toggles check-in for the attraction, choosing check-out or check-in from the locally stored
     * state. The icon, label and local flag change only after a successful response, so taps made
     * before that send the same request again.
     */
    public void checkIn(View view) {
        if(!LoginUtil.requireLogin(this))
            return;
        if(attraction == null)
            return;

        CheckInEndpoint serv = HttpClient.getHttpClient().create(CheckInEndpoint.class);

        Call<StatusResult> call;
        if(attraction.getAttraction().isCheckIn()) {
            // The check-out call is sent with a fixed true argument.
            call = serv.checkOutAttraction(attraction.getAttraction().getId(), true);
            call.enqueue(new Callback<StatusResult>() {
                @Override
                public void onResponse(Call<StatusResult> call, Response<StatusResult> response) {
                    // A null body changes nothing on screen and shows no error.
                    if(response.body() == null)
                        return;

                    if(response.body().isSuccess()) {
                        imageIsCheck.setVisibility(View.INVISIBLE);
                        checkIn.setText(R.string.check_in);
                        // Keeping the local flag in step lets the next tap choose the opposite
                        // request without waiting for a reload.
                        attraction.getAttraction().setCheckIn(false);
                    }
                }

                @Override
                public void onFailure(Call<StatusResult> call, Throwable t) {
                    if(isFinishing())
                        return;

                    SocketTimeOutView.showErrorMessage(AttractionDetailActivity.this);
                }
            });
        } else {
            call = serv.checkInAttraction(attraction.getAttraction().getId());
            call.enqueue(new Callback<StatusResult>() {
                @Override
                public void onResponse(Call<StatusResult> call, Response<StatusResult> response) {
                    if(response.body() == null)
                        return;

                    if(response.body().isSuccess()) {
                        imageIsCheck.setVisibility(View.VISIBLE);
                        checkIn.setText(R.string.check_out);
                        // Mirrors the check-out branch: the flag is set so the next tap checks
                        // out.
                        attraction.getAttraction().setCheckIn(true);
                    }
                }

                @Override
                public void onFailure(Call<StatusResult> call, Throwable t) {
                    if(isFinishing())
                        return;

                    SocketTimeOutView.showErrorMessage(AttractionDetailActivity.this);
                }
            });
        }
    }

    /**
     * Opens the g-force measuring screen; only premium users get past the first check, and loaded
     * details are needed for the extras.
     */
    public void onMeasureClick(View view) {
        if(!Settings.isPremium()) {
            DialogUtil.createPremiumErrorDialog(this, getString(R.string.plus_only_function));
            return;
        }

        if(attraction == null || attraction.getAttraction() == null) {
            // Shown when the details have not arrived yet, for example if the screen is used
            // before the response.
            DialogUtil.createDialog(this, getString(R.string.unknown_error_retry));
            return;
        }

        Intent intent = new Intent(this, GForceMeasureActivity.class);
        // Park id, attraction id and title are passed separately, so the measuring screen needs no
        // new details request.
        intent.putExtra("parkId", attraction.getAttraction().getParkID());
        intent.putExtra("attractionId", attraction.getAttraction().getId());
        intent.putExtra("attractionName", attraction.getAttraction().getTitle());
        if(colorSet != null && colorSet.isHighlighted())
            intent.putExtra("parkContent", colorSet);
        startActivity(intent);
    }
}
