package app.features;

/**
 * The set of single features unlocked for this install, one bit per Feature (bit = ordinal):
 * the stored flags, limited to those the remote configuration allows.
 */
public class CertificateOptions {

	public enum Feature {
		ACCEPT_SSL,
		CONCURRENCY,
		CONTEXT_ENABLE_TOGGLE,
		CREATE_SHORTCUT,
		CSS_PATH,
		DIFF_COLLAPSE,
		DIFF_LINKS,
		DUPLICATE_ALERTS,
		EXPORT_ALERTS,
		EXPORT_NUMBERS_AS_CSV,
		EXPORT_VERSIONS,
		FREQ_10_MIN,
		NOTIFICATION_PREVIEW,
		PROTECT_VERSIONS_FROM_DELETION,
		TRASH,
		WEBHOOK,
		TASKER
	}

	public volatile long flags;

	public void setFlags(int flags) {
		this.flags = flags & 0xffffffffL;
	}

	/** Keeps only the allowed flags ("uf", all by default); null keeps all. */
	public void applyFlags(Long allowed) {
		if (allowed != null) {
			flags &= allowed;
		}
	}

	public boolean isEnabled(Feature feature) {
		return (flags & (1L << feature.ordinal())) != 0;
	}
}
