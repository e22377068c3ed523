/*
 * Declares an empty ServicePanel subclass with no fields or behavior of its own.
 */
package seltevo.billing.module.services.reports;

import seltevo.billing.module.services.ServicePanel;

public class ServicePropertiesPanel extends ServicePanel 
{

}
