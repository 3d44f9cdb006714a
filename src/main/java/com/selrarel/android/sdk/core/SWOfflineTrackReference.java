/*
 * Serializable record identifying one offline track by its track id, its containing content's id
 * and type, and the user id.
 */
package com.selrarel.android.sdk.core;

import java.io.Serializable;

class SWOfflineTrackReference implements Serializable {

	private static final long serialVersionUID = 1983348973050089990L;
	public long trackId;
	public long contentId;
	public String contentType;
	public String userId;
	
	public SWOfflineTrackReference(long trackId, long contentId, String contentType, String userId) {
		this.trackId = trackId;
		this.contentId = contentId;
		this.contentType = contentType;
		this.userId = userId;
	}
	
	public String toString() {
		String desc = "trackId:" + trackId + ", contentId:" + contentId + ", contentType:" + contentType + ", userId:" + userId;
		return "[" + this.getClass().getSimpleName() + " description => " + desc + "]";
	}
	
	/**
	 * All four fields must match, with contentType compared ignoring case, so types "Album" and
	 * "album" are equal. The argument's userId and contentType are dereferenced, so they must not
	 * be null.
	 */
	public boolean equals(SWOfflineTrackReference offlineTrackReference) {
		if (offlineTrackReference == null) return false;
		return (offlineTrackReference.trackId == trackId &&
				offlineTrackReference.userId.equals(userId) &&  
				offlineTrackReference.contentId == contentId && 
				offlineTrackReference.contentType.equalsIgnoreCase(contentType));
	}
}
