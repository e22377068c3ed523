package seltevo.billing.module.services;

import seltevo.billing.module.common.BGPanel;

/**
 * The properties panel of a module's service.
 */
public class ServicePanel extends BGPanel
{
}
