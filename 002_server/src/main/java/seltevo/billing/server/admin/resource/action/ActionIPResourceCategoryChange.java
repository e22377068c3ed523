package seltevo.billing.server.admin.resource.action;

import seltevo.billing.server.admin.resource.action.base.ActionResourceCategoryChange;
import seltevo.billing.server.ipn.bean.IPNResourceManager;

/**
 * Изменение категории у IP-ресурсов
 */
public class ActionIPResourceCategoryChange
    extends ActionResourceCategoryChange
{
    /**
     * Метод возвращает менеджер ресурсов адресного пространства ip
     */
    @Override
    protected IPNResourceManager getResourceManager()
    {
        // A new manager bound to this request's connection and module on each call.
        return new IPNResourceManager( con, mid);
    }

}
