package com.brinotra.widget;

/**
 * Clicked comes from setClickPOIonScreen, LongClicked from setTargetPoiOnScerrn.
 */
public enum MapView$PoiChangeMode
{
	PoiChangeClicked,
	PoiChangeLongClicked;
}
