package cloud.torviria.idrisabkar;

/**
 * What {@link Podcast25494_PlaylistManager} last did with the playlist. The manager stores the
 * name in its preferences and sends it with its broadcasts.
 */
public enum PlaylistStatus {
    /**
     * The names are stored and broadcast, so renaming a constant makes stored values unreadable.
     */
    UNKNOWN,
    LOADING,
    /** The saved file is younger than the maximum age and was loaded. */
    FRESH,
    /** The saved file is older than the maximum age (or dated in the future). */
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
