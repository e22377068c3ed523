/*
 * Writes news rows over a connection given by the caller, which this class keeps but never closes.
 * update picks insert or update from the news id. delete removes a row by id. Each method turns a
 * SQLException into a BGException with the original as its cause.
 */
package ru.seltevo.bgbilling.kernel.admin.news.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.news.common.bean.News;

import seltevo.billing.common.TimeUtils;

/**
 * Writes the rows of table news.
 */
public class NewsManager {
    private final Connection con;

    public NewsManager(Connection con) {
        this.con = con;
    }

    /**
     * Inserts the news when its id is not positive, else updates that row.
     */
    public void update(News news) throws BGException {
        // Both statements bind the first four values in the same order, so the shared binding
        // below works for either. Only UPDATE has the fifth placeholder for the id.
        String query = news.getId() > 0 ? "UPDATE news SET dt=?, title=?, txt=?, gr=? WHERE id=?"
            : "INSERT INTO news (dt, title, txt, gr) VALUES (?, ?, ?, ?)";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            // The java.util.Date is converted to java.sql.Date through TimeUtils before binding.
            ps.setDate(1, TimeUtils.convertDateToSqlDate(news.getDate()));
            ps.setString(2, news.getTitle());
            ps.setString(3, news.getBody());
            ps.setLong(4, news.getGroups());
            // The same check as when the query was chosen, so the id is bound only when the UPDATE
            // text with its fifth placeholder is in use.
            if (news.getId() > 0) {
                ps.setInt(5, news.getId());
            }
            ps.executeUpdate();
        } catch (SQLException e) {
            // Wrapped so callers deal only with BGException, with the SQL error as its cause.
            throw new BGException(e);
        }
    }

    public void delete(int id) throws BGException {
        // Deleting an id that does not exist changes no rows and raises no error.
        try (PreparedStatement ps = con.prepareStatement("DELETE FROM news WHERE id=?")) {
            ps.setInt(1, id);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }
}
