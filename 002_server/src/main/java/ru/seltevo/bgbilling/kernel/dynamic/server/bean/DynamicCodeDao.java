package ru.seltevo.bgbilling.kernel.dynamic.server.bean;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.DynamicClass;

/**
 * The dynamic code store: table dynamic_code lists its classes and resources, their files lie in the folder
 * dyncode/ of the working directory, a class as
 * {@code <package path>/<Name>.java}, a resource as {@code <package path>/<name>.<ext>}.
 */
public class DynamicCodeDao {
    private final Connection con;

    public DynamicCodeDao(Connection con) {
        this.con = con;
    }

    /**
     * Class names in alphabetical order. A read failure is thrown as BGException with the
     * SQLException as cause; no partial list is returned.
     */
    public List<DynamicClass> getDynamicClasses() throws BGException {
        List<DynamicClass> result = new ArrayList<DynamicClass>();
        try (PreparedStatement ps = con.prepareStatement("SELECT class_name FROM dynamic_code ORDER BY class_name");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                result.add(new DynamicClass(rs.getString(1)));
            }
        } catch (SQLException e) {
            throw new BGException("Ошибка чтения динамического кода", e);
        }
        return result;
    }

    /**
     * The file of a class or of a resource named {@code <package>.<name>:<ext>}.
     */
    public static File getClassFile(String name) {
        // The first colon splits the name from the extension. "a.b.Report:xml" gives
        // dyncode/a/b/Report.xml and "a.b.Calc" gives dyncode/a/b/Calc.java; dots after the colon
        // are kept.
        int pos = name.indexOf(':');
        String path = (pos < 0 ? name : name.substring(0, pos)).replace('.', '/');
        return new File("dyncode", path + "." + (pos < 0 ? "java" : name.substring(pos + 1)));
    }
}
