package com.solvetro.photos.background.changer;

/**
 * How a photo is scaled into the editor's free area.
 */
public class ScalingUtilities {
    public enum ScalingLogic {
        /**
         * The whole photo is kept, with its own aspect ratio, inside the destination size.
         */
        FIT
    }
}
