/*
 * Serialises BGSAction lists to a comma-separated "mid_actionID" string and parses such strings
 * back, so subclasses can pass action sets around as text.
 */
package seltevo.billing.server.admin.bgsecure.action.base;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import ru.seltevo.bgbilling.kernel.module.common.bean.BGSAction;
import ru.seltevo.common.Utils;

public abstract class ActionBase extends seltevo.billing.server.admin.action.base.ActionBase {

    /**
     * For example, mids "a" and "b" with ids 5 and 7 give "a_5,b_7", and an empty list gives "".
     */
    protected String actionsListToString(List<BGSAction> list) {
        StringBuffer actions = new StringBuffer(1000);
        for (BGSAction ga : list) {
            if (actions.length() != 0) {
                actions.append(",");
            }
            actions.append(ga.mid);
            actions.append("_");
            actions.append(ga.actionID);
        }
        return actions.toString();
    }

    /**
     * StringTokenizer skips empty pieces between commas. A token is kept only if split("_") gives
     * exactly two parts, so "a_b_3" and "a_" are both dropped; the second is dropped because split
     * discards trailing empty strings.
     */
    protected List<BGSAction> stringActionsToList(String actions) {
        List<BGSAction> actionList = new ArrayList<BGSAction>();
        StringTokenizer st = new StringTokenizer(actions, ",");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            String[] mid_aid = token.split("_");
            if (mid_aid.length == 2) {
                BGSAction action = new BGSAction();
                action.mid = mid_aid[0];
                action.actionID = Utils.parseInt(mid_aid[1], 0);
                actionList.add(action);
            }
        }
        return actionList;
    }
}
