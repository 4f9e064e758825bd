/*
 * String constants naming two fullscreen placements and two banner placements, kept together so
 * each name is written in one place.
 */
package com.brasavo.rummy.ads;

public class AdsPlacementsNames
{
    public static final String AD_FULLSCREEN_START = "Rummy_Fullscreen_Start";
    public static final String AD_FULLSCREEN_GAME = "Rummy_Fullscreen_GameResult_Continue";
    public static final String AD_BANNER_SMALL = "Rummy_Banner_Small";
    public static final String AD_BANNER_LARGE = "Rummy_Banner_Large";
}
