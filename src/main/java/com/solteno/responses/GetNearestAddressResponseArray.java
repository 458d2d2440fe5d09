package com.solteno.responses;

import com.solteno.model.GetNearestAddressByNameResponseArray;

/**
 * The same reply as the search by name: an array of {Id, Lat, Lon, Street, Distance}.
 */
public class GetNearestAddressResponseArray extends GetNearestAddressByNameResponseArray {
}
