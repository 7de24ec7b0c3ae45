package app.sync;

/**
 * A trigger which runs an action if a bitmask will reach a zero value
 *
 * action will be run at most once
 */
public class BitmaskTrigger {

    public final int bitCount;
    public final Runnable action;
    public volatile int pendingBits;

    public BitmaskTrigger(int bitCount, Runnable action) {
        this.bitCount = bitCount;
        this.action = action;
        // E.g. bitCount 3 gives 0b111; with bitCount 0 the mask starts at zero and the action
        // never runs.
        for (int i = 0; i < bitCount; i++) {
            pendingBits |= (1 << i);
        }
    }

    public void clearBit(int bitNum) {
        if (pendingBits == 0)
            return;
        boolean runAction = false;
        synchronized (this) {
            // check again
            if (pendingBits == 0)
                return;

            // remove bit
            final int prevPendingBits = pendingBits;
            // Clears the bit only if set: 0b101 with bitNum 1 stays 0b101, so repeated clears are
            // no-ops.
            pendingBits = (prevPendingBits ^ (1 << bitNum)) & prevPendingBits;
            if (pendingBits == 0) {
                runAction = true;
            }
        }
        if (runAction) {
            // run action outside the lock
            action.run();
        }
    }

}
