package com.brinotra.activity.user;

import com.brinotra.activity.park.ParkNavActivity;

/**
 * Navigation to the user's parked car ("lat"/"lng" extras): the same screen as a car park's.
 */
public class MyParkingNavActivity extends ParkNavActivity {
}
