/*
 * Stores user and password pairs by host and realm and answers the session's credential lookups
 * with the best-graded stored pair, or null when none fits.
 */
package app.html;

import java.util.ArrayList;
import java.util.Collection;

import app.util.StringUtils;
import app.util.TextUtils2;

public class CredentialStore implements WebSession.CredentialLookup {

	public static class Credential {
		public final String user;
		public final String password;
		public final String host;
		public final String realm;
		
		public Credential(String user, String password, String host, String realm) {
			this.user = user;
			this.password = password;
			this.host = host;
			this.realm = realm;
		}

		public static String getUser(Credential c) {
			return c.user;
		}

		public static String getPassword(Credential c) {
			return c.password;
		}

		public static String getHost(Credential c) {
			return c.host;
		}

		public static String getRealm(Credential c) {
			return c.realm;
		}

		@Override
		public String toString() {
			return "[Credential, user: " + user + ", host: " + host + ", realm: " + realm + "]";
		}
		
	}

	/**
	 * Searched in insertion order by lookup; add appends without checking for duplicates.
	 */
	public Collection<Credential> credentials = new ArrayList<Credential>();
	
	/**
	 * A same-host entry whose realm equals the requested one, both null counting as equal, is
	 * returned at once. Otherwise candidates are graded: case-insensitive realm 100, same host
	 * with one realm null 2, two different realms 1, and 3 for an entry whose host with :80 turned
	 * into :443 equals the requested host with an equal realm. Grades 1 to 3 only replace a lower
	 * grade, while a case-insensitive match always takes over; e.g. a :80 entry (3) beats a
	 * same-host, different-realm one (1).
	 */
	@Override
	public String[] lookup(String host, String realm) {
		String[] credentials = null;
		int matchGrade = 0;
		for (Credential c : this.credentials) {
			String[] nextCandidate = new String[] {Credential.getUser(c), Credential.getPassword(c)};
			if (host.equalsIgnoreCase(Credential.getHost(c))) {
				if (TextUtils2.equalsNullSafe(realm, Credential.getRealm(c))) {
					return nextCandidate;

				} else if (StringUtils.equalsIgnoreCaseSafe(realm, Credential.getRealm(c))) {
					matchGrade = 100;
					credentials = nextCandidate;

				// different realms
				} else {
					if (realm == null || Credential.getRealm(c) == null) {
						if (matchGrade < 2) {
							matchGrade = 2;
							credentials = nextCandidate;
						}
					} else {
						// two different realms get the lowest grade
						if (matchGrade < 1) {
							matchGrade = 1;
							credentials = nextCandidate;
						}
					}
				}
			} else {
				// fall back to credentials for the same realm on secure destinations
				if (host.equalsIgnoreCase(Credential.getHost(c).replace(":80", ":443"))
					&& TextUtils2.equalsNullSafe(realm, Credential.getRealm(c))
					&& matchGrade < 3) {
					
					matchGrade = 3;
					credentials = nextCandidate;
				}
			}
		}
		return credentials;
	}
	
	public void add(String user, String password, String host, String realm) {
		credentials.add(new Credential(user, password, host, realm));
	}
}
