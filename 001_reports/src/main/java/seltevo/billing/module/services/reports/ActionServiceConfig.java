/*
 * Empty subclass that takes all its behaviour from ActionServiceConfigBase unchanged.
 */
package seltevo.billing.module.services.reports;

import seltevo.billing.module.services.ActionServiceConfigBase;

public class ActionServiceConfig extends ActionServiceConfigBase
{

}
