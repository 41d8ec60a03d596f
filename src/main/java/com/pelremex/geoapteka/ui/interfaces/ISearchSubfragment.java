package com.pelremex.geoapteka.ui.interfaces;

import com.pelremex.geoapteka.data.model.DrugStoreMarker;

import java.util.List;

/**
 * Receives the pharmacy markers for a search so they can be drawn or cleared.
 */
public interface ISearchSubfragment {

	/**
	 * Removes every marker previously added through this interface.
	 */
	void clearMarkers();
	
	/**
	 * The drug id and the refresh flag arrive with the batch of markers.
	 */
	void addMarkers(String drugId, List<DrugStoreMarker> data, boolean refresh);
	
}
