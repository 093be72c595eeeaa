package de.zenverio.freizeitparkcheck.parks.gforce;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GridLabelRenderer;
import com.jjoe64.graphview.LegendRenderer;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.message.GForceMessage;
import de.zenverio.freizeitparkcheck.api.message.GForceValueMessage;
import de.zenverio.freizeitparkcheck.api.result.UserDataResult;
import de.zenverio.freizeitparkcheck.api.result.park.ParkColorSet;
import de.zenverio.freizeitparkcheck.geofencing.GeofencesService;
import de.zenverio.freizeitparkcheck.settings.Settings;
import de.zenverio.freizeitparkcheck.util.DesignUtil;
import de.zenverio.freizeitparkcheck.util.DialogUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import org.apache.commons.math3.geometry.euclidean.threed.Vector3D;

/**
 * The 'activity' that measures the current G-force values
 */
public class GForceMeasureActivity extends AppCompatActivity implements SensorEventListener
{
	/**
	 * The sensor delay is the sampling period in microseconds, so 16666µs is equivalent to 16.666ms (or about 60 Hz)
	 *
	 * The maximum 'recording time' we support is 7 minutes (in seconds). The max elements (data-points) specifies how many data points are visible at once
	 * The viewport has an offset of 100 elements, which means the viewport still has 100 elements free after the highest visible value
	 * The max data points represent the max count of points that should be held in our Vector so we don't have to re-allocate new space during a measurement session
	 */
	private static final int SENSOR_DELAY = 16666, FRAME_RATE = 60, MAX_ELEMENTS = 450, MAX_ELEMENTS_OFFSET = 100, MAX_RECORD_TIME = FRAME_RATE * 7, MAX_DATA_POINTS = MAX_RECORD_TIME * FRAME_RATE;
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss.SSS", Locale.getDefault());

	/**
	 * Static so that the values outlive any single instance. prepareUpload copies it into the
	 * message before reset() starts a new session.
	 */
	private static Vector<GForceValueMessage> gForceValues;

	private SensorManager sensorManager;
	private Handler rotationSensorHandler, sensorHandler;

	private HandlerThread rotationSensorThread, sensorThread;

	private TextView currentForceTextView, currentTimeTextView, remainingTimeTextView, warningTextView;
	private Button startStopButton;

	private ParkColorSet colorSet;

	private CountDownTimer countDownTimer;

	private GraphView graph;
	private int currentDataIndex = 0;

	private boolean running = false;
	private long attractionId, parkId;
	private String attractionName;
	private long startMillis;

	//Orientation data
	private float[] gravity;
	private float[] geomagnetic;
	private float rotationMatrix[] = new float[9];

	//Series
	private LineGraphSeries<DataPoint> totalForceSeries = new LineGraphSeries<>(), verticalForceSeries = new LineGraphSeries<>(), lateralForceSeries = new LineGraphSeries<>();

	/**
	 * Apply the park's design if it is highlighted
	 */
	private void applyDesign()
	{
		if (colorSet != null && colorSet.isHighlighted())
		{
			DesignUtil.applyDesign(this, colorSet);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gforce_measurectivity);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// Without an action bar the screen cannot work, so it leaves right away.
		if (getSupportActionBar() == null)
		{
			onBackPressed();
			return;
		}

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle(R.string.gforce_record_title);

		if (getIntent().getExtras() != null && getIntent().getExtras().getSerializable("parkContent") != null)
		{
			colorSet = (ParkColorSet) getIntent().getExtras().getSerializable("parkContent");
		}
		applyDesign();

		attractionId = getIntent().getLongExtra("attractionId", -1);
		attractionName = getIntent().getStringExtra("attractionName");
		parkId = getIntent().getLongExtra("parkId", -1);

		// -1 is the default for a missing extra. finish() does not return, so the rest of onCreate
		// still runs.
		if (attractionId == -1 || parkId == -1)
		{
			finish(); //We have no data available -> exit
		}

		//Get views
		currentForceTextView = findViewById(R.id.current_g_force_label);
		currentTimeTextView = findViewById(R.id.current_time_label);
		remainingTimeTextView = findViewById(R.id.remaining_time_label);
		warningTextView = findViewById(R.id.warning_label);
		startStopButton = findViewById(R.id.start_stop_button);
		graph = findViewById(R.id.g_force_graph);

		//Get sensor manager
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// finish() does not stop execution, and validateSensor would use sensorManager next.
		if (sensorManager == null)
		{
			finish();
		}

		//Initialize sensor
		validateSensor();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_gforce, menu);
		return true;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		//Show help dialog if needed
		if (Boolean.parseBoolean(Settings.getInstance().getSettings(this, "SHOW_GFORCE_HELP", "true")))
		{
			Settings.getInstance().saveSettings(this, "SHOW_GFORCE_HELP", "false");
			showHelp();
		}

	}

	private void showHelp()
	{
		Intent intent = new Intent(this, GForceHelpActivity.class);
		if (colorSet != null && colorSet.isHighlighted())
		{
			intent.putExtra("parkContent", colorSet);
		}
		startActivity(intent);
	}

	/**
	 * Setup sensor listener
	 */
	private void setupSensor()
	{
		sensorThread = new HandlerThread("Sensor thread", Process.THREAD_PRIORITY_MORE_FAVORABLE);
		sensorThread.start();
		sensorHandler = new Handler(sensorThread.getLooper());

		rotationSensorThread = new HandlerThread("Rotation Sensor thread", Process.THREAD_PRIORITY_MORE_FAVORABLE);
		rotationSensorThread.start();
		rotationSensorHandler = new Handler(rotationSensorThread.getLooper());

		startStopButton.setOnClickListener(view -> startCountdown());
		reset();
	}

	/**
	 * Checks whether the device supports the needed sensors
	 */
	private void validateSensor()
	{
		if (sensorTest() && sensorExtendedTest())
		{
			setupSensor();
		}
		else
		{
			Dialog dialog = DialogUtil.createDialog(this, this.getString(R.string.gforce_device_unsupported_message), R.layout.error_dialog_layout, false);
			if (dialog == null)
			{
				finish();
			}
			else
			{
				dialog.findViewById(R.id.error_ok_button).setOnClickListener(view -> {
					dialog.dismiss();
					finish();
				});
				dialog.show();
			}
		}
	}

	/**
	 * Tests whether the needed sensors are available
	 */
	private boolean sensorTest()
	{
		PackageManager packageManager = getPackageManager();
		// GPS is required as well as the motion sensors, alongside the geofence check in isInPark.
		return  packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE)
				&& packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER)
				&& packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS)
				&& packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
	}

	/**
	 * Tests whether the sensor manager provides all needed sensors
	 */
	private boolean sensorExtendedTest()
	{
		return (sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY) != null
				&& sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null
				&& sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null
				&& sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null);
	}

	@Override
	public void onDestroy()
	{
		//Stop sensors and a running countdown
		if (sensorManager != null)
		{
			sensorManager.unregisterListener(this);
		}
		if (countDownTimer != null)
		{
			countDownTimer.cancel();
			countDownTimer = null;
		}

		//Stop threads
		if (sensorThread != null)
		{
			sensorThread.quitSafely();
		}

		if (rotationSensorThread != null)
		{
			rotationSensorThread.quitSafely();
		}
		super.onDestroy();
	}

	private void reset()
	{
		currentDataIndex = 0;

		setupGraph();
	}

	/**
	 * Starts a countdown from 20 to 0 after which the measurement will start
	 */
	private void startCountdown()
	{
		//Check if we're in the park before starting
		if (!isInPark())
		{
			DialogUtil.createDialog(this, this.getString(R.string.gforce_upload_failed_not_in_park_error));
			return;
		}

		try
		{
			//Init listeners
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SENSOR_DELAY * 2, rotationSensorHandler);
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SENSOR_DELAY * 2, rotationSensorHandler);
		}
		catch (RuntimeException e)
		{
			//Remove listeners in case one already was added
			try
			{
				sensorManager.unregisterListener(this);
			}
			catch (RuntimeException ee)
			{
				ee.printStackTrace();
			}

			//Show error dialog
			Dialog dialog = DialogUtil.createDialog(this, this.getString(R.string.gforce_start_error) + e.getMessage() + "'", R.layout.error_dialog_layout, false);
			if (dialog == null)
			{
				finish();
				return;
			}
			else
			{
				dialog.findViewById(R.id.error_ok_button).setOnClickListener(view -> {
					// Resets a flag in DialogUtil so that a later dialog can be shown again.
					DialogUtil.dialogShown = false;
					dialog.dismiss();
				});
				dialog.show();
			}
			return;
		}

		//Make sure we always have a screen on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		running = true;
		warningTextView.setVisibility(View.VISIBLE);
		startStopButton.setBackground(getResources().getDrawable(R.drawable.roundbutton_red));

		// 20 s countdown with 1 s ticks. millisUntilFinished / 1000 shows whole seconds remaining.
		countDownTimer = new CountDownTimer(20000, 1000)
		{
			public void onTick(long millisUntilFinished)
			{
				startStopButton.setText(String.format(Locale.getDefault(), GForceMeasureActivity.this.getString(R.string.gforce_start_countdown), millisUntilFinished / 1000));
			}

			public void onFinish()
			{
				startMeasurement();
			}
		}.start();
		// While counting down, the button cancels instead of starting a second countdown.
		startStopButton.setOnClickListener(view -> stopCountdown());
	}

	/**
	 * Stops the countdown and interrupts the measurement
	 */
	private void stopCountdown()
	{
		warningTextView.setVisibility(View.INVISIBLE);
		if (sensorManager != null)
		{
			sensorManager.unregisterListener(this);
		}
		startStopButton.setBackground(getResources().getDrawable(R.drawable.roundbutton_green));
		startStopButton.setText(R.string.start);
		startStopButton.setOnClickListener(view -> startCountdown());

		//Cancel running countdown
		if (countDownTimer != null)
		{
			countDownTimer.cancel();
			countDownTimer = null;
		}

		running = false;
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Checks whether we are currently in the park we chose
	 * This method always returns True in case the user is a team member
	 * @return True if we should assume that we are in the audited park
	 */
	private boolean isInPark()
	{
		// Team members skip the geofence. Everyone else must be inside the geofenced park that
		// matches parkId.
		if (Settings.GROUP == UserDataResult.UserGroup.TEAM)
		{
			return true;
		}
		else if (GeofencesService.IN_PARK && parkId != -1)
		{
			return parkId == GeofencesService.PARK_ID;
		}
		return false;
	}

	/**
	 * Start measurement
	 */
	private void startMeasurement()
	{
		//Init
		gForceValues = new Vector<>(MAX_DATA_POINTS);
		if (countDownTimer != null)
		{
			countDownTimer.cancel();
			countDownTimer = null;
		}

		startStopButton.setBackground(getResources().getDrawable(R.drawable.roundbutton_red));
		startStopButton.setText(R.string.stop);
		startStopButton.setOnClickListener(view -> stopMeasurement());
		startMillis = System.currentTimeMillis();

		//Register sensor
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SENSOR_DELAY, sensorHandler);
	}

	/**
	 * Stop measurement
	 */
	private void stopMeasurement()
	{
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		warningTextView.setVisibility(View.INVISIBLE);
		if (sensorManager != null)
		{
			sensorManager.unregisterListener(this);
		}

		startStopButton.setBackground(getResources().getDrawable(R.drawable.roundbutton_green));
		startStopButton.setText(R.string.start);
		startStopButton.setOnClickListener(view -> startCountdown());
		prepareUpload();
	}

	/**
	 * Prepare for upload
	 */
	private void prepareUpload()
	{
		//Prepare message object
		GForceMessage message = new GForceMessage();
		message.setAttractionId(attractionId);
		message.setForce(new ArrayList<>(gForceValues));
		message.setTimestamp(new Date().getTime());
		// Duration is in whole seconds and truncated. For example, 65 900 ms gives 65.
		message.setDuration((System.currentTimeMillis() - startMillis) / 1000);

		//Store message
		GForceUploadActivity.message = message;
		Intent intent = new Intent(this, GForceUploadActivity.class);
		intent.putExtra("attractionName", attractionName);
		intent.putExtra("parkId", parkId);
		if (colorSet != null && colorSet.isHighlighted())
		{
			intent.putExtra("parkContent", colorSet);
		}
		startActivity(intent);

		running = false;
		// Clears the index and rebuilds the graph so the next session starts empty.
		reset();
	}

	private void appendData(final double totalForce, final double verticalForce, final double lateralForce)
	{
		//Add data
		final int index = currentDataIndex;
		runOnUiThread(() -> {
			// The series are only touched on the UI thread. The index is copied before posting, so
			// the X value is the one this sample was stored with.
			totalForceSeries.appendData(new DataPoint(index, totalForce), false, MAX_ELEMENTS);
			verticalForceSeries.appendData(new DataPoint(index, verticalForce), false, MAX_ELEMENTS);
			lateralForceSeries.appendData(new DataPoint(index, lateralForce), false, MAX_ELEMENTS);
		});

		//Store values
		gForceValues.add(new GForceValueMessage(currentDataIndex, totalForce, verticalForce, lateralForce));

		//Update UI
		runOnUiThread(() -> {
			updateLabel(totalForce);
			updateGraphViewBounds();
		});

		currentDataIndex++;
	}

	private void updateLabel(double force)
	{
		long millis = System.currentTimeMillis() - startMillis;
		// MAX_RECORD_TIME is FRAME_RATE*7 = 420, so the value is 420 000 ms. Once that has passed,
		// remainingMillis goes negative.
		long remainingMillis = (MAX_RECORD_TIME * 1000) - millis;
		currentForceTextView.setText(String.format(Locale.getDefault(), "%.4f G", force));
		// A Date is used only to format a duration as mm:ss.SSS, which is correct for spans under
		// one hour.
		currentTimeTextView.setText(timeFormat.format(new Date(millis)));
		remainingTimeTextView.setText(timeFormat.format(new Date(remainingMillis)));
	}

	/**
	 * Update the bounds of the graph so the user always sees the latest values
	 */
	private void updateGraphViewBounds()
	{
		// Once more than MAX_ELEMENTS points exist, the window slides. For example, at highest X
		// 600 the view is 150..700: 450 visible points plus 100 empty ones ahead.
		if (totalForceSeries.getHighestValueX() > MAX_ELEMENTS)
		{
			graph.getViewport().setMinX(totalForceSeries.getHighestValueX() - MAX_ELEMENTS);
			graph.getViewport().setMaxX(graph.getViewport().getMinX(false) + MAX_ELEMENTS + MAX_ELEMENTS_OFFSET);
		}
		// The Y range is symmetric around zero and grows by 1 G over the peak total force. For
		// example, a peak of 2.3 gives maxForce 3.3, which is truncated to ±3. The range never
		// shrinks during a session.
		double maxForce = totalForceSeries.getHighestValueY() + 1;
		graph.getViewport().setMaxY((int)maxForce);
		graph.getViewport().setMinY(-1 * (int)maxForce);
	}

	private void setupGraph()
	{
		graph.removeAllSeries();

		//Load required resources
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

		//General series configuration
		totalForceSeries = new LineGraphSeries<>();
		verticalForceSeries = new LineGraphSeries<>();
		lateralForceSeries = new LineGraphSeries<>();

		//Total force series
		totalForceSeries.setTitle(getString(R.string.gesamt));
		totalForceSeries.setColor(0xFF18BD9C);
		// The line is about 2 dp thick plus 1 px. For example, density 3.0 gives 7 px.
		totalForceSeries.setThickness((int) (displayMetrics.density * 2) + 1);
		totalForceSeries.setDrawAsPath(true);

		//Vertical force series
		verticalForceSeries.setTitle(getString(R.string.vertikal));
		verticalForceSeries.setColor(Color.BLUE);
		verticalForceSeries.setThickness((int) (displayMetrics.density * 2) + 1);
		verticalForceSeries.setDrawAsPath(true);

		//Lateral force series
		lateralForceSeries.setTitle(getString(R.string.horizontal_lateral));
		lateralForceSeries.setColor(Color.RED);
		lateralForceSeries.setThickness((int) (displayMetrics.density * 2) + 1);
		lateralForceSeries.setDrawAsPath(true);

		//Add series to graph
		graph.addSeries(totalForceSeries);
		graph.addSeries(verticalForceSeries);
		graph.addSeries(lateralForceSeries);

		//Set grid rendering
		graph.getGridLabelRenderer().setGridStyle(GridLabelRenderer.GridStyle.HORIZONTAL);

		//Set manual x bounds
		graph.getViewport().setMaxX(MAX_ELEMENTS + MAX_ELEMENTS_OFFSET);
		graph.getViewport().setMinX(0);

		//Set manual y bounds
		graph.getViewport().setMaxY(1);
		graph.getViewport().setMinY(-1);

		//Enable boundaries
		graph.getViewport().setXAxisBoundsManual(true);
		graph.getViewport().setYAxisBoundsManual(true);

		//Disable border
		graph.getViewport().setDrawBorder(false);

		//Legend
		graph.getLegendRenderer().setVisible(true);
		graph.getLegendRenderer().setAlign(LegendRenderer.LegendAlign.BOTTOM);

		//Color
		graph.getLegendRenderer().setBackgroundColor(0x40000000);
		graph.getLegendRenderer().setTextColor(Color.WHITE);
		graph.getLegendRenderer().setTextSize((int)(graph.getLegendRenderer().getTextSize() * 0.75));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// While a countdown or measurement is running, all menu items are swallowed, so the
		// session cannot be left by accident.
		if (running)
		{
			return true;
		}

		switch (item.getItemId())
		{
			case android.R.id.home:
				// This ID represents the Home or Up button
				finish();
				return true;
			case R.id.show_help:
				this.showHelp();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back is ignored while running. Leaving requires the Stop button first.
		if (!running)
		{
			super.onBackPressed();
		}
	}

	/**
	 * Rotate values by gravity etc.
	 *
	 * @param oldvalue The value to rotate
	 */
	private Vector3D rotateWithRotationVector(Vector3D oldvalue)
	{
		// Needs both a gravity and a magnetic-field sample. Those listeners are registered in
		// startCountdown, and the 20 s countdown gives them time to deliver before the
		// accelerometer starts.
		SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic);
		double[] newValue = new double[3];

		for (int i = 0, count = 0; i < 3; i++)
		{
			// Row i of the 3x3 row-major rotation matrix times the vector, so count walks 0..8
			// across the three rows; the result is the device reading expressed in world axes,
			// with Z pointing up.
			newValue[i] = (oldvalue.getX() * rotationMatrix[count++])
					+ (oldvalue.getY() * rotationMatrix[count++])
					+ (oldvalue.getZ() * rotationMatrix[count++]);
		}

		return new Vector3D(newValue);
	}

	@Override
	public void onSensorChanged(SensorEvent sensorEvent)
	{
		switch (sensorEvent.sensor.getType())
		{
			case Sensor.TYPE_ACCELEROMETER:
				//Rotate sensor
				Vector3D value = rotateWithRotationVector(new Vector3D(sensorEvent.values[0] / 9.81, sensorEvent.values[1] / 9.81, sensorEvent.values[2] / 9.81));
				double totalForce = Math.sqrt(Math.pow(value.getX(), 2) + Math.pow(value.getY(), 2) + Math.pow(value.getZ(), 2));
				// Lateral force is the horizontal magnitude in world axes. For example, world
				// (0.6, 0.8, 1.0) gives lateral 1.0, vertical 1.0 and total sqrt(2), about 1.414.
				double lateralForce = Math.sqrt(Math.pow(value.getX(), 2) + Math.pow(value.getY(), 2));
				appendData(totalForce, value.getZ(), lateralForce);
				break;
			case Sensor.TYPE_MAGNETIC_FIELD:
				// Keeps a reference to the event's value array rather than a copy. This runs on
				// the rotation sensor thread, while the accelerometer branch reads it on the
				// sensor thread.
				geomagnetic = sensorEvent.values;
				break;
			case Sensor.TYPE_GRAVITY:
				gravity = sensorEvent.values;
				break;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int i)
	{

	}
}
