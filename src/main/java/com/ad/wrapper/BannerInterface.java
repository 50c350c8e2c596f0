package com.ad.wrapper;

/**
 * What an SDK wrapper hands to Wrapper.setBannerInterface. Banners travel as events
 * (banner_get, banner_load, banner_loaded), so the interface itself asks for nothing.
 */
public interface BannerInterface {
}
