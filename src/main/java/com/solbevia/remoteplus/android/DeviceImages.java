/*
 * Maps a style source and a device type and variant to the resource id of a device picture, with 0
 * meaning there is no image. There are two styles, 0 and 1. Source 0 takes the s0_ resources and
 * any other source takes the plain ones, and some types also depend on the current screen
 * orientation, read from the application context.
 */
package com.solbevia.remoteplus.android;

import android.content.res.Configuration;

import remoteplus.android.R;

public class DeviceImages {
    
    public final static boolean isFeatureEnabled() {
        return true;
    }
    
    /**
     * Matches the two sources that getPreviewImage knows, 0 and 1.
     */
    public final static int getStyleCount() {
        return 2;
    }
    
    public final static int getPreviewImage(int source) {
        switch (source) {
        case 0 :
            return R.mipmap.s0_preview;
        case 1 :
            return R.mipmap.s1_preview;
        }
        // Any source other than 0 or 1 has no preview and gives 0.
        return 0;
    }
    
    // Source 0 uses the "s0_" image variants; some models also depend on the screen orientation
    public final static int getDeviceImage(int source, int type, int variant) {
        // Types 1 and 11 choose a sirius image by variant: 18 and 19 share one image, 11 has none,
        // and any unlisted variant falls back to sirius_cl.
        if (type == 1 || type == 11) {
            switch (variant) {
            case 7 :
                return source == 0 ? R.mipmap.s0_sirius_sws : R.mipmap.sirius_sws;
            case 11 :
                return 0;
            case 15 :
                return source == 0 ? R.mipmap.s0_sirius_dws : R.mipmap.sirius_dws;
            case 16 :
                return source == 0 ? R.mipmap.s0_sirius_cu : R.mipmap.sirius_cu;
            case 18 :
            case 19 :
                return source == 0 ? R.mipmap.s0_sirius_df : R.mipmap.sirius_df;
            default :
                return source == 0 ? R.mipmap.s0_sirius_cl : R.mipmap.sirius_cl;
            }
        } else if (type == 15) {
            if (RemotePlusApp.getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                return source == 0 ? R.mipmap.s0_cygnus_land : R.mipmap.cygnus_land;
            } else {
                return source == 0 ? R.mipmap.s0_cygnus_port : R.mipmap.cygnus_port;
            }
        } else if (type == 17) {
            // Type 17 has no s0_ variant, so the source is ignored.
            if (RemotePlusApp.getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                return R.mipmap.thomas_land;
            } else {
                return R.mipmap.thomas_port;
            }
        } else {
            // Every type not handled above falls back to the orion images.
            if (RemotePlusApp.getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                return source == 0 ? R.mipmap.s0_orion_land : R.mipmap.orion_land;
            } else {
                return source == 0 ? R.mipmap.s0_orion_port : R.mipmap.orion_port;
            }
        }
    }
    
}
