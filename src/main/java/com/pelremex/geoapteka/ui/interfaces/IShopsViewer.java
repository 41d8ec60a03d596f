/*
 * Declares no methods, so implementing it requires nothing.
 */
package com.pelremex.geoapteka.ui.interfaces;

public interface IShopsViewer {

}
