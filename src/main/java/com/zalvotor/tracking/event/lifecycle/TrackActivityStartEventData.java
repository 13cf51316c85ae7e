package com.zalvotor.tracking.event.lifecycle;

import com.zalvotor.tracking.event.TrackEventData;

/**
 * Holds only client_info.
 */
public class TrackActivityStartEventData extends TrackEventData {
}
