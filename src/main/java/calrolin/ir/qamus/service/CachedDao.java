package calrolin.ir.qamus.service;

import com.j256.ormlite.misc.BaseDaoEnabled;

import java.sql.SQLException;

/**
 * Wraps a record that reloads itself at most once, unless refresh is called directly.
 */
public class CachedDao<T, ID> extends BaseDaoEnabled<T, ID> {
    private long lastRefresh;

    // Refreshes only if it has never been refreshed before
    public synchronized void refreshIfStale() {
        if (lastRefresh <= 0) {
            try {
                refresh();
            } catch (SQLException ignored) {
            }
        }
    }

    @Override
    public int refresh() throws SQLException {
        // The timestamp is set after the reload succeeds. A refresh that throws does not count, so
        // refreshIfStale tries again.
        int result = super.refresh();
        this.lastRefresh = System.currentTimeMillis();
        return result;
    }
}
