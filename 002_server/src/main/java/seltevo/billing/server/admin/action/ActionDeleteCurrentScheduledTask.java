/*
 * Removes one task from the current tasks through RunTaskDataManager.removeTask, using the "id"
 * request parameter. A missing or negative id raises an illegal-argument exception before the
 * manager is created.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.task.bean.RunTaskDataManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Удаляет задачу из текущих
 */
public class ActionDeleteCurrentScheduledTask extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {
        int id = getIntParameter( "id", -1 );
        if( id < 0 ){
            throw new BGIllegalArgumentException();
        }

        RunTaskDataManager rtManager = new RunTaskDataManager( con );
        rtManager.removeTask( id );

    }
}
