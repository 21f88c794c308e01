/*
 * Maps one row of thirteen column values to a Job2 record, passing most columns through and
 * casting column2 to a byte array, column10 and column11 to Long and column12 to String.
 */
package app.cache.queries;

import v6.JobMapper;

public final class BlobRecordFactory implements JobMapper {

    // Selects the mapping branch; every branch builds the same record.
    public final int val;

    public BlobRecordFactory(int i) {
        this.val = i;
    }

    /**
     * A cast throws ClassCastException if the row holds a value of another type; column11 is
     * declared as Number but must actually be a Long or null, so an Integer there fails rather
     * than being converted.
     */
    @Override
    public final Object create(Long column0, String column1, Object column2, Long column3, Long column4, Long column5, Long column6, Long column7, String column8, Long column9, Object column10, Number column11, Object column12) {
        switch (val) {
            case 0: {
                // A null in any cast column passes through unchanged, because casting null never
                // throws.
                return new Job2(
                        column0,
                        column1,
                        (byte[]) column2,
                        column3,
                        column4,
                        column5,
                        column6,
                        column7,
                        column8,
                        column9,
                        (Long) column10,
                        (Long) column11,
                        (String) column12
                );
            }
            default: {
                return new Job2(
                        column0,
                        column1,
                        (byte[]) column2,
                        column3,
                        column4,
                        column5,
                        column6,
                        column7,
                        column8,
                        column9,
                        (Long) column10,
                        (Long) column11,
                        (String) column12
                );
            }
        }
    }
}
