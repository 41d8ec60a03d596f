/*
 * Empty class with no fields; only its type carries meaning.
 */
package com.pelremex.geoapteka.data.model.event;

public class LangWasChangedEvent {
}
