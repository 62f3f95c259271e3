/*
 * Carries FileDeleteTask's result back to the cache service. It keeps the URI and path the
 * deletion was started for, and on the main thread updates the entry and broadcasts through the
 * service.
 */
package com.ixritia.maha;

/**
 * Finishes AudioCacheService.deleteAudio once the file is deleted: the entry is no longer
 * downloaded, becomes READY and DELETED is broadcast. A file that could not be deleted leaves the
 * entry as it was and gives an ERROR broadcast for the URI.
 */
final class FileDeleteCallback {
    final AudioCacheService service;
    final String fromUri;
    final String filePath;

    FileDeleteCallback(AudioCacheService service, String fromUri, String filePath) {
        this.service = service;
        this.fromUri = fromUri;
        this.filePath = filePath;
    }

    final void onDeleted(boolean deleted) {
        if (deleted) {
            service.setDownloaded(fromUri, false);
            service.setStatus(fromUri, CacheStatus.READY);
            // The path given at construction is the one broadcast, whatever the entry holds now.
            service.broadcastDeleted(fromUri, filePath);
        } else {
            service.broadcastFileError(fromUri);
        }
    }
}
