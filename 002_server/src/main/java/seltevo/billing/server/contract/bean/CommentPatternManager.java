package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Contract comment patterns (table contract_comment_patterns). A contract whose comment_pattern_id names a
 * pattern gets its comment made from the pattern's text: {@code ${title}} is the contract's title and
 * {@code ${param:N}} the value of its text parameter N (contract_parameter_type_1), empty when unset.
 */
public class CommentPatternManager {
    /**
     * Group 1 is the digits N of a ${param:N} placeholder; an N beyond the int range makes
     * parseInt below throw.
     */
    private static final Pattern PARAM = Pattern.compile("\\$\\{param:(\\d+)\\}");

    private final Connection con;

    public CommentPatternManager(Connection con) {
        this.con = con;
    }

    /**
     * The contracts whose comment is made from the pattern.
     */
    public List<Integer> getCidsByPatternId(int patid) throws SQLException {
        List<Integer> result = new ArrayList<Integer>();
        try (PreparedStatement ps = con.prepareStatement("SELECT id FROM contract WHERE comment_pattern_id=? ORDER BY id")) {
            ps.setInt(1, patid);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(rs.getInt(1));
                }
            }
        }
        return result;
    }

    /**
     * Makes the contract's comment anew from its pattern; a contract without a pattern keeps its comment.
     */
    public void updateContractComment(int cid) throws SQLException {
        // No row comes back when the contract does not exist or names no pattern, and the method
        // then returns without writing.
        String title = null, pat = null;
        try (PreparedStatement ps = con.prepareStatement("SELECT c.title, p.pat FROM contract AS c"
            + " JOIN contract_comment_patterns AS p ON c.comment_pattern_id=p.id WHERE c.id=?")) {
            ps.setInt(1, cid);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return;
                }
                title = rs.getString(1);
                pat = rs.getString(2);
            }
        }

        StringBuffer comment = new StringBuffer();
        // ${title} is put in before the placeholders are searched. A null pattern text gives an
        // empty comment.
        Matcher m = PARAM.matcher(pat == null ? "" : pat.replace("${title}", title));
        // One statement serves every placeholder; only its parameters change per match.
        try (PreparedStatement ps = con.prepareStatement("SELECT val FROM contract_parameter_type_1 WHERE cid=? AND pid=?")) {
            while (m.find()) {
                ps.setInt(1, cid);
                ps.setInt(2, Integer.parseInt(m.group(1)));
                String value = "";
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next() && rs.getString(1) != null) {
                        value = rs.getString(1);
                    }
                }
                // quoteReplacement keeps $ and \ in a value literal. For example, "${title}:
                // ${param:3}" with title A-1 and parameter 3 = x gives "A-1: x".
                m.appendReplacement(comment, Matcher.quoteReplacement(value));
            }
        }
        // Copies the text after the last placeholder, or the whole text when there was none.
        m.appendTail(comment);

        try (PreparedStatement ps = con.prepareStatement("UPDATE contract SET comment=? WHERE id=?")) {
            ps.setString(1, comment.toString());
            ps.setInt(2, cid);
            ps.executeUpdate();
        }
    }
}
