package ad.elo.androidsdk.internal.ui

/**
 * Visibility state of the host together with an `epoch` counter that grows
 * on every change of `visible`.
 */
data class HostVisibility(
    val visible: Boolean,
    val epoch: Long = 0L,
) {
    /** Returns this instance if `visible` is unchanged, otherwise a new state with the epoch incremented. */
    fun updating(visible: Boolean): HostVisibility =
        if (this.visible == visible) this
        else copy(visible = visible, epoch = epoch + 1)
}
