/*
 * Mutable record of one listed report, kept as a combo item's object.
 */
package seltevo.billing.module.services.reports;

class Report
{
	public String id;
	public String type;
	public String reportClass;
	public String reportDocUrl;
}
