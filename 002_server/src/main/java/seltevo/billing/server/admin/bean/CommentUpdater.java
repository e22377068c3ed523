/*
 * Background task that rebuilds the comment of every contract linked to one comment pattern, using
 * one pooled connection for the whole run and closing it at the end.
 */
package seltevo.billing.server.admin.bean;

import seltevo.billing.server.contract.bean.CommentPatternManager;
import seltevo.billing.server.task.bean.RunTask;

import java.sql.Connection;
import java.util.List;

import ru.seltevo.bgbilling.server.util.ServerUtils;

public class CommentUpdater extends RunTask
{

    private int patid;

    public CommentUpdater(int patternid)
    {
        this.patid = patternid;
    }

    @Override
    public String getDescription()
    {
        return "Задача обновления комментариев, соответствующих измененному шаблону комментария. Код шаблона комментария: " + patid;
    }

    @Override
    public void executeTask()
    {
        Connection con = setup.getDBConnectionFromPool();
        try
        {
            // A non-positive pattern id does nothing; the return still runs the finally block, so
            // the connection is closed.
            if (patid <= 0)
            {
                return;
            }

            CommentPatternManager manager = new CommentPatternManager(con);
            List<Integer> cids = manager.getCidsByPatternId(patid);

            for (Integer cid : cids)
            {
                manager.updateContractComment(cid);
            }
        }
        catch (Exception ex)
        {
            // Any failure ends the loop and is only logged, so contracts after the failing one
            // keep their old comments.
            log.error(ex.getMessage(), ex);
        }
        finally
        {
            ServerUtils.closeConnection(con);
        }
    }

}
