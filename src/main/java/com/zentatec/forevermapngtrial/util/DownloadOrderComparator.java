/*
 * Orders download resources so that every map resource sorts before every sound-file resource,
 * maps among themselves by name and sound files by language name. Any pair where either resource
 * is of another type compares as equal.
 */
package com.zentatec.forevermapngtrial.util;

import com.zentatec.forevermapngtrial.model.DownloadResource;

import java.util.Comparator;

/**
 * Comparator for the download order.
 * 
 */
public class DownloadOrderComparator implements Comparator<DownloadResource> {

	@Override
	public int compare(DownloadResource downloadResource1,
			DownloadResource downloadResource2) {

		int returnCode = 1;

		if (downloadResource1.getResourceType() == DownloadResource.SOUND_FILE_RESOURCE && 
				downloadResource2.getResourceType() == DownloadResource.SOUND_FILE_RESOURCE) {
			returnCode = downloadResource1.getLanguageName().compareTo(
					downloadResource2.getLanguageName());
		} else if (downloadResource1.getResourceType() == DownloadResource.MAP_RESOURCE &&
				downloadResource2.getResourceType() == DownloadResource.MAP_RESOURCE) {
			returnCode = downloadResource1.getName().compareTo(
					downloadResource2.getName());
		} else if (downloadResource1.getResourceType() == DownloadResource.SOUND_FILE_RESOURCE &&
				downloadResource2.getResourceType() == DownloadResource.MAP_RESOURCE) {
			// A positive result places the sound file after the map, so sound files follow all
			// maps.
			returnCode = 1;
		} else if (downloadResource1.getResourceType() == DownloadResource.MAP_RESOURCE &&
				downloadResource2.getResourceType() == DownloadResource.SOUND_FILE_RESOURCE) {
			returnCode = -1;
		} else {
			// Returning zero leaves resources of other types unordered relative to whatever they
			// are compared with.
			returnCode = 0;
		}

		return returnCode;
	}
}
