/*
 * Serializable record linking a numeric cover name to the file path of that cover's offline copy
 * and to a Class stored as its type.
 */
package com.selrarel.android.sdk.core;

import java.io.Serializable;

public class SWOfflineCoverReference implements Serializable {

	private static final long serialVersionUID = 2427553685244453269L;
	public Long coverName;
	public String coverFilePath;
	public Class type;

	public SWOfflineCoverReference(Long coverName, String coverFilePath, Class type) {
		this.coverName = coverName;
		this.coverFilePath = coverFilePath;
		this.type = type;
	}

	public String toString() {
		String desc = "coverName:" + coverName + ", coverFilePath:"
				+ coverFilePath + ", coverType:" + type;
		return "[" + this.getClass().getSimpleName() + " description => "
				+ desc + "]";
	}

	/**
	 * Equality rests on coverName alone, with two null names equal; path and type are ignored.
	 */
	public boolean equals(SWOfflineCoverReference offlineCoverReference) {
		if (offlineCoverReference == null) return false;
		return (offlineCoverReference.coverName == null ? coverName == null
				: offlineCoverReference.coverName.equals(coverName));
	}
}
