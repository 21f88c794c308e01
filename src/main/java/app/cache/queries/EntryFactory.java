/*
 * Maps a fifteen-column row to a CachedProfile, passing the typed String and Long columns through
 * and casting column12 from Object and columns 13 and 14 from Number to Long.
 */
package app.cache.queries;

import v6.MessageMapper;

public final class EntryFactory implements MessageMapper {
    @Override
    public final Object create(String column0, String column1, String column2, String column3, String column4, String column5, String column6, String column7, String column8, String column9, Long column10, String column11, Object column12, Number column13, Number column14) {

        // A Number that is not a Long, such as an Integer, fails these casts with
        // ClassCastException instead of being widened.
        return new CachedProfile(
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
                column11,
                (Long) column12,
                (Long) column13,
                (Long) column14
        );
    }
}
