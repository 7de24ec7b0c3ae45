/*
 * Finds space characters in an index range and truncates strings with an ellipsis at the start,
 * middle or end. Truncator keeps two cut points into text: the kept prefix ends before prefixEnd
 * and the kept suffix starts at suffixStart. Its alignment field picks which shrink routine moves
 * those points. currentAlignment, render, getResultLength and the ellipsis-position methods derive
 * the layout from the points alone. reduceTo drives repeated shrinks, first at space characters
 * and then by plain character counts, until the result fits.
 */
package app.util;

public class TextUtils {

    // do not return position of '\n' or '\r'
    public static int findSpace(int ptr, int end, CharSequence text) {
        return findSpaceChar(ptr, end, text);
    }

    /**
     * Scans from ptr toward end, stepping down when ptr > end, and never tests end itself. Returns
     * -1 when ptr is negative, end is not a valid index, ptr equals end, or no space is found. In
     * "ab cd", findSpaceChar(4, 0, text) checks 4, 3, 2 and returns 2.
     */
    public static int findSpaceChar(int ptr, int end, CharSequence text) {
        if(ptr < 0 || end >= text.length()) {
            return -1;
        }
        int inc = ptr <= end ? 1 : -1;
        while(ptr != end) {
            if(Character.isSpaceChar(text.charAt(ptr))) {
                return ptr;
            }
            ptr += inc;
        }
        return -1;
    }

    public enum Alignment {
        LEFT, // suffix is separated onto the right side
        CENTER, // both prefix and suffix are separated into left and right sides
        RIGHT, // prefix is separated onto the left side
        NONE
    }
    
    /**
     * Starts untruncated: prefixEnd is length and suffixStart is 0.
     */
    public static class Truncator {
        public final String text;
        public final int length;
        /**
         * Clamped into 0..length by the constructor; reduceTo overwrites maxIndex with its target
         * length.
         */
        public int minIndex;
        public int maxIndex;
        /**
         * prefixEnd equal to length together with suffixStart 0 means nothing is cut.
         */
        public int prefixEnd;
        public int suffixStart; // inclusive
        /**
         * getResultLength counts the ellipsis as one character whatever its length, while
         * getEllipsisEnd uses its real length.
         */
        public String ellipsis = "\u2026";
        /**
         * Chooses the shrink routine only; the rendered layout comes from currentAlignment.
         */
        public Alignment alignment;
        
        public Truncator(String text, Alignment alignment) {
            this(text, 0, text.length(), alignment);
        }
        
        /**
         * Throws if minIndex > maxIndex before clamping. For a 10-character text, (-3, 50) becomes
         * 0 and 10.
         */
        public Truncator(String text, int minIndex, int maxIndex, Alignment alignment) {
            if(minIndex > maxIndex) {
                throw new IllegalArgumentException(minIndex + " > " + maxIndex);
            }
            this.text = text;
            this.length = text.length();
            if(minIndex > length) {
                this.minIndex = length;
            }else if(minIndex < 0) {
                this.minIndex = 0;
            }else {
                this.minIndex = minIndex;
            }
            if(maxIndex > length) {
                this.maxIndex = length;
            }else if(maxIndex < 0) {
                this.maxIndex = 0;
            }else {
                this.maxIndex = maxIndex;
            }
            this.alignment = alignment;
            this.prefixEnd = text.length();
        }
        
        public void setEllipsis(String ellipsis) {
            this.ellipsis = ellipsis;
        }
        
        // reduce string to maxLength characters (including length of ellipsis)
        public void reduceTo(int maxLength) {
            if(text.length() <= maxLength) {
                return;
            }
            // maxIndex becomes the budget that the count-based shrink paths cut toward.
            this.maxIndex = maxLength;
            boolean variant = false;
            int loops = 0;
            // The first pass uses shrink(5, true), which only cuts at space characters. It stops
            // once getResultLength is at most maxLength + 1, i.e. at most maxLength kept
            // characters plus the one counted for the ellipsis.
            while(!variant) {
                // this can happen if shrink() is not reducing prefixEnd
                if(loops > 10_000 && loops > text.length()) {
                    throw new RuntimeException("reducing \"" + text + "\" with min:"
                            + minIndex + ", max:" + maxLength + " at " + this.alignment);
                }
                try {
                    // false means no space-aligned cut is left, so the loop ends and the forced
                    // cut below runs.
                    if(!shrink(5, true)) {
                        break;
                    }
                    variant = getResultLength() <= maxLength + 1;
                }finally {
                    loops++;
                }
            }
            if(!variant) {
                // Cuts the remaining excess by character count; a result length of 30 with
                // maxLength 20 gives an amount of 9.
                int amount = getResultLength() - (maxLength + 1);
                shrink(amount, false);
            }
        }
        
        /**
         * With LEFT, length 20 and suffixStart 8, this gives 12 kept characters plus 1, so 13.
         */
        public int getResultLength() {
            switch(currentAlignment()) {
                case LEFT: return length - suffixStart + 1;
                case CENTER: return prefixEnd + 1 + (length - suffixStart);
                case RIGHT: return prefixEnd + 1;
                case NONE: return length;
                default: throw new Error();
            }
        }
        
        /**
         * Together with getEllipsisEnd, gives the ellipsis' range in render's output; NONE gives
         * -1.
         */
        public int getEllipsisStart() {
            switch(currentAlignment()) {
                case LEFT: return 0;
                case CENTER: return prefixEnd;
                case RIGHT: return prefixEnd;
                case NONE: return -1;
                default: throw new Error();
            }
        }
        
        public int getEllipsisEnd() {
            switch(currentAlignment()) {
                case LEFT: return ellipsis.length();
                case CENTER: return prefixEnd + ellipsis.length();
                case RIGHT: return prefixEnd + ellipsis.length();
                case NONE: return -1;
                default: throw new Error();
            }
        }
        
        /**
         * For "hello world" with prefixEnd 2 and suffixStart 8, this renders "he", the ellipsis,
         * then "rld".
         */
        public String render() {
            switch(currentAlignment()) {
                case LEFT: return new StringBuilder().append(ellipsis).append(text.substring(suffixStart)).toString();
                case CENTER: return new StringBuilder().append(text.substring(0, prefixEnd)).append(ellipsis).append(text.substring(suffixStart)).toString();
                case RIGHT: return new StringBuilder().append(text.substring(0, prefixEnd)).append(ellipsis).toString();
                case NONE: return text;
                default: throw new Error();
            }
        }
        
        /**
         * Derived only from the cut points, so it can differ from the alignment field, e.g. it
         * reads NONE until a shrink moves a point.
         */
        public Alignment currentAlignment() {
            if(prefixEnd < length && suffixStart > 0) {
                return Alignment.CENTER;
            }else if(suffixStart > 0) {
                return Alignment.LEFT;
            }else if(prefixEnd < length) {
                return Alignment.RIGHT;
            }else {
                return Alignment.NONE;
            }
        }
        
        public boolean isTruncated() {
            return prefixEnd < length || suffixStart > 0;
        }
        
        // returns false if string is already at min length or text aligment is NONE
        public boolean shrink(int amount, boolean minus) {
            // minus true limits every routine to cuts at space characters, while false also allows
            // count-based cuts. LEFT cuts from the front by advancing suffixStart; RIGHT cuts from
            // the end by lowering prefixEnd.
            switch(alignment) {
                case LEFT: return shrinkRight(amount, minus);
                case CENTER: return shrinkCenter(amount, minus);
                case RIGHT: return shrinkLeft(amount, minus);
                case NONE: return false;
                default: throw new Error();
            }
        }
        
        public final boolean shrinkCenter(int amount, boolean minus) {
            boolean firstShrink = false;
            // The midpoint, from which every center cut grows outward.
            int prefixStart = text.length() / 2;
            int suffixEnd = length;
            
            // How many characters must go for the text to fit maxIndex.
            int amountToFit = length - maxIndex;
            
            // The number of characters currently cut; it is negative only in the untouched state.
            int x = suffixStart - prefixEnd;
            if(x < 0) {
                // start cutting from the middle of the text
                prefixEnd = prefixStart;
                suffixStart = prefixStart;
                x = 0;
                firstShrink = true;
            }
            // y is the most that may be cut while keeping minIndex characters. Once x reaches it
            // nothing moves, and a first shrink is undone so the text stays whole.
            int y = suffixEnd - minIndex;
            if(y <= x) {
                if(firstShrink) {
                    prefixEnd = length;
                    suffixStart = 0;
                }
                return false;
            }
            // For prefixEnd 10, suffixStart 14, length 30 and minIndex 10: x is 4, y is 20, diff
            // is 16, and the bounds are 0 and 30.
            int diff = y - x;
            if(amount > diff) {
                amount = diff;
            }
            
            int newPrefixEnd = Math.max(0, prefixEnd - diff);
            int newSuffixStart = Math.min(suffixStart + diff, text.length());
            // Cuts by count while minus is false and fewer than amountToFit characters have been
            // cut.
            if(!minus && x < amountToFit) {
                return shrinkCenterBy(amount, newPrefixEnd, newSuffixStart);
            }else {
                // Searches left from two before prefixEnd and right from one past suffixStart for
                // the nearest space within the bounds. The prefix keeps its space (left + 1), and
                // the suffix starts at its space.
                int left = TextUtils.findSpace(prefixEnd - 2, newPrefixEnd, text);
                int right = TextUtils.findSpace(suffixStart + 1, newSuffixStart - 1, text);
                if(left == -1 && right != -1) {
                    // cut nothing from left
                    suffixStart = right;
                    return true;
                }else if(left != -1 && right == -1) {
                    // cut nothing from right
                    prefixEnd = left + 1;
                    return true;
                }else if(left != -1 && right != -1) {
                    // These measure the cut on each side of the midpoint. When the left is ahead
                    // only the suffix moves; otherwise only the prefix moves; on the first shrink
                    // both move. This keeps the cut centred.
                    int leftFill = prefixStart - prefixEnd;
                    int rightFill = suffixStart - prefixStart;
                    if(leftFill > rightFill && !firstShrink) {
                        // leave the prefix unchanged
                    }else {
                        prefixEnd = left + 1;
                    }
                    if(leftFill > rightFill || firstShrink) {
                        // move the suffix start to the next space
                        suffixStart = right;
                    }
                    return true;
                }else {
                    // cut nothing from either side
                    if(minus) {
                        // With no space found on either side, a minus pass undoes a first shrink
                        // and reports false, while a count-based pass cuts by amount instead.
                        if(firstShrink) {
                            prefixEnd = length;
                            suffixStart = 0;
                        }
                        return false;
                    }else {
                        return shrinkCenterBy(amount, newPrefixEnd, newSuffixStart);
                    }
                }
            }
        }
        
        /**
         * Splits amount with the larger half on the left: 5 gives 3 left and 2 right. If the left
         * would pass newPrefixEnd, its shortfall moves to the right, and the right is then capped
         * at newSuffixStart. Returns whether either point moved.
         */
        public final boolean shrinkCenterBy(int amount, int newPrefixEnd, int newSuffixStart) {
            int leftAmount = (int)Math.ceil(amount / 2.0);
            int rightAmount = amount / 2;
            if(prefixEnd - leftAmount < newPrefixEnd) {
                leftAmount = prefixEnd - newPrefixEnd;
                rightAmount = amount - leftAmount;
            }
            if(suffixStart + rightAmount > newSuffixStart) {
                rightAmount = newSuffixStart - suffixStart;
            }
            prefixEnd -= leftAmount;
            suffixStart += rightAmount;
            return (leftAmount + rightAmount) > 0;
        }
        
        /**
         * Advances suffixStart, but never beyond x = length - minIndex, so at least minIndex
         * characters remain.
         */
        public final boolean shrinkRight(int amount, boolean minus) {
            int suffixEnd = length;
            
            int amountToFit = length - maxIndex;
            
            int x = suffixEnd - minIndex;
            if(suffixStart >= x) {
                return false;
            }
            // For length 20 and maxIndex 12, amountToFit is 8, suffixStart jumps to 8, and
            // getResultLength gives 13, one over maxIndex for the ellipsis.
            if(!minus && amountToFit > suffixStart) {
                // return as quickly as possible without checking separator
                suffixStart = amountToFit;
                return true;
            }
            // Looks for a space strictly between suffixStart and x - 1; the suffix then starts
            // just after it, dropping the space.
            int newSuffixStart = suffixStart + 1 < x - 1 ? TextUtils.findSpace(suffixStart + 1, x - 1, text) : -1;
            if(newSuffixStart != -1 && newSuffixStart + 1 <= x) {
                // cut nothing but space separators
                // so let's do that
                suffixStart = newSuffixStart + 1;
                return true;
            }else {
                // cut nothing
                if(!minus) {
                    // Count-based fallback: moves by amount, capped at x.
                    newSuffixStart = Math.min(suffixStart + amount, x);
                    if(newSuffixStart > suffixStart) {
                        suffixStart = newSuffixStart;
                        return true;
                    }
                }
                return false;
            }
        }
        
        /**
         * Lowers prefixEnd, using minIndex as the floor (prefixStart) and maxIndex as the ceiling
         * (suffixEnd).
         */
        public final boolean shrinkLeft(int amount, boolean minus) {
            int prefixStart = minIndex;
            int suffixEnd = maxIndex;
            // Without minus, a prefix longer than maxIndex is cut straight to it.
            if(!minus && prefixEnd > suffixEnd) {
                prefixEnd = suffixEnd;
                return true;
            }
            // Searches left from below both prefixEnd and maxIndex down to, but not including,
            // minIndex. prefixEnd is set to the space's index, so the space is dropped.
            int searchStart = Math.min(prefixEnd - 1, suffixEnd - 1);
            int newPrefixEnd = searchStart > prefixStart ? TextUtils.findSpace(searchStart, prefixStart, text) : -1;
            if(newPrefixEnd != -1 && newPrefixEnd <= suffixEnd) {
                // cut nothing but space separators
                // so let's do that
                prefixEnd = newPrefixEnd;
                return true;
            }else {
                // cut nothing
                if(!minus) {
                    // Count-based fallback: moves down by amount from searchStart, never below
                    // minIndex.
                    newPrefixEnd = Math.max(prefixStart, searchStart - amount);
                    if(newPrefixEnd < prefixEnd) {
                        prefixEnd = newPrefixEnd;
                        return true;
                    }
                }
                return false;
            }
        }
    }
}
