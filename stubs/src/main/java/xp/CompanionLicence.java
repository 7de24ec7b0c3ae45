package xp;

import android.content.Context;

import java.util.function.Consumer;

/**
 * Stand-in for the companion licence app ("me.weltevo.xp") and the licence server behind the
 * licence links (not available). It contacts nothing and refuses every request: the status answer
 * is always "not paid" and no link verifies.
 */
public final class CompanionLicence {

    public static void requestStatus(Context context, Consumer<Boolean> answer) {
        answer.accept(false);
    }

    public static boolean verifyLink(String link) {
        return false;
    }
}
