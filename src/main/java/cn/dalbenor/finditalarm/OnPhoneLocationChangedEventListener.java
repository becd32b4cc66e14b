package cn.dalbenor.finditalarm;

/**
 * Told on the main thread after LocationService has a new phone place and address in MainService.
 */
public interface OnPhoneLocationChangedEventListener {
    /**
     * Carries no arguments. The listener reads the new place from MainService's static fields.
     */
    void onPhoneLocationChanged();
}
