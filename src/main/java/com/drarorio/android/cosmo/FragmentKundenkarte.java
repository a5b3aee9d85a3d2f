/*
 * Shows a customer card: the barcode image and customer number, the coin balance on a four-level
 * bonus bar, the days remaining, and personal data in a sliding drawer, all read from the default
 * shared preferences. onCreateView finds the views, computes how many coins are left to the next
 * level, and installs a SeekBar listener. On every progress change, that listener redraws the
 * level icons, renders an inflated thumb layout into a bitmap, and mirrors the value onto a second
 * bar that cannot be touched. When the thumb is released, CollapseAnimation slides it back down to
 * the balance, which is also the lowest value the thumb may hold.
 */
package com.drarorio.android.cosmo;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.text.DecimalFormat;

public class FragmentKundenkarte extends Fragment {

	private SharedPreferences prefs;

	/**
	 * Balance in coins; both bars count in hundredths of a coin, so coins * 100 is the progress
	 * that matches the balance.
	 */
	private float coins;
	private String daysRemain;
	private float coinsRemain;

	private ImageView imgBarcode;
	private TextView txtBarcode;

	private ImageView bronce;
	private ImageView silver;
	private ImageView gold;
	private ImageView platin;

	private SeekBar progressView;
	private SeekBar thumbView;

	/**
	 * Shared ImageLoader singleton; it is initialised with the default configuration only if no
	 * earlier code has done so.
	 */
	private ImageLoader imageLoader;

	private LayoutInflater mInflater;

	private MultiDirectionSlidingDrawer drawer;

	/**
	 * Reads the preferences, loads the barcode, computes the text for the next level, installs the
	 * thumb listener, then sets the first progress value and fills the drawer; that progress is
	 * set only once the listener is attached.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		mInflater = inflater;
		View v = inflater.inflate(R.layout.fragment_kundenkarte, container,
				false);

		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity()
				.getBaseContext());

		bronce = (ImageView) v
				.findViewById(R.id.fragment_kundenkarte_icon_bronce);
		silver = (ImageView) v
				.findViewById(R.id.fragment_kundenkarte_icon_silver);
		gold = (ImageView) v.findViewById(R.id.fragment_kundenkarte_icon_gold);
		drawer = (MultiDirectionSlidingDrawer) v.findViewById(R.id.drawer);

		platin = (ImageView) v
				.findViewById(R.id.fragment_kundenkarte_icon_platin);

		TextView txtNextLevel = (TextView) v
				.findViewById(R.id.fragment_kundenkarte_txtNextLevel);
		TextView txtDaysLeft = (TextView) v
				.findViewById(R.id.fragment_kundenkarte_txtDaysLeft);
		imgBarcode = (ImageView) v
				.findViewById(R.id.fragment_kundenkarte_imgbarcode);
		txtBarcode = (TextView) v
				.findViewById(R.id.fragment_kundenkarte_txtbarcode);

		imageLoader = ImageLoader.getInstance();
		if (!imageLoader.isInited()) {
			imageLoader.init(ImageLoaderConfiguration
					.createDefault(getActivity().getBaseContext()));
		}

		// With no stored URL the empty string is passed on; the barcode and its number stay hidden
		// unless a load completes.
		imageLoader.displayImage(prefs.getString("user_barcodeURL", ""),
				imgBarcode, new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						imgBarcode.setVisibility(View.VISIBLE);
						txtBarcode.setText(prefs.getString(
								"user_customerNumber", "0 000 000 0"));
						txtBarcode.setVisibility(View.VISIBLE);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});

		progressView = (SeekBar) v
				.findViewById(R.id.fragment_kundenkarte_sbBonus_bar);
		// Returning true consumes every touch, so this bar only moves when the thumb listener
		// copies its value across.
		progressView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true; // Disable touch on this progress bar
			}
		});
		thumbView = (SeekBar) v
				.findViewById(R.id.fragment_kundenkarte_sbBonus_thumb);

		// Get SharedPrefs
		coins = Float.parseFloat(prefs.getString("user_coins", "0"));
		daysRemain = prefs.getString("user_daysRemain", "0");

		// Fill textfields
		txtDaysLeft
				.setText(String.format(
						getResources().getString(
								R.string.fragment_kundenkarte_daysRemain),
						daysRemain));

		// Calc actLevel and progress coins to next Level
		float firstLevel = ((thumbView.getMax() / 4f) / 100f);
		// Stays 0 once coins reach max / 100, e.g. 100 or more; with coins 30 the second branch
		// gives 50 - 30 = 20.
		coinsRemain = 0f;

		if (coins < firstLevel) {
			coinsRemain = firstLevel - coins;
		} else if (coins < firstLevel * 2) {
			coinsRemain = (firstLevel * 2) - coins;
		} else if (coins < firstLevel * 3) {
			coinsRemain = (firstLevel * 3) - coins;
		} else if (coins < (thumbView.getMax() / 100f)) {
			coinsRemain = (thumbView.getMax() / 100f) - coins;
		}

		txtNextLevel
				.setText(String
						.format(getResources()
								.getString(
										R.string.fragment_kundenkarte_coinsRemain),
								new DecimalFormat("#.00").format(coinsRemain)));

		// Each change builds a new thumb view, updates the icons and the label, and writes the
		// value back to both bars.
		thumbView.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

				Animation slideDown = new CollapseAnimation(seekBar, 600);
				slideDown.setInterpolator(new DecelerateInterpolator());
				seekBar.startAnimation(slideDown);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

				// Thumb
				View thumb = mInflater.inflate(R.layout.thumb, null, false);
				TextView textView = (TextView) thumb
						.findViewById(R.id.thumb_txtCoins);
				TextView levelView = (TextView) thumb
						.findViewById(R.id.thumb_txtLevel);

				// Set the values and background
				if (progress < (int) (coins * 100))
					progress = (int) (coins * 100);

				// An int in progress units, which shadows the float level width kept in coins; for
				// a max of 10000 it is 2500.
				int firstLevel = seekBar.getMax() / 4;
				if (progress < firstLevel) {
					bronce.setImageDrawable(getResources().getDrawable(
							R.drawable.icon_bronce));
					silver.setImageDrawable(getResources().getDrawable(
							R.drawable.icon_silver));
					gold.setImageDrawable(getResources().getDrawable(
							R.drawable.icon_gold));
					platin.setImageDrawable(getResources().getDrawable(
							R.drawable.icon_platin));
					levelView.setText("von "
							+ new DecimalFormat("#.00").format(firstLevel / 100));
				}

				// These checks run one after another, so the highest threshold reached sets the
				// final icons and label; e.g. progress 6000 of 10000 makes bronze and silver
				// active and shows "von 75.00".
				if (progress >= firstLevel) {
					bronce.setImageDrawable(getResources().getDrawable(
							R.drawable.icon_bronce_active));
					silver.setImageDrawable(getResources().getDrawable(
							R.drawable.icon_silver));
					gold.setImageDrawable(getResources().getDrawable(
							R.drawable.icon_gold));
					platin.setImageDrawable(getResources().getDrawable(
							R.drawable.icon_platin));
					levelView.setText("von "
							+ new DecimalFormat("#.00")
									.format((firstLevel * 2) / 100));
				}

				if (progress >= firstLevel * 2) {
					silver.setImageDrawable(getResources().getDrawable(
							R.drawable.icon_silver_active));
					gold.setImageDrawable(getResources().getDrawable(
							R.drawable.icon_gold));
					platin.setImageDrawable(getResources().getDrawable(
							R.drawable.icon_platin));
					levelView.setText("von "
							+ new DecimalFormat("#.00")
									.format((firstLevel * 3) / 100));
				}

				if (progress >= firstLevel * 3) {
					gold.setImageDrawable(getResources().getDrawable(
							R.drawable.icon_gold_active));
					platin.setImageDrawable(getResources().getDrawable(
							R.drawable.icon_platin));
					levelView.setText("von "
							+ new DecimalFormat("#.00").format(seekBar.getMax()
									/ 100));
				}

				if (progress >= seekBar.getMax()) {
					platin.setImageDrawable(getResources().getDrawable(
							R.drawable.icon_platin_active));
					levelView.setText("von "
							+ new DecimalFormat("#.00").format(seekBar.getMax()
									/ 100));
				}

				// TextView der Thumb View
				if (fromUser)
					textView.setText(new DecimalFormat("#.00")
							.format(progress / 100f));
				else
					textView.setText(new DecimalFormat("#.00").format(coins));

				// wrap the view into a Drawable so we can set it as the thumb
				// drawable
				Drawable thumbDrawable = loadDrawableFromView(thumb);

				// the Drawable comes from a View with unknown dimensions, so
				// need to set
				// the width/height so that it can be drawn
				thumbDrawable
						.setBounds(new Rect(0, 0, thumbDrawable
								.getIntrinsicWidth(), thumbDrawable
								.getIntrinsicHeight()));

				// set the SeekBar thumb
				seekBar.setThumb(thumbDrawable);

				// handle thumbOffset issues on API < 11
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					// Thumb centre offset for old platforms: the progress fraction times the track
					// width, minus half the thumb width; e.g. 5000 of 10000, width 500, padding 20
					// + 20 and thumb width 80 give 0.5 * 460 - 40 = 190, so the offset is -190.
					float left = (float) seekBar.getProgress()
							/ seekBar.getMax()
							* (seekBar.getWidth()
									- (seekBar.getPaddingLeft() + seekBar
											.getPaddingRight()))
							- thumbDrawable.getIntrinsicWidth() / 2;
					seekBar.setThumbOffset(-(int) (left));
				}

				// Last Step, set the progress to redraw the view with new
				// thumb-view
				seekBar.setProgress(progress);
				progressView.setProgress(progress);

			}

			// Renders a view into a bitmap-backed drawable; the thumb is freshly inflated on each
			// call, so it has no measured size yet and goes through measure, layout and draw here.
			public Drawable loadDrawableFromView(View view) {

				// Stays null when the view already has a measured height, since the bitmap is
				// built only inside the if block.
				Drawable drawable = null;

				// make sure that we'll be able to measure the view
				if (view.getMeasuredHeight() <= 0) {
					view.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);

					// create a bitmap of the item's view for use in the
					// drawable
					Bitmap b = Bitmap.createBitmap(view.getMeasuredWidth(),
							view.getMeasuredHeight(), Bitmap.Config.ARGB_4444);
					Canvas c = new Canvas(b);

					// prepare the view (gets width and height for layout
					// purposes)
					view.layout(0, 0, view.getMeasuredWidth(),
							view.getMeasuredHeight());

					// draw the view on the canvas
					view.draw(c);

					drawable = new BitmapDrawable(getResources(), b);
				}

				return drawable;
			}
		});

		// These calls run after the listener is attached, so its callback can draw the first
		// custom thumb from the balance.
		progressView.setProgress((int) (coins * 100f));
		thumbView.setProgress((int) (coins * 100f));

		setPersonalData();

		return v;
	}

	/**
	 * Shows or hides the personal-data drawer; it touches only visibility, so the drawer's
	 * contents are set once, in setPersonalData.
	 */
	public void expandNotify(boolean expand) {
		if (expand) {
			drawer.setVisibility(View.VISIBLE);
		} else {
			drawer.setVisibility(View.GONE);
		}
	}

	/**
	 * Fills the drawer fields from the preferences, with an empty string for each missing key, so
	 * a missing name or city shows as a single space; it needs prefs and drawer, which
	 * onCreateView assigns first.
	 */
	private void setPersonalData() {
		TextView txtCustomerNumber = (TextView) drawer
				.findViewById(R.id.fragment_kundenkarte_personliche_daten_txt_kdnr);
		txtCustomerNumber.setText(prefs.getString("user_customerNumber", ""));

		TextView txtName = (TextView) drawer
				.findViewById(R.id.fragment_kundenkarte_personliche_daten_txt_name);
		txtName.setText(prefs.getString("user_firstname", "") + " "
				+ prefs.getString("user_lastname", ""));

		TextView txtGender = (TextView) drawer
				.findViewById(R.id.fragment_kundenkarte_personliche_daten_txt_geschlecht);
		txtGender.setText(prefs.getString("user_gender", ""));

		TextView txtBirthdate = (TextView) drawer
				.findViewById(R.id.fragment_kundenkarte_personliche_daten_txt_geburtstag);
		txtBirthdate.setText(prefs.getString("user_birthdate", ""));

		TextView txtAddress = (TextView) drawer
				.findViewById(R.id.fragment_kundenkarte_personliche_daten_txt_strasse);
		txtAddress.setText(prefs.getString("user_address", ""));

		TextView txtCity = (TextView) drawer
				.findViewById(R.id.fragment_kundenkarte_personliche_daten_txt_ort);
		txtCity.setText(prefs.getString("user_postcode", "") + " "
				+ prefs.getString("user_city", ""));

		TextView txtEmail = (TextView) drawer
				.findViewById(R.id.fragment_kundenkarte_personliche_daten_txt_mail);
		txtEmail.setText(prefs.getString("user_email", ""));
	}

	/**
	 * Sweeps a value from max down to 0 over the animation. That value is applied only while it
	 * lies between the balance and the progress at release, and below the balance the bar is
	 * pinned to the balance. E.g. max 10000, release at 8000, coins 30: frames above 8000 are
	 * skipped, the thumb then slides down to 3000 and stays there.
	 */
	public class CollapseAnimation extends Animation {
		private SeekBar seekBar;
		private int actProgress;

		public CollapseAnimation(SeekBar view, int duration) {
			setDuration(duration);
			seekBar = view;
			// The progress at release, captured once when the animation is built; it is the upper
			// limit of the slide.
			actProgress = seekBar.getProgress();
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			super.applyTransformation(interpolatedTime, t);

			// interpolatedTime runs from 0 to 1 and is shaped by the interpolator, so the value
			// falls from max to 0, quickly at first.
			int progress = (int) (seekBar.getMax() - ((seekBar.getMax() * interpolatedTime)));

			if ((progress >= coins * 100) && (progress <= actProgress))
				seekBar.setProgress(progress);
			else if (progress < coins * 100)
				seekBar.setProgress((int) (coins * 100));
		}
	}
}
