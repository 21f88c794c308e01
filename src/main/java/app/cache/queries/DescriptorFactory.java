/*
 * Maps a fourteen-column row to a CachedPost record. The first eleven columns are already typed
 * and pass straight through, while the last three arrive as Object and are cast to Long, String
 * and String. The int given to the constructor is read only by the switch in create, so any value
 * gives the same kind of result, and a row with wrongly typed trailing columns fails at the cast,
 * not later in CachedPost.
 */
package app.cache.queries;

import v6.CacheEntryFactory;

public final class DescriptorFactory implements CacheEntryFactory {

    // Selects the mapping branch; every branch builds the same record.
    public final int val;

    /**
     * Any int is accepted; values other than 0, 1 and 2 are routed to the default branch.
     */
    public DescriptorFactory(int i) {
        this.val = i;
    }

    /**
     * column11 must hold a Long or null, and column12 and column13 a String or null; anything else
     * throws ClassCastException.
     */
    @Override
    public final Object create(String column0, String column1, String column2, String column3, String column4, String column5, String column6, Long column7, Long column8, Long column9, Long column10, Object column11, Object column12, Object column13) {
        // The switch has four branches, but since each builds the same record from the same
        // arguments, a change to the column mapping has to be made in all of them to stay
        // consistent.
        switch (val) {
            case 0: {
                return new CachedPost(
                        column0,
                        column1,
                        column2,
                        column3,
                        column4,
                        column5,
                        column6,
                        column7,
                        column8,
                        column9,
                        column10,
                        (Long) column11,
                        (String) column12,
                        (String) column13
                );
            }
            // Reached only when val is 1.
            case 1: {
                return new CachedPost(
                        column0,
                        column1,
                        column2,
                        column3,
                        column4,
                        column5,
                        column6,
                        column7,
                        column8,
                        column9,
                        column10,
                        (Long) column11,
                        (String) column12,
                        (String) column13
                );
            }
            // Reached only when val is 2.
            case 2: {
                return new CachedPost(
                        column0,
                        column1,
                        column2,
                        column3,
                        column4,
                        column5,
                        column6,
                        column7,
                        column8,
                        column9,
                        column10,
                        (Long) column11,
                        (String) column12,
                        (String) column13
                );
            }
            // Handles every val outside 0 to 2, including negative values.
            default: {
                return new CachedPost(
                        column0,
                        column1,
                        column2,
                        column3,
                        column4,
                        column5,
                        column6,
                        column7,
                        column8,
                        column9,
                        column10,
                        (Long) column11,
                        (String) column12,
                        (String) column13
                );
            }
        }
    }
}
