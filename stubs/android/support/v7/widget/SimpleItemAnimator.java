// Stand-in for the support library's v7 SimpleItemAnimator (not served): the stand-in
// RecyclerView does not animate, it only keeps the change-animations switch.
package android.support.v7.widget;

public abstract class SimpleItemAnimator extends RecyclerView.ItemAnimator {
    private boolean supportsChangeAnimations = true;

    public boolean getSupportsChangeAnimations() {
        return supportsChangeAnimations;
    }

    public void setSupportsChangeAnimations(boolean supportsChangeAnimations) {
        this.supportsChangeAnimations = supportsChangeAnimations;
    }
}
