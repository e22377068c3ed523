package seltevo.billing.server.admin.bgsecure.bean;

import java.util.HashMap;

/**
 * The menu restrictions in force for a user: menu id, or "menuId.itemId" for an item, to hide (true) or
 * show (false).
 */
public class RestrictionMap extends HashMap<String, Boolean> {
}
