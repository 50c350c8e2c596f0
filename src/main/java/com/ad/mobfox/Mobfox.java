/*
 * Connects a banner ad SDK to an app-wide event bus. When keysJson holds an inventory hash,
 * onCreate picks a banner size and subscribes bus and lifecycle events to enabling, loading,
 * pausing, resuming and dropping one lazily built Banner. enableAd must run before loadBanner,
 * because loadBanner only loads an existing banner and otherwise publishes a failure. The listener
 * callbacks turn SDK results into banner_loaded, banner_failed or banner_clicked events. Every
 * subscription ends when the activity is destroyed or a disable_ad event arrives.
 */
package com.ad.mobfox;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.ad.wrapper.Rx;
import com.ad.wrapper.Wrapper;
import com.mobfox.sdk.bannerads.Banner;
import com.mobfox.sdk.bannerads.BannerListener;
import com.ssd.events.SdkListener;
import com.ssd.utils.Dips;
import com.ssd.utils.Logger;
import com.ssd.utils.info.DeviceInfo;

import rx.Observable;

public class  Mobfox extends Wrapper implements BannerListener {

	public final static String SDK = "Mobfox";

	private static final String TAG = "SSDLOG-Mobfox";

	private static final String MOB_FOX_INVENTORY_HASH = "MobFoxInventoryHash";

	private static final int	SMALL_WIDTH		= 320;
	private static final int	SMALL_HEIGHT	= 50;
	private static final int	LARGE_WIDTH	= 728;
	private static final int	LARGE_HEIGHT	= 90;

	/**
	 * Static, so all instances share the size last chosen in onCreate; both stay 0 until an
	 * onCreate finds the hash.
	 */
	private static int 									width;
	private static int 									height;

	private Banner 										  banner;
	private String 										  mobfoxInventoryHash = "";
	private RelativeLayout.LayoutParams 	bannerParams;
	private SdkListener										sdkListener;

	@Override
	public void onCreate( Bundle savedInstanceState ) {

		// Without the hash no subscription is made, so the wrapper never reacts to any banner
		// event.
		if( keysJson.has( MOB_FOX_INVENTORY_HASH ) ) {

			Logger.i( TAG, MOB_FOX_INVENTORY_HASH + ": " + keysJson.optString( MOB_FOX_INVENTORY_HASH ) );

			mobfoxInventoryHash = keysJson.optString( MOB_FOX_INVENTORY_HASH );

			width = SMALL_WIDTH;
			height = SMALL_HEIGHT;

			// Only a tablet in landscape gets 728x90; everything else gets 320x50.
			if( DeviceInfo.isTablet( activity ) && DeviceInfo.getOrientation( activity ) == Configuration.ORIENTATION_LANDSCAPE ) {

				width  = LARGE_WIDTH;
				height = LARGE_HEIGHT;
			}

			// Layout params use pixels converted from the dip size, while loadBanner passes the
			// raw dip values, for example 320x50, as the ad space.
			bannerParams = new RelativeLayout.LayoutParams(	Dips.dipsToIntPixels( width, activity ),
																											Dips.dipsToIntPixels( height, activity ) );
			Logger.i( TAG, "Banner size: " + width + "x" + height );

			// Shared so that one lifecycle subscription feeds every takeUntil cutoff below.
			Observable<Activity> destroy 	= Rx.subscribeToLifecycle( activity, "activity_on_destroy" ).share();
			Observable<Activity> resume 	= Rx.subscribeToLifecycle( activity, "activity_on_resume" );
			Observable<Activity> pause 		= Rx.subscribeToLifecycle( activity, "activity_on_pause" );
			Observable<Void> disableAd 		= Rx.subscribeVoid( "disable_ad" );

			Rx.subscribe( "banner_enable" )
					.takeUntil( destroy )
					.takeUntil( disableAd )
			    .subscribe( x -> enableAd() );

			Rx.subscribe( "banner_disable" )
					.takeUntil( destroy )
					.takeUntil( disableAd )
			    .subscribe( x -> disableAd() );

			Rx.subscribe( "banner_load" )
					.takeUntil( destroy )
					.takeUntil( disableAd )
			    .subscribe( event -> loadBanner( (Activity) event.get( "Activity" ) ) );

			pause.takeUntil( destroy )
					 .takeUntil( disableAd )
					 .subscribe( activity -> {
						if( banner != null ) { banner.onPause(); }
					 });

			// Each resume opens a new show_banner listener that closes at the next pause, so
			// show_banner resumes the banner only while the activity is in the foreground.
			resume.switchMap( activity -> Rx.subscribeVoid( "show_banner" ).takeUntil( pause ) )
					  .takeUntil( destroy )
					  .takeUntil( disableAd )
					  .subscribe( x -> {
					  	if( banner != null ) { banner.onResume(); }
					  });

			// The same disable_ad event that ends the other streams also drops the banner here.
			disableAd.takeUntil( destroy )
							 .subscribe( x -> disableAd() );
		}
	}

	/**
	 * Builds and configures the Banner once, then returns the same instance until disableAd clears
	 * it.
	 */
	private View initBanner() {

		if( banner == null ) {

			Logger.i( TAG, "Banner init: " + width + "x" + height );
			banner = new Banner( activity );
			banner.setInventoryHash( mobfoxInventoryHash );
			banner.setLayoutParams( bannerParams );
			banner.setListener( this );
		}

		return banner;
	}

	/**
	 * Requires a prior enableAd; with no banner yet it reports the failure as "banner no init".
	 */
	public void loadBanner( Activity activity ) {

		if( banner != null ) {

			banner.setAdspace_width( width );
			banner.setAdspace_height( height );
			banner.load();
		}
		else {

			Rx.publish( "banner_failed", SDK, "value", "banner no init" );
		}
	}

	@Override
	public void onBannerError( View adView, Exception cause ) {

		Rx.publish( "banner_failed", SDK, "value", cause.getMessage() );
	}

	@Override
	public void onBannerLoaded( View adView ) {

		Rx.publish( events, "banner_loaded", SDK, "value", adView );
	}

	@Override
	public void onBannerClosed( View adView ) {

	}

	@Override
	public void onBannerFinished() {

		Logger.d( TAG, "Banner finished" );
	}

	@Override
	public void onBannerClicked( View adView ) {

		Rx.publish( events, "banner_clicked", SDK );
	}

	@Override
	public void onNoFill( View adView ) {

		Rx.publish( events, "banner_failed", SDK, "value", "no_fill" );
	}

	/**
	 * Only drops the reference; a later enableAd builds a fresh Banner, and the pause and resume
	 * handlers do nothing while it is null.
	 */
	public void disableAd() {

		banner = null;
	}

	public void enableAd() {

		// Hands the current or newly built banner view to whoever listens for banner_get, so it
		// can be added to a layout.
		Rx.publish( "banner_get", TAG, "value", initBanner() );
	}
}
