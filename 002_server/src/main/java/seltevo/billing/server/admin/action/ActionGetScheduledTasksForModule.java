/*
 * Returns the tasks TaskCache holds for a module as a "list" of key/title items. The module id
 * defaults to "0". A null or empty map adds no "list" element at all.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.task.server.TaskCache;

public class ActionGetScheduledTasksForModule extends ActionBase {

  @Override
  public void doAction() throws Exception {
    String moduleId = getParameter("module_id", "0");
    Map<String, String> taskMap = TaskCache.getInstance().getModuleTasks(moduleId);
    if (taskMap != null && !taskMap.isEmpty()) {
      Element taskInfoElement = createElement(rootNode, "list");
      // Items follow the map's own key iteration order.
      for (String key : taskMap.keySet()) {
        addListItem(taskInfoElement, key, taskMap.get(key));
      }
    }
  }

}
