/*
 * Holds an immutable search query with case-sensitivity and regular-expression flags, compiles it
 * into a java.util.regex.Pattern on demand, and tests strings against it. equals, hashCode and
 * toString all read the same three fields, so two queries with equal text and flags are
 * interchangeable, for example as map keys.
 */
package me.weltevo;

import java.io.Serializable;
import java.util.regex.Pattern;

public class Query implements Serializable {
    private static final long serialVersionUID = -8754043751496422366L;

    private final String query;
    private final boolean caseSensitive;
    private final boolean regularExpression;

    /**
     * @param query search query
     * @param caseSensitive a flag to make the query case-sensitive
     * @param regularExpression a flag to treat the given query as a regular expression
     */
    public Query(String query, boolean caseSensitive, boolean regularExpression) {
        this.query = query;
        this.caseSensitive = caseSensitive;
        this.regularExpression = regularExpression;
    }

    /**
     * Returns the pattern object equivalent to this query
     */
    public Pattern toPattern() {
        // The flags are combined on each call. A case-sensitive literal query compiles with 0, and
        // a case-insensitive regex compiles with CASE_INSENSITIVE only. LITERAL turns
        // metacharacters into plain text, so the query "a.b" without the regex flag finds "a.b"
        // but not "axb".
        int flags = 0;
        if (!caseSensitive)
            flags |= Pattern.CASE_INSENSITIVE;
        if (!regularExpression)
            flags |= Pattern.LITERAL;

        // The pattern is compiled afresh on every call. When the regex flag is set, an invalid
        // expression throws PatternSyntaxException here.
        return Pattern.compile(query, flags);
    }

    public String getQuery() {
        return query;
    }

    public boolean getCaseSensitive() {
        return caseSensitive;
    }

    public boolean getRegularExpression() {
        return regularExpression;
    }

    public boolean find2(String s) {
        // Searches for the pattern anywhere in s rather than requiring the whole string to match.
        return toPattern().matcher(s).find();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof Query))
            return false;
        Query other = (Query) obj;
        if (caseSensitive != other.caseSensitive)
            return false;
        if (query == null) {
            if (other.query != null)
                return false;
        }
        else if (!query.equals(other.query))
            return false;

        return regularExpression == other.regularExpression;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
        result = prime * result + (caseSensitive ? 1231 : 1237);
        result = prime * result + ((query == null) ? 0 : query.hashCode());

        return prime * result + (regularExpression ? 1231 : 1237);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(32);
        sb.append("(");
        if (getRegularExpression()) {
            sb.append("regex");
            if (getCaseSensitive())
                sb.append(", case sensitive");

            sb.append(": ");
        }
        else if (getCaseSensitive()) {
            sb.append("case sensitive: ");
        }

        sb.append(query).append(")");

        return sb.toString();
    }
}
