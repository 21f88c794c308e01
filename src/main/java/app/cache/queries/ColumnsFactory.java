/*
 * Maps a nineteen-column row to a CachedChannel, passing the first sixteen typed columns through
 * unchanged and casting the last three Object columns to String.
 */
package app.cache.queries;

import v6.ReceiptMapper;

public final class ColumnsFactory implements ReceiptMapper {
    @Override
    public final Object create(String column0, String column1, String column2, String column3, Long column4, Long column5, Long column6, String column7, String column8, String column9, Long column10, Long column11, Long column12, Long column13, Long column14, String column15, Object column16, Object column17, Object column18) {
        // A null in columns 16 to 18 survives the String cast, while any non-String value there
        // throws ClassCastException before the record is built.
        return new CachedChannel(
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
                column12,
                column13,
                column14,
                column15,
                (String) column16,
                (String) column17,
                (String) column18
        );
    }
}
