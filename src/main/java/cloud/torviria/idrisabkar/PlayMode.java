package cloud.torviria.idrisabkar;

/**
 * How the episode screen's play button gets a remote episode: STREAM plays it from its address,
 * DOWNLOAD fetches it into the cache first. The DEFAULT_PLAY_MODE preference stores the name.
 */
public enum PlayMode {
    /**
     * The preference holds the constant's name, so renaming one loses the stored choice.
     */
    STREAM,
    DOWNLOAD
}
