/*
 * Accepts a certificate exactly when the given target string has been added to its set; verify
 * looks only at the target.
 */
package app.html;

import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

public class TrustedFingerprints implements WebSession.CertificateVerifier {
	public Set<String> fingerprints = new HashSet<String>();

	@Override
	public boolean verify(X509Certificate cert, String target) {
		return fingerprints.contains(target);
	}

	public void addFingerprint(String fp) {
		fingerprints.add(fp);
	}

}
