package uk.co.belvobex.signage.dev

/**
 * Developer / debug controls. Process-scoped on purpose: they are held in
 * memory only and never survive a restart.
 */
object DevFlags {
    /** Shows the developer overlay. */
    @Volatile var showOverlay = false

    /** Makes the app behave as if the network is gone. */
    @Volatile var simulateOffline = false

    /** Plays the simulated developer playlist. */
    @Volatile var simulatePlaylist = false

    /** Developer unlock. */
    @Volatile var unlocked = false
}
