/*
 * Database entry point that hands its SQL driver straight to the transacter base class.
 */
package app.cache.queries;

import app.cash.sqldelight.TransacterImpl;
import app.cash.sqldelight.db.SqlDriver;

public final class AppDatabase extends TransacterImpl {
    public AppDatabase(SqlDriver sqlDriver) {
        super(sqlDriver);
    }
}
